/*
 * Restores the orientation kept in LanravoPreferences on whichever activity the injected provider
 * returns at call time.
 */
package com.lanravo.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.lanravo.storage.LanravoPreferences;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class DeviceUtils {
    private final Provider<Activity> mActivity;

    @Inject
    public DeviceUtils(@Named("Current") Provider<Activity> activity) {
        mActivity = activity;
    }

    /** Gives the current activity back the orientation stored before Lanravo changed it. */
    public void sendPreviousOrientation() {
        Activity activity = mActivity.get();
        Integer orientation = LanravoPreferences.instance(activity).getCurrentPresentationOrientation();
        // With nothing stored, the activity gets SCREEN_ORIENTATION_UNSPECIFIED and the system
        // chooses. The provider must not return null.
        activity.setRequestedOrientation(orientation != null
                ? orientation : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
