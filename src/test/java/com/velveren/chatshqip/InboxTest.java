/*
 * Drives MainActivity's private-message inbox and its listener teardown against StubServer under
 * Robolectric. The first test seeds four messages from two senders through PrivateChatTest.send.
 * It then checks that the inbox groups them into one row per sender, showing the latest text,
 * time, unread count and icon, and that it plays a sound, opens the start drawer and starts a
 * private chat on a row click. The second test keeps the live list adapters of two screens,
 * destroys both screens, then writes fresh server data to show the old adapters no longer change.
 */
package com.velveren.chatshqip;

import static com.velveren.chatshqip.PrivateChatTest.send;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velveren.chatshqip.model.BaseUser;
import com.velveren.chatshqip.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class InboxTest {

    private static TextView text(View row, int id) {
        return row.findViewById(id);
    }

    /**
     * Reads which drawable resource the row's status ImageView was created from, so read and
     * unread icons compare by resource id.
     */
    private static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.ikonastatus)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void oneRowPerSenderWithSoundAndDrawer() throws Exception {
        StubServer.reset();
        // zeri is set true here, and the test later expects the first created MediaPlayer to be
        // playing.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit()
                .putString("fb_id", "1").putString("username", "Una").putBoolean("zeri", true).commit();
        // Gives ShadowMediaPlayer info for the raw mesazh_iri resource URI: 1000 ms duration and 0
        // preparation delay, which it needs before that source can be prepared and played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.velveren.chatshqip/" + R.raw.mesazh_iri),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of every MediaPlayer created from now on, so the one the inbox
        // starts can be checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Bea (id 2) sends three messages at kur 1000, 2000 and 3000. Only the first is lexuar
        // true, so two stay unlexuar and her row's sa is expected to read "2".
        send("privatemsg/1/2/a", "Hej", "Bea", "2", 1000, true);
        send("privatemsg/1/2/b", "Ku je?", "Bea", "2", 2000, false);
        send("privatemsg/1/2/c", "Tung [smile]", "Bea", "2", 3000, false);
        // Cen's single message is an _img: message that is already lexuar, so his row shows the
        // picture text, hides sa and takes the other icon.
        send("privatemsg/1/3/a", "_img:" + Utils.FIREBASE_URL + "/img/x.png", "Cen", "3", 4000, true);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView inbox = main.findViewById(R.id.listaMesazhePrivate);
        // Four messages from two senders must give exactly two rows.
        StubServer.waitFor(() -> inbox.getChildCount() == 2);
        View bea = inbox.getChildAt(0), cen = inbox.getChildAt(1);
        assertEquals("Bea", text(bea, R.id.username).getText().toString());
        assertEquals("Tung [smile]", text(bea, R.id.mesazhi).getText().toString());
        // "Tung [smile]" is 12 characters long. The text keeps the tag literally but carries one
        // ImageSpan within that range.
        assertEquals(1, ((Spanned) text(bea, R.id.mesazhi).getText()).getSpans(0, 12, ImageSpan.class).length);
        // The time shown is Bea's latest kur, 3000, not her first.
        assertEquals(Utils.formatData(new Date(3000)), text(bea, R.id.kur).getText().toString());
        assertEquals("2", text(bea, R.id.sa).getText().toString());
        assertEquals(R.drawable.ikona_msg_jolexuar, icon(bea));
        assertEquals("Cen", text(cen, R.id.username).getText().toString());
        assertEquals("Fotografi e re", text(cen, R.id.mesazhi).getText().toString());
        assertEquals(View.GONE, text(cen, R.id.sa).getVisibility());
        assertEquals(R.drawable.ikona_msg_lexuar, icon(cen));
        assertTrue(players.get(0).isReallyPlaying());
        // the drawer's slide run to its end: a device does it in drawing, Robolectric draws nothing
        DrawerLayout drawer = main.findViewById(R.id.drawer);
        // Advances the main looper one second; computeScroll and a last idle then settle the
        // drawer so isDrawerOpen reflects it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(drawer.isDrawerOpen(Gravity.START));

        // A row click must start PrivateChatActivity with that sender's id and name as extras.
        inbox.performItemClick(bea, 0, 0);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(PrivateChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("2", chat.getStringExtra("id"));
        assertEquals("Bea", chat.getStringExtra("username"));
    }

    @Test
    public void closedScreensStopListening() throws Exception {
        StubServer.reset();
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit()
                .putString("fb_id", "1").putString("username", "Una").commit();
        // The same map serves as a block entry and as the online record of user 2.
        Map<String, Object> bea = Collections.singletonMap("fb_id", "2");
        // A users/1 record lets PreferencatActivity load and set an adapter on its block list.
        StubServer.set("users/1", Collections.singletonMap("fb_id", "1"));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<PreferencatActivity> pref = Robolectric.buildActivity(PreferencatActivity.class).setup();
        ListView bans = pref.get().findViewById(R.id.lista);
        StubServer.waitFor(() -> bans.getAdapter() != null);
        // Block list, inbox and online-list adapters, captured as they were while both screens
        // lived.
        Adapter[] old = {bans.getAdapter(), ((ListView) main.get().findViewById(R.id.listaMesazhePrivate)).getAdapter(),
                ((ListView) main.get().findViewById(R.id.listaUserOnline)).getAdapter()};
        // Destroying before the writes is the point: any listener still attached would fill these
        // old adapters.
        pref.pause().stop().destroy();
        main.pause().stop().destroy();
        // One write reaches each watched path in turn: the block list, the private inbox and the
        // online list.
        StubServer.set("users/1/banuar/-k", bea);
        send("privatemsg/1/2/a", "Tung", "Bea", "2", 1000, false);
        StubServer.set("online/2", bea);
        assertEquals(0, old[0].getCount());
        assertEquals(0, old[1].getCount());
        // The online list may still hold the user's own entry "1", but user 2 must not appear.
        for (int i = 0; i < old[2].getCount(); i++) assertEquals("1", ((BaseUser) old[2].getItem(i)).getFb_id());
    }
}
