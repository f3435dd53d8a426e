// Stand-in for Play Services analytics, which no registry here serves; no analytics server is
// reached.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/** Keeps what it is set, and writes each hit it is sent to the log. */
public class Tracker {
    private final String propertyId;
    private boolean advertisingIdCollection;
    private boolean exceptionReporting;
    private String screenName;

    Tracker(String propertyId) {
        this.propertyId = propertyId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    public void enableExceptionReporting(boolean enabled) {
        exceptionReporting = enabled;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.i("Tracker", propertyId + " " + screenName + " " + hit
                + " advertisingId=" + advertisingIdCollection + " exceptions=" + exceptionReporting);
    }
}
