// Stand-in for Play Services analytics, which no registry here serves; no analytics server is
// reached.
package com.google.android.gms.analytics;

import android.content.Context;

/** The analytics singleton, which makes trackers. */
public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String propertyId) {
        return new Tracker(propertyId);
    }
}
