/*
 * Holds a message entry with a title, text, state, id and timestamp; defaults make every field
 * non-null from the start. It is Serializable, so it can be stored or passed whole, and it sorts
 * by timestamp, oldest first by default, or either way through the two comparators.
 */
package com.selraRen.beans;

import java.io.Serializable;
import java.util.Comparator;

public class Noty_bean implements Serializable, Comparable<Noty_bean>
{

	/**
	 * Java serialization rejects a stream whose stored serialVersionUID differs from this value.
	 */
	private static final long serialVersionUID = 1L;
    public static final Comparator<Noty_bean> ASCENDING_COMPARATOR = new Comparator<Noty_bean>()
    {
        public int compare(Noty_bean d, Noty_bean d1)
        {
            // Long.compareTo avoids the overflow that subtracting two longs could cause;
            // timestamps 5 and 9 give -1, so 5 sorts first.
            return Long.valueOf(d.getTimestamp()).compareTo(d1.getTimestamp());
        }
    };

    public static final Comparator<Noty_bean> DESCENDING_COMPARATOR = new Comparator<Noty_bean>()
    {
        public int compare(Noty_bean d, Noty_bean d1)
        {
            // The arguments are swapped, so the newest timestamp sorts first.
            return Long.valueOf(d1.getTimestamp()).compareTo(d.getTimestamp());
        }
    };


	/**
	 * Zero until set, so unset entries sort before any positive timestamp in ascending order.
	 */
	private long timestamp = 0;
    private int state = 0;
    private String title = "no_title";
    private String message = "no_message";

	private String noty_id = "default";

	// getter and setter methods

	public String toStrong()
	{
		// Joins title, message and timestamp with " , ", e.g. "Hi , Body , 7".
		return title + " , " + message + " , " + timestamp;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	public int getState()
	{
		return state;
	}

	public void setState(int state)
	{
		this.state = state;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public String getNoty_id()
	{
		return noty_id;
	}

	public void setNoty_id(String noty_id)
	{
		this.noty_id = noty_id;
	}

	// compare two objects by timestamp and return 1 or 0 or -1

	public int compareTo(Noty_bean noty_bean)
	{
		// Gives the same order as ASCENDING_COMPARATOR; a null argument throws
		// NullPointerException.
		return Long.valueOf(timestamp).compareTo(noty_bean.getTimestamp());
	}
}
