package com.tallelix.aeroflow;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells the screens whether the application went to the background: once no activity of the app
 * is started any more the flag is set, and the first screen resumed afterwards restarts the task
 * at MainActivity and clears it.
 */
public class MyLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    private static int started;
    private static boolean inBackground;

    public static void init(Application application) {
        started = 0;
        inBackground = false;
        application.registerActivityLifecycleCallbacks(new MyLifecycleHandler());
    }

    public static boolean isApplicationInBackground() {
        return inBackground;
    }

    public static void setApplicationIsInForeground() {
        inBackground = false;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        started--;
        if (started <= 0) {
            started = 0;
            inBackground = true;
        }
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
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
