/*
 * Wraps the app's default SharedPreferences in typed save/get pairs keyed by name, and each call
 * looks the store up again from the held Context. Saves commit synchronously before returning, and
 * gets return the caller's default when the key is absent. Doubles are stored as strings made by
 * StringFunc.toStr, so they read back through getDouble or getString.
 */
package com.norritec.myutils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppSettings {

    Context context;

    public AppSettings(Context context) {
        this.context = context;
    }

    public void saveBoolean(String name, boolean value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(name, value);
        editor.commit();
    }

    public boolean getBoolean(String name, boolean value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(name, value);
    }

    public void saveString(String name, String value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(name, value);
        editor.commit();
    }

    public String getString(String name, String value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(name, value);
    }

    public void saveInteger(String name, int value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(name, value);
        editor.commit();
    }

    public int getInteger(String name, int value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt(name, value);
    }

    /**
     * Only two fraction digits survive, cut rather than rounded, and a zero fraction is dropped:
     * 3.14159 is stored as "3.14" and 2.0 as "2".
     */
    public void saveDouble(String name, double value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(name, StringFunc.toStr(value, 2));
        editor.commit();
    }

    public double getDouble(String name, double value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The default goes through String.valueOf so that a missing key takes the same parse path;
        // unparseable stored text yields 0.0.
        return StringFunc.toDbl(sp.getString(name, String.valueOf(value)));
    }

    public int strToInt(String value) {
        int result = 0;
        try {
            // Every non-digit is removed, including a minus sign or decimal point, so "-12.5"
            // yields 125; an empty or over-long digit string reaches the catch and returns 0.
            result = Integer.parseInt(value.replaceAll("[\\D]", ""));
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }
        return result;
    }
}
