/*
 * Main chat screen. It reads the saved username and fb_id, fills the action bar, and wires a
 * drawer that holds the online-user and inbox lists, a public chat list tied to the Firebase
 * "chat" child, an emoji grid and photo upload. Text from the send button, the keyboard action or
 * a finished upload all goes through sendMessage, which pushes a ChatMsg under that reference. The
 * chat adapter is rebuilt in onStart and cleaned up in onStop, while the online and inbox adapters
 * last from onCreate to onDestroy. Presence is set online in onResume and offline in finish and in
 * onDestroy, the latter only when fantazma is false.
 */
package com.velveren.chatshqip;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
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

import com.velveren.chatshqip.adapter.ChatAdapter;
import com.velveren.chatshqip.adapter.EmoGridAdapter;
import com.velveren.chatshqip.adapter.InboxMsgAdapter;
import com.velveren.chatshqip.adapter.OnlineUserListAdapter;
import com.velveren.chatshqip.model.BaseUser;
import com.velveren.chatshqip.model.ChatMsg;
import com.velveren.chatshqip.model.InboxMsg;
import com.velveren.chatshqip.task.ImageShackFileUploader;
import com.velveren.chatshqip.task.OnUploadCallResponse;
import com.velveren.chatshqip.utils.BaseActivity;
import com.velveren.chatshqip.utils.Utils;
import com.velveren.chatshqip.view.ShkruajView;
import com.firebase.client.Firebase;

