/*
 * Opens UserDetailActivity for users seeded on the stub server, with id 11 stored as the signed-in
 * user. It checks the shown name, last-login line and status icon, and what the Facebook and chat
 * buttons do: start an activity, or show a toast and start nothing. Each profile is chosen through
 * static fields and awaited on the main looper until it is shown or the activity finishes.
 */
package com.velveren.chatshqip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.*;

import com.velveren.chatshqip.utils.Utils;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class UserDetailTest {

    @Before
    public void setUp() throws Exception {
        StubServer.reset();
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit().putString("fb_id", "11").commit();
        // userDetails is static, so clearing it keeps a profile loaded by an earlier test from
        // leaking in.
        UserDetailActivity.userDetails = null;
    }

    @Test
    public void profileShowsUserAndOpensChatAndFacebook() throws Exception {
        StubServer.set("users/21", user("21", "Besa", true));
        UserDetailActivity profile = open("21", "B");
        assertFalse(profile.isFinishing());
        assertEquals("Besa", text(profile, R.id.emri));
        // 1500000000000L is the lastLogin that user() writes, so the expected line is built from
        // that same date.
        assertEquals("Online me:" + Utils.formatData(new Date(1500000000000L)), text(profile, R.id.numri));
        assertEquals(R.drawable.status_on, statusIcon(profile));
        profile.findViewById(R.id.but_facebook).performClick();
        // The profile link is built from the user's fb_id, 21.
        assertEquals("https://www.facebook.com/21", shadowOf(profile).getNextStartedActivity().getDataString());
        profile.findViewById(R.id.but_chat).performClick();
        Intent chat = shadowOf(profile).getNextStartedActivity();
        assertEquals(List.of(PrivateChatActivity.class.getName(), "21", "Besa"),
                List.of(chat.getComponent().getClassName(), chat.getStringExtra("id"), chat.getStringExtra("username")));
    }

    @Test
    public void blankNameOfflineNotPublic() throws Exception {
        StubServer.set("users/22", user("22", "", false));
        // The username is blank, so the screen falls back to the default name passed to open().
        UserDetailActivity profile = open("22", "Dea");
        assertEquals("Dea", text(profile, R.id.emri));
        assertEquals(R.drawable.status_off, statusIcon(profile));
        // publik is false here, so the tap shows a toast and starts nothing.
        profile.findViewById(R.id.but_facebook).performClick();
        assertEquals("Ky perdorues e ka bllokuar kete opcion, provo ta kerkosh ne chat!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(profile).getNextStartedActivity());
    }

    @Test
    public void noChatWithYourselfNorWithWhoBlockedYou() throws Exception {
        StubServer.set("users/11", user("11", "Ana", true));
        Map<String, Object> besa = user("21", "Besa", true);
        // Besa's banuar list holds fb_id 11, the signed-in user from setUp, so chatting with her
        // is refused.
        besa.put("banuar", Map.of("-k1", Map.of("fb_id", "11", "username", "Ana")));
        StubServer.set("users/21", besa);
        // Profile id 11 equals the stored fb_id, so chat is refused as chat with oneself.
        UserDetailActivity self = open("11", "Ana");
        self.findViewById(R.id.but_chat).performClick();
        assertEquals("Nuk mund te chatosh me veten tende :)", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(self).getNextStartedActivity());
        UserDetailActivity blocker = open("21", "Besa");
        blocker.findViewById(R.id.but_chat).performClick();
        assertEquals("Ky perdorues ju ka bllokuar, nuk mund ti shkruani dot!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(blocker).getNextStartedActivity());
    }

    @Test
    public void missingUserToastsAndCloses() throws Exception {
        // No users/99 node exists after the reset, so loading fails.
        assertTrue(open("99", "X").isFinishing());
        assertEquals("Gabim ne karikimin e profilit!", ShadowToast.getTextOfLatestToast());
    }

    private static UserDetailActivity open(String id, String name) throws Exception {
        // The activity takes the profile through these static fields, so they must be set before
        // it is built.
        UserDetailActivity.profileUserId = id;
        UserDetailActivity.default_username = name;
        UserDetailActivity profile = Robolectric.buildActivity(UserDetailActivity.class).setup().get();
        // Either outcome ends the wait: the name view is found, or the activity finishes after a
        // failed load.
        StubServer.waitFor(() -> profile.findViewById(R.id.emri) != null || profile.isFinishing());
        return profile;
    }

    private static String text(UserDetailActivity a, int id) {
        return a.<TextView>findViewById(id).getText().toString();
    }

    private static int statusIcon(UserDetailActivity a) {
        // Gives the resource id the icon's drawable was created from, for comparison with
        // status_on or status_off.
        return shadowOf(a.<ImageView>findViewById(R.id.status_icon).getDrawable()).getCreatedFromResId();
    }

    /** A users/ node; online here also means public. */
    private static Map<String, Object> user(String id, String name, boolean online) {
        // Copied into a HashMap because Map.of is immutable and one test adds banuar to the
        // result.
        return new HashMap<>(Map.of("fb_id", id, "username", name, "online", online, "publik", online,
                "lastLogin", 1500000000000L));
    }
}
