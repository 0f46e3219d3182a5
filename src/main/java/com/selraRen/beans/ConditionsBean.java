/*
 * Holds one condition's fields exactly as read, with method and value kept as strings. It has only
 * getters and setters, and nothing here evaluates the comparison.
 */
package com.selraRen.beans;

/**
 * One condition: question qid is shown when the answer of cqid matches method/value (a row of conditions_<sid>).
 */
public class ConditionsBean {

	private int cid;
	/**
	 * qid and cqid are both question ids; swapping them reverses which question depends on which.
	 */
	private int qid;
	private int cqid;
	private String cfieldname;
	private String method;
	private String value;
	private String scenario;

	public int getCid() {
		return cid;
	}

	public void setCid(int cid) {
		this.cid = cid;
	}

	public int getQid() {
		return qid;
	}

	public void setQid(int qid) {
		this.qid = qid;
	}

	public int getCqid() {
		return cqid;
	}

	public void setCqid(int cqid) {
		this.cqid = cqid;
	}

	public String getCfieldname() {
		return cfieldname;
	}

	public void setCfieldname(String cfieldname) {
		this.cfieldname = cfieldname;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getScenario() {
		return scenario;
	}

	public void setScenario(String scenario) {
		this.scenario = scenario;
	}
}
