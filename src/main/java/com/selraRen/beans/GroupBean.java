/*
 * Holds one group row through getters and setters only. sid ties the group to its survey, and
 * group_order places it among that survey's pages. Unset ints read 0 and unset strings read null.
 */
package com.selraRen.beans;

/**
 * One question group, shown as one page of the survey (a row of groups_<sid>).
 */
public class GroupBean {

	/**
	 * Questions carry this same id in their gid field, which is how they are placed on this page.
	 */
	private int gid;
	private int sid;
	private String group_name;
	private int group_order;
	private String description;
	private String language;
	private String randomization_group;
	private String grelevance;

	public int getGid() {
		return gid;
	}

	public void setGid(int gid) {
		this.gid = gid;
	}

	public int getSid() {
		return sid;
	}

	public void setSid(int sid) {
		this.sid = sid;
	}

	public String getGroup_name() {
		return group_name;
	}

	public void setGroup_name(String group_name) {
		this.group_name = group_name;
	}

	public int getGroup_order() {
		return group_order;
	}

	public void setGroup_order(int group_order) {
		this.group_order = group_order;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getRandomization_group() {
		return randomization_group;
	}

	public void setRandomization_group(String randomization_group) {
		this.randomization_group = randomization_group;
	}

	public String getGrelevance() {
		return grelevance;
	}

	public void setGrelevance(String grelevance) {
		this.grelevance = grelevance;
	}
}
