/*
 * Holds the store listing as a market-scheme URI and its web URL equivalent, in that order.
 */
package com.tallevel.voicechanger;

/**
 * Store links
 */
public final class StoreLinks {
    static public final String[] STORE_URLS = new String[] {
            "market://details?id=com.tallevel.voicechanger.kids",
            "http://play.google.com/store/apps/details?id=com.tallevel.voicechanger.kids"
    };
}
