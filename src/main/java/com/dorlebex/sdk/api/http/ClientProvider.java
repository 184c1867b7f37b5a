/*
 * Lazily builds one shared Picasso image loader with debug indicators off; later calls return it
 * and ignore their Context argument.
 */
package com.dorlebex.sdk.api.http;

import android.content.Context;

import com.squareup.picasso.Picasso;

public class ClientProvider {

    private static Picasso client;

    public static Picasso getClient(Context context) {
        if (client == null) {
            client = new Picasso.Builder(context)
                    .indicatorsEnabled(false)
                    .build();
        }
        return client;
    }
}
