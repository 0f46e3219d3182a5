/*
 * Holds one respondent record: a numeric id, resp_id and s_id with their names, start and
 * last-update times, the last question, a status, a language and an OTP. The no-argument
 * constructor leaves strings null and numbers zero, and the setters fill them. The class is
 * Parcelable: writeToParcel and the protected Parcel constructor handle the same eleven fields in
 * the same order, and CREATOR connects the two for Android. toString lists every field for debug
 * output.
 */
package com.selraRen.beans;

import android.os.Parcel;
import android.os.Parcelable;

public class Respondents_bean implements Parcelable
{
	/**
	 * Zero until set, either by setId or from a parcel.
	 */
	private int id;
	private String resp_id, s_id, s_name, resp_name;
	/**
	 * Stored as longs and parcelled with writeLong, so their full range survives.
	 */
	private long start_time, last_update;
	private String last_quest, status, language,otp;

	
	public Respondents_bean() {
	}

	@Override
	public String toString()
	{
		// Shows null for strings that were never set.
		return "Respondents_bean{" + "id=" + id + ", resp_id='" + resp_id + '\'' + ", s_id='" + s_id + '\''
				+ ", s_name='" + s_name + '\'' + ", resp_name='" + resp_name + '\'' + ", start_time=" + start_time
				+ ", last_update=" + last_update + ", last_quest='" + last_quest + '\'' + ", status='" + status + '\''
				+ ", language='" + language + '\'' + ", otp='" + otp + '\'' +
                '}';
	}

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getResp_id()
    {
        return resp_id;
    }

    public void setResp_id(String resp_id)
    {
        this.resp_id = resp_id;
    }

    public String getS_id()
    {
        return s_id;
    }

    public void setS_id(String s_id)
    {
        this.s_id = s_id;
    }

    public String getS_name()
    {
        return s_name;
    }

    public void setS_name(String s_name)
    {
        this.s_name = s_name;
    }

    public String getResp_name()
    {
        return resp_name;
    }

    public void setResp_name(String resp_name)
    {
        this.resp_name = resp_name;
    }

    public long getStart_time()
    {
        return start_time;
    }

    public void setStart_time(long start_time)
    {
        this.start_time = start_time;
    }

    public long getLast_update()
    {
        return last_update;
    }

    public void setLast_update(long last_update)
    {
        this.last_update = last_update;
    }

    public String getLast_quest()
    {
        return last_quest;
    }

    public void setLast_quest(String last_quest)
    {
        this.last_quest = last_quest;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public String getLanguage()
    {
        return language;
    }

    public void setLanguage(String language)
    {
        this.language = language;
    }

    public String getOtp()
    {
        return otp;
    }

    public void setOtp(String otp)
    {
        this.otp = otp;
    }


	/**
	 * Returns the same static CREATOR, for code that prefers a getter.
	 */
	public static Creator<Respondents_bean> getCREATOR() {
		return CREATOR;
	}

	@Override
	public int describeContents() {
		// Zero means the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Write order: the int id, four strings, two longs, then four strings; the Parcel
		// constructor mirrors it.
		dest.writeInt(this.id);
		dest.writeString(this.resp_id);
		dest.writeString(this.s_id);
		dest.writeString(this.s_name);
		dest.writeString(this.resp_name);
		dest.writeLong(this.start_time);
		dest.writeLong(this.last_update);
		dest.writeString(this.last_quest);
		dest.writeString(this.status);
		dest.writeString(this.language);
		dest.writeString(this.otp);
	}

	/**
	 * Reads must match writeToParcel's sequence exactly; a mismatch shifts values into the wrong
	 * fields and can misread the longs.
	 */
	protected Respondents_bean(Parcel in) {
		this.id = in.readInt();
		this.resp_id = in.readString();
		this.s_id = in.readString();
		this.s_name = in.readString();
		this.resp_name = in.readString();
		this.start_time = in.readLong();
		this.last_update = in.readLong();
		this.last_quest = in.readString();
		this.status = in.readString();
		this.language = in.readString();
		this.otp = in.readString();
	}

	/**
	 * Android looks up this static field by name when rebuilding a Respondents_bean from a parcel.
	 */
	public static final Parcelable.Creator<Respondents_bean> CREATOR = new Parcelable.Creator<Respondents_bean>() {
		@Override
		public Respondents_bean createFromParcel(Parcel source) {
			return new Respondents_bean(source);
		}

		@Override
		public Respondents_bean[] newArray(int size) {
			// Creates an array of nulls of the given size.
			return new Respondents_bean[size];
		}
	};
}
