/*
 * Runs a one-to-one chat with the user whose id and name arrive as the "id" and "username" intent
 * extras. onCreate reads those extras and closes the screen when that user's banuar list holds the
 * current fb_id. It also builds ref_out under privatemsg/<other id>/<own fb_id> and wires the
 * input controls. onStart builds a PrivateChatAdapter for the list and onStop cleans it up, so
 * each visible period has its own adapter. Typed text, emoticon codes and finished image uploads
 * all leave through sendMessage as a pushed PrivateChatMsg, and the options menu can add the other
 * user to the current user's own banuar list.
 */
package com.velveren.chatshqip;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velveren.chatshqip.adapter.EmoGridAdapter;
import com.velveren.chatshqip.adapter.PrivateChatAdapter;
import com.velveren.chatshqip.model.BaseUser;
import com.velveren.chatshqip.model.ChatUser;
import com.velveren.chatshqip.model.PrivateChatMsg;
import com.velveren.chatshqip.task.ImageShackFileUploader;
import com.velveren.chatshqip.task.OnUploadCallResponse;
import com.velveren.chatshqip.utils.BaseActivity;
import com.velveren.chatshqip.utils.Utils;
import com.velveren.chatshqip.view.ShkruajView;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ServerValue;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import org.json.JSONObject;

/**
 * chat private, mesazhet ne firebase mbahen ne path privatemsg/id_marresi/id_derguesi
 *
 */
public class PrivateChatActivity extends BaseActivity {

    private ImageButton pergjigju, foto, smiley;
    private ProgressBar progressBar;
    private ListView list;
    /**
     * Firebase location where outgoing messages are pushed; it is set once in onCreate and used by
     * every sendMessage call.
     */
    private Firebase ref_out;
    /**
     * Rebuilt in each onStart and released in onStop, so it is only in use while the activity is
     * started.
     */
    private PrivateChatAdapter chatListAdapter;
    private GridView emoGridView;

