/*
 * Holds a project's text details, a location given as latitude, longitude and radius, and an OTP
 * survey name. getProjectFromJson builds one from a JSON object: the eight text keys are required,
 * and any failure there returns null. The three location values are read in one guarded block and
 * default to zero. The class is Parcelable so it can be passed between Android components;
 * writeToParcel and the Parcel constructor must agree on field order. OTP_Survey_name is not read
 * from JSON and is set only by its setter or from a parcel.
 */
package com.selraRen.beans;

import android.os.Parcel;
import android.os.Parcelable;

import com.selraRen.log.Log;

import org.json.JSONObject;

public class Project_bean implements Parcelable
{
	private String project_id,project_name,project_sid,project_type,
			project_branch_office,project_centre,project_status,project_manager;
	/**
	 * Zero unless the JSON or a parcel supplies a value.
	 */
	private double project_latitude,project_longitude;
	private int project_radius;
	private String OTP_Survey_name;


	public static Project_bean getProjectFromJson(JSONObject jObj)
	{
		// The public no-argument constructor leaves strings null and numbers zero until the
		// setters below fill them.
		Project_bean project = new Project_bean();
		try {
			// getString throws JSONException for a missing key; the outer catch then logs and
			// returns null.
			project.setProject_id(jObj.getString("project_id"));
			project.setProject_name(jObj.getString("project_name"));
			project.setProject_sid(jObj.getString("project_sid"));
			project.setProject_type(jObj.getString("project_type"));
			project.setProject_branch_office(jObj.getString("project_branch_office"));
			project.setProject_centre(jObj.getString("project_centre"));
			project.setProject_status(jObj.getString("project_status"));
			project.setProject_manager(jObj.getString("project_manager"));

			double lat=0 ,longg=0 ;
			int radius = 0;
			// One try covers all three reads, so the first missing key stops the rest. Example:
			// radius 50 with no latitude keeps radius 50 and leaves both coordinates at zero, even
			// when a longitude is present.
			try {
				radius =jObj.getInt("radius");
				lat=jObj.getDouble("latitude");
				longg=jObj.getDouble("longitude");
			}
			catch (Exception ex)
			{
				Log.e("Project Lat/lng Excpt",""+ex.getMessage());
			}
			// These setters run even when the location reads failed, storing whatever zeros
			// remain.
			project.setProject_latitude(lat);
			project.setProject_longitude(longg);
			project.setProject_radius(radius);

			return project;
		} catch (Exception ex) {
			Log.e("getProject Excpt"," "+ex.getMessage());
			// Callers get null instead of a partly filled project when a required key fails.
			return  null;
		}
	}


	@Override
	public String toString() {
		return "Project_bean{" +
				"project_id='" + project_id + '\'' +
				", project_name='" + project_name + '\'' +
				", project_sid='" + project_sid + '\'' +
				", project_type='" + project_type + '\'' +
				", project_branch_office='" + project_branch_office + '\'' +
				", project_centre='" + project_centre + '\'' +
				", project_status='" + project_status + '\'' +
				", project_manager='" + project_manager + '\'' +
				", project_latitude=" + project_latitude +
				", project_longitude=" + project_longitude +
				", project_radius=" + project_radius +
				", OTP_Survey_name='" + OTP_Survey_name + '\'' +
				'}';
	}

	public String getProject_id() {
		return project_id;
	}

	public void setProject_id(String project_id) {
		this.project_id = project_id;
	}

	public String getProject_name() {
		return project_name;
	}

	public void setProject_name(String project_name) {
		this.project_name = project_name;
	}

	public String getProject_sid() {
		return project_sid;
	}

	public void setProject_sid(String project_sid) {
		this.project_sid = project_sid;
	}

	public String getProject_type() {
		return project_type;
	}

	public void setProject_type(String project_type) {
		this.project_type = project_type;
	}

	public String getProject_branch_office() {
		return project_branch_office;
	}

	public void setProject_branch_office(String project_branch_office) {
		this.project_branch_office = project_branch_office;
	}

	public String getProject_centre() {
		return project_centre;
	}

	public void setProject_centre(String project_centre) {
		this.project_centre = project_centre;
	}

	public String getProject_status() {
		return project_status;
	}

	public void setProject_status(String project_status) {
		this.project_status = project_status;
	}

	public String getProject_manager() {
		return project_manager;
	}

	public void setProject_manager(String project_manager) {
		this.project_manager = project_manager;
	}

	public double getProject_latitude() {
		return project_latitude;
	}

	public void setProject_latitude(double project_latitude) {
		this.project_latitude = project_latitude;
	}

	public double getProject_longitude() {
		return project_longitude;
	}

	public void setProject_longitude(double project_longitude) {
		this.project_longitude = project_longitude;
	}

	public int getProject_radius() {
		return project_radius;
	}

	public void setProject_radius(int project_radius) {
		this.project_radius = project_radius;
	}

	public String getOTP_Survey_name() {
		return OTP_Survey_name;
	}

	public void setOTP_Survey_name(String OTP_Survey_name) {
		this.OTP_Survey_name = OTP_Survey_name;
	}

	@Override
	public int describeContents()
	{
		// Zero means the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Write order: eight strings, two doubles, one int, then the survey name; the Parcel
		// constructor reads the same sequence.
		dest.writeString(this.project_id);
		dest.writeString(this.project_name);
		dest.writeString(this.project_sid);
		dest.writeString(this.project_type);
		dest.writeString(this.project_branch_office);
		dest.writeString(this.project_centre);
		dest.writeString(this.project_status);
		dest.writeString(this.project_manager);
		dest.writeDouble(this.project_latitude);
		dest.writeDouble(this.project_longitude);
		dest.writeInt(this.project_radius);
		dest.writeString(this.OTP_Survey_name);
	}

	public Project_bean()
	{}

	/**
	 * Reads must follow writeToParcel's order exactly, or the values land in the wrong fields; a
	 * new field must be added to both.
	 */
	protected Project_bean(Parcel in)
	{
		this.project_id = in.readString();
		this.project_name = in.readString();
		this.project_sid = in.readString();
		this.project_type = in.readString();
		this.project_branch_office = in.readString();
		this.project_centre = in.readString();
		this.project_status = in.readString();
		this.project_manager = in.readString();
		this.project_latitude = in.readDouble();
		this.project_longitude = in.readDouble();
		this.project_radius = in.readInt();
		this.OTP_Survey_name = in.readString();
	}

	/**
	 * Android finds this public static field by the name CREATOR to rebuild objects from a parcel.
	 */
	public static final Parcelable.Creator<Project_bean> CREATOR = new Parcelable.Creator<Project_bean>()
	{
		@Override
		public Project_bean createFromParcel(Parcel source)
		{
			return new Project_bean(source);
		}

		@Override
		public Project_bean[] newArray(int size)
		{
			// Returns an array of nulls of the requested length, for parcel code that unpacks
			// arrays.
			return new Project_bean[size];
		}
	};
}
