/*
 * Tests LoginActivity's sign-in with the stubbed Facebook Session against StubServer. A real
 * account must store the name, id and token in prefs and authenticate Firebase as facebook:<id>.
 * It must also create users/<id> with defaults while keeping existing children, and start
 * MainActivity only once. A null account must save and start nothing. setUp resets the server,
 * calls StubServer.signPackage and holds the "prefs" SharedPreferences the activity writes to.
 */
package com.velveren.chatshqip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import com.facebook.Session;
import com.firebase.client.Firebase;
import com.velveren.chatshqip.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        StubServer.reset();
        StubServer.signPackage();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0);
    }

    @Test
    public void facebookLoginCreatesProfileAndOpensChat() throws Exception {
        // The stub session signs in with id 12, first and last name, and user name, in that order.
        Session.useAccount("12", "Ana", "Meta", "ana.meta");
        // This entry is checked after the profile save to show it was kept.
        StubServer.set("users/12/banuar/-k", Collections.singletonMap("fb_id", "7")); // a returning user
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.authButton).performClick();
        // peek leaves the started intent queued, so getNextStartedActivity can still take it
        // below.
        StubServer.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        // Prefs keep first plus last name, while the server record keeps the account's user name.
        assertEquals("Ana Meta", prefs.getString("username", null));
        assertEquals("12", prefs.getString("fb_id", null));
        assertEquals(Session.getActiveSession().getAccessToken(), prefs.getString("fb_token", null));
        assertEquals("facebook:12", new Firebase(Utils.FIREBASE_URL).getAuth().getUid());
        StubServer.waitFor(() -> StubServer.get("users/12") != null);
        Map<?, ?> user = (Map<?, ?>) StubServer.get("users/12");
        assertEquals("12", user.get("fb_id"));
        assertEquals("ana.meta", user.get("username"));
        // A new profile gets msg_limit 100, publik true, online true and a numeric lastLogin.
        assertEquals(100L, user.get("msg_limit"));
        assertEquals(true, user.get("publik"));
        assertEquals(true, user.get("online"));
        assertTrue(user.get("lastLogin") instanceof Long);

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        StubServer.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // the save confirmed
        // Once the dialog has closed no second activity was started, so MainActivity opens once.
        assertNull(shadowOf(login).getNextStartedActivity());
        // The block entry written before sign-in is still there after the profile write.
        assertEquals("7", StubServer.get("users/12/banuar/-k/fb_id"));
        // The started intent builds a real MainActivity so its greeting can be checked against the
        // prefs name.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("Pershendetje Ana Meta", main.getSupportActionBar().getSubtitle());
    }

    @Test
    public void failedSignInSavesNothing() throws Exception {
        // A null account makes the sign-in fail.
        Session.useAccount(null, null, null, null);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.authButton).performClick();
        // Checked right after the click: no users node exists on the server.
        assertNull(StubServer.get("users"));

        assertNull(prefs.getString("fb_id", null));
        assertNull(prefs.getString("fb_token", null));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }
}
