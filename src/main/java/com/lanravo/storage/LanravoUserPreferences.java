/*
 * Keeps the user as a JSON string and the tutorial flags as booleans in their own private
 * SharedPreferences file; each instance call builds a fresh wrapper over that file.
 */
package com.lanravo.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.lanravo.model.User;

/**
 * The logged-in user and what that user has seen.
 */
public final class LanravoUserPreferences {

    /**
     * One Gson is shared by all wrappers, since a Gson instance can be reused across threads.
     */
    private static final Gson GSON = new Gson();

    private final SharedPreferences mPreferences;

    private LanravoUserPreferences(Context context) {
        mPreferences = context.getApplicationContext().getSharedPreferences("lanravo_user_preferences", Context.MODE_PRIVATE);
    }

    public static LanravoUserPreferences instance(Context context) {
        return new LanravoUserPreferences(context);
    }

    public User getUser() {
        String json = mPreferences.getString("user", null);
        // Returns null when no user is stored; the JSON is parsed on every call, so each call
        // returns a new object.
        return json != null ? GSON.fromJson(json, User.class) : null;
    }

    public void setUser(User user) {
        // A null user stores a null string, which removes the key, so getUser then returns null.
        mPreferences.edit().putString("user", user != null ? GSON.toJson(user) : null).apply();
    }

    public boolean hasSeenFTUE() {
        // Each flag is false until set.
        return mPreferences.getBoolean("seen_ftue", false);
    }

    public void setSeenFTUE(boolean seen) {
        mPreferences.edit().putBoolean("seen_ftue", seen).apply();
    }

    public boolean hasSeenFTUESSO() {
        return mPreferences.getBoolean("seen_ftue_sso", false);
    }

    public void setSeenFTUESSO(boolean seen) {
        mPreferences.edit().putBoolean("seen_ftue_sso", seen).apply();
    }

    public boolean hasSeenMatchStreamTutorial() {
        return mPreferences.getBoolean("seen_match_stream_tutorial", false);
    }

    public void setSeenMatchStreamTutorial(boolean seen) {
        mPreferences.edit().putBoolean("seen_match_stream_tutorial", seen).apply();
    }
}
