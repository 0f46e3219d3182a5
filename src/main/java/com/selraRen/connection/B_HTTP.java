package com.selraRen.connection;

import com.selraRen.log.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP helper bound to one URL. Every connect_* returns the response body (lines joined);
 * an HTTP error status or a network failure throws IOException.
 */
public class B_HTTP {

	private static final String TAG = "B_HTTP";
	private final String url;

	private B_HTTP(String url) {
		this.url = url;
	}

	public static B_HTTP make(String url) {
		return new B_HTTP(url);
	}

	/** GET the url; timeout in ms for connect and read (0 = no timeout). */
	public String connect_GET(int timeout) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestMethod("GET");
		con.setConnectTimeout(timeout);
		con.setReadTimeout(timeout);
		con.setUseCaches(false);
		return read(con);
	}

	public String connect_POST(JSONObject json) throws IOException {
		return post(json.toString(), "application/json; charset=UTF-8");
	}

	public String connect_POST(JSONArray json) throws IOException {
		return post(json.toString(), "application/json; charset=UTF-8");
	}

	/** POST an already encoded form query such as "survey_id=12". */
	public String connect_POST(String form) throws IOException {
		return post(form, "application/x-www-form-urlencoded; charset=UTF-8");
	}

	private String post(String body, String type) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setUseCaches(false);
		con.setRequestProperty("Content-Type", type);
		OutputStream os = con.getOutputStream();
		os.write(body.getBytes("UTF-8"));
		os.close();
		return read(con);
	}

	private String read(HttpURLConnection con) throws IOException {
		try {
			Log.e(TAG, con.getRequestMethod() + " " + url + " : " + con.getResponseCode());
			BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = in.readLine()) != null) {
				sb.append(line);
			}
			in.close();
			return sb.toString();
		} finally {
			con.disconnect();
		}
	}
}
