/*
 * Asks for runtime permissions one at a time on the current Activity and routes each result back
 * to its caller by matching the request code. Each request takes the next code from 700 upward and
 * parks its permission and callback in a map until the Activity's onRequestPermissionsResult is
 * forwarded here.
 */
package com.lanravo.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Pair;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

public class PermissionUtils {
    private final Provider<Activity> mActivity;
    private final Map<Integer, Pair<String, PermissionCallback>> mPending = new HashMap<>();
    private int mNextRequestCode = 700;

    public interface PermissionCallback {
        void onResult(String permission, boolean success);
    }

    @Inject
    public PermissionUtils(@Named("Current") Provider<Activity> activity) {
        mActivity = activity;
    }

    /**
     * Checks against whichever Activity the provider returns at the moment of the call.
     */
    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(mActivity.get(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission(String permission, PermissionCallback callback) {
        int requestCode = mNextRequestCode++;
        mPending.put(requestCode, new Pair<>(permission, callback));
        ActivityCompat.requestPermissions(mActivity.get(), new String[]{permission}, requestCode);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Removing the entry answers each request at most once, and a code that was never issued
        // here is ignored.
        Pair<String, PermissionCallback> pending = mPending.remove(requestCode);
        if (pending != null) {
            // An empty grant array, as when the request is interrupted, counts as a refusal; only
            // the first result is read because each request carries one permission.
            pending.second.onResult(pending.first,
                    grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }
}
