/*
 * Checks how MainActivity keeps user 11 "Ana"'s presence on StubServer. online/11 is written on
 * resume, and finish clears it and marks users/11 offline. A one-minute alarm re-arms while the
 * app's own package is on top and takes the user offline otherwise. fantazma sets no alarm, and
 * the online list and its popup menus are exercised. fireAlarmWithOnTop sets the top task's
 * package, then fires the next scheduled alarm from the shadowed AlarmManager held in alarms.
 */
package com.velveren.chatshqip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.*;

import com.velveren.chatshqip.model.ChatMsg;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class PresenceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the app's AlarmManager, used to read and fire scheduled alarms.
     */
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    @Before
    public void setUp() throws Exception {
        StubServer.reset();
        app.getSharedPreferences("prefs", 0).edit().putString("fb_id", "11").putString("username", "Ana").commit();
    }

    @Test
    public void resumeGoesOnlineAndFinishGoesOffline() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StubServer.waitFor(() -> StubServer.get("online/11") != null);
        Map<?, ?> on = (Map<?, ?>) StubServer.get("online/11");
        // publik is true with no publik pref stored.
        assertEquals(List.of("Ana", "11", true), List.of(on.get("username"), on.get("fb_id"), on.get("publik")));
        assertTrue(on.get("lastLogin") instanceof Long);
        // A finish call removes online/11 and writes users/11 offline with a numeric lastLogin.
        main.finish();
        StubServer.waitFor(() -> StubServer.get("online/11") == null);
        on = (Map<?, ?>) StubServer.get("users/11");
        assertEquals(false, on.get("online"));
        assertTrue(on.get("lastLogin") instanceof Long);
    }

    @Test
    public void ghostModeSetsNoAlarmAndDestroyLeavesPresence() throws Exception {
        app.getSharedPreferences("prefs", 0).edit().putBoolean("fantazma", true).commit();
        // A full lifecycle through destroy, without finish.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // Destroy alone writes no users/11 and leaves online/11 in place.
        assertNull(StubServer.get("users/11"));
        assertNotNull(StubServer.get("online/11"));
    }

    @Test
    public void logoutAlarmRearmsInFrontAndGoesOfflineBehind() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        StubServer.waitFor(() -> StubServer.get("online/11") != null);
        // With the app's own package on top, the alarm schedules another.
        fireAlarmWithOnTop("com.velveren.chatshqip");
        StubServer.waitFor(() -> alarms.peekNextScheduledAlarm() != null);
        // The new alarm is due within a minute: more than 55 s away and at most 60 s, allowing for
        // the test's own delay.
        long inMs = alarms.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
        assertTrue(inMs > 55000 && inMs <= 60000);
        // Re-arming writes nothing to users/11.
        assertNull(StubServer.get("users/11"));
        // With another package on top, the alarm takes the user offline.
        fireAlarmWithOnTop("com.other.app");
        StubServer.waitFor(() -> StubServer.get("online/11") == null);
        assertEquals(false, ((Map<?, ?>) StubServer.get("users/11")).get("online"));
    }

    @Test
    public void onlineListShowsAndDropsUsers() throws Exception {
        ListView list = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.listaUserOnline);
        StubServer.set("online/21", user("21", "Besa"));
        StubServer.set("online/22", user("22", "Dea"));
        // The own entry Ana is listed first, then the others in the order added.
        StubServer.waitFor(() -> names(list).equals(List.of("Ana", "Besa", "Dea")));
        // Writing null removes the entry and its row.
        StubServer.set("online/22", null);
        StubServer.waitFor(() -> names(list).equals(List.of("Ana", "Besa")));
    }

    @Test
    public void popupsOfOnlineUserAndChatAvatarOpenChatAndProfileNotWithYourself() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StubServer.set("online/21", user("21", "Besa"));
        StubServer.set("chat/m1", new ChatMsg("Tung", "Besa", "21"));
        ListView list = main.findViewById(R.id.listaUserOnline), chat = main.findViewById(R.id.list);
        // Waits for Besa's online row and the single chat row together.
        StubServer.waitFor(() -> names(list).equals(List.of("Ana", "Besa")) && chat.getChildCount() == 1);
        // Row 1 is Besa; popup item 0 opens a private chat with her id and name.
        list.performItemClick(list.getChildAt(1), 1, 1);
        clickPopupItem(0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(List.of(PrivateChatActivity.class.getName(), "21", "Besa"),
                List.of(next.getComponent().getClassName(), next.getStringExtra("id"), next.getStringExtra("username")));
        // The chat avatar's popup item 1 opens the profile; its user is checked through
        // UserDetailActivity's static fields.
        chat.getChildAt(0).findViewById(R.id.ikona_txt).performClick();
        clickPopupItem(1);
        next = shadowOf(main).getNextStartedActivity();
        assertEquals(UserDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("21", UserDetailActivity.profileUserId);
        assertEquals("Besa", UserDetailActivity.default_username);
        // Row 0 is the user's own entry, so chat is refused with a toast and no activity starts.
        list.performItemClick(list.getChildAt(0), 0, 0);
        clickPopupItem(0);
        assertEquals("Nuk mund te chatosh me veten tende :)", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** Taps an item of the popup menu on screen (a row of the shown popup window's list). */
    private void clickPopupItem(int i) {
        // The latest popup window's content is a ListView of the menu's items.
        ListView items = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        // Builds the item's view from the adapter and passes it with position and id i to the
        // click.
        items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Reads the emri text of each laid-out row, in order.
        for (int i = 0; i < list.getChildCount(); i++) names.add(list.getChildAt(i).<TextView>findViewById(R.id.emri).getText().toString());
        return names;
    }

    private void fireAlarmWithOnTop(String pkg) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // Only the package matters to the checks here; the class name is just the package plus
        // ".Main".
        task.topActivity = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(List.of(task));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
    }

    private static Map<String, Object> user(String id, String name) {
        // Map.of gives a fixed record with a constant lastLogin and no null values.
        return Map.of("fb_id", id, "username", name, "lastLogin", 1500000000000L);
    }
}
