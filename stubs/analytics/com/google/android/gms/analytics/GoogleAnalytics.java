/*
 * Stand-in for Google's analytics library, which no registry serves: only the members the app
 * calls. Trackers keep the hits they are sent and log them; nothing leaves the device.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * @param configResId the tracker's XML settings (R.xml.global_tracker)
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
