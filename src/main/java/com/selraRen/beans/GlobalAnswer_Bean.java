package com.selraRen.beans;

/**
 * A question row together with the respondent's stored answer to it.
 */
public class GlobalAnswer_Bean extends Question_Bean {

	private String answer;

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	@Override
	public String toString() {
		return "GlobalAnswer_Bean [qid=" + getQid() + ", sid=" + getSid() + ", gid=" + getGid() + ", type=" + getType()
				+ ", title=" + getTitle() + ", other=" + getOther() + ", answer=" + answer + "]";
	}
}
