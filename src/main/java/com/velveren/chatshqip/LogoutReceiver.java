/*
 * Marks the signed-in user offline once this app is no longer the top task, driven by a one-shot
 * alarm. setLogoutAlarm schedules a wake-up broadcast to this receiver. onReceive reads the
 * Facebook id that LoginActivity saved in "prefs". If another package's activity is on top, it
 * writes online=false and lastLogin under users/<fb_id>, and after that write completes, whether
 * it failed or not, it removes online/<fb_id>. Otherwise it sets the alarm again for 60 seconds
 * later, so the check repeats every minute while the app stays in front.
 */
package com.velveren.chatshqip;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;

import com.velveren.chatshqip.utils.Utils;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class LogoutReceiver extends BroadcastReceiver {

    /**
     * Set on each broadcast and read by both Firebase methods. Null when no login was saved, and
     * then nothing is written.
     */
    private String fb_id;

    @Override
    @SuppressLint("Wakelock")
    public void onReceive(Context context, Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The partial wake lock is held only while the preference is read.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
        wl.acquire();

        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        fb_id = prefs.getString("fb_id", null);

        wl.release();
        if (!appIsRunning(context)) {
            putUserOffline();
        } else {
            // app still in front, check again in a minute
            setLogoutAlarm(context, 60);
        }
    }

    /**
     * True when the top activity of the most recent task belongs to this package. The names are
     * compared ignoring case.
     */
    public boolean appIsRunning(Context context) {

        return context.getPackageName().equalsIgnoreCase(
                ((ActivityManager) context
                        .getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0).topActivity
                        .getPackageName());
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every call, so a new
     * alarm replaces a pending one instead of adding to it. For example, seconds 60 fires about
     * one wall-clock minute later and wakes the device.
     */
    public static void setLogoutAlarm(Context cntx, int seconds) {
        AlarmManager alarmManager = (AlarmManager) cntx.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(cntx, LogoutReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(cntx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Utils.log("Setup the alarm:" + seconds);
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, seconds);
        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);

    }

    private void deleteOnlineUser() {
        if (fb_id != null) {
            Utils.log("deleteOnlineUser");
            Firebase nameRef = new Firebase(Utils.FIREBASE_URL + "//online/" + fb_id);

            Firebase.CompletionListener saved = new Firebase.CompletionListener() {
                @Override
                public void onComplete(FirebaseError error, Firebase firebaze) {
                    if (error != null) {
                        Utils.log("nuk e fshij dot.. wtf..");
                    } else {
                        Utils.log("user u fshi nga online list :)");
                    }
                }
            };

            // Removes the whole online entry. The result is only logged.
            nameRef.removeValue(saved);
        }
    }

    public synchronized void putUserOffline() {

        if (fb_id != null) {

            Firebase nameRef = new Firebase(Utils.FIREBASE_URL + "//users/" + fb_id);
            Firebase.CompletionListener saved = new Firebase.CompletionListener() {

                @Override
                public void onComplete(FirebaseError error, Firebase firebaze) {
                    if (error != null) {
                        Utils.log("nuk e nxjerr dot userin offline.. wtf..:" + error.toString());
                    } else {
                        Utils.log("user tani eshte offline :)");
                    }

                    // Runs in both branches, so the online entry is removed even when the users
                    // update failed.
                    deleteOnlineUser();
                }


            };

            Map<String, Object> updates = new HashMap<String, Object>();
            // Only these two children change, and the rest of the profile is kept. lastLogin takes
            // the logout time from Utils.getNow().
            updates.put("lastLogin", Utils.getNow().getTime());
            updates.put("online", false);
            nameRef.updateChildren(updates, saved);

        } else {
            Utils.log("useri eshte null..");
        }


    }
}
