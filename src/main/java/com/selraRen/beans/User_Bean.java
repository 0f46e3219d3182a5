/*
 * Carries one user's USER_ID, USER_PARENT_ID, names, email, USER_PASS, a long timestamp, USER_IMEI
 * and an int type, with accessors, and implements Parcelable so an instance can cross Android
 * component boundaries. The Parcel constructor reads the nine values in the same order and with
 * the same types that writeToParcel writes them, and CREATOR connects the two.
 */
package com.selraRen.beans;

import android.os.Parcel;
import android.os.Parcelable;

public class User_Bean implements Parcelable {
    /**
     * Under the no-argument constructor the String fields start as empty text and USER_TIMESTAMP
     * starts at 0, so getters return "" rather than null until a setter stores something else.
     */
    private String USER_ID = "";
    private String USER_PARENT_ID = "";
    private String USER_NAME = "";
    private String USER_FULL_NAME = "";
    private String USER_EMAIL = "";
    private String USER_PASS = "";
    private long USER_TIMESTAMP = 0;
    private String USER_IMEI = "";
    /**
     * The only field with no initializer, so it relies on the Java default of 0.
     */
    private int USER_TYPE;

    public User_Bean() {
    }

    /**
     * Builds a text form of all nine fields, USER_PASS included, with the String values in quotes.
     */
    @Override
    public String toString() {
        return "User_Bean{" +
                "USER_ID='" + USER_ID + '\'' +
                ", USER_PARENT_ID='" + USER_PARENT_ID + '\'' +
                ", USER_NAME='" + USER_NAME + '\'' +
                ", USER_FULL_NAME='" + USER_FULL_NAME + '\'' +
                ", USER_EMAIL='" + USER_EMAIL + '\'' +
                ", USER_PASS='" + USER_PASS + '\'' +
                ", USER_TIMESTAMP=" + USER_TIMESTAMP +
                ", USER_IMEI='" + USER_IMEI + '\'' +
                ", USER_TYPE=" + USER_TYPE +
                '}';
    }

    public int getUSER_TYPE() {
        return USER_TYPE;
    }

    public void setUSER_TYPE(int USER_TYPE) {
        this.USER_TYPE = USER_TYPE;
    }

    public String getUSER_FULL_NAME() {
        return USER_FULL_NAME;
    }

    /**
     * Each setter's parameter differs from its field only in the case of the first letter, so the
     * assignment without this. still targets the field.
     */
    public void setUSER_FULL_NAME(String uSER_FULL_NAME) {
        USER_FULL_NAME = uSER_FULL_NAME;
    }

    public String getUSER_ID() {
        return USER_ID;
    }

    public void setUSER_ID(String uSER_ID) {
        USER_ID = uSER_ID;
    }

    public String getUSER_PARENT_ID() {
        return USER_PARENT_ID;
    }

    public void setUSER_PARENT_ID(String uSER_PARENT_ID) {
        USER_PARENT_ID = uSER_PARENT_ID;
    }

    public String getUSER_NAME() {
        return USER_NAME;
    }

    public void setUSER_NAME(String uSER_NAME) {
        USER_NAME = uSER_NAME;
    }

    public String getUSER_EMAIL() {
        return USER_EMAIL;
    }

    public void setUSER_EMAIL(String uSER_EMAIL) {
        USER_EMAIL = uSER_EMAIL;
    }

    public String getUSER_PASS() {
        return USER_PASS;
    }

    public void setUSER_PASS(String uSER_PASS) {
        USER_PASS = uSER_PASS;
    }

    public long getUSER_TIMESTAMP() {
        return USER_TIMESTAMP;
    }

    public void setUSER_TIMESTAMP(long uSER_TIMESTAMP) {
        USER_TIMESTAMP = uSER_TIMESTAMP;
    }

    public String getUSER_IMEI() {
        return USER_IMEI;
    }

    public void setUSER_IMEI(String uSER_IMEI) {
        USER_IMEI = uSER_IMEI;
    }

    /**
     * Uses readLong for USER_TIMESTAMP and readInt for USER_TYPE at the same positions where
     * writeToParcel used writeLong and writeInt; any mismatch would shift every later value.
     */
    protected User_Bean(Parcel in) {
        this.USER_ID = in.readString();
        this.USER_PARENT_ID = in.readString();
        this.USER_NAME = in.readString();
        this.USER_FULL_NAME = in.readString();
        this.USER_EMAIL = in.readString();
        this.USER_PASS = in.readString();
        this.USER_TIMESTAMP = in.readLong();
        this.USER_IMEI = in.readString();
        this.USER_TYPE = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the nine values in declaration order, ignoring flags; the constructor above must read
     * them back with the same types in the same sequence.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.USER_ID);
        dest.writeString(this.USER_PARENT_ID);
        dest.writeString(this.USER_NAME);
        dest.writeString(this.USER_FULL_NAME);
        dest.writeString(this.USER_EMAIL);
        dest.writeString(this.USER_PASS);
        dest.writeLong(this.USER_TIMESTAMP);
        dest.writeString(this.USER_IMEI);
        dest.writeInt(this.USER_TYPE);
    }

    /**
     * Required by the Parcelable contract under this exact name; createFromParcel hands the Parcel
     * to the protected constructor.
     */
    public static final Creator<User_Bean> CREATOR = new Creator<User_Bean>() {
        @Override
        public User_Bean createFromParcel(Parcel source) {
            return new User_Bean(source);
        }

        @Override
        public User_Bean[] newArray(int size) {
            return new User_Bean[size];
        }
    };
}
