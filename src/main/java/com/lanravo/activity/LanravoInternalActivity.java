/*
 * Base for Lanravo's screens. onCreate registers the activity as Dagger's current activity and
 * loads the user preferences, and permission results are forwarded to the injected
 * PermissionUtils.
 */
package com.lanravo.activity;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.LanravoControlCenter;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.util.PermissionUtils;

import javax.inject.Inject;

/**
 * Base of Lanravo's activities. Subclasses inject their fields before calling super.onCreate.
 */
public abstract class LanravoInternalActivity extends AppCompatActivity {

    @Inject
    PermissionUtils mPermissions;

    @Inject
    LanravoControlCenter mControlCenter;

    @Inject
    PreferencesManager.LanravoManager mLanravoPreferencesManager;

    protected LanravoUserPreferences mLanravoUserPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanravoApplicationDelegate.registerDaggerActivity(this);
        // This field stays null until this line runs, so subclasses use it only after
        // super.onCreate, as WelcomeActivity's button handler does.
        mLanravoUserPreferences = LanravoUserPreferences.instance(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // mPermissions is set only when the subclass injected itself before super.onCreate;
        // otherwise this call fails.
        mPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * WelcomeActivity only logs the request, while HomeActivity replaces the fragment in its
     * contents container.
     */
    public abstract void navigateTo(Fragment fragment);
}
