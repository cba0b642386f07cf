/*
 * Saves and loads the messaging registration id in the private preference file "com.schimag.user".
 */
package com.ixdedex.schimag.schimag.service.service;

import android.content.Context;
import android.content.SharedPreferences;

public class FCMPreference {

    private static final String PREFERENCE_NAME = "com.schimag.user";
    private static final String PROPERTY_REG_ID = "FCMregId";

    public static String getRegistrationId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Returns "" when no id has been saved yet.
        return prefs.getString(PROPERTY_REG_ID, "");
    }

    public static void setRegistrationId(Context context, String registrationId) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, registrationId);
        // commit() writes synchronously and blocks the caller until the value is on disk.
        editor.commit();
    }
}
