package com.selraRen.tracking;

import android.os.Parcel;
import android.os.Parcelable;

import com.selraRen.log.Log;
import com.selraRen.util.C_Lite_utillity;

import org.json.JSONObject;

public class GPS_Track_bean implements Parcelable {

    private String user_id;
    private String lat_long, gps_status;
    private long timestamp;

    @Override
    public String toString() {
        return "GPS_Track_bean{" +
                "user_id='" + user_id + '\'' +
                ", lat_long='" + lat_long + '\'' +
                ", gps_status='" + gps_status + '\'' +
                ", timestamp=" + timestamp +
                '}';
    }

    public JSONObject ToJOBJ() {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("user_id", user_id);
            jobj.put("lat_long", lat_long);
            jobj.put("gps_status", gps_status);
            jobj.put("track_id", timestamp);
            jobj.put("timestamp", C_Lite_utillity.getDateTime(timestamp));
        } catch (Exception ex) {
            Log.e("ToJOBJ excpt", "" + ex.getMessage());
        }
        return jobj;
    }


    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getLat_long() {
        return lat_long;
    }

    public void setLat_long(String lat_long) {
        this.lat_long = lat_long;
    }

    public String getGps_status() {
        return gps_status;
    }

    public void setGps_status(String gps_status) {
        this.gps_status = gps_status;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.user_id);
        dest.writeString(this.lat_long);
        dest.writeString(this.gps_status);
        dest.writeLong(this.timestamp);
    }

    public GPS_Track_bean() {
    }

    public GPS_Track_bean(String user_id, String gps, long timestamp) {
        this.user_id = user_id;
        this.lat_long = gps;
        this.timestamp = timestamp;
        this.gps_status = "";
    }

    public GPS_Track_bean(String user_id, String gps, String status, long timestamp) {
        this.user_id = user_id;
        this.lat_long = gps;
        this.timestamp = timestamp;
        this.gps_status = status;
    }

    protected GPS_Track_bean(Parcel in) {
        this.user_id = in.readString();
        this.lat_long = in.readString();
        this.gps_status = in.readString();
        this.timestamp = in.readLong();
    }

    public static final Parcelable.Creator<GPS_Track_bean> CREATOR = new Parcelable.Creator<GPS_Track_bean>() {
        @Override
        public GPS_Track_bean createFromParcel(Parcel source) {
            return new GPS_Track_bean(source);
        }

        @Override
        public GPS_Track_bean[] newArray(int size) {
            return new GPS_Track_bean[size];
        }
    };
}
