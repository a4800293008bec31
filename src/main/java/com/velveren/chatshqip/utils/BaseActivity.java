/*
 * Common base for activities: onCreate loads the saved user settings from the private prefs file
 * into fields and into the MainApp statics, and the other methods serve subclasses. Picking a
 * photo is a chain: openBrowseImage starts a chooser, onActivityResult keeps the returned Uri, and
 * notifyImageSelection copies it into a cache file held in tempFile for upload.
 * loaduseranddosomething reads users/<id> once, shows a progress dialog while it waits, and hands
 * the result to an OnLoadUserEvent.
 */
package com.velveren.chatshqip.utils;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.velveren.chatshqip.MainApp;
import com.velveren.chatshqip.R;
import com.velveren.chatshqip.model.ChatUser;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Baza e cdo aktiviteti: preferencat e ruajtura te userit, progresi, reklama, zgjedhja e fotove
 * dhe shkarkimi i tyre.
 */
public class BaseActivity extends AppCompatActivity {

	protected SharedPreferences prefs;
	protected String fb_id;
	protected String username;
	/**
	 * These field defaults match the defaults read from prefs in onCreate.
	 */
	protected int msg_limit = 100;
	protected boolean publik = true;
	protected boolean fantazma = false;
	protected boolean zeri = true;
	protected ActionBar bar;
	/**
	 * Fotoja e zgjedhur, e kopjuar nga notifyImageSelection; null kur nuk lexohet dot.
	 */
	protected File tempFile;
	private Uri fotoZgjedhur;
	private ProgressDialog progress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getApplication().getSharedPreferences("prefs", MODE_PRIVATE);
		fb_id = prefs.getString("fb_id", null);
		username = prefs.getString("username", null);
		msg_limit = prefs.getInt("msg_limit", 100);
		publik = prefs.getBoolean("publik", true);
		fantazma = prefs.getBoolean("fantazma", false);
		zeri = prefs.getBoolean("zeri", true);
		// Each onCreate overwrites the MainApp copies with the stored values.
		MainApp.fb_id = fb_id;
		MainApp.username = username;
		MainApp.publik = publik;
		bar = getSupportActionBar();
	}

	public void progressShow(String msg) {
		// Closing the previous dialog first keeps at most one on screen.
		progressCancel();
		progress = ProgressDialog.show(this, null, msg, true);
	}

	public void progressCancel() {
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}
	}

	public void loadAd() {
		AdView adView = (AdView) findViewById(R.id.adView);
		// Layouts without an adView are skipped.
		if (adView != null) {
			adView.loadAd();
		}
	}

	public void openBrowseImage(View v, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(Intent.createChooser(intent, "Zgjidh foton"), requestCode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any request code is handled the same way; a cancelled pick or one with no Uri changes
		// nothing.
		if (resultCode == RESULT_OK && data != null && data.getData() != null) {
			fotoZgjedhur = data.getData();
			notifyImageSelection();
		}
	}

	/**
	 * Kopjon foton e zgjedhur ne tempFile, qe te ngarkohet.
	 */
	public void notifyImageSelection() {
		// Cleared first, so a failed copy leaves null rather than the earlier photo.
		tempFile = null;
		try {
			InputStream in = getContentResolver().openInputStream(fotoZgjedhur);
			// A new, uniquely named file in the app cache for each pick.
			File file = File.createTempFile("foto", ".jpg", getCacheDir());
			OutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			// read returns -1 at end of stream, ending the loop; an empty source gives an empty
			// file.
			for (int n = in.read(buf); n > 0; n = in.read(buf)) {
				out.write(buf, 0, n);
			}
			out.close();
			in.close();
			tempFile = file;
		} catch (Exception e) {
			Utils.log("fotoja nuk u lexua: " + e);
		}
	}

	public void downloadFile(String url) {
		Uri uri = Uri.parse(url);
		DownloadManager.Request request = new DownloadManager.Request(uri);
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		// Saved under public Downloads with the URL's last path segment as file name, with a
		// notification while it runs and after it completes.
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
		((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
		Toast.makeText(this, "Fotoja po shkarkohet...", Toast.LENGTH_SHORT).show();
	}

	// karko profilin e userit
	public void loaduseranddosomething(String query_id, final OnLoadUserEvent loaded) {

		Utils.log("loaduseranddosomething:" + query_id);

		progressShow("Po karikojme profilin..");

		Firebase userRef = new Firebase(Utils.FIREBASE_URL + "/users/" + query_id);
		ValueEventListener loadUserEvent = new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot snapshot) {
				Utils.log("onDataChange:" + snapshot);
				progressCancel();
				// getValue is null when users/<id> doesn't exist; otherwise its toString form is
				// what ChatUser.parse reads, and parse returns null for text it can't read, so the
				// callback gets null in both cases.
				Object o = snapshot.getValue();
				Utils.log(">>>>>>>>>>>>> user value:" + o);
				ChatUser userKy = null;
				if (o != null) {
					userKy = ChatUser.parse(o.toString());
				}
				if (userKy == null) {
					loaded.getUser(null);
				} else {
					loaded.getUser(userKy);
				}
			}

			@Override
			public void onCancelled(FirebaseError firebaseError) {
				progressCancel();
			}
		};
		// Reads the node once and doesn't stay subscribed.
		userRef.addListenerForSingleValueEvent(loadUserEvent);
	}

	protected interface OnLoadUserEvent {
		void getUser(ChatUser u);
	}
}
