package com.velveren.chatshqip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.velveren.chatshqip.utils.Utils;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * Test helper: the stub server (stubs/server.js) on the port that the app's settings name, started
 * once per JVM and stopped at exit; an empty database for each test; waits on the main looper,
 * where the Firebase client delivers its callbacks.
 */
public final class StubServer {

    private static Process server;

    public static synchronized void start() throws Exception {
        if (server == null) {
            URL url = new URL(Utils.FIREBASE_URL);
            server = new ProcessBuilder("node", "stubs/server.js", "" + url.getPort())
                    .redirectErrorStream(true).redirectOutput(new File("target/stub-server.log")).start();
            final Process p = server;
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(100)) {
                try (Socket s = new Socket(url.getHost(), url.getPort())) {
                    break;
                } catch (Exception e) {
                    if (System.currentTimeMillis() > end) throw e;
                }
            }
        }
    }

    /** Starts the server if needed, opens the database's rules and empties it. */
    public static void reset() throws Exception {
        start();
        rules("{\"rules\": {\".read\": true, \".write\": true}}");
        set("", null);
    }

    /** Sets the database's rules, as Firebase's REST API does. */
    public static void rules(String rules) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Utils.FIREBASE_URL + "/.settings/rules.json").openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.getOutputStream().write(rules.getBytes("UTF-8"));
        assertEquals(200, c.getResponseCode());
    }

    /** Gives the installed package a signing certificate, as a device has; Robolectric's has none. */
    public static void signPackage() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).getInternalMutablePackageInfo("com.velveren.chatshqip").signatures =
                new Signature[]{new Signature("30820001")};
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
        }
        fail("timed out");
    }

    public static void set(String path, Object value) throws Exception {
        final boolean[] done = {false};
        new Firebase(Utils.FIREBASE_URL + "/" + path).setValue(value, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError error, Firebase ref) {
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
    }

    /** The value under path on the server, as the client's getValue() gives it. */
    public static Object get(String path) throws Exception {
        final Object[] value = {null};
        final boolean[] done = {false};
        new Firebase(Utils.FIREBASE_URL + "/" + path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
                done[0] = true;
            }

            @Override
            public void onCancelled(FirebaseError error) {
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
        return value[0];
    }
}
