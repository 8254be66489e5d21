/*
 * Stores a handful of app settings as key-value pairs in one private SharedPreferences file,
 * behind a lazily created process-wide singleton. Every getter reads one key with a fixed default,
 * and every setter writes one key and commits synchronously, returning whether the write
 * succeeded. Keys are the enum constant names, and remote keys add an integer suffix so each index
 * gets its own entry.
 */
package com.telroto.pegasus.preferance;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefManager {
    private static final String PREF_FILE = "application_prefs";

    /**
     * Constant names become the stored key strings through toString(), so renaming a constant
     * orphans any value already saved under the old name.
     */
    enum PrefKeys {
        remoteKey,
        isFirstRun,
        btState,
        isSound,
        isVibe,
        maplatitude,
        maplongitude,
    }

    Context context;

    private static PrefManager instance;

    /**
     * The unsynchronized test skips locking once the instance exists, and the second test inside
     * the lock stops two threads that both saw null from each building one. The first caller's
     * context decides which application context is kept, and later contexts are ignored.
     */
    public static PrefManager getInstance(Context context) {
        if (instance == null) {
            synchronized (PrefManager.class) {
                if (instance == null)
                    instance = new PrefManager(context.getApplicationContext());
            }
        }
        return instance;
    }

    /**
     * Keeps the application context, so the singleton never holds a shorter-lived Context such as
     * an Activity alive.
     */
    private PrefManager(Context context) {
        this.context = context.getApplicationContext();
    }

    private SharedPreferences.Editor getEditor() {
        return getPreferences(Context.MODE_PRIVATE).edit();
    }

    private SharedPreferences getPreferences(int mode) {
        return context.getSharedPreferences(PREF_FILE, mode);
    }

    /**
     * The key is the enum name followed by the decimal index, so key 3 reads "remoteKey3"; an
     * index that was never written returns 0.
     */
    public int getRemoteKey(int key) {
        return getPreferences(Context.MODE_PRIVATE).getInt(PrefKeys.remoteKey.toString() + key, 0);
    }

    public boolean setRemoteKey(int key, int value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(PrefKeys.remoteKey.toString() + key, value);
        // commit() writes synchronously on the calling thread and returns false if the write
        // failed.
        return editor.commit();
    }

    /**
     * Returns false when the key was never stored, so a fresh install reports false until
     * setFirstRun(true) is called.
     */
    public boolean isFirstRun() {
        return getPreferences(Context.MODE_PRIVATE).getBoolean(PrefKeys.isFirstRun.toString(), false);
    }

    public boolean setFirstRun(boolean isfirst) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(PrefKeys.isFirstRun.toString(), isfirst);
        return editor.commit();
    }

    public int getBtState() {
        return getPreferences(Context.MODE_PRIVATE).getInt(PrefKeys.btState.toString(), 0);
    }

    public boolean setBtState(int btstate) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(PrefKeys.btState.toString(), btstate);
        return editor.commit();
    }

    /**
     * Sound and vibration both default to true when never set.
     */
    public boolean getSound() {
        return getPreferences(Context.MODE_PRIVATE).getBoolean(PrefKeys.isSound.toString(), true);
    }

    public boolean setSound(boolean isSound) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(PrefKeys.isSound.toString(), isSound);
        return editor.commit();
    }
    public boolean getVibe() {
        return getPreferences(Context.MODE_PRIVATE).getBoolean(PrefKeys.isVibe.toString(), true);
    }

    public boolean setVibe(boolean isVibe) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(PrefKeys.isVibe.toString(), isVibe);
        return editor.commit();
    }

    /**
     * Coordinates are kept as strings, and an empty string means none has been saved.
     */
    public String getMaplatitude() {
        return getPreferences(Context.MODE_PRIVATE).getString(PrefKeys.maplatitude.toString(), "");
    }

    public boolean setMaplatitude(String latitude) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(PrefKeys.maplatitude.toString(), latitude);
        return editor.commit();
    }
    public String getMaplongitude() {
        return getPreferences(Context.MODE_PRIVATE).getString(PrefKeys.maplongitude.toString(), "");
    }

    public boolean setMaplongitude(String longitude) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(PrefKeys.maplongitude.toString(), longitude);
        return editor.commit();
    }


}
