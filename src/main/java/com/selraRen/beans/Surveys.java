/*
 * Holds nine values, six Strings and three ints, with plain accessors, and implements Parcelable
 * so an instance can be passed between Android components. writeToParcel and the protected Parcel
 * constructor handle the same nine values in the same order and mix writeString with writeInt, and
 * CREATOR rebuilds instances from that stream.
 */
package com.selraRen.beans;

import android.os.Parcel;
import android.os.Parcelable;

public class Surveys implements Parcelable {
    // item data
    private String s_id = "";
    /**
     * The Strings here start as empty text rather than null, so a freshly built object prints and
     * parcels empty values; setters can still store null.
     */
    private String s_url = "";
    /**
     * s_version and is_installed default to 0 and status defaults to 1. These defaults hold only
     * for the no-argument constructor, because the Parcel constructor overwrites each of them.
     */
    private int s_version = 0;
    private String updated_date = "";
    private String survey_title = "";
    private String remark = "";
    private int is_installed = 0;
    private String survey_logo = "";
    private int status = 1;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getIs_installed() {
        return is_installed;
    }

    public void setIs_installed(int is_installed) {
        this.is_installed = is_installed;
    }

    public String getUpdated_date() {
        return updated_date;
    }

    public void setUpdated_date(String updated_date) {
        this.updated_date = updated_date;
    }

    public String getS_id() {
        return s_id;
    }

    public void setS_id(String s_id) {
        this.s_id = s_id;
    }

    public String getS_url() {
        return s_url;
    }

    public void setS_url(String s_url) {
        this.s_url = s_url;
    }

    public int getS_version() {
        return s_version;
    }

    public void setS_version(int s_version) {
        this.s_version = s_version;
    }

    public String getSurvey_title() {
        return survey_title;
    }

    public void setSurvey_title(String survey_title) {
        this.survey_title = survey_title;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getSurvey_logo() {
        return survey_logo;
    }

    public void setSurvey_logo(String survey_logo) {
        this.survey_logo = survey_logo;
    }

    @Override
    public String toString() {
        // Lists all nine fields and quotes the String ones, so an object left at its defaults
        // shows s_id='' and status=1.
        return "Surveys{" +
                "s_id='" + s_id + '\'' +
                ", s_url='" + s_url + '\'' +
                ", s_version=" + s_version +
                ", updated_date='" + updated_date + '\'' +
                ", survey_title='" + survey_title + '\'' +
                ", remark='" + remark + '\'' +
                ", is_installed=" + is_installed +
                ", survey_logo='" + survey_logo + '\'' +
                ", status=" + status +
                '}';
    }

    /**
     * Returns 0 because only Strings and ints are written, with no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the nine values in declaration order, with the three ints written by writeInt between
     * the Strings; the constructor below must keep the same type at each position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.s_id);
        dest.writeString(this.s_url);
        dest.writeInt(this.s_version);
        dest.writeString(this.updated_date);
        dest.writeString(this.survey_title);
        dest.writeString(this.remark);
        dest.writeInt(this.is_installed);
        dest.writeString(this.survey_logo);
        dest.writeInt(this.status);
    }

    public Surveys() {
    }

    /**
     * Reads in the same order. Reading a String where an int was written would garble that value
     * and every one after it.
     */
    protected Surveys(Parcel in) {
        this.s_id = in.readString();
        this.s_url = in.readString();
        this.s_version = in.readInt();
        this.updated_date = in.readString();
        this.survey_title = in.readString();
        this.remark = in.readString();
        this.is_installed = in.readInt();
        this.survey_logo = in.readString();
        this.status = in.readInt();
    }

    /**
     * The Parcelable contract requires this field under this exact name; both of its methods only
     * delegate.
     */
    public static final Creator<Surveys> CREATOR = new Creator<Surveys>() {
        @Override
        public Surveys createFromParcel(Parcel source) {
            return new Surveys(source);
        }

        @Override
        public Surveys[] newArray(int size) {
            return new Surveys[size];
        }
    };
}
