package com.dorlebex.sdk.api.http;

import android.content.Context;

import com.b.a.s;

public class ClientProvider {

    private static s client;

    public static s getClient(Context context) {
        if (client == null) {
            // Built once and cached in a static field; later calls return the same instance and
            // ignore their context. The check is not synchronized.
            client = new s.a_2(context)
                    .a(false)
                    .a();
        }
        return client;
    }
}
