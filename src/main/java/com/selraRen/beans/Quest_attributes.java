/*
 * Holds one attribute name and value of a question for one language. Unlike the other beans, qid
 * is a String here, so comparing it with an int qid needs a conversion.
 */
package com.selraRen.beans;

/**
 * One question attribute (a row of question_attributes_<sid>).
 */
public class Quest_attributes {

	private String qid;
	private String attribute;
	private String value;
	private String language;

	public String getQid() {
		return qid;
	}

	public void setQid(String qid) {
		this.qid = qid;
	}

	public String getAttribute() {
		return attribute;
	}

	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}
}
