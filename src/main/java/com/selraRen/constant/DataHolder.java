/*
 * Keeps one process-wide pair of string maps that the views of the page on screen fill and clear.
 * Every method is synchronized on the single instance, and the getters return copies, so a caller
 * can iterate a snapshot while other threads keep writing. clear_holders empties both maps
 * together.
 */
package com.selraRen.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * Answers of the page on screen, keyed by SGQ, until DatabaseHandler.InsertAnswerMap saves them.
 * view_map holds the answer codes (connect_answers_), id_map the display texts (connect_answers_strings_).
 */
public class DataHolder {

	private static DataHolder instance;

	private final Map<String, String> view_map = new HashMap<String, String>();
	private final Map<String, String> id_map = new HashMap<String, String>();

	private DataHolder() {
	}

	public static synchronized DataHolder getInstance() {
		if (instance == null)
			instance = new DataHolder();
		return instance;
	}

	public synchronized void putSGQ(String key, String value) {
		view_map.put(key, value);
	}

	public synchronized void putRes(String key, String value) {
		id_map.put(key, value);
	}

	public synchronized void removeSGQ(String key) {
		view_map.remove(key);
	}

	public synchronized void removeRes(String key) {
		id_map.remove(key);
	}

	/**
	 * Returns a copy, so changes to the returned map never reach the holder; use putSGQ or
	 * removeSGQ to change it.
	 */
	public synchronized Map<String, String> getView_map() {
		return new HashMap<String, String>(view_map);
	}

	public synchronized Map<String, String> getId_map() {
		return new HashMap<String, String>(id_map);
	}

	public synchronized void clear_holders() {
		view_map.clear();
		id_map.clear();
	}

	/**
	 * True only when both maps are empty; one entry in either map makes it false.
	 */
	public synchronized boolean isDataSetEmpty() {
		return view_map.isEmpty() && id_map.isEmpty();
	}

	public synchronized String show_map() {
		return "SGQ: " + view_map + "\nRes: " + id_map;
	}
}
