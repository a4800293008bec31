// Stand-in for the Facebook SDK 3.x sign-in service (not served from any registry):
// delivers session state changes to the activity's status callback while the activity lives
// (registered on create, unregistered on destroy).
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        Session.addCallback(callback);
    }

    public void onResume() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onPause() {
    }

    public void onDestroy() {
        Session.removeCallback(callback);
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
