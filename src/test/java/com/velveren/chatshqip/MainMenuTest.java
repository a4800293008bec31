/*
 * Checks each options-menu item of MainActivity: preferences, about, the two store items, the
 * contact chooser, and the home button's drawer toggling. setUp resets StubServer, stores user 12
 * in prefs and builds a fresh activity. The store tests register which links resolve, so the
 * activity's choice between store-app and web links becomes visible. hapet clicks an item and
 * returns the data URI of the VIEW intent it started.
 */
package com.velveren.chatshqip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import com.velveren.chatshqip.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        StubServer.reset();
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit()
                .putString("fb_id", "12").putString("username", "Uni").commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** An app takes these links; intents that none takes throw, as on a device. */
    private static void merrLinket(String... links) {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Each link gets an empty ResolveInfo for its exact VIEW intent; any link not listed stays
        // unresolvable.
        for (String link : links) shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), new ResolveInfo());
    }

    /**
     * Fails unless the started intent's action is VIEW; if nothing was started, the call on the
     * null intent throws.
     */
    private String hapet(int menu) {
        shadowOf(main).clickMenuItem(menu);
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        return i.getDataString();
    }

    @Test
    public void preferencatOpensPreferences() {
        shadowOf(main).clickMenuItem(R.id.action_preferencat);
        assertEquals(PreferencatActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutShowsDialog() {
        shadowOf(main).clickMenuItem(R.id.action_about);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        // Title and message are joined with | so that one assertion covers both.
        assertEquals("Rreth aplikacionit|" + main.getString(R.string.main_about_txt),
                shadowOf(d).getTitle() + "|" + shadowOf(d).getMessage());
    }

    @Test
    public void altroAndVotaOpenStoreLink() {
        // When the store-app link resolves, altro opens it and vota opens AMAZON_RATE.
        String store = "amzn://apps/android?p=com.velveren";
        merrLinket(store, Utils.AMAZON_RATE);
        assertEquals(store, hapet(R.id.action_altro));
        assertEquals(Utils.AMAZON_RATE, hapet(R.id.action_vota));
    }

    @Test
    public void altroAndVotaOpenWebLinkWithoutStoreApp() {
        // Only the web links resolve here, so both items must fall back to them.
        String web = "http://www.amazon.com/gp/mas/dl/android?p=com.velveren&showAll=1";
        merrLinket(web, Utils.AMAZON_RATE_ALTERNATVE);
        assertEquals(web, hapet(R.id.action_altro));
        assertEquals(Utils.AMAZON_RATE_ALTERNATVE, hapet(R.id.action_vota));
    }

    @Test
    public void kontaktOpensEmailChooser() {
        shadowOf(main).clickMenuItem(R.id.action_kontakt);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the email intent in EXTRA_INTENT. Its first recipient, subject and
        // text are compared as one joined string.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@mail.example|Chat Shqip - kontakt|" + main.getString(R.string.email_txt),
                email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0] + "|" + email.getStringExtra(Intent.EXTRA_SUBJECT)
                        + "|" + email.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Home; the drawer's slide is run to its end (a device does it in drawing, Robolectric draws nothing). */
    private DrawerLayout home(boolean klik) {
        DrawerLayout drawer = main.findViewById(R.id.drawer);
        // With klik false the helper only settles a drawer opened by other means, as the END case
        // below does.
        if (klik) shadowOf(main).clickMenuItem(android.R.id.home);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
        return drawer;
    }

    @Test
    public void homeOpensStartDrawerAndClosesOpenOne() {
        // The first press opens START and the second closes it.
        assertTrue(home(true).isDrawerOpen(Gravity.START));
        assertFalse(home(true).isDrawerOpen(Gravity.START));
        ((DrawerLayout) main.findViewById(R.id.drawer)).openDrawer(Gravity.END);
        assertTrue(home(false).isDrawerOpen(Gravity.END));
        // Home with END open closes it and leaves START closed.
        DrawerLayout drawer = home(true);
        assertFalse(drawer.isDrawerOpen(Gravity.END) || drawer.isDrawerOpen(Gravity.START));
    }
}
