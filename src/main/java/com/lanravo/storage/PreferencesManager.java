/*
 * Wraps one injected store, LanravoManager, in a class that cannot be instantiated. LanravoManager
 * keeps the last reported match and the ETag of each URL in its own SharedPreferences file, but it
 * passes server settings on to LanravoPreferences, so they are stored in that class's file.
 */
package com.lanravo.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanravo.model.SettingCell;

import javax.inject.Inject;
import javax.inject.Singleton;

public final class PreferencesManager {

    private PreferencesManager() {
    }

    /**
     * The injectable store: settings, the last reported match and the ETags of fetched URLs.
     */
    @Singleton
    public static class LanravoManager {
        private final Context mContext;
        private final SharedPreferences mPreferences;

        @Inject
        public LanravoManager(Context context) {
            mContext = context;
            mPreferences = context.getSharedPreferences("lanravo_manager", Context.MODE_PRIVATE);
        }

        public void updateSettings(SettingCell[] settings) {
            // Settings written here are read back through LanravoPreferences.getSetting, not
            // through this class.
            LanravoPreferences.instance(mContext).updateSettings(settings);
        }

        public String getLastReportedMatchId() {
            return mPreferences.getString("last_reported_match_id", null);
        }

        public String getLastReportedMatchJson() {
            return mPreferences.getString("last_reported_match_json", null);
        }

        public void setLastReportedMatch(String matchId, String json) {
            // The id and the JSON are written in one edit so that they change together.
            mPreferences.edit().putString("last_reported_match_id", matchId)
                    .putString("last_reported_match_json", json).apply();
        }

        public boolean hasETag(String url) {
            // Each URL is stored under "etag." plus the URL. Storing a null ETag removes the key,
            // so hasETag then returns false.
            return mPreferences.contains("etag." + url);
        }

        public String getETag(String url) {
            return mPreferences.getString("etag." + url, null);
        }

        public void updateETag(String url, String eTag) {
            mPreferences.edit().putString("etag." + url, eTag).apply();
        }
    }
}
