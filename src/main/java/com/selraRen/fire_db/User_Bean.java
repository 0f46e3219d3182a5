/*
 * Holds one user record written to the Firebase Realtime Database and can also render it as JSON.
 * Instances are made through the nested Builder, whose private constructor copies each value
 * through the setters. The public no-argument constructor plus the getters and setters let
 * Firebase map the object to and from database children.
 */
package com.selraRen.fire_db;

import com.google.firebase.database.IgnoreExtraProperties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * When a stored record is read back, database children that have no matching property are ignored
 * instead of causing an error.
 */
@IgnoreExtraProperties
public class User_Bean {
    /**
     * Firebase derives child keys from the getter names, so getUser_id produces the key "user_id".
     * Renaming a getter changes the stored key.
     */
    private String user_id;
    private String name;
    private String imei;
    private String email;
    private String app_version;
    private String device_info;
    private String push_id;
    private String installed_date;


    private User_Bean(Builder builder) {
        setUser_id(builder.user_id);
        setName(builder.name);
        setImei(builder.imei);
        setEmail(builder.email);
        setApp_version(builder.app_version);
        setDevice_info(builder.device_info);
        setPush_id(builder.push_id);
        setInstalled_date(builder.installed_date);
    }

    /**
     * Firebase needs this empty constructor to create an instance before it fills it through the
     * setters.
     */
    public User_Bean() {

    }

    /**
     * Android's JSONObject.put removes the key when the value is null, so unset fields are absent
     * from the result rather than present as null. For example, a bean with only name set yields
     * {"name":"..."}.
     */
    public JSONObject toJObj() throws JSONException {
        JSONObject jobj = new JSONObject();

        jobj.put("user_id", user_id);
        jobj.put("name", name);
        jobj.put("imei", imei);
        jobj.put("email", email);
        jobj.put("app_version", app_version);
        jobj.put("device_info", device_info);
        jobj.put("push_id", push_id);
        jobj.put("installed_date", installed_date);

        return jobj;
    }


    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getApp_version() {
        return app_version;
    }

    public void setApp_version(String app_version) {
        this.app_version = app_version;
    }

    public String getDevice_info() {
        return device_info;
    }

    public void setDevice_info(String device_info) {
        this.device_info = device_info;
    }

    public String getPush_id() {
        return push_id;
    }

    public void setPush_id(String push_id) {
        this.push_id = push_id;
    }

    public String getInstalled_date() {
        return installed_date;
    }

    public void setInstalled_date(String installed_date) {
        this.installed_date = installed_date;
    }

    @Override
    public String toString() {
        return "User_Bean{" +
                "user_id='" + user_id + '\'' +
                ", name='" + name + '\'' +
                ", imei='" + imei + '\'' +
                ", email='" + email + '\'' +
                ", app_version='" + app_version + '\'' +
                ", device_info='" + device_info + '\'' +
                ", push_id='" + push_id + '\'' +
                ", installed_date='" + installed_date + '\'' +
                '}';
    }

    public static final class Builder {

        private String user_id;
        private String name;
        private String imei;
        private String email;
        private String app_version;
        private String device_info;
        private String push_id;
        private String installed_date;


        public Builder() {

        }


        /**
         * Starts from an existing bean's eight values, so a changed copy can be made by overriding
         * single fields before build().
         */
        public Builder(User_Bean copy) {
            this.user_id = copy.user_id;
            this.name = copy.name;
            this.imei = copy.imei;
            this.email = copy.email;
            this.app_version = copy.app_version;
            this.device_info = copy.device_info;
            this.push_id = copy.push_id;
            this.installed_date = copy.installed_date;
        }


        /**
         * Each setter returns the same builder, which allows the chained style used in
         * UpdateUserService.
         */
        public Builder user_id(String val) {
            user_id = val;
            return this;
        }

        public Builder name(String val) {
            name = val;
            return this;
        }

        public Builder imei(String val) {
            imei = val;
            return this;
        }

        public Builder email(String val) {
            email = val;
            return this;
        }

        public Builder app_version(String val) {
            app_version = val;
            return this;
        }

        public Builder device_info(String val) {
            device_info = val;
            return this;
        }

        public Builder push_id(String val) {
            push_id = val;
            return this;
        }


        public Builder installed_date(String val) {
            installed_date = val;
            return this;
        }

        //build method

        public User_Bean build() {
            // Each call makes a new bean from the builder's current values. The builder stays
            // usable after the call.
            return new User_Bean(this);
        }

    }

}
