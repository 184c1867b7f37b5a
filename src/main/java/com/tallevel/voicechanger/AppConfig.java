/*
 * Process-wide mutable static flags read across the app. analyticsEnabled and adsEnabled copy
 * trackingEnabled once, at class initialisation, so later changes to trackingEnabled don't reach
 * them.
 */
package com.tallevel.voicechanger;

/**
 * Flags that indicate the current application configuration
 *
 */
public class AppConfig {
    /** Application configuration flags */
    public static boolean debugLogging = false;
    public static boolean trackingEnabled = true;
    public static boolean crashReporting = false;
    public static int retryLimit = 5;
    public static boolean testAds = false;
    public static boolean kidsEdition = true;
    public static boolean premium = false;
    public static boolean analyticsEnabled = trackingEnabled;
    public static boolean adsEnabled = analyticsEnabled;
}
