/*
 * Sends a user property to Firebase Analytics, only when debug logging is off and the application
 * has already created its analytics instance.
 */
package com.tallevel.voicechanger;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsHelper {
    public static void setUserProperty(String property, String value){
        if (!AppConfig.debugLogging){
            FirebaseAnalytics firebaseAnalytics = VoiceChangerApplication.getInstance().getAnalytics();

            if (firebaseAnalytics != null) {
                firebaseAnalytics.setUserProperty(property, value);
            }
        }
    }
}
