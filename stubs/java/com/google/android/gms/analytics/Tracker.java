// Stand-in for the Google Analytics tracker (not served from any registry): automatic
// activity tracking logs each started activity's class name under the tag "Analytics".
package com.google.android.gms.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class Tracker {

    private static final String TAG = "Analytics";

    private final Application application;
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    public Tracker(Context context) {
        application = (Application) context.getApplicationContext();
    }

    public void enableAutoActivityTracking(boolean enabled) {
        if (enabled && lifecycleCallbacks == null) {
            lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityStarted(Activity activity) {
                    // This stub only writes the class name to the debug log, unlike the Google
                    // Analytics tracker, which sends a screen view hit for each started activity.
                    Log.d(TAG, activity.getClass().getName());
                }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }
            };
            application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        } else if (!enabled && lifecycleCallbacks != null) {
            application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            lifecycleCallbacks = null;
        }
    }
}
