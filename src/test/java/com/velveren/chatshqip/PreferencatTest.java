/*
 * Tests PreferencatActivity reading and writing user 12's settings through StubServer and the
 * "prefs" SharedPreferences, plus ChatUser.parse. open seeds users/12, builds the screen and waits
 * until the record is shown. emrat lays out the block list and returns its names, each ending in
 * ';'. The tests cover listing and removing blocked users, saving then closing, a refused write
 * keeping the screen open, the fantazma and zeri boxes applying at once, and a missing record
 * closing with a toast.
 */
package com.velveren.chatshqip;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.widget.*;

import com.velveren.chatshqip.model.BaseUser;
import com.velveren.chatshqip.model.ChatUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PreferencatTest {

    private SharedPreferences prefs;
    private PreferencatActivity a;

    @Before
    public void setUp() throws Exception {
        StubServer.reset();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0);
        prefs.edit().putString("fb_id", "12").putString("username", "Uni").commit();
    }

    /**
     * Pairs alternate key, value. An odd count throws ArrayIndexOutOfBoundsException at kv[i + 1],
     * and a non-String key throws ClassCastException.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** users/12 (public, 300 messages, maybe two blocked users), then the screen, once loaded. */
    private void open(boolean bllokime) throws Exception {
        // msg_limit 300 is expected to select spinner position 2; the save test shows position 1
        // giving 200.
        Map<String, Object> me = map("fb_id", "12", "username", "Uni", "publik", true, "msg_limit", 300, "online", true);
        if (bllokime) me.put("banuar", map("-Ka", map("fb_id", "7", "username", "Ana Meta"),
                "-Kb", map("fb_id", "8", "username", "Beni")));
        StubServer.set("users/12", me);
        a = Robolectric.buildActivity(PreferencatActivity.class).setup().get();
        // The details box ticks because publik is true, which marks the record as loaded.
        StubServer.waitFor(() -> cb(R.id.checkbox_details_enabled).isChecked());
    }

    private CheckBox cb(int id) {
        return a.findViewById(id);
    }

    /** The block list's names, laid out first (Robolectric lays out nothing itself). */
    private String emrat() {
        ListView list = a.findViewById(R.id.lista);
        list.measure(0, 0);
        // A 480×800 layout makes the ListView create row children; without it getChildCount stays
        // 0.
        list.layout(0, 0, 480, 800);
        String emrat = "";
        for (int i = 0; i < list.getChildCount(); i++)
            emrat += ((TextView) list.getChildAt(i).findViewById(R.id.emri)).getText() + ";";
        return emrat;
    }

    @Test
    public void showsStoredValuesAndUnblocks() throws Exception {
        // These two boxes are driven by stored prefs, not by server values.
        prefs.edit().putBoolean("fantazma", true).putBoolean("zeri", false).commit();
        open(true);
        assertTrue(cb(R.id.checkbox_fantazma).isChecked());
        assertFalse(cb(R.id.checkbox_zeri).isChecked());
        assertEquals(2, ((Spinner) a.findViewById(R.id.spinnerSa)).getSelectedItemPosition());
        // Expected order: -Ka's name before -Kb's.
        StubServer.waitFor(() -> emrat().equals("Ana Meta;Beni;"));

        ((ListView) a.findViewById(R.id.lista)).getChildAt(0).findViewById(R.id.fshij).performClick();
        StubServer.waitFor(() -> emrat().equals("Beni;"));
        assertEquals("[-Kb]", ((Map<?, ?>) StubServer.get("users/12/banuar")).keySet().toString());
        // Saving afterwards must not bring Ana back into banuar.
        a.findViewById(R.id.ruaj_preferencat).performClick();
        StubServer.waitFor(a::isFinishing);
        String b = String.valueOf(StubServer.get("users/12/banuar"));
        assertTrue(b, b.contains("Beni") && !b.contains("Ana"));
    }

    @Test
    public void saveWritesServerAndPrefsThenCloses() throws Exception {
        open(false);
        // Unticking details and choosing position 1 should save publik false and msg_limit 200.
        cb(R.id.checkbox_details_enabled).performClick();
        ((Spinner) a.findViewById(R.id.spinnerSa)).setSelection(1);
        a.findViewById(R.id.ruaj_preferencat).performClick();
        StubServer.waitFor(a::isFinishing);
        assertEquals("Preferencat u ndryshuan", ShadowToast.getTextOfLatestToast());
        Map<?, ?> me = (Map<?, ?>) StubServer.get("users/12");
        // The server and prefs both receive the same pair.
        assertEquals("200 false", me.get("msg_limit") + " " + me.get("publik"));
        assertEquals("200 false", prefs.getInt("msg_limit", 0) + " " + prefs.getBoolean("publik", true));
    }

    @Test
    public void refusedSaveSaysSoAndStays() throws Exception {
        open(false);
        // The rules forbid every write while reads still work, so the save fails.
        StubServer.rules("{\"rules\": {\".read\": true, \".write\": false}}");
        a.findViewById(R.id.ruaj_preferencat).performClick();
        StubServer.waitFor(() -> "Gabim ne ruajtjen e preferencave!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
        // Prefs get no msg_limit other than 100, so the refused save changed nothing there.
        assertEquals(100, prefs.getInt("msg_limit", 100));
    }

    @Test
    public void ghostModeAtOnceAndSoundStored() throws Exception {
        open(false);
        // An online/12 entry is seeded so that its removal can be observed.
        StubServer.set("online/12", map("fb_id", "12", "username", "Uni"));
        // fantazma acts on the click, with no save: the prefs flag, online/12 removed and
        // users/12/online false. Unticking brings online/12 back.
        cb(R.id.checkbox_fantazma).performClick();
        assertTrue(prefs.getBoolean("fantazma", false));
        StubServer.waitFor(() -> StubServer.get("online/12") == null);
        assertEquals(false, StubServer.get("users/12/online"));
        cb(R.id.checkbox_fantazma).performClick();
        assertFalse(prefs.getBoolean("fantazma", true));
        StubServer.waitFor(() -> StubServer.get("online/12") != null);
        // zeri also reaches prefs straight away.
        cb(R.id.checkbox_zeri).performClick();
        assertFalse(prefs.getBoolean("zeri", true));
    }

    @Test
    public void noUserRecordToastAndClose() throws Exception {
        // No users/12 is seeded in this test.
        a = Robolectric.buildActivity(PreferencatActivity.class).setup().get();
        StubServer.waitFor(a::isFinishing);
        assertEquals("Gabim ne karikimin e preferencatve!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void parse() {
        // parse reads a record in map-toString form: braces for nested maps and comma-separated
        // key=value pairs.
        ChatUser u = ChatUser.parse("{banuar={-Kx={fb_id=7, username=Ana Meta}, -Ky={fb_id=8, username=Beni}}, "
                + "fb_id=12, lastLogin=1500000000000, msg_limit=200, online=true, publik=false, username=Uni}");
        BaseUser b = u.getBanuar().get(0);
        // Each banuar entry becomes a BaseUser whose tmp_baba is its key, -Kx for the first.
        // lastLogin becomes a Date with that time.
        assertEquals("Uni 12 200 true false 1500000000000 2 Ana Meta 7 -Kx", u.getUsername() + " " + u.getFb_id()
                + " " + u.getMsg_limit() + " " + u.isOnline() + " " + u.isPublik() + " " + u.getLastLogin().getTime()
                + " " + u.getBanuar().size() + " " + b.getUsername() + " " + b.getFb_id() + " " + b.getTmp_baba());
        // Without banuar the list is empty, not null.
        u = ChatUser.parse("{fb_id=12, msg_limit=100, publik=true, username=Uni}");
        assertEquals("100 true 0", u.getMsg_limit() + " " + u.isPublik() + " " + u.getBanuar().size());
        // An unclosed brace yields null, not an exception.
        assertNull(ChatUser.parse("{fb_id=12"));
    }
}
