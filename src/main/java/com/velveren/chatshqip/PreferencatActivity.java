/*
 * Settings screen for the signed-in user. It loads the user's node from /users once, fills the
 * controls from it, and on save writes the edited record back and mirrors msg_limit and publik
 * into SharedPreferences. The fantazma and zeri checkboxes save to SharedPreferences as soon as
 * they change, and fantazma also switches the user's online presence through MainApp. The details
 * checkbox and the spinner only change the in-memory user until the save button is pressed. Until
 * the load finishes, user is null and both setValues and savePreferences do nothing.
 */
package com.velveren.chatshqip;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.velveren.chatshqip.adapter.BanListAdapter;
import com.velveren.chatshqip.model.ChatUser;
import com.velveren.chatshqip.utils.BaseActivity;
import com.velveren.chatshqip.utils.Utils;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

public class PreferencatActivity extends BaseActivity {

	private CheckBox checkbox_details_enabled;
	/**
	 * Stays null until loadUserData's callback parses a record, and stays null if parsing fails.
	 * Every use is guarded on that.
	 */
	private ChatUser user = null;
	private BanListAdapter banAdapter;
	private ListView list;
	private Spinner spinnerSa;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preferencat);

		bar.setTitle("Preferencat");
		bar.setSubtitle("Preferencat e chat-it");
		bar.setLogo(R.drawable.logo);
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayUseLogoEnabled(true);

		checkbox_details_enabled = (CheckBox) findViewById(R.id.checkbox_details_enabled);
		checkbox_details_enabled.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// A change made before loading finishes is dropped. The setChecked in setValues
				// also triggers this listener, which writes back the same value.
				if (user != null) user.setPublik(isChecked);
			}
		});

		CheckBox checkbox_fantazma = (CheckBox) findViewById(R.id.checkbox_fantazma);
		// The stored state is applied before the listener is attached, so opening the screen does
		// not fire putUserOffline or putUserOnline.
		checkbox_fantazma.setChecked(fantazma);
		checkbox_fantazma.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor edit = prefs.edit();
				fantazma = isChecked;
				edit.putBoolean("fantazma", isChecked);
				// The presence change is sent first, then commit writes the preference
				// synchronously on this thread.
				if (fantazma) MainApp.putUserOffline();
				else MainApp.putUserOnline();
				edit.commit();
			}
		});

		CheckBox checkbox_zeri = (CheckBox) findViewById(R.id.checkbox_zeri);
		// Set before the listener for the same reason as the fantazma box, so the initial state is
		// not written back.
		checkbox_zeri.setChecked(zeri);
		checkbox_zeri.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor edit = prefs.edit();
				zeri = isChecked;
				edit.putBoolean("zeri", isChecked);
				edit.commit();
			}
		});

		spinnerSa = (Spinner) findViewById(R.id.spinnerSa);
		// Create an ArrayAdapter using the string array and a default spinner layout
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
				R.array.rreshta_array, android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		spinnerSa.setAdapter(adapter);

		list = (ListView) findViewById(R.id.lista);

		// Runs after spinnerSa and list are found, because its callback calls setValues, which
		// uses both. The load is asynchronous, so onCreate carries on to the save button and the
		// ad at once.
		loadUserData();

		findViewById(R.id.ruaj_preferencat).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				savePreferences();
			}
		});
		loadAd();
	}

	private void setValues() {
		if (user != null) {
			// A limit of 300 selects position 2. A limit below 100, such as 50, gives position -1.
			// Any exception here is swallowed, so the spinner keeps its default choice and the
			// rest of setValues still runs.
			try {
				// message limit is stored in steps of 100; one spinner entry per step
				spinnerSa.setSelection((user.getMsg_limit() / 100) - 1);
			} catch (Exception ignored) {
			}
			checkbox_details_enabled.setChecked(user.isPublik());
			// Created only here, after the user has loaded, so savePreferences can rely on it
			// whenever user is non-null.
			banAdapter = new BanListAdapter(this, fb_id);
			list.setAdapter(banAdapter);
		}
	}

	private void savePreferences() {
		if (user != null) {
			progressShow("Po ruajme preferencat");
			Firebase nameRef = new Firebase(Utils.FIREBASE_URL + "//users/" + fb_id);
			Firebase.CompletionListener saved = new Firebase.CompletionListener() {
				@Override
				public void onComplete(FirebaseError error, Firebase ref) {
					progressCancel();
					// On success the saved values are mirrored into SharedPreferences and the
					// screen closes. On failure the screen stays open, so the user can press save
					// again.
					if (error == null) {
						SharedPreferences.Editor edit = prefs.edit();
						edit.putInt("msg_limit", user.getMsg_limit());
						edit.putBoolean("publik", user.isPublik());
						edit.commit();
						Toast.makeText(PreferencatActivity.this, "Preferencat u ndryshuan", Toast.LENGTH_SHORT).show();
						finish();
					} else {
						progressCancel();
						Toast.makeText(PreferencatActivity.this, "Gabim ne ruajtjen e preferencave!", Toast.LENGTH_SHORT).show();
					}
				}
			};
			// The inverse of setValues: position 2 gives 300. With no selection,
			// getSelectedItemPosition returns -1, which gives 0.
			user.setMsg_limit((spinnerSa.getSelectedItemPosition() + 1) * 100);
			// The block list as the screen shows it now, so that an unblock is not written back.
			user.setBanuar(banAdapter.getItemz());
			// The second argument becomes the node's priority. setValue replaces the whole node,
			// so any field ChatUser does not serialize is dropped from it.
			nameRef.setValue(user, "online", saved);
		}
	}

	private void loadUserData() {
		progressShow("Po karikojme preferencat tuaja..");
		Firebase userRef = new Firebase(Utils.FIREBASE_URL + "/users/" + fb_id);
		userRef.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				progressCancel();
				// A missing node yields null, which is treated as a load failure and closes the
				// screen.
				Object u = dataSnapshot.getValue();
				if (u == null) {
					Toast.makeText(PreferencatActivity.this, "Gabim ne karikimin e preferencatve!",
							Toast.LENGTH_SHORT).show();
					finish();
				} else {
					// If parse returns null, the progress dialog is already gone and the screen
					// stays open with unfilled controls. With user still null, saving does
					// nothing.
					user = ChatUser.parse(u.toString());
					if (user != null) {
						// Copies the loaded values into the fields inherited from BaseActivity, so
						// the rest of the activity sees them before any save.
						publik = user.isPublik();
						msg_limit = user.getMsg_limit();
						Utils.log("karikova preferencat: " + user.getMsg_limit() + " " + user.isPublik() + " " + user.getBanuar());
						setValues();
					}
				}
			}

			@Override
			public void onCancelled(FirebaseError firebaseError) {
				Utils.log("Listener was cancelled");
				Toast.makeText(PreferencatActivity.this, "Gabim ne karikimin e preferencatve!",
						Toast.LENGTH_SHORT).show();
				progressCancel();
				finish();
			}
		});
	}

	@Override
	public void onDestroy() {
		// The block list exists only once the user has loaded.
		if (banAdapter != null) banAdapter.cleanup();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home closes the screen, and the item is still passed to the superclass afterwards.
		if (item.getItemId() == android.R.id.home) finish();
		return super.onOptionsItemSelected(item);
	}

}
