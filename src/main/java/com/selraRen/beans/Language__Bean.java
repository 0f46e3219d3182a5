/*
 * Holds a language name together with its SID as a mutable pair, and toString prints both values.
 */
package com.selraRen.beans;

public class Language__Bean
{
	private String language,SID;

	@Override
	public String toString() {
		return "Language__Bean{" +
				"language='" + language + '\'' +
				", SID='" + SID + '\'' +
				'}';
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getSID() {
		return SID;
	}

	public void setSID(String SID) {
		this.SID = SID;
	}
}
