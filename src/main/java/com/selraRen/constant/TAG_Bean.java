package com.selraRen.constant;

/**
 * Tag set on an answerable view: the SGQ name, a counter, the mandatory flag and the answer.
 */
public class TAG_Bean {

	private String tag_name;
	private int count;
	private int mendatory;
	private String answer;

	public String getTag_name() {
		return tag_name;
	}

	public void setTag_name(String tag_name) {
		this.tag_name = tag_name;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getMendatory() {
		return mendatory;
	}

	public void setMendatory(int mendatory) {
		this.mendatory = mendatory;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	@Override
	public String toString() {
		return "TAG_Bean [tag_name=" + tag_name + ", count=" + count + ", mendatory=" + mendatory
				+ ", answer=" + answer + "]";
	}
}
