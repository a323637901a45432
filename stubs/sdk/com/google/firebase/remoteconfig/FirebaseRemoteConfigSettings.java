/*
 * Stand-in for Firebase Remote Config's settings (Remote Config is not served): the app builds
 * them with their defaults only.
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    private FirebaseRemoteConfigSettings() {
    }

    public static class Builder {
        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
