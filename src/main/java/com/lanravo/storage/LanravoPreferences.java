/*
 * Reads and writes two stores: a private SharedPreferences file that holds tokens, OTA config, ad
 * units, server settings and last known values, and the read-only meta-data of the host
 * application. instance() builds a new wrapper on every call, but all wrappers use the same file.
 * apply() updates memory at once and disk later, so a value set through one wrapper is seen by the
 * next. Server settings are stored as strings under a prefix and read as flags with
 * Boolean.parseBoolean.
 */
package com.lanravo.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.model.AppLovinAdUnits;
import com.lanravo.model.OTAConfig;
import com.lanravo.model.SettingCell;

/**
 * Lanravo's stored values and settings. The host game's own settings come from the meta-data of
 * its application.
 */
public final class LanravoPreferences {

    /**
     * Used when the application's meta-data has no com.lanravo.SERVER_URL entry.
     */
    private static final String DEFAULT_SERVER_URL = "https://api.lanravo.com/";
    /**
     * Keeps server setting names apart from the file's other keys: a setting named grant is stored
     * as setting.grant and cannot overwrite the access token.
     */
    private static final String SETTING_PREFIX = "setting.";

    private final Context mContext;
    private final SharedPreferences mPreferences;

    private LanravoPreferences(Context context) {
        mContext = context.getApplicationContext();
        mPreferences = mContext.getSharedPreferences("lanravo_preferences", Context.MODE_PRIVATE);
    }

    public static LanravoPreferences instance() {
        // Needs LanravoApplicationDelegate to hold a context already.
        return instance(LanravoApplicationDelegate.getContext());
    }

    public static LanravoPreferences instance(Context context) {
        return new LanravoPreferences(context);
    }

    public String getGrant() {
        return mPreferences.getString("grant", null);
    }

    public String getRefreshToken() {
        return mPreferences.getString("refresh_token", null);
    }

    public void setGrant(String accessToken, String refreshToken) {
        // Both tokens go in one edit, so a reader never sees a new access token beside an old
        // refresh token. A null argument removes its key, because SharedPreferences treats a null
        // string as a removal.
        mPreferences.edit().putString("grant", accessToken).putString("refresh_token", refreshToken).apply();
    }

    public void clearGrant() {
        mPreferences.edit().remove("grant").remove("refresh_token").apply();
    }

    public int getDeviceState() {
        // Returns 0 until a state is stored.
        return mPreferences.getInt("device_state", 0);
    }

    public void setDeviceState(int state) {
        mPreferences.edit().putInt("device_state", state).apply();
    }

    public void setOtaConfig(OTAConfig config) {
        // config must not be null; a null URL in it removes that key, so its getter then returns
        // null.
        mPreferences.edit()
                .putString("ota_version", config.getVersion())
                .putBoolean("ota_required", config.isRequired())
                .putString("ota_bundle_url", config.getBundleUrl())
                .putString("ota_theme_url", config.getThemeUrl())
                .putString("ota_image_prefetch_url", config.getImagePrefetchUrl())
                .apply();
    }

    public String getOTAVersion() {
        // Returns "0" when no config has been stored.
        return mPreferences.getString("ota_version", "0");
    }

    public boolean isOtaConfigRequired() {
        return mPreferences.getBoolean("ota_required", false);
    }

    public String getOtaConfigBundleUrl() {
        return mPreferences.getString("ota_bundle_url", null);
    }

    public String getOtaConfigThemeUrl() {
        return mPreferences.getString("ota_theme_url", null);
    }

    public String getOtaConfigImagePrefetchUrl() {
        return mPreferences.getString("ota_image_prefetch_url", null);
    }

    public void updateAdUnits(AppLovinAdUnits[] adUnits) {
        // All ad units go in one edit; keys for types absent from this array keep their earlier
        // ids.
        SharedPreferences.Editor editor = mPreferences.edit();
        String sdkKey = null;
        for (AppLovinAdUnits adUnit : adUnits) {
            editor.putString("ad_unit." + adUnit.getType(), adUnit.getAdUnitId());
            // The SDK key comes from the first unit whose key is not null: units with keys null,
            // k1 and k2 give k1. An empty array gives null, which removes the stored key.
            if (sdkKey == null) {
                sdkKey = adUnit.getSdkKey();
            }
        }
        editor.putString("applovin_sdk_key", sdkKey).apply();
    }

    public String getAppLovinSdkKey() {
        return mPreferences.getString("applovin_sdk_key", null);
    }

    public String getRewardedAdUnitId() {
        return mPreferences.getString("ad_unit." + AppLovinAdUnits.REWARDED, null);
    }

    public boolean hasDeniedPermission(String permission) {
        // Each permission has its own flag, which is false until set.
        return mPreferences.getBoolean("denied." + permission, false);
    }

