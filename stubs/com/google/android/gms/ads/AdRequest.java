// Stand-in for the Play Services ads SDK, which no registry here serves; no ad service is reached.
package com.google.android.gms.ads;

/**
 * An ad request. The stand-in serves no real ads, so every request is a test request and the
 * test devices named are not kept.
 */
public final class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "emulator";

    private AdRequest() {
    }

    public static final class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
