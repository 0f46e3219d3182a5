package com.selraRen.beans;

/**
 * One row of a history list: a date, its information text and a count.
 */
public class HistoryBean {

	private String date;
	private String info;
	private int count;

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
