/*
 * Runs once per process before any activity. It stores itself for static access, prepares the
 * local store and preferences, gets the analytics instance, and counts started minus stopped
 * activities to detect going to the background. The Volley queue is created on first use and
 * shared by every request added through addToRequestQueue.
 */
package com.velretro.mtnaccess;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.velretro.mtnaccess.db.LocalDb;

/**
 * The application: sets up the local store and preferences, analytics and the Volley queue, and
 * notes when the app goes to the background (no activity of it started any more).
 */
public class MTNAccess extends Application {

    /**
     * Set in onCreate; getInstance returns null before the application has been created.
     */
    private static MTNAccess instance;

    public static FirebaseAnalytics firebaseAnalytics;

    /**
     * Set when the last started activity stops; the list screen clears it when it refreshes on
     * return.
     */
    public static boolean appInBackground = false;

    private RequestQueue requestQueue;
    /**
     * Number of activities currently started. When switching screens the new one starts before the
     * old one stops, so the count stays above zero.
     */
    private int startedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The local store is set up first so that activities created later can read it.
        LocalDb.init(this);
        LocalDb.initiateSharedPreferences(this);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
                // A configuration change stops and restarts the activity; that is not leaving the app.
                if (startedActivities <= 0 && !activity.isChangingConfigurations()) {
                    // Resetting to zero keeps a negative count from carrying over.
                    startedActivities = 0;
                    appInBackground = true;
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
        });
    }

    public static MTNAccess getInstance() {
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        // Created lazily on the first request and kept for the process; using the application
        // context avoids holding any activity.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        requestQueue.add(request);
    }
}
