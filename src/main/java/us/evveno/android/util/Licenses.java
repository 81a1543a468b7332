package us.evveno.android.util;

import android.content.Context;

/**
 * The licence the activation server granted to this install: the key and the name it was issued
 * to. Empty until an activation succeeds.
 */
public class Licenses {
    private static Licenses instance;

    public String key;
    public String name;

    public static synchronized Licenses get(Context context) {
        if (instance == null) {
            instance = new Licenses();
        }
        return instance;
    }
}
