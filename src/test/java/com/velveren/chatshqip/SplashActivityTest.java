/*
 * Starts SplashActivity under Robolectric after emptying the stub database, and checks which
 * activity it opens next based on the "prefs" shared preferences. With no fb_token it opens
 * LoginActivity at once. With a token it waits on the main looper for the asynchronous sign-in,
 * then expects MainActivity or LoginActivity. With no active network it expects an Ups dialog
 * whose button closes the app.
 */
package com.velveren.chatshqip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() throws Exception {
        StubServer.reset();
    }

    @Test
    public void withoutTokenOpensLogin() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Also checks that the start leaves MainApp.emos with 72 entries.
        assertEquals(72, MainApp.emos.size());
        // No wait is needed here: with no token, the next activity is already started when setup()
        // returns.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void storedTokenSignsInSavesLastAccessAndOpensChat() throws Exception {
        // Seeds the record with fb_id alone, so online and lastLogin below can only come from the
        // sign-in.
        StubServer.set("users/12", Collections.singletonMap("fb_id", "12"));
        // The stored id 12 matches the id inside the token fbstub-12-1, which follows the
        // fbstub-<id>-<millis> form the Session stub issues.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit().putString("fb_id", "12").commit();
        assertEquals(MainActivity.class.getName(), startWithToken("fbstub-12-1"));
        assertEquals(true, StubServer.get("users/12/online"));
        assertTrue(StubServer.get("users/12/lastLogin") instanceof Long);
        // in ghost mode the start leaves the record as it is
        StubServer.set("users/12", Collections.singletonMap("fb_id", "12"));
        // fb_token and fb_id stay in the preferences from the first start; only the fantazma flag
        // is added.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit().putBoolean("fantazma", true).commit();
        assertEquals(MainActivity.class.getName(), startWithToken("fbstub-12-1"));
        // Null because the record was reset to fb_id alone and the ghost-mode start wrote no
        // online field.
        assertNull(StubServer.get("users/12/online"));
    }

    @Test
    public void refusedTokenOpensLogin() throws Exception {
        assertEquals(LoginActivity.class.getName(), startWithToken("expired-token"));
    }

    private String startWithToken(String token) throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit().putString("fb_token", token).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The sign-in answer arrives through Firebase callbacks on the main looper, so waitFor
        // idles that looper every 10 ms, for up to 10 s, until the splash finishes.
        StubServer.waitFor(() -> splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void withoutNetworkUpsButtonClosesApp() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what the splash reads as being offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog ups = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Ups", shadowOf(ups).getTitle().toString());
        assertTrue(ups.isShowing());
        ups.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work queued by the click, so the dismiss and finish take effect before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ups.isShowing());
        assertTrue(splash.isFinishing());
    }
}
