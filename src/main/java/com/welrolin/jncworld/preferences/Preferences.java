/*
 * Wraps the private SharedPreferences file named jncworld, which holds the token and the splash's
 * logout and notification flags.
 */
package com.welrolin.jncworld.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
    private final SharedPreferences preference;

    public Preferences(Context context) {
        preference = context.getSharedPreferences("jncworld", Context.MODE_PRIVATE);
    }

    public SharedPreferences getPreference() {
        return preference;
    }
}
