package com.midazo.juruscasino.adapter;

import android.content.Context;
import android.content.SharedPreferences;

/** The language code the user chose with a flag on the login screen. */
public class MyPreference {
    private final SharedPreferences preferences;

    public MyPreference(Context context) {
        preferences = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
    }

    public String getLanguage() {
        return preferences.getString("lang", "en");
    }

    public void setLanguage(String lang) {
        preferences.edit().putString("lang", lang).apply();
    }
}
