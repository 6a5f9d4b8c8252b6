/*
 * Sends form-encoded POST requests over HttpURLConnection and hands back the reply text, all
 * through one shared instance. Each call opens its own connection, writes the whole body, checks
 * the status, then reads the whole reply. Every failure turns into null.
 */
package com.velvalix.frame.token;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Form posts of the analytics token and report uploads.
 */
public class HttpHelper {

	private static final HttpHelper instance = new HttpHelper();

	public static HttpHelper getInstance() {
		return instance;
	}

	/**
	 * Posts body (application/x-www-form-urlencoded) to url, with timeoutMillis for connecting and
	 * for reading. Returns the reply body, or null when the post failed or the reply is not 2xx.
	 */
	public String post(String url, String body, int timeoutMillis) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(timeoutMillis);
			connection.setReadTimeout(timeoutMillis);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// The try-with-resources closes the request stream before the status is asked for,
			// which completes the request body.
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes("UTF-8"));
			}
			// Integer division groups the status codes: 204 / 100 is 2 and the reply is read,
			// while 301 / 100 is 3 and gives null.
			if (connection.getResponseCode() / 100 != 2) return null;
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				// read returns -1 at end of stream, which ends the loop; a 0 result also ends it.
				for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
				// The bytes are gathered first and decoded once, so a multi-byte UTF-8 character
				// split across two reads stays whole.
				return bytes.toString("UTF-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs on every path, including the early null return for a non-2xx status.
			if (connection != null) connection.disconnect();
		}
	}
}
