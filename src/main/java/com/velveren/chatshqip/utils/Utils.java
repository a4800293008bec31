/*
 * Stateless static helpers; only the text helpers depend on app state, replacing each emoticon
 * code from MainApp.emos in a string with its drawable, while the rest wrap platform calls for
 * time, logging, connectivity, threading and scaling.
 */
package com.velveren.chatshqip.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;

import com.velveren.chatshqip.MainApp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Ndihmesat e perbashketa te app-it dhe adresat e serverave.
 */
public class Utils {

	/**
	 * Serveri i bazes se te dhenave, ai i autentikimit dhe ai i fotove: ky kompjuter.
	 */
	public static final String FIREBASE_URL = "http://localhost:9005";
	public static final String AUTH_SERVER = "http://localhost:9005";
	/**
	 * ImageShackFileUploader posts photos here.
	 */
	public static final String UPLOAD_URL = "http://localhost:9005/upload";

	public static final String AMAZON_RATE = "amzn://apps/android?p=com.velveren.chatshqip";
	public static final String AMAZON_RATE_ALTERNATVE = "http://www.amazon.com/gp/mas/dl/android?p=com.velveren.chatshqip";

	public static void log(String msg) {
		// Debug level, under the tag ChatShqip.
		Log.d("ChatShqip", msg);
	}

	public static Date getNow() {
		return new Date();
	}

	public static boolean testNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// False when there is no active network as well as when it isn't connected.
		return info != null && info.isConnected();
	}

	public static void execute(AsyncTask<Void, ?, ?> task) {
		// The thread pool lets tasks run side by side instead of one at a time as with
		// AsyncTask.execute.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public static Drawable resize(int w, int h, Drawable image) {
		// Only a BitmapDrawable can be scaled; any other Drawable throws ClassCastException here.
		Bitmap b = ((BitmapDrawable) image).getBitmap();
		return new BitmapDrawable(MainApp.getContext().getResources(), Bitmap.createScaledBitmap(b, w, h, false));
	}

	/**
	 * Vendos figuren e cdo emoticoni mbi cdo kod te tij ne tekst, p.sh. "[smile]".
	 */
	public static void emotifySpannable(Spannable spannable) {
		String txt = spannable.toString();
		for (Map.Entry<String, Drawable> emo : MainApp.emos.entrySet()) {
			int i = txt.indexOf(emo.getKey());
			while (i >= 0) {
				spannable.setSpan(new ImageSpan(emo.getValue(), ImageSpan.ALIGN_BOTTOM), i, i + emo.getKey().length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// Searching again after the match finds every occurrence without overlap: in
				// "a[smile]b[smile]" the spans cover 1 to 8 and 9 to 16.
				i = txt.indexOf(emo.getKey(), i + emo.getKey().length());
			}
		}
	}

	public static Spannable txtEmo(String txt) {
		// A null text becomes an empty Spannable.
		SpannableString spannable = new SpannableString(txt == null ? "" : txt);
		emotifySpannable(spannable);
		return spannable;
	}

	public static String formatData(Date data) {
		if (data == null) return "";
		// Day, month, year, then 24-hour time, in the device's default locale; a new formatter is
		// made for each call.
		return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(data);
	}
}
