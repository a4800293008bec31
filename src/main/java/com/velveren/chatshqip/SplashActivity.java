/*
 * Decides where the app starts. Without a network connection it shows a dialog whose only action
 * closes the app, and without a stored Facebook token it opens LoginActivity. Otherwise it
 * authenticates Firebase with that token, loads the user record for the inherited fb_id and hands
 * it to saveLastAccess, which marks the user online when allowed and then opens MainActivity. A
 * failed authentication goes back to LoginActivity, and each route ends this activity with
 * finish().
 */
package com.velveren.chatshqip;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.velveren.chatshqip.model.ChatUser;
import com.velveren.chatshqip.utils.BaseActivity;
import com.velveren.chatshqip.utils.Utils;
import com.firebase.client.AuthData;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;

import java.util.HashMap;
import java.util.Map;

public class SplashActivity extends BaseActivity {
    /**
     * Filled by the load callback and read by saveLastAccess; it stays null when no record came
     * back, which skips the online update.
     */
    private ChatUser user = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.log("onCreate");
        Utils.log("jam ne splash activity");
        // Hides the action bar before the splash layout is set.
        getSupportActionBar().hide();
        setContentView(R.layout.activity_splash);
        Firebase ref = new Firebase(Utils.FIREBASE_URL + "/"); //rrenja me firebase api
        if (!Utils.testNetwork(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Ups");
            builder.setMessage("Duhet te keni nje lidhje interneti qe te perdorni kete app");
            // Not cancelable, so the only way out is the button, which dismisses the dialog and
            // finishes the activity; the return keeps the token check from running.
            builder.setCancelable(false);
            builder.setPositiveButton("Mbylle", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    SplashActivity.this.finish();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            return;
        }

        //loguar user ne firebase, prej token e marre nga facebooku
        // bejme autentikim me firebase, mbi fb token qe ruajme ne sharedpref
        String fb_token = prefs.getString("fb_token", null);//useri eshte loguar me ket fbtoke
        // Logs only whether a token exists, never the token itself.
        Utils.log("splash fb_token:" + (fb_token != null));
        if (fb_token == null) {
            //useri eshte shkycur, nis loginin
            Utils.log("skemi fb toke, shko e bej login");
            startActivity(new Intent(SplashActivity.this, LoginActivity.class));
            finish();
        } else {
            Firebase.AuthResultHandler authResultHandler = new Firebase.AuthResultHandler() {
                @Override
                public void onAuthenticated(AuthData authData) {
                    // The uid in authData is only logged; the record is looked up by the inherited
                    // fb_id.
                    Utils.log("splash onAuthenticated:" + authData.getUid());
                    //karikojme userin, pastaj ruajme hyrjen e tij
                    loaduseranddosomething(fb_id, new OnLoadUserEvent() {
                        @Override
                        public void getUser(ChatUser u) {
                            user = u;
                            saveLastAccess();
                        }
                    });
                }

                @Override
                public void onAuthenticationError(FirebaseError firebaseError) {
                    Utils.log("sho e bej login, logini me fb jo i mire me firebase  gabimi:" + firebaseError.getMessage());
                    //jo i autentikuar nis loginin nga fillimi
                    startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                    finish();
                }
            };
            Utils.log("bej logn me fb, aspi kam fb token");
            // Authentication completes later, and one of the two handler methods above decides
            // where the app goes next.
            ref.authWithOAuthToken("facebook", fb_token, authResultHandler);
        }
    }

    //ruaj kohen e fundit te hyrjes se suksesshme te user
    private void saveLastAccess() {
        Utils.log("saveLastAccess:" + fantazma);
        // The write is skipped when no record was loaded or when the inherited fantazma flag is
        // set; MainActivity is opened either way.
        if (user != null && !fantazma) {
            user.setOnline(true);
            user.setLastLogin();
            Firebase nameRef = new Firebase(Utils.FIREBASE_URL + "//users/" + fb_id);
            Firebase.CompletionListener saved = new Firebase.CompletionListener() {
                @Override
                public void onComplete(FirebaseError error, Firebase firebase) {
                    //vleresim vetem firebase error, facebook nuk na nevojitet
                    if (error != null) {
                        // A failed write changes only the log line; the app still opens
                        // MainActivity.
                        Utils.log("futemi pa bere update te statusit online nga splash");
                        startActivity(new Intent(SplashActivity.this, MainActivity.class));
                        finish();
                    } else {
                        Utils.log("futemi si user online nga splash");
                        startActivity(new Intent(SplashActivity.this, MainActivity.class));
                        finish();
                    }
                }
            };

            // updateChildren writes only lastLogin, as milliseconds from Utils.getNow(), and
            // online, leaving the other fields of the stored record as they are; the setOnline and
            // setLastLogin calls above change only the local object.
            Map<String, Object> updates = new HashMap<String, Object>();
            updates.put("lastLogin", Utils.getNow().getTime());
            updates.put("online", true);
            nameRef.updateChildren(updates, saved);
        } else {
            Utils.log("futemi pa bere update te statusit online nga splash");
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
            finish();
        }
    }

}
