/*
 * Shows a blocking screen when the app cannot go on. displayAppDisabled starts the screen with a
 * mode name. onCreate injects dependencies, sets the static isPresented flag and picks one
 * presentation from that mode: a binary-disabled dialog, an integration-error alert, a system-time
 * prompt, a React Native locked-out view, or a fragment whose message is the mode string itself.
 * Once the screen is set up, any live HomeActivity is finished. The user leaves through
 * onBackPressed, which sets ON_BACK_PRESSED_RESULT and then logs out or finishes. After the time
 * prompt, coming back to the activity finishes it with SYSTEM_TIME_PROMPT_RESULT.
 */
package com.lanravo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;
import com.lanravo.R;
import com.lanravo.LanravoActionManager;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.LanravoControlCenter;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.fragment.AppDisabledFragment;
import com.lanravo.fragment.dialog.BinaryDisabledDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.SystemTimeErrorDialog;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.util.LanravoConstants;

import dagger.BindsInstance;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Inject;
import javax.inject.Scope;

public class AppDisabledActivity extends PassThroughActivity implements ReactInstanceManager.ReactInstanceEventListener,
        LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, AppDisabledActivity> {
    /**
     * Serves as both the fragment tag and the back-stack entry name, and showAppDisabledFragment
     * looks it up so the fragment is never added twice.
     */
    private static final String APP_DISABLED_FRAGMENT = "AppDisabledFragment_SettingsFailed";
    private static final String BINARY_DISABLED_FRAGMENT = "BinaryDisabledFragment";
    public static final int BINARY_DISABLED_ON_INTERCEPTOR_REQUEST = 4876;
    public static final String EXTRA_INTEGRATION_ERROR_MESSAGE = "IntegrationErrorMessage";
    public static final String EXTRA_MODE = "AppDisabledMode";
    public static final String EXTRA_SERVER_ERROR_MESSAGE = "ServerErrorMessage";
    public static final int LOADING_OTA_FAILED_REQUEST = 4875;
    /**
     * Result code set in onBackPressed, along with an empty Intent, so the caller can tell the
     * user backed out.
     */
    public static final int ON_BACK_PRESSED_RESULT = 1;
    private static final String SYSTEM_TIME_ERROR_FRAGMENT = "SystemTimeErrorFragment";
    /**
     * Result code set in onRestart when the activity comes back after the system time prompt.
     */
    public static final int SYSTEM_TIME_PROMPT_RESULT = 2;
    /**
     * Static, so it is shared by all instances in the process. onCreate sets it, and
     * onBackPressed, onRestart and onDestroy clear it.
     */
    private static boolean isPresented;
    private Component appDisabledActivityComponent;
    /**
     * Mode name read from EXTRA_MODE. When the extra is absent it is null, so onCreate shows
     * nothing and onBackPressed simply finishes.
     */
    private String appDisabledMode;
    /**
     * Set when the time prompt is shown and cleared again in onRestart, so only the first restart
     * after the prompt finishes the activity.
     */
    private boolean hasShownSystemTimePrompt = false;
    @Inject
    LanravoReactNativeController reactController;
    @Inject
    LanravoActionManager lanravoActionManager;

    /**
     * Per-activity Dagger subcomponent built in inject. It fills reactController and
     * lanravoActionManager for this instance.
     */
    @AppDisabledActivityScope
    @Subcomponent
    public interface Component extends AndroidInjector<AppDisabledActivity> {

        @Subcomponent.Builder
        interface Builder {

            @BindsInstance
            Builder appDisabledActivity(AppDisabledActivity appDisabledActivity);

            Component build();
        }

        @Override
        void inject(AppDisabledActivity appDisabledActivity);
    }

    @Scope
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @interface AppDisabledActivityScope {
    }

    /**
     * The mode is stored as its enum name(), because onCreate compares strings against those
     * names. The Intent is built on the application context but started with the given one, and
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it.
     */
    public static void displayAppDisabled(Context context, LanravoConstants.AppDisabledMode mode) {
        Intent i = new Intent(LanravoApplicationDelegate.getContext(), AppDisabledActivity.class);
        i.putExtra(EXTRA_MODE, mode.name());
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * Returns null rather than throwing when there is no fragment manager or no fragment with that
     * tag.
     */
    private Fragment getFragment(FragmentManager fm, String fragmentName) {
        if (fm != null) {
            return fm.findFragmentByTag(fragmentName);
        }
        return null;
    }

    public static boolean isPresented() {
        return isPresented;
    }

    @Override
    public void onReactContextInitialized(ReactContext context) {
    }

    /**
     * The message is the raw mode string. The React container is hidden so the fragment in
     * contents_container is the visible content. The fragment's click callback leads to
     * onBackPressed, just like the back key.
     */
    private void showAppDisabledFragment(String message) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm != null && getFragment(fm, APP_DISABLED_FRAGMENT) == null) {
            AppDisabledFragment fragment = AppDisabledFragment.newInstance(message, view -> onBackPressed());

            findViewById(R.id.react_container).setVisibility(View.GONE);

            fm.beginTransaction().replace(R.id.contents_container, fragment, APP_DISABLED_FRAGMENT)
                    .addToBackStack(APP_DISABLED_FRAGMENT).commit();
        }
    }

    private void showBinaryDisabled() {
        DialogFragment fragment = BinaryDisabledDialog.newInstance();
        fragment.show(getSupportFragmentManager(), BINARY_DISABLED_FRAGMENT);
    }

    /**
     * The cancel-button switch and the listener are set through calls on the GeneralAlertDialog
     * class, not the instance, before show. Both buttons lead to onBackPressed.
     */
    private void showIntegrationError(String message) {
        GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(
                getString(R.string.skz_integration_menu_alert),
                message,
                getString(R.string.skz_ok)
        );
        GeneralAlertDialog.setShowCancelButton(false);
        GeneralAlertDialog.setListener(new GeneralAlertDialog.NoticeDialogListener() {
            @Override
            public void onDialogNegativeClick(DialogFragment fragment) {
                AppDisabledActivity.this.onBackPressed();
            }

            @Override
            public void onDialogPositiveClick(DialogFragment fragment) {
                AppDisabledActivity.this.onBackPressed();
            }
        });
        dialog.show(getSupportFragmentManager());
    }

    /**
     * Makes the React container visible and builds the root view from the given extras. For
     * INVALID_CURRENCY these include forceRecreateReactRootView, which onCreate adds.
     */
    private void showLockedOutModal(Bundle extras) {
        reactController.getReactInstanceManager();

        findViewById(R.id.react_container).setVisibility(View.VISIBLE);

        reactController.setupReactRootView(extras);
    }

    private void showSystemTimePrompt(String message) {
        SystemTimeErrorDialog fragment = SystemTimeErrorDialog.newInstance(message);
        fragment.show(getSupportFragmentManager(), SYSTEM_TIME_ERROR_FRAGMENT);
        // Lets onRestart know that returning to this activity should close it.
        hasShownSystemTimePrompt = true;
    }

    @Override
    public void onBackPressed() {
        // The result is set before finishing or logging out, so it is already in place whichever
        // branch runs.
        setResult(ON_BACK_PRESSED_RESULT, new Intent());
        isPresented = false;

        // For INVALID_CURRENCY, lanravoActionManager.logOut handles leaving instead of a plain
        // finish().
        if (appDisabledMode != null && appDisabledMode.equals(LanravoConstants.AppDisabledMode.INVALID_CURRENCY.name())) {
            lanravoActionManager.logOut(this);
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Dagger injection runs before super.onCreate, so the injected fields and mControlCenter
        // are already set when the base class's onCreate runs.
        LanravoApplicationDelegate.initDagger(this);
        inject(LanravoApplicationDelegate.getComponent(), this);

        isPresented = true;
        mControlCenter = LanravoControlCenter.get();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.binary_disabled);

        Intent i = getIntent();

        this.appDisabledMode = i.getStringExtra(EXTRA_MODE);
        // Example: an EXTRA_MODE of "INTEGRATION_ERROR" shows the alert with
        // EXTRA_INTEGRATION_ERROR_MESSAGE. Any name not matched here is passed to
        // showAppDisabledFragment as its message.
        if (appDisabledMode != null) {
            if (appDisabledMode.equals(LanravoConstants.AppDisabledMode.BINARY_DISABLED_MODE.name())) {
                showBinaryDisabled();
            } else if (appDisabledMode.equals(LanravoConstants.AppDisabledMode.INTEGRATION_ERROR.name())) {
                showIntegrationError(i.getStringExtra(EXTRA_INTEGRATION_ERROR_MESSAGE));
            } else if (appDisabledMode.equals(LanravoConstants.AppDisabledMode.INVALID_DEVICE_TIME.name())) {
                showSystemTimePrompt(i.getStringExtra(EXTRA_SERVER_ERROR_MESSAGE));
            } else if (appDisabledMode.equals(LanravoConstants.AppDisabledMode.INVALID_CURRENCY.name())) {
                // The flag is written into this activity's own intent, so it is part of the extras
                // handed to the React root view.
                i.putExtra("forceRecreateReactRootView", true);
                showLockedOutModal(i.getExtras());
            } else {
                showAppDisabledFragment(appDisabledMode);
            }
        }

        // The existing home screen is finished so it does not stay underneath this screen.
        HomeActivity home = HomeActivity.getHomeActivity();
        if (home != null && !home.isDestroyed()) {
            home.finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isPresented = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only the first restart after the time prompt ends the activity. Otherwise a restart does
        // nothing extra.
        if (hasShownSystemTimePrompt) {
            hasShownSystemTimePrompt = false;
            setResult(SYSTEM_TIME_PROMPT_RESULT, new Intent());
            finish();
            isPresented = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On every resume, a fresh BinaryDisabledDialog replaces the one registered under the tag.
        Fragment shown = getSupportFragmentManager().findFragmentByTag(BINARY_DISABLED_FRAGMENT);
        if (shown != null) {
            ((DialogFragment) shown).dismiss();
            DialogFragment fragment = BinaryDisabledDialog.newInstance();
            fragment.show(getSupportFragmentManager(), BINARY_DISABLED_FRAGMENT);
        }
    }

    @Override
    public void inject(LanravoApplicationDelegate.AppComponent appComponent, AppDisabledActivity instance) {
        // The subcomponent is kept in a field, and its inject fills this activity's @Inject
        // fields.
        appDisabledActivityComponent = appComponent
                .appDisabledActivityBuilder()
                .appDisabledActivity(instance)
                .build();

        appDisabledActivityComponent.inject(this);
    }
}