    private ShkruajView shrkuaj;
    /**
     * Id and display name of the other user, taken from the intent extras; they key the message
     * path, the block record and the profile picture URL.
     */
    private String ai_fb_id;
    private String ai_username;
    // Picasso holds a target weakly: this field keeps the bar icon's load alive.
    private Target ikona;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inc_chat);

        list = (ListView) findViewById(R.id.list);
        list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        list.setStackFromBottom(true);
        pergjigju = (ImageButton) findViewById(R.id.pergjigju);
        shrkuaj = (ShkruajView) findViewById(R.id.shrkuaj);

        // getString returns null for a missing key, so only a missing extras bundle throws here;
        // finish() does not end onCreate, so the setup below still runs after the toast.
        try {
            ai_fb_id = getIntent().getExtras().getString("id");
            ai_username = getIntent().getExtras().getString("username");
        } catch (Exception e) {
            Toast.makeText(this, "Gabim ne chat!", Toast.LENGTH_SHORT).show();
            finish();
        }

        //kontrollo se userin qe do i shkruajme nuk e ka bllokuar
        loaduseranddosomething(ai_fb_id, new OnLoadUserEvent() {
            @Override
            public void getUser(ChatUser u) {
                // The block holds only if an entry of the other user's banuar list has an fb_id
                // equal to the current one, ignoring case; a null user or a null list leaves the
                // chat open.
                boolean banuar = false;
                if (u != null && u.getBanuar() != null) {
                    for (BaseUser bu : u.getBanuar()){
                        if (bu.getFb_id().equalsIgnoreCase(fb_id)) {
                            banuar = true;
                            break;
                        }
                    }
                }
                if (banuar) {
                    Toast.makeText(PrivateChatActivity.this, "Ky perdorues ju ka bllokuar, nuk mund ti shkruani dot!", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });

        // With the current user "A" writing to "B", each message goes under privatemsg/B/A.
        ref_out = new Firebase(Utils.FIREBASE_URL + "/").child("privatemsg/" + ai_fb_id + "/" + fb_id);

        final ActionBar bar = getSupportActionBar();
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        bar.setDisplayUseLogoEnabled(false);
        bar.setTitle(ai_username);
        bar.setDisplayShowTitleEnabled(true);
        // The launcher icon stays in the bar until the profile picture arrives, and also when the
        // load fails, since onBitmapFailed does nothing.
        bar.setIcon(R.drawable.ic_launcher);
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setSubtitle("Bisedim te kendshem");
        // Fetches the other user's square profile picture from the Facebook graph and, once
        // loaded, uses it as the action bar icon.
        Picasso.with(this).
                load("https://graph.facebook.com/" + ai_fb_id + "/picture?type=square").
                into(ikona = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        // 64dp turned into pixels for this screen; at a density of 2.0 that is
                        // 128, so the picture is resized to 128 by 128.
                        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64.0F, getResources().getDisplayMetrics());
                        bar.setIcon(Utils.resize(size, size, new BitmapDrawable(bitmap)));
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                });

        emoGridView = (GridView) findViewById(R.id.emoGridView);
        emoGridView.setAdapter(new EmoGridAdapter(this));
        emoGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                // The tapped grid position indexes the key array of MainApp.emos, and that key is
                // the text inserted into the field.
                futEmo((String) MainApp.emos.keySet().toArray()[position]);
            }
        });

        smiley = (ImageButton) findViewById(R.id.smiley);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        shrkuaj.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Matches both the custom action id set by setImeActionLabel below and a hardware
                // Enter, which arrives as IME_NULL; only the key-down event sends, so one press
                // sends once. Returning true consumes every editor action, including ones that
                // send nothing.
                if (actionId == KeyEvent.KEYCODE_ENTER
                        || (actionId == EditorInfo.IME_NULL && keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
                    sendMessage();
                }
                return true;
            }
        });

        // Labels the soft keyboard's action button and makes it report KEYCODE_ENTER as its action
        // id, which is the value the listener above checks.
        shrkuaj.setImeActionLabel("Pergjigju", KeyEvent.KEYCODE_ENTER);

        pergjigju.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage();
            }
        });

        smiley.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the emoticon grid between shown and gone; sendMessage also hides
                // it.
                if (emoGridView.getVisibility() == View.VISIBLE) {
                    emoGridView.setVisibility(View.GONE);
                } else {
                    emoGridView.setVisibility(View.VISIBLE);
                }

            }
        });

        loadAd();

        foto = (ImageButton) findViewById(R.id.foto);
        foto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the inherited image picker; its result comes back through
                // notifyImageSelection.
                openBrowseImage(v, 1);
            }
        });

        // The bar stays hidden until a send or an upload shows it.
        progressBar.setVisibility(ProgressBar.GONE);
    }

    /**
     * Replaces the current selection with kodi, or inserts it at the cursor when nothing is
     * selected. min and max order the ends because a selection made backwards has start after end,
     * so a selection from 5 back to 2 replaces characters 2 to 5.
     */
    private void futEmo(String kodi) {
        int start = shrkuaj.getSelectionStart();
        int end = shrkuaj.getSelectionEnd();
        shrkuaj.getText().replace(Math.min(start, end), Math.max(start, end),
                kodi, 0, kodi.length());
    }

    // uploadimi i fotove si mesazh ne chat
    @Override
    public void notifyImageSelection() {
        super.notifyImageSelection();
        // After super runs, tempFile is checked; when it is null only a toast is shown and nothing
        // is uploaded.
        if (tempFile != null) {
            progressBar.setVisibility(ProgressBar.VISIBLE);

            // The upload runs through Utils.execute, and its callbacks hide the progress bar on
            // either outcome; an error is only logged.
            ImageShackFileUploader imgshackUploader = new ImageShackFileUploader(PrivateChatActivity.this,
                    tempFile, new OnUploadCallResponse() {
                @Override
                public void onCallError() {
                    progressBar.setVisibility(ProgressBar.GONE);
                    Utils.log("error uploading data");
                }

                @Override
                public void onCallComplete(JSONObject data) {
                    progressBar.setVisibility(ProgressBar.GONE);
                    Utils.log("upload ok");
                    try {
                        // The link is read from links.image_link of the reply; a reply without it
                        // throws, is caught and only logged, so nothing is sent.
                        String urlUploaded = data.getJSONObject("links").getString("image_link");
                        Utils.log("urlUploaded:" + urlUploaded);
                        //vendosim si emer fotoje urlin kthyer nga imageshack, qe ta ndajme te gjithe
                        shrkuaj.setText("_img:" + urlUploaded);
                        // sendMessage pushes the "_img:" text exactly like typed text, and any
                        // draft that was in the field is lost because setText replaced it.
                        sendMessage();
                    } catch (Exception e) {
                        Utils.log("error uploading data");
                    }
                }
            });
            Utils.execute(imgshackUploader);
        } else {
            Toast.makeText(this, "Gabim karikimit te fotos", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A fresh adapter each start, given both ids, the current username and the inherited
        // msg_limit; the observer hides the progress bar on every data change.
        chatListAdapter = new PrivateChatAdapter(fb_id, ai_fb_id, this, username, msg_limit);
        list.setAdapter(chatListAdapter);
        chatListAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                progressBar.setVisibility(ProgressBar.GONE);
            }
        });
        MainApp.putUserOnline();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releases the adapter built in the matching onStart.
        chatListAdapter.cleanup();
    }

    private void sendMessage() {
        String msg = shrkuaj.getText().toString();
        // Only the exact empty string is skipped; text made of spaces is still sent.
        if (!msg.equals("")) {
            progressBar.setVisibility(ProgressBar.VISIBLE);
            // The message carries the text plus the sender's username and fb_id.
            PrivateChatMsg chatMsg = new PrivateChatMsg(msg, username, fb_id);
            // push() makes a new unique child under ref_out, and the server timestamp is passed as
            // its priority, so stored messages order by server time rather than by the device
            // clock.
            ref_out.push().setValue(chatMsg, ServerValue.TIMESTAMP);
            // The field is cleared and the grid hidden without waiting for the write; the progress
            // bar is shown and hidden within this one call.
            shrkuaj.setText("");
            emoGridView.setVisibility(View.GONE);
            progressBar.setVisibility(ProgressBar.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // super is called first with its result ignored, and again for items not handled here.
        super.onOptionsItemSelected(item);
        Utils.log("onOptionsItemSelected");
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_ban) {
            bllokoUser();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.privat_menu, menu);
        return true;
    }

    //blloko userin, ky user nuk do kete me mundesi ta shkruaje me njeriun qe e bllokon
    private void bllokoUser() {
        // Asks for confirmation, then pushes a BaseUser for the other user into the current user's
        // own banuar list; the check in onCreate reads that same list from the other side, which
        // is what keeps the other user from opening a chat with this one.
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Blloko perdoruesin");
        alertDialogBuilder.setMessage("Duke bllokuar kete user, ai sdo jete me ne gjendje tu shkruaje, a jeni i sigurte qe nuk doni te flisni me me " + ai_username + " ?")
                .setPositiveButton("Po, bllokoje!", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The list lives under users/<own fb_id>/banuar with each entry under a
                        // pushed key, so blocking the same user twice adds a second entry.
                        Firebase ruajRef = new Firebase(Utils.FIREBASE_URL + "//users/" + fb_id + "/banuar/");
                        Firebase.CompletionListener saved = new Firebase.CompletionListener() {
                            @Override
                            public void onComplete(FirebaseError error, Firebase firebase) {
                                if (error != null) {
                                    Toast.makeText(PrivateChatActivity.this, "Gabim ne bllokimin e " + ai_username, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(PrivateChatActivity.this,
                                            "Pedoruesi  " + ai_username + " nuk do jete me ne gjendje tu shkruaje!", Toast.LENGTH_SHORT).show();
                                    // The screen closes only after the write succeeds; on error it
                                    // stays open and shows a toast.
                                    finish();
                                }
                            }
                        };
                        // Record stored for the blocked user: their id and name, publik false and
                        // a last login time, with the server timestamp as priority.
                        BaseUser userNew = new BaseUser();
                        userNew.setUsername(ai_username);
                        userNew.setFb_id(ai_fb_id);
                        userNew.setPublik(false);
                        userNew.setLastLogin();
                        ruajRef.push().setValue(userNew, ServerValue.TIMESTAMP, saved);
                    }
                })
                .setNegativeButton("Mos e blloko", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        android.app.AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
