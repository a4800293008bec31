package com.velveren.chatshqip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (README: mvn test -Dtest=AppStart): the stub server up, MainApp created from
 * the manifest, the launcher activity started as the launcher would, and each activity it then
 * starts followed and printed, until one stays on screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer.start();
        StubServer.signPackage();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (true) {
            System.out.println("started: " + intent.getComponent().getClassName());
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Robolectric.buildActivity(screen, intent).setup();
            final Intent[] next = {null};
            try {
                StubServer.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
            } catch (AssertionError nothingStarted) {
                System.out.println("on screen: " + screen.getName());
                return;
            }
            intent = next[0];
        }
    }
}