    public void setHasDeniedPermission(String permission, boolean denied) {
        mPreferences.edit().putBoolean("denied." + permission, denied).apply();
    }

    public Integer getCurrentPresentationOrientation() {
        // contains separates a value that was never set (null) from a stored 0, which getInt alone
        // would not tell apart.
        return mPreferences.contains("orientation") ? mPreferences.getInt("orientation", 0) : null;
    }

    public void setCurrentPresentationOrientation(Integer orientation) {
        // Removing the key, rather than storing a value, is what lets the getter return null.
        if (orientation == null) {
            mPreferences.edit().remove("orientation").apply();
        } else {
            mPreferences.edit().putInt("orientation", orientation).apply();
        }
    }

    public String getLastKnownServerUrl() {
        // AppUtils compares these last known values with the current ones and logs when they
        // differ.
        return mPreferences.getString("last_server_url", null);
    }

    public void setLastKnownServerUrl(String url) {
        mPreferences.edit().putString("last_server_url", url).apply();
    }

    public String getLastKnownGameId() {
        return mPreferences.getString("last_game_id", null);
    }

    public void setLastKnownGameId(String gameId) {
        mPreferences.edit().putString("last_game_id", gameId).apply();
    }

    public String getLastKnownVersionCode() {
        return mPreferences.getString("last_version_code", null);
    }

    public void setLastKnownVersionCode(String versionCode) {
        mPreferences.edit().putString("last_version_code", versionCode).apply();
    }

    public void clearPlayTabLastSelectedCategory() {
        mPreferences.edit().remove("play_tab_category").apply();
    }

    public String getSkipFTUE() {
        // Returns "NO" until a value is stored.
        return mPreferences.getString("skip_ftue", "NO");
    }

    public void setSkipFTUE(String skipFTUE) {
        mPreferences.edit().putString("skip_ftue", skipFTUE).apply();
    }

    public boolean hasSeenFTUEMatchStreamTutorial() {
        // Read from the user preferences file, not from this one.
        return LanravoUserPreferences.instance(mContext).hasSeenMatchStreamTutorial();
    }

    public void updateSettings(SettingCell[] settings) {
        SharedPreferences.Editor editor = mPreferences.edit();
        // All settings go in one edit. Settings missing from the array keep their stored values,
        // and a null value removes its key.
        for (SettingCell setting : settings) {
            editor.putString(SETTING_PREFIX + setting.getName(), setting.getValue());
        }
        editor.apply();
    }

    public String getSetting(String name) {
        return mPreferences.getString(SETTING_PREFIX + name, null);
    }

    private boolean isSettingOn(String name) {
        // parseBoolean is true only for "true" in any case, so a missing setting, "1" or "yes" all
        // read as off.
        return Boolean.parseBoolean(getSetting(name));
    }

    public boolean isExitAllowed() {
        return isSettingOn("exit_allowed");
    }

    public boolean isLoadingTipsEnabled() {
        return isSettingOn("loading_tips_enabled");
    }

    public boolean shouldBypassStartupDownloadsForFTUE() {
        return isSettingOn("bypass_startup_downloads_for_ftue");
    }

    public boolean isOtaLoadBundleEnabled() {
        return isSettingOn("ota_load_bundle_enabled");
    }

    public boolean shouldForcePackagedOtaBundle() {
        return isSettingOn("force_packaged_ota_bundle");
    }

    public boolean useStaticOverrideBundle() {
        return isSettingOn("use_static_override_bundle");
    }

    public boolean isOtaLoadImagesEnabled() {
        return isSettingOn("ota_load_images_enabled");
    }

    public boolean isOtaLoadThemeEnabled() {
        return isSettingOn("ota_load_theme_enabled");
    }

    private Bundle getMetaData() {
        Bundle metaData = mContext.getApplicationInfo().metaData;
        // metaData is null when the application declares none; the empty bundle makes every lookup
        // return its default.
        return metaData != null ? metaData : Bundle.EMPTY;
    }

    public String getGameId() {
        // Uses get rather than getString because a numeric manifest value is stored as an Integer;
        // String.valueOf turns 12345 into "12345".
        Object gameId = getMetaData().get("com.lanravo.GAME_ID");
        return gameId != null ? String.valueOf(gameId) : null;
    }

    public boolean isUnity() {
        return getMetaData().getBoolean("com.lanravo.IS_UNITY", false);
    }

    public String getServerUrl() {
        // The default is returned only when the key is absent or maps to null.
        return getMetaData().getString("com.lanravo.SERVER_URL", DEFAULT_SERVER_URL);
    }

    public String getApplicationVersion() {
        try {
            // versionName can itself be null, and a failed lookup also gives null.
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
