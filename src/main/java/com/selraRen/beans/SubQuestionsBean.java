package com.selraRen.beans;

/**
 * One sub-question: an array row or column, or a multiple-choice option (a row of subquestions_<sid>).
 */
public class SubQuestionsBean {

	private int qid;
	private int parent_qid;
	private int sid;
	private int gid;
	private String type;
	private String title;
	private String question;
	private String preg;
	private String help;
	private String other;
	private String mandatory;
	private String question_order;
	private String language;
	private String scale_id;
	private String same_default;
	private String relevance;

	public int getQid() {
		return qid;
	}

	public void setQid(int qid) {
		this.qid = qid;
	}

	public int getParent_qid() {
		return parent_qid;
	}

	public void setParent_qid(int parent_qid) {
		this.parent_qid = parent_qid;
	}

	public int getSid() {
		return sid;
	}

	public void setSid(int sid) {
		this.sid = sid;
	}

	public int getGid() {
		return gid;
	}

	public void setGid(int gid) {
		this.gid = gid;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public String getPreg() {
		return preg;
	}

	public void setPreg(String preg) {
		this.preg = preg;
	}

	public String getHelp() {
		return help;
	}

	public void setHelp(String help) {
		this.help = help;
	}

	public String getOther() {
		return other;
	}

	public void setOther(String other) {
		this.other = other;
	}

	public String getMandatory() {
		return mandatory;
	}

	public void setMandatory(String mandatory) {
		this.mandatory = mandatory;
	}

	public String getQuestion_order() {
		return question_order;
	}

	public void setQuestion_order(String question_order) {
		this.question_order = question_order;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getScale_id() {
		return scale_id;
	}

	public void setScale_id(String scale_id) {
		this.scale_id = scale_id;
	}

	public String getSame_default() {
		return same_default;
	}

	public void setSame_default(String same_default) {
		this.same_default = same_default;
	}

	public String getRelevance() {
		return relevance;
	}

	public void setRelevance(String relevance) {
		this.relevance = relevance;
	}
}
