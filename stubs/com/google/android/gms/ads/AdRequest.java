package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' ad request (no registry serves it, and no ad server is reached):
 * the builder only takes what the app hands it.
 */
public class AdRequest {
    public static class Builder {
        /**
         * The id is ignored here, unlike the real builder, which records it so that device gets
         * test ads.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
