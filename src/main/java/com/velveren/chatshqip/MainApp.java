/*
 * Sets up process-wide state when the app starts. A static initializer sets the Firebase auth
 * server, and onCreate binds Firebase to Android, turns on analytics activity tracking and fills a
 * static map from bracketed text codes to emoticon drawables. Static session fields (fb_id,
 * username, publik) are shared with the rest of the app. putUserOnline writes a record for that
 * user under /online, and putUserOffline updates the user's node under /users and, in its
 * callback, removes the /online entry. Both write methods do nothing while fb_id is null.
 */
package com.velveren.chatshqip;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;

import com.velveren.chatshqip.model.BaseUser;
import com.velveren.chatshqip.utils.Utils;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class MainApp extends Application {

	/**
	 * Assigned only at the end of onCreate, so getApp() returns null before that, including while
	 * loadEmos runs.
	 */
	public static Application app;
	private static Context context;

	/**
	 * A LinkedHashMap keeps insertion order, so iterating it gives the codes in exactly the order
	 * loadEmos adds them. Each key includes its square brackets.
	 */
	public static LinkedHashMap<String, Drawable> emos = new LinkedHashMap<>();

	/**
	 * A null fb_id makes putUserOnline, putUserOffline and deleteOnlineUser skip every write.
	 */
	public static String fb_id = null;
	public static String username = null;
	/**
	 * Copied into the BaseUser that putUserOnline writes, and true until some other code changes
	 * it.
	 */
	public static boolean publik = true;

	// The auth server is part of the client's default config, which freezes at first use: it is
	// set once per process, before any Firebase reference.
	static {
		Firebase.getDefaultConfig().setAuthenticationServer(Utils.AUTH_SERVER);
	}

	public static Application getApp() {
		return app;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The Firebase Android client needs its context set before it is used, so this runs before
		// anything else in onCreate.
		Firebase.setAndroidContext(this);
		AnalyticsTrackers.initialize(this);
		AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP).enableAutoActivityTracking(true);
		// Runs before app and context are assigned, so it loads drawables through this instance's
		// own resources rather than the static getters.
		loadEmos();
		app = this;
		context = getApplicationContext();
	}

	/**
	 * Calling this again replaces each drawable under the same key. Re-putting an existing key in
	 * a LinkedHashMap does not change its position, so the order stays the same.
	 */
	public void loadEmos() {
		emos.put("[angry]", getDrawableEmo(R.drawable.emo_angry));
		emos.put("[balloon]", getDrawableEmo(R.drawable.emo_balloon));
		emos.put("[big_grin]", getDrawableEmo(R.drawable.emo_big_grin));
		emos.put("[bomb]", getDrawableEmo(R.drawable.emo_bomb));
		emos.put("[broken_heart]", getDrawableEmo(R.drawable.emo_broken_heart));
		emos.put("[cake]", getDrawableEmo(R.drawable.emo_cake));
		emos.put("[cat]", getDrawableEmo(R.drawable.emo_cat));
		emos.put("[clock]", getDrawableEmo(R.drawable.emo_clock));
		emos.put("[clown]", getDrawableEmo(R.drawable.emo_clown));
		emos.put("[cold]", getDrawableEmo(R.drawable.emo_cold));
		emos.put("[confused]", getDrawableEmo(R.drawable.emo_confused));
		emos.put("[cool]", getDrawableEmo(R.drawable.emo_cool));
		emos.put("[crying]", getDrawableEmo(R.drawable.emo_crying));
		emos.put("[crying2]", getDrawableEmo(R.drawable.emo_crying2));
		emos.put("[dead]", getDrawableEmo(R.drawable.emo_dead));
		emos.put("[devil]", getDrawableEmo(R.drawable.emo_devil));
		emos.put("[dizzy]", getDrawableEmo(R.drawable.emo_dizzy));
		emos.put("[dog]", getDrawableEmo(R.drawable.emo_dog));
		emos.put("[dont_tell_anyone]", getDrawableEmo(R.drawable.emo_dont_tell_anyone));
		emos.put("[drinks]", getDrawableEmo(R.drawable.emo_drinks));
		emos.put("[drooling]", getDrawableEmo(R.drawable.emo_drooling));
		emos.put("[flower]", getDrawableEmo(R.drawable.emo_flower));
		emos.put("[ghost]", getDrawableEmo(R.drawable.emo_ghost));
		emos.put("[gift]", getDrawableEmo(R.drawable.emo_gift));
		emos.put("[girl]", getDrawableEmo(R.drawable.emo_girl));
		emos.put("[goodbye]", getDrawableEmo(R.drawable.emo_goodbye));
		emos.put("[heart]", getDrawableEmo(R.drawable.emo_heart));
		emos.put("[hug]", getDrawableEmo(R.drawable.emo_hug));
		emos.put("[kiss]", getDrawableEmo(R.drawable.emo_kiss));
		emos.put("[laughing]", getDrawableEmo(R.drawable.emo_laughing));
		emos.put("[ligthbulb]", getDrawableEmo(R.drawable.emo_ligthbulb));
		emos.put("[loser]", getDrawableEmo(R.drawable.emo_loser));
		emos.put("[love]", getDrawableEmo(R.drawable.emo_love));
		emos.put("[mail]", getDrawableEmo(R.drawable.emo_mail));
		emos.put("[music]", getDrawableEmo(R.drawable.emo_music));
		emos.put("[nerd]", getDrawableEmo(R.drawable.emo_nerd));
		emos.put("[night]", getDrawableEmo(R.drawable.emo_night));
		emos.put("[ninja]", getDrawableEmo(R.drawable.emo_ninja));
		emos.put("[not_talking]", getDrawableEmo(R.drawable.emo_not_talking));
		emos.put("[on_the_phone]", getDrawableEmo(R.drawable.emo_on_the_phone));
		emos.put("[party]", getDrawableEmo(R.drawable.emo_party));
		emos.put("[pig]", getDrawableEmo(R.drawable.emo_pig));
		emos.put("[poo]", getDrawableEmo(R.drawable.emo_poo));
		emos.put("[rainbow]", getDrawableEmo(R.drawable.emo_rainbow));
		emos.put("[rainning]", getDrawableEmo(R.drawable.emo_rainning));
		emos.put("[sacred]", getDrawableEmo(R.drawable.emo_sacred));
		emos.put("[sad]", getDrawableEmo(R.drawable.emo_sad));
		emos.put("[scared]", getDrawableEmo(R.drawable.emo_scared));
		emos.put("[sick]", getDrawableEmo(R.drawable.emo_sick));
		emos.put("[sick2]", getDrawableEmo(R.drawable.emo_sick2));
		emos.put("[silly]", getDrawableEmo(R.drawable.emo_silly));
		emos.put("[sleeping]", getDrawableEmo(R.drawable.emo_sleeping));
		emos.put("[sleeping2]", getDrawableEmo(R.drawable.emo_sleeping2));
		emos.put("[sleepy]", getDrawableEmo(R.drawable.emo_sleepy));
		emos.put("[sleepy2]", getDrawableEmo(R.drawable.emo_sleepy2));
		emos.put("[smile]", getDrawableEmo(R.drawable.emo_smile));
		emos.put("[smoking]", getDrawableEmo(R.drawable.emo_smoking));
		emos.put("[smug]", getDrawableEmo(R.drawable.emo_smug));
		emos.put("[stars]", getDrawableEmo(R.drawable.emo_stars));
		emos.put("[straight_face]", getDrawableEmo(R.drawable.emo_straight_face));
		emos.put("[sun]", getDrawableEmo(R.drawable.emo_sun));
		emos.put("[sweating]", getDrawableEmo(R.drawable.emo_sweating));
		emos.put("[thinking]", getDrawableEmo(R.drawable.emo_thinking));
		emos.put("[tongue]", getDrawableEmo(R.drawable.emo_tongue));
		emos.put("[vomit]", getDrawableEmo(R.drawable.emo_vomit));
		emos.put("[wave]", getDrawableEmo(R.drawable.emo_wave));
		emos.put("[whew]", getDrawableEmo(R.drawable.emo_whew));
		emos.put("[win]", getDrawableEmo(R.drawable.emo_win));
		emos.put("[winking]", getDrawableEmo(R.drawable.emo_winking));
		emos.put("[yawn]", getDrawableEmo(R.drawable.emo_yawn));
		emos.put("[yawn2]", getDrawableEmo(R.drawable.emo_yawn2));
		emos.put("[zombie]", getDrawableEmo(R.drawable.emo_zombie));
	}

	private Drawable getDrawableEmo(int id) {
		Drawable iconDrawable = getResources().getDrawable(id);
		// A Drawable loaded from resources starts with empty bounds, so without this it would be
		// drawn at zero size. Using the intrinsic size draws each emoticon at its natural
		// dimensions.
		iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight());
		return iconDrawable;
	}

	public static Context getContext() {
		return context;
	}

	@Override
	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);
	}

	public static void activityResumed() {

	}

	public static void activityPaused() {

	}

	/**
	 * Synchronized on the class together with putUserOffline. The writes complete asynchronously,
	 * so the lock only orders how the requests are built and sent, not when their callbacks run.
	 */
	public static synchronized void putUserOnline() {
		if (fb_id != null) {
			// One node per user under /online, keyed by fb_id.
			Firebase onlineRef = new Firebase(Utils.FIREBASE_URL + "//online/" + fb_id);
			Firebase.CompletionListener saved = new Firebase.CompletionListener() {
				@Override
				public void onComplete(FirebaseError error, Firebase ref) {
					if (error != null) {
						Utils.log("NUK E FUS DOT NE LISTEN E ONLINEVE");
					} else {
						Utils.log("KY USER TANI EHSTE ON");
					}
				}
			};
			BaseUser onUser = new BaseUser();
			onUser.setUsername(username);
			onUser.setFb_id(fb_id);
			onUser.setPublik(publik);
			onUser.setLastLogin();
			// setValue replaces the whole /online node with this record. The callback only logs
			// and does not retry.
			onlineRef.setValue(onUser, saved);
		}
	}

	public static synchronized void putUserOffline() {
		if (fb_id != null) {
			// Unlike putUserOnline, this targets the user's node under /users.
			Firebase nameRef = new Firebase(Utils.FIREBASE_URL + "//users/" + fb_id);
			Firebase.CompletionListener saved = new Firebase.CompletionListener() {
				@Override
				public void onComplete(FirebaseError error, Firebase ref) {
					if (error != null) {
						Utils.log("nuk e nxjerr dot userin offline.. wtf..:" + error.toString());
					} else
						Utils.log("user tani eshte offline :)");

					// Called in both branches, so the /online entry is removed even when the
					// /users update failed.
					deleteOnlineUser();
				}
			};
			// updateChildren changes only these two keys and leaves the rest of the user's node
			// untouched.
			Map<String, Object> updates = new HashMap<String, Object>();
			updates.put("lastLogin", Utils.getNow().getTime());
			updates.put("online", false);

			nameRef.updateChildren(updates, saved);
		} else
			Utils.log("useri eshte null..");
	}

	/**
	 * Reads fb_id when the callback fires, not when putUserOffline was called. If fb_id became
	 * null in between, nothing is removed; if it changed, the newer id's entry is removed.
	 */
	private static void deleteOnlineUser() {
		if (fb_id != null) {
			Utils.log("deleteOnlineUser");
			Firebase nameRef = new Firebase(Utils.FIREBASE_URL + "//online/" + fb_id);
			Firebase.CompletionListener saved = new Firebase.CompletionListener() {
				@Override
				public void onComplete(FirebaseError error, Firebase ref) {
					if (error != null) {
						Utils.log("nuk e fshij dot.. wtf..");
					} else
						Utils.log("user u fshi nga online list :)");
				}
			};
			nameRef.removeValue(saved);
		}
	}
}
