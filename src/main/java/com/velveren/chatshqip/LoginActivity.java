/*
 * Signs a user in with the Facebook login button, then with Firebase, and writes their profile
 * before opening MainActivity. When the button has fetched the Graph user, the callback stores
 * name and id in the private "prefs" file and passes an opened or closed session to
 * onSessionStateChange, at most once per activity instance. An opened session stores its token,
 * authenticates Firebase with it under the "facebook" provider, and then merges a ChatUser into
 * users/<fb_id>. Every lifecycle override forwards to the UiLifecycleHelper so the SDK can track
 * the session.
 */
package com.velveren.chatshqip;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.velveren.chatshqip.model.BaseUser;
import com.velveren.chatshqip.model.ChatUser;
import com.velveren.chatshqip.utils.BaseActivity;
import com.velveren.chatshqip.utils.Utils;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.firebase.client.AuthData;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Map;

public class LoginActivity extends BaseActivity implements Session.StatusCallback {

    private Firebase ref;
    private UiLifecycleHelper uiHelper;
    /**
     * Cleared the first time the user-info callback hands the session on, so later fetches of the
     * same user do not authenticate and write the profile again.
     */
    private boolean firstCall = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.log("jam ne login activity");

        setContentView(R.layout.activity_login);

        getSupportActionBar().hide();

        // Logs a Base64 SHA hash of each signing certificate of the package. A missing package or
        // digest algorithm is caught, so startup goes on without the log.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    "com.velveren.chatshqip",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // digest() resets the digest, so the hash is taken once for both logs.
                String keyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                Utils.log("KeyHash:" + keyHash);
                Log.v("devtag", "KeyHash:" + keyHash);
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {

        }

        // This activity is also the status callback, but call() only logs, so the session is acted
        // on from the user-info callback.
        uiHelper = new UiLifecycleHelper(this, this);
        uiHelper.onCreate(savedInstanceState);

        LoginButton authButton = (LoginButton) findViewById(R.id.authButton);

        authButton.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {
            @Override
            public void onUserInfoFetched(GraphUser user) {
                if (user != null) {

                    // The dialog stays up until the profile save at the end of the chain
                    // completes.
                    progressShow("Po krijojme profilin tuaj...");

                    Utils.log("ruaj username:" + user.getFirstName() + " " + user.getLastName());
                    Utils.log("ruaj user id :" + user.getId());

                    // A private "prefs" file, from which LogoutReceiver reads fb_id back. commit()
                    // writes synchronously before the session is handled.
                    SharedPreferences prefs = getApplication().getSharedPreferences("prefs", MODE_PRIVATE);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putString("username", user.getFirstName() + " " + user.getLastName());
                    edit.putString("fb_id", user.getId());
                    edit.commit();

                    // The profile gets the Graph username, not the first and last name stored in
                    // prefs above.
                    fb_id = user.getId();
                    username = user.getUsername();

                    Session session = Session.getActiveSession();
                    Utils.log("firstCall:" + firstCall);
                    // Only an opened or closed session goes on, and opening states are ignored. If
                    // the callback fires before the session reaches one of them, firstCall stays
                    // true, so a later fetch can still go on.
                    if (session != null && (session.isOpened() || session.isClosed())) {
                        if (firstCall) {
                            firstCall = false;
                            onSessionStateChange(session, session.getState(), null);
                        }
                    }

                } else {
                    Utils.log("??????????????????????????");
                }
            }
        });

        loadAd();

        ref = new Firebase(Utils.FIREBASE_URL + "/");
    }


    @SuppressWarnings("deprecation")
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        Utils.log(">>>>>>>>>>>> onSessionStateChange:" + state.toString());

        // An opened session stores its token and signs in to Firebase. A closed one signs out of
        // Firebase, and any other state does nothing.
        if (state.isOpened()) {
            Utils.log("Logged in...");

            SharedPreferences prefs = getApplication().getSharedPreferences("prefs", MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            String accessToken = session.getAccessToken();
            edit.putString("fb_token", accessToken);
            edit.commit();

            // Authenticate with Firebase
            Firebase.AuthResultHandler authResultHandler = new Firebase.AuthResultHandler() {

                @Override
                public void onAuthenticated(AuthData authData) {
                    Utils.log("onAuthenticated:" + authData.toString());

                    // The profile node is keyed by the Facebook id kept from the user-info
                    // callback.
                    Firebase nameRef = new Firebase(Utils.FIREBASE_URL + "//users/" + fb_id);

                    Firebase.CompletionListener saved = new Firebase.CompletionListener() {

                        @Override
                        public void onComplete(FirebaseError error, Firebase firebaze) {
                            progressCancel();
                            // On a failed save the user sees a toast and the login screen closes
                            // without opening the chat.
                            if (error != null) {

                                Utils.log("Profili juaj nuk u krijua dot: " + error.getMessage());
                                Toast.makeText(LoginActivity.this,
                                        "Gabim ne krjimin e profilit..", Toast.LENGTH_SHORT)
                                        .show();
                                finish();

                            } else {

                                Utils.log("futemi ne chat nga login");
                                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                finish();
                            }
                        }
                    };
                    // The new profile is marked online with the current login time, and it also
                    // carries the message limit and the publik flag held by this activity.
                    ChatUser userNew = new ChatUser();
                    userNew.setUsername(username);
                    userNew.setFb_id(fb_id);
                    userNew.setMsg_limit(msg_limit);
                    userNew.setPublik(publik);
                    userNew.setOnline(true);
                    userNew.setLastLogin();

                    Utils.log("krijo userizn: " + userNew.toString());
                    userNew.setBanuar(new ArrayList<BaseUser>());

                    // updateChildren writes only these fields, so a returning user keeps the
                    // banned list and the rest of users/<fb_id>. MainActivity opens once the
                    // save completes.
                    Map<String, Object> fushat = new ObjectMapper().convertValue(userNew, Map.class);
                    // Jackson turns each bean property into a map key. Dropping "banuar" keeps the
                    // empty list set above out of the update.
                    fushat.remove("banuar");
                    nameRef.updateChildren(fushat, saved);
                }

                @Override
                public void onAuthenticationError(FirebaseError firebaseError) {
                    // Only a toast is shown, and the activity stays open so the user can try
                    // again.
                    Toast.makeText(LoginActivity.this, "Gabim ne login!", Toast.LENGTH_SHORT).show();
                }
            };
            // The Facebook access token is exchanged for a Firebase login, and the handler above
            // receives the result.
            ref.authWithOAuthToken("facebook", session.getAccessToken(), authResultHandler);
        } else if (state.isClosed()) {
            Utils.log("Logged out...");
            // Signs the Firebase reference out, so later writes run unauthenticated.
            ref.unauth();
        }
    }


    /**
     * Only logs the state. Login is driven by the user-info callback instead.
     */
    @Override
    public void call(Session session, SessionState state, Exception exception) {
        Utils.log("---->" + state);
    }

    /**
     * Each override calls super first and then the matching UiLifecycleHelper method.
     */
    @Override
    public void onResume() {
        super.onResume();
        uiHelper.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding the result lets the helper finish a login that returns from the Facebook
        // dialog or app.
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        uiHelper.onSaveInstanceState(savedState);
    }


}
