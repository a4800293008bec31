/*
 * Shows another user's profile and offers a private chat or their Facebook page. It reads no
 * intent extras: callers set the static profileUserId, and optionally default_username, before
 * starting it, and onCreate closes at once if the id is missing. The record is loaded through
 * loaduseranddosomething, and only then does setUi set the layout and wire the buttons, so nothing
 * is drawn before the load answers. The chat button checks for self and for the banuar list before
 * opening PrivateChatActivity with the "id" and "username" extras.
 */
package com.velveren.chatshqip;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velveren.chatshqip.model.BaseUser;
import com.velveren.chatshqip.model.ChatUser;
import com.velveren.chatshqip.utils.BaseActivity;
import com.velveren.chatshqip.utils.Utils;
import com.squareup.picasso.Picasso;

/**
 * karikon info rrethe nje user tjeter
 */
public class UserDetailActivity extends BaseActivity {
    private ImageView avatar, status_icon;
    private TextView emri, numri;

    /**
     * Static fields shared by every instance: the caller fills profileUserId and default_username,
     * and userDetails is overwritten with each loaded record.
     */
    public static String default_username;
    public static ChatUser userDetails;
    public static String profileUserId;
    /**
     * The current user's id, read from preferences in onCreate; it is compared with the profile's
     * id and with the profile's banuar entries.
     */
    public String fb_id;

    @Override
    public void onCreate(
            Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing id ends the activity before any load starts.
        if (profileUserId == null) {
            //gabim neser te futet ne kete aktivitet
            finish();
            return;
        }

        Utils.log("-----userDetails: " + userDetails);
        Utils.log("-----profileUserId: " + profileUserId);
        // Private preferences file named prefs, key fb_id; when the key is absent fb_id is null,
        // and then neither the self check nor the ban check can match.
        SharedPreferences prefs = getApplication().getSharedPreferences("prefs", MODE_PRIVATE);
        fb_id = prefs.getString("fb_id", null);
        Utils.log("-----my fb_id: " + fb_id);

        loaduseranddosomething(profileUserId, new OnLoadUserEvent() {
            @Override
            public void getUser(ChatUser u) {
                Utils.log("-----getUser---: " + u);
                // A record builds the screen; a null one closes the activity with a toast.
                if (u != null) {
                    progressCancel();
                    userDetails = u;
                    setUi();

                } else {
                    finish();
                    Toast.makeText(UserDetailActivity.this, "Gabim ne karikimin e profilit!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void setUi() {
        // The layout is set only here, after the record has loaded.
        setContentView(R.layout.activity_details);
        emri = (TextView) findViewById(R.id.emri);
        numri = (TextView) findViewById(R.id.numri);
        avatar = (ImageView) findViewById(R.id.avatar);
        status_icon = (ImageView) findViewById(R.id.status_icon);
        if (userDetails != null && userDetails.getFb_id()!=null) {
            Picasso.with(this).load("https://graph.facebook.com/" + userDetails.getFb_id() + "/picture?type=square").into(avatar);
        }
        // Falls back to default_username when the stored name is null or blank; a name of "  "
        // trims to empty and so shows the fallback.
        if (userDetails.getUsername()!=null && userDetails.getUsername().trim().length()>0) {
            emri.setText(userDetails.getUsername());
        } else {
            emri.setText(default_username);
        }

        // The last login is shown through Utils.formatData, and the status icon follows the online
        // flag.
        numri.setText("Online me:" + Utils.formatData(userDetails.getLastLogin()));
        if (userDetails.isOnline()) {
            status_icon.setImageResource(R.drawable.status_on);
        } else {
            status_icon.setImageResource(R.drawable.status_off);
        }

        Button but_mbyll = (Button) findViewById(R.id.but_mbyll);
        Button but_chat = (Button) findViewById(R.id.but_chat);
        Button but_facebook = (Button) findViewById(R.id.but_facebook);
        but_mbyll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //chat me kte perdorues
        but_chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening a chat with oneself is refused, ids compared ignoring case; otherwise
                // the profile's banuar list is searched for the current id, the same way
                // PrivateChatActivity does it.
                if (fb_id!=null && userDetails!=null && fb_id.equalsIgnoreCase(userDetails.getFb_id())){
                    Toast.makeText(UserDetailActivity.this, "Nuk mund te chatosh me veten tende :)", Toast.LENGTH_SHORT).show();
                } else {
                    boolean banuar = false;
                    if (userDetails.getBanuar()!=null){
                        for (BaseUser bu : userDetails.getBanuar()){
                            if (bu.getFb_id().equalsIgnoreCase(fb_id)){
                                banuar = true;
                                break;
                            }
                        }
                    }
                    if (!banuar) {
                        Intent i = new Intent(UserDetailActivity.this, PrivateChatActivity.class);
                        // Concatenating with "" turns a null id or name into the text "null" in
                        // the extras.
                        i.putExtra("id", "" + userDetails.getFb_id());
                        i.putExtra("username", "" + userDetails.getUsername());
                        startActivity(i);
                    } else {
                        Toast.makeText(UserDetailActivity.this, "Ky perdorues ju ka bllokuar, nuk mund ti shkruani dot!", Toast.LENGTH_SHORT).show();
                    }
                }
                // Runs after every branch, so the profile closes whether the chat opened or a
                // toast was shown.
                finish();
            }
        });

        //karko automatikisht profilin ne facebook perms urles se ketij useri, vetem nese e ka bere cmin publik
        but_facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only profiles with publik set open externally; the rest get a toast.
                if (userDetails!=null && userDetails.isPublik()) {
                    Intent fb;
                    try {
                        getPackageManager().getPackageInfo("com.facebook.katana", 0);
                        fb = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/" + userDetails.getFb_id()));
                    } catch (Exception e) {
                        fb = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + userDetails.getFb_id()));
                    }
                    startActivity(fb);
                } else {
                    Toast.makeText(UserDetailActivity.this, "Ky perdorues e ka bllokuar kete opcion, provo ta kerkosh ne chat!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Marks the current user online each time this screen starts, as the chat screen also
        // does.
        MainApp.putUserOnline();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen, and the item is still passed on to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }



}