import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    private ListView list;
    private ListView listaUserOnline;
    private ListView listaMesazhePrivate;
    private ImageButton pergjigju;
    /**
     * Message input field, read and cleared by sendMessage, filled by emoji taps and by the upload
     * result.
     */
    private ShkruajView shrkuaj;
    private ProgressBar progressBar;

    private String username;
    private Firebase ref;
    private ChatAdapter chatListAdapter;
    private OnlineUserListAdapter onlineAdapter;
    private InboxMsgAdapter msgAdapter;

    private ImageButton smiley;
    private ImageButton foto;
    private GridView emoGridView;

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Both values come from the private "prefs" file; a missing username sends the user to the
        // login screen.
        SharedPreferences prefs = getApplication().getSharedPreferences("prefs", MODE_PRIVATE);
        username = prefs.getString("username", null);
        fb_id = prefs.getString("fb_id", null);

        if (username == null) {
            // finish here runs the override below, so the user is also marked offline on this
            // path.
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }

        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        bar.setLogo(R.drawable.logo);
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayUseLogoEnabled(true);
        bar.setTitle("Chat Shqip");
        bar.setDisplayShowTitleEnabled(true);
        bar.setSubtitle("Pershendetje " + username);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        // Both drawer callbacks rebuild the options menu and resync the toggle, so the home
        // indicator matches whichever drawer state was just reached.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.app_name, R.string.app_name) {

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                this.syncState();
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                this.syncState();
            }
        };

        // The toggle must receive drawer events to animate the indicator, and the first syncState
        // aligns it with the drawer's starting state.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mDrawerToggle.syncState();

        list = (ListView) findViewById(R.id.list);
        listaUserOnline = (ListView) findViewById(R.id.listaUserOnline);
        listaMesazhePrivate = (ListView) findViewById(R.id.listaMesazhePrivate);
        onlineAdapter = new OnlineUserListAdapter(this);
        listaUserOnline.setAdapter(onlineAdapter);
        msgAdapter = new InboxMsgAdapter(this, fb_id);
        listaMesazhePrivate.setAdapter(msgAdapter);
        listaMesazhePrivate.setOnItemClickListener(inBoxClick);
        listaUserOnline.setOnItemClickListener(onlineUserClick);
        // Together these keep the newest messages at the bottom and scroll there whenever the
        // adapter adds rows.
        list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        list.setStackFromBottom(true);

        pergjigju = (ImageButton) findViewById(R.id.pergjigju);
        shrkuaj = (ShkruajView) findViewById(R.id.shrkuaj);
        emoGridView = (GridView) findViewById(R.id.emoGridView);

        emoGridView.setAdapter(new EmoGridAdapter(this));
        emoGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The tapped position is used as an index into the emos key set in its iteration
                // order, so the grid's adapter has to list codes in that same order for a cell to
                // insert its own code.
                futEmo((String) MainApp.emos.keySet().toArray()[position]);
            }
        });
        smiley = (ImageButton) findViewById(R.id.smiley);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // All public chat messages are read and written under the "chat" child of the configured
        // root.
        ref = new Firebase(Utils.FIREBASE_URL + "/").child("chat");

        shrkuaj.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The keyboard's "Pergjigju" button reports the action id set below, with no key
                // event. The Enter key reports IME_NULL on both key down and key up, so checking
                // ACTION_DOWN sends once per press; the key event is only read for IME_NULL.
                // Returning true consumes every editor action.
                if (actionId == KeyEvent.KEYCODE_ENTER
                        || (actionId == EditorInfo.IME_NULL && keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
                    sendMessage();
                }
                return true;
            }
        });

        shrkuaj.setImeActionLabel("Pergjigju", KeyEvent.KEYCODE_ENTER);

        pergjigju.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage();
            }
        });

        foto = (ImageButton) findViewById(R.id.foto);

        smiley.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The smiley button only toggles the grid; sending a message also hides it.
                if (emoGridView.getVisibility() == View.VISIBLE) {
                    emoGridView.setVisibility(View.GONE);
                } else {
                    emoGridView.setVisibility(View.VISIBLE);
                }
            }
        });

        loadAd();

        foto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openBrowseImage(v, 0);
            }
        });

        // The logout alarm is scheduled only when fantazma is false, the same flag onDestroy
        // checks before marking the user offline.
        if (!fantazma) {
            LogoutReceiver.setLogoutAlarm(this, 600);
        }

    }

    /**
     * After the base handling, a non-null tempFile is uploaded off the UI thread. On success the
     * returned link becomes a message of the form "_img:" plus the link, so images travel as
     * ordinary chat text with that prefix. Any text already typed is replaced before sending.
     * Upload errors only log and hide the progress bar; a null tempFile shows a toast instead.
     */
    @Override
    public void notifyImageSelection() {
        super.notifyImageSelection();

        if (tempFile != null) {
            progressBar.setVisibility(View.VISIBLE);

            ImageShackFileUploader uploader = new ImageShackFileUploader(this, tempFile, new OnUploadCallResponse() {
                @Override
                public void onCallError() {
                    progressBar.setVisibility(View.GONE);
                    Utils.log("error uploading data");
                }

                @Override
                public void onCallComplete(JSONObject result) {
                    progressBar.setVisibility(View.GONE);
                    Utils.log("upload ok");

                    try {
                        // The response must contain a "links" object with an "image_link" string;
                        // if either is missing, the exception is caught below and nothing is sent.
                        String urlUploaded = result.getJSONObject("links").getString("image_link");
                        Utils.log("urlUploaded:" + urlUploaded);
                        shrkuaj.setText("_img:" + urlUploaded);
                        sendMessage();
                    } catch (Exception e) {
                        Utils.log("error uploading data");
                    }
                }
            });
            Utils.execute(uploader);
        } else {
            Toast.makeText(this, "Gabim karikimit te fotos", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Forwarding the new configuration lets the toggle refresh its indicator, for example
        // after rotation.
        mDrawerToggle.onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Replaces the current selection with the emoji code, or inserts it at the cursor when nothing
     * is selected. A selection made backwards has start greater than end, so min and max order
     * them: start 8 and end 3 replace the characters from 3 to 8, while a cursor at 5 gives start
     * and end 5 and inserts there.
     */
    private void futEmo(String kodi) {
        int startSelection = shrkuaj.getSelectionStart();
        int endSelection = shrkuaj.getSelectionEnd();
        shrkuaj.getText().replace(Math.min(startSelection, endSelection), Math.max(startSelection, endSelection), kodi, 0,
                kodi.length());
    }

    @Override
    public void onStart() {
        super.onStart();

        // A fresh adapter on a query limited by msg_limit is built on every start and released in
        // onStop, so each visible period has its own adapter.
        chatListAdapter = new ChatAdapter(ref.limit(msg_limit), this, username, fb_id);
        list.setAdapter(chatListAdapter);

        // Any data change, such as the first batch of messages arriving, hides the progress bar.
        chatListAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with the adapter built in onStart; a stop without a prior start would find this
        // field null.
        chatListAdapter.cleanup();
    }

    @Override
    public void finish() {
        // Runs on every finish, including the redirect to login in onCreate, so with fantazma
        // false a normal finish followed by onDestroy calls putUserOffline twice.
        MainApp.putUserOffline();
        super.finish();
    }

    @Override
    public void onDestroy() {
        if (!fantazma) {
            MainApp.putUserOffline();
        }
        onlineAdapter.cleanup();
        msgAdapter.cleanup();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Runs on every resume, so returning from a private chat or profile screen marks the user
        // online again.
        MainApp.putUserOnline();
        super.onResume();
    }

    /**
     * Only an empty string is skipped; text made only of spaces is still sent. push creates a new
     * child with a generated key, and setValue writes the ChatMsg there without waiting for the
     * write, after which the field is cleared and the emoji grid hidden.
     */
    private void sendMessage() {
        String input = shrkuaj.getText().toString();
        if (!input.equals("")) {
            progressBar.setVisibility(View.VISIBLE);
            ChatMsg chat = new ChatMsg(input, username, fb_id);
            ref.push().setValue(chat);
            shrkuaj.setText("");
            emoGridView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = super.onOptionsItemSelected(item);
        Utils.log("onOptionsItemSelected");

        // handle item selection
        if (item.getItemId() == android.R.id.home) {
            // The home button closes whichever drawer is open, checking the start side first, and
            // opens the start drawer only when both are closed.
            if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                mDrawerLayout.closeDrawer(Gravity.START);
            } else if (mDrawerLayout.isDrawerOpen(Gravity.END)) {
                mDrawerLayout.closeDrawer(Gravity.END);
            } else {
                mDrawerLayout.openDrawer(Gravity.START);
            }
        }

        // The home item has no case here, so its result comes from the default branch.
        switch (item.getItemId()) {
            case R.id.action_preferencat:
                startActivity(new Intent(this, PreferencatActivity.class));
                handled = true;
                break;
            case R.id.action_about:
                info();
                handled = true;
                break;
            case R.id.action_altro:
                altreApp();
                handled = true;
                break;
            case R.id.action_vota:
                vota();
                handled = true;
                break;

            case R.id.action_kontakt:
                kontakt();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Tries the store's own URI scheme first; when no installed app handles it, the same listing
     * opens as a web page.
     */
    private void altreApp() {
        Uri uri = Uri.parse("amzn://apps/android?p=com.velveren");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.velveren&showAll=1")));
        }
    }

    /**
     * Same two-step pattern as altreApp, using the rating URIs kept in Utils.
     */
    private void vota() {
        Uri uri = Uri.parse(Utils.AMAZON_RATE);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.AMAZON_RATE_ALTERNATVE)));
        }

    }

    /**
     * The dialog cannot be dismissed with back or an outside tap, only with its button.
     */
    private void info() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle(R.string.main_about_title);
        builder.setMessage(R.string.main_about_txt).setCancelable(false).setPositiveButton(getString(R.string.main_about_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Shows a chooser for a send intent prefilled with the support address, subject and body from
     * string resources.
     */
    public void kontakt() {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.email_txt));
        startActivity(Intent.createChooser(emailIntent, getString(R.string.email_send)));
    }

    /**
     * Online-list rows are BaseUser items; a tap opens the popup for that user's id and name.
     */
    private AdapterView.OnItemClickListener onlineUserClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            BaseUser userSelected = (BaseUser) parent.getAdapter().getItem(position);
            hapPopMenu(view, userSelected.getFb_id(), userSelected.getUsername());
        }
    };

    /**
     * Item ids 0 and 1 select private chat and profile; returning false leaves the popup's default
     * handling in place.
     */
    public void hapPopMenu(View baba, final String ff_id, final String ffusername) {

        PopupMenu popupMenuSub = new PopupMenu(this, baba);
        popupMenuSub.getMenu().add(Menu.NONE, 0, Menu.NONE, "Mesazh privat");
        popupMenuSub.getMenu().add(Menu.NONE, 1, Menu.NONE, "Shiko profilin");
        popupMenuSub.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 0:
                        hapChatMe(ff_id, ffusername);
                        break;
                    case 1:
                        detajetUser(ff_id, ffusername);

                        break;
                }
                return false;
            }
        });

        popupMenuSub.show();
    }

    /**
     * Inbox rows are InboxMsg items; a tap opens a private chat with the message's sender.
     */
    private AdapterView.OnItemClickListener inBoxClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            InboxMsg userSelected = (InboxMsg) parent.getAdapter().getItem(position);
            hapChatMe(userSelected.getFrom_fb_id(), userSelected.getFrom_name());
        }
    };

    /**
     * Chatting with oneself is refused by a case-insensitive id match, a check skipped entirely
     * when fb_id is null. The extras are built by concatenation, so a null id or name reaches the
     * next screen as the text "null".
     */
    private void hapChatMe(String withId, String withUsername) {
        Utils.log("hapChatMe");
        if (fb_id != null && fb_id.equalsIgnoreCase(withId)) {
            Toast.makeText(this, "Nuk mund te chatosh me veten tende :)", Toast.LENGTH_SHORT).show();
        } else {
            Intent i = new Intent(this, PrivateChatActivity.class);
            i.putExtra("id", "" + withId);
            i.putExtra("username", "" + withUsername);
            startActivity(i);
        }
    }

    /**
     * Profile data is handed over through static fields rather than intent extras, so they must be
     * set before startActivity and persist until overwritten.
     */
    private void detajetUser(String hapID, String username) {
        Utils.log("detajetUser");
        UserDetailActivity.profileUserId = hapID;
        UserDetailActivity.default_username = username;
        Intent i = new Intent(this, UserDetailActivity.class);
        startActivity(i);
    }

    /**
     * When zeri is true, a notification sound plays and its player is released on completion;
     * MediaPlayer.create returns null if it fails, and the resulting exception is caught here. The
     * inbox drawer is then opened whether or not sound played.
     */
    public void newMessageInbox() {
        if (zeri) {
            try {
                MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.mesazh_iri);
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                mediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        hapeMajtas();
    }

    private void mbyllDjathtas() {
        if (mDrawerLayout.isDrawerOpen(Gravity.END)) {
            mDrawerLayout.closeDrawer(Gravity.END);
        }
    }

    /**
     * The end drawer is closed first so the start drawer opens alone.
     */
    private void hapeMajtas() {
        mbyllDjathtas();
        mDrawerLayout.openDrawer(Gravity.START);
    }
}
