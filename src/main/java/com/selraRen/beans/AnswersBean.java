/*
 * Holds one answer option and nothing more. qid links it to its question, code and answer hold the
 * stored code and the text, and sortorder, language, scale_id and assessment_value are kept as
 * read. It has only getters and setters, with no checks or defaults beyond Java's 0 and null.
 */
package com.selraRen.beans;

/**
 * One predefined answer option (a row of answer_options_<sid>).
 */
public class AnswersBean {

	private int qid;
	private String code;
	private String answer;
	private int sortorder;
	private String assessment_value;
	private String language;
	private String scale_id;

	public int getQid() {
		return qid;
	}

	public void setQid(int qid) {
		this.qid = qid;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public int getSortorder() {
		return sortorder;
	}

	public void setSortorder(int sortorder) {
		this.sortorder = sortorder;
	}

	public String getAssessment_value() {
		return assessment_value;
	}

	public void setAssessment_value(String assessment_value) {
		this.assessment_value = assessment_value;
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
}
