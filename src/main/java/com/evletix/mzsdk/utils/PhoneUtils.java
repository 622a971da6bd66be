/*
 * Keeps a per-install id in the private "mzsdk" preferences. The first makeZmUid call stores a
 * random 32-hex-character UUID, and every later call returns the stored one.
 */
package com.evletix.mzsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PhoneUtils {
    private static final String KEY_ZMUID = "zmuid";
    private final SharedPreferences prefs;

    public PhoneUtils(Context context) {
        this.prefs = context.getSharedPreferences("mzsdk", Context.MODE_PRIVATE);
    }

    /** An id for this install, made once and kept. */
    public String makeZmUid() {
        String zmuid = this.prefs.getString(KEY_ZMUID, null);
        if (zmuid == null) {
            zmuid = UUID.randomUUID().toString().replace("-", "");
            // apply saves in the background, but the next call already reads the new value.
            this.prefs.edit().putString(KEY_ZMUID, zmuid).apply();
        }
        return zmuid;
    }
}
