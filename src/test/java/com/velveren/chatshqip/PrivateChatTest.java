/*
 * Tests PrivateChatActivity for user 1 "Una" writing with user 2 "Bea" against StubServer. A
 * message sits under privatemsg/<to>/<from>/<key>, and the screen shows both directions merged by
 * time. send writes a message as another client would and waits for its completion callback;
 * InboxTest reuses it. The tests cover ordering, emoticons and images, sending, a text-less
 * message, marking only Bea's messages lexuar, a block by Bea turning the screen away, and
 * blocking with a confirm dialog.
 */
package com.velveren.chatshqip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.velveren.chatshqip.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/**
 * The h1000dp qualifier gives the list enough height for all four rows to exist as children.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class PrivateChatTest {

    @Before
    public void setUp() throws Exception {
        StubServer.reset();
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit()
                .putString("fb_id", "1").putString("username", "Una").commit();
    }

    /** Writes a message as another client would, its time as priority. */
    static void send(String path, String text, String from, String fromId, long kur, boolean lexuar) throws Exception {
        Map<String, Object> m = new HashMap<>();
        m.put("message", text);
        m.put("from_name", from);
        m.put("from_fb_id", fromId);
        // kur also goes in as the priority passed to setValue.
        m.put("kur", kur);
        m.put("lexuar", lexuar);
        // A one-element array lets the lambda flag the completed write for waitFor.
        final boolean[] done = {false};
        new Firebase(Utils.FIREBASE_URL + "/" + path).setValue(m, kur, (error, ref) -> done[0] = true);
        StubServer.waitFor(() -> done[0]);
    }

    private static PrivateChatActivity openChat() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PrivateChatActivity.class)
                .putExtra("id", "2").putExtra("username", "Bea");
        return Robolectric.buildActivity(PrivateChatActivity.class, i).setup().get();
    }

    private static TextView txt(ListView list, int i) {
        return list.getChildAt(i).findViewById(R.id.txt);
    }

    private static int emoticons(TextView t) {
        return ((Spanned) t.getText()).getSpans(0, t.length(), ImageSpan.class).length;
    }

    @Test
    public void showsBothSidesInTimeOrderAndSends() throws Exception {
        // Keys z, a and m are out of time order, and the two directions sit under different paths.
        // The rows must still come out by kur: 1000, 2000, 3000.
        send("privatemsg/1/2/z", "Tung [smile]", "Bea", "2", 1000, true);
        send("privatemsg/2/1/a", "Si je?", "Una", "1", 2000, false);
        send("privatemsg/1/2/m", "_img:" + Utils.FIREBASE_URL + "/img/x.png", "Bea", "2", 3000, true);
        PrivateChatActivity chat = openChat();
        ListView list = chat.findViewById(R.id.list);
        StubServer.waitFor(() -> list.getChildCount() == 3);
        assertEquals("Tung [smile]", txt(list, 0).getText().toString());
        assertEquals(1, emoticons(txt(list, 0)));
        assertEquals("Si je?", txt(list, 1).getText().toString());
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.img_rel_container).getVisibility());
        // no such picture: the spinner stops
        StubServer.waitFor(() -> ChatTest.tik(list.getChildAt(2)).findViewById(R.id.progressBarImg).getVisibility() == View.GONE);

        // The cursor at 5, just after "Mire ", is where the emoticon tag goes.
        EditText shkruaj = chat.findViewById(R.id.shrkuaj);
        shkruaj.setText("Mire ");
        shkruaj.setSelection(5);
        chat.findViewById(R.id.smiley).performClick();
        ((GridView) chat.findViewById(R.id.emoGridView)).performItemClick(null, 0, 0);
        // The sent message must appear as a fourth row carrying one ImageSpan.
        chat.findViewById(R.id.pergjigju).performClick();
        StubServer.waitFor(() -> list.getChildCount() == 4 && emoticons(txt(list, 3)) == 1);
        final DataSnapshot[] out = {null};
        // Reads back from privatemsg/2/1, Bea's side. orderByKey with limitToFirst(1) is expected
        // to return the sent message ahead of the earlier key a.
        new Firebase(Utils.FIREBASE_URL + "/privatemsg/2/1").orderByKey().limitToFirst(1).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot s) { out[0] = s.getChildren().iterator().next(); }
            public void onCancelled(FirebaseError e) { }
        });
        StubServer.waitFor(() -> out[0] != null);
        assertEquals("Mire [angry]", out[0].child("message").getValue());
        assertEquals("1", out[0].child("from_fb_id").getValue());
        // The priority comes back as a Double and must be within a minute of now.
        assertEquals(System.currentTimeMillis(), (Double) out[0].getPriority(), 60000);
    }

    @Test
    public void messageWithoutTextShowsEmpty() throws Exception {
        // A message written with null text must render as an empty string.
        send("privatemsg/1/2/a", null, "Bea", "2", 1000, true);
        ListView list = openChat().findViewById(R.id.list);
        StubServer.waitFor(() -> list.getChildCount() == 1);
        assertEquals("", txt(list, 0).getText().toString());
    }

    @Test
    public void marksOnlyHisMessagesRead() throws Exception {
        // One unlexuar message in each direction.
        send("privatemsg/1/2/a", "Tung", "Bea", "2", 1000, false);
        send("privatemsg/2/1/b", "Si je?", "Una", "1", 2000, false);
        openChat();
        // Opening the chat sets Bea's message lexuar true, while Una's own under privatemsg/2/1
        // stays false.
        StubServer.waitFor(() -> Boolean.TRUE.equals(StubServer.get("privatemsg/1/2/a/lexuar")));
        assertEquals(false, StubServer.get("privatemsg/2/1/b/lexuar"));
    }

    @Test
    public void blockedWriterIsTurnedAway() throws Exception {
        Map<String, Object> me = new HashMap<>();
        me.put("fb_id", "1");
        me.put("username", "Una");
        // Una (1) in Bea's (2) banuar list must make the chat close with a toast.
        StubServer.set("users/2/banuar/-k", me);
        PrivateChatActivity chat = openChat();
        StubServer.waitFor(chat::isFinishing);
        assertEquals("Ky perdorues ju ka bllokuar, nuk mund ti shkruani dot!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blockAsksFirst() throws Exception {
        PrivateChatActivity chat = openChat();
        shadowOf(chat).clickMenuItem(R.id.action_ban);
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The negative button closes the dialog, writes nothing and keeps the screen open.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ask.isShowing());
        assertNull(StubServer.get("users/1/banuar"));
        assertFalse(chat.isFinishing());

        shadowOf(chat).clickMenuItem(R.id.action_ban);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StubServer.waitFor(chat::isFinishing);
        Map<?, ?> banuar = (Map<?, ?>) StubServer.get("users/1/banuar");
        assertEquals(1, banuar.size());
        // The entry sits under a generated key, so only its value is checked.
        Map<?, ?> bea = (Map<?, ?>) banuar.values().iterator().next();
        assertEquals("2", bea.get("fb_id"));
        assertEquals("Bea", bea.get("username"));
    }
}
