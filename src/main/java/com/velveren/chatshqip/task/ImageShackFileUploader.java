/*
 * Runs one multipart POST of a file to Utils.UPLOAD_URL on a background thread and, back on the
 * main thread, passes the parsed JSON reply to onCallComplete, or calls onCallError when the
 * response code isn't 200 or any step throws.
 */
package com.velveren.chatshqip.task;

import android.content.Context;
import android.os.AsyncTask;

import com.velveren.chatshqip.utils.Utils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Ngarkon nje foto ne serverin e fotove (multipart) dhe i jep pergjigjen JSON callback-ut.
 */
public class ImageShackFileUploader extends AsyncTask<Void, Void, JSONObject> {

	/**
	 * Computed once when the class loads, so every upload in the process shares it.
	 */
	private static final String BOUNDARY = "----chatshqip" + System.currentTimeMillis();

	private File file;
	private OnUploadCallResponse callback;

	public ImageShackFileUploader(Context context, File file, OnUploadCallResponse callback) {
		this.file = file;
		this.callback = callback;
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(Utils.UPLOAD_URL).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			OutputStream out = conn.getOutputStream();
			// A single form part named fileupload that carries the file name; the part body starts
			// after the blank line.
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"fileupload\"; filename=\""
					+ file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			kopjo(new FileInputStream(file), out);
			// The closing boundary ends with two dashes, which marks the end of the multipart
			// body.
			out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Utils.log("upload deshtoi: " + conn.getResponseCode());
				return null;
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			kopjo(conn.getInputStream(), body);
			// A reply that isn't valid JSON throws here and also ends in null.
			return new JSONObject(body.toString("UTF-8"));
		} catch (Exception e) {
			Utils.log("upload deshtoi: " + e);
			return null;
		}
	}

	private static void kopjo(InputStream in, OutputStream out) throws java.io.IOException {
		byte[] buf = new byte[8192];
		// Copies in 8 KB chunks until read returns -1 at end of stream; only the input stream is
		// closed.
		for (int n = in.read(buf); n > 0; n = in.read(buf)) {
			out.write(buf, 0, n);
		}
		in.close();
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		if (result == null) {
			callback.onCallError();
		} else {
			callback.onCallComplete(result);
		}
	}
}
