/*
 * Stand-in for FMOD's Java side (org.fmod.FMOD), which the engine's native libraries need before
 * they start. The engine itself is the stand-in in stubs/native.
 */
package org.fmod;

import android.content.Context;

public class FMOD {
    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static void close() {
        context = null;
    }
}
