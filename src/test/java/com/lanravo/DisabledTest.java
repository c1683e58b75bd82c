/*
 * Robolectric tests of AppDisabledActivity, the screen shown when the app cannot run: a settings
 * call answered with 403 or 401, a network that keeps failing, an incomplete host setup, a wrong
 * device time, and a currency lockout. They check which mode, dialog or fragment the screen shows,
 * how many settings and token requests the test server saw, and which result the screen hands back
 * to the loading screen, which then either sets up again or exits.
 */
package com.lanravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.facebook.react.ReactRootView;
import com.lanravo.activity.AppDisabledActivity;
import com.lanravo.activity.LoadingActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.applovin.AppLovinManager;
import com.lanravo.fragment.AppDisabledFragment;
import com.lanravo.fragment.dialog.BinaryDisabledDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.SystemTimeErrorDialog;
import com.lanravo.model.SettingCell;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.LanravoConstants.AppDisabledMode;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DisabledTest extends LanravoTestCase {

    private AppDisabledActivity launchToDisabled() {
        // The long limit leaves room for setup, including any retried settings calls, before the
        // screen opens.
        Lanravo.launch(startGame(new Intent()));
        AppDisabledActivity disabled = host.waitFor(AppDisabledActivity.class, 40000);
        assertNotNull(disabled);
        return disabled;
    }

    /**
     * Returns the first attached fragment of the given type, or null when none has been added.
     */
    private static <T extends Fragment> T shown(AppDisabledActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    private static String message(DialogFragment dialog) {
        // Reading the message only makes sense while the dialog is showing, so that is asserted
        // first.
        assertTrue(dialog.getDialog().isShowing());
        return ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static LanravoPreferences prefs() {
        return LanravoPreferences.instance(RuntimeEnvironment.getApplication());
    }

    // Robolectric delivers no result: hand the disabled screen's to the loading screen.
    private void returnToLoading(AppDisabledActivity disabled) {
        // A result only exists once the screen has finished, so finishing is asserted before the
        // result is handed on.
        assertTrue(disabled.isFinishing());
        shadowOf(LoadingActivity.getInstance()).receiveResult(disabled.getIntent(),
                shadowOf(disabled).getResultCode(), shadowOf(disabled).getResultIntent());
    }

    @Test
    public void aForbiddenSettingsCallEndsOnTheBinaryDisabledDialog() {
        // A 403 naming APP_DISABLED must map to the binary-disabled mode.
        server.respondAlways("/v1/settings", 403, "{\"name\":\"APP_DISABLED\",\"message\":\"off\"}");

        AppDisabledActivity disabled = launchToDisabled();
        host.pump(2500);
        assertEquals("BINARY_DISABLED_MODE", disabled.getIntent().getStringExtra(AppDisabledActivity.EXTRA_MODE));
        assertEquals(disabled.getString(R.string.skz_binary_disabled_message), message(shown(disabled, BinaryDisabledDialog.class)));
        // A 403 is not retried, so there is exactly one request.
        assertEquals(1, requests("GET /v1/settings"));
        assertEquals(1, screens.stream().filter(s -> s.endsWith("AppDisabledActivity")).count());
        assertEquals(1, binaryDialogs(disabled));

        // leaving and coming back keeps a single dialog
        android.app.Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Stopping and restarting the screen must not add a second dialog on top of the first.
        instrumentation.callActivityOnPause(disabled);
        instrumentation.callActivityOnStop(disabled);
        instrumentation.callActivityOnRestart(disabled);
        instrumentation.callActivityOnStart(disabled);
        instrumentation.callActivityOnResume(disabled);
        host.pump(100);
        assertEquals(1, binaryDialogs(disabled));
        assertTrue(shown(disabled, BinaryDisabledDialog.class).getDialog().isShowing());
    }

    private static long binaryDialogs(AppDisabledActivity disabled) {
        // Counts every attached BinaryDisabledDialog, so a duplicate added on resume would show up
        // here.
        return disabled.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof BinaryDisabledDialog).count();
    }

    @Test
    public void aNetworkFailureIsRetriedTwiceThenBackSetsUpAgain() {
        server.dropNext("/v1/settings", 9);

        AppDisabledActivity disabled = launchToDisabled();
        // three settings calls, each tried three times by the interceptor
        assertEquals(9, requests("GET /v1/settings drop"));
        AppDisabledFragment fragment = shown(disabled, AppDisabledFragment.class);
        // After the drops, the screen shows the no-network fragment, whose text is the mode name
        // itself.
        assertEquals("NO_NETWORK_MODE", ((TextView) fragment.getView().findViewById(R.id.message_text)).getText().toString());
        // The React container stays hidden while the no-network fragment is up.
        assertEquals(View.GONE, disabled.findViewById(R.id.react_container).getVisibility());

        fragment.getView().findViewById(R.id.message_button).performClick();
        // The fragment's button acts as back: the screen finishes with ON_BACK_PRESSED_RESULT and
        // is no longer presented.
        assertEquals(AppDisabledActivity.ON_BACK_PRESSED_RESULT, shadowOf(disabled).getResultCode());
        assertFalse(AppDisabledActivity.isPresented());
        returnToLoading(disabled);
        // The server no longer drops requests, so setting up again reaches the home.
        assertNotNull(host.waitFor(HomeActivity.class, 30000));
    }

    @Test
    public void aRejectedTokenClearsTheGrantWithoutRetry() {
        launchToHome().finish();
        host.pump(100);
        server.respondAlways("/v1/settings", 401, "{\"name\":\"INVALID_TOKEN\",\"message\":\"x\"}");
        // The counts are taken now so that only this launch's requests are compared.
        long settings = requests("GET /v1/settings");
        long refreshed = requests("POST /v1/oauth/token 200");

        AppDisabledActivity disabled = launchToDisabled();
        host.pump(2500);
        // the interceptor refreshed the grant twice; the settings call still saw 401
        assertEquals(refreshed + 2, requests("POST /v1/oauth/token 200"));
        assertEquals(settings + 2, requests("GET /v1/settings"));
        // The rejected token leaves no grant behind, and the screen shows the fragment rather than
        // a dialog.
        assertNull(prefs().getGrant());
        assertNotNull(shown(disabled, AppDisabledFragment.class));
    }

    @Test
    public void anIncompleteIntegrationShowsTheAlertAndBackExits() {
        // Setup runs without a game id, and exit_allowed lets back close the app.
        setHostSettings(null, false);
        prefs().updateSettings(new SettingCell[]{new SettingCell("exit_allowed", "true")});

        AppDisabledActivity disabled = launchToDisabled();
        GeneralAlertDialog alert = shown(disabled, GeneralAlertDialog.class);
        assertTrue(message(alert).contains("GAME_ID"));
        // The missing game id is caught before any network request is made.
        assertEquals(0, server.requests().size());

        ((AlertDialog) alert.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump(100);
        assertEquals(AppDisabledActivity.ON_BACK_PRESSED_RESULT, shadowOf(disabled).getResultCode());
        LoadingActivity loading = LoadingActivity.getInstance();
        returnToLoading(disabled);
        // With exit allowed, the back result makes the loading screen finish too; it was fetched
        // before returnToLoading so that this same instance is checked.
        assertTrue(loading.isFinishing());
    }

    @Test
    public void theDeviceTimePromptFinishesWithItsResultOnReturn() {
        server.respondAlways("/v1/settings", 403, "{\"name\":\"INVALID_DEVICE_TIME\",\"message\":\"late\"}");

        AppDisabledActivity disabled = launchToDisabled();
        SystemTimeErrorDialog prompt = shown(disabled, SystemTimeErrorDialog.class);
        assertEquals(disabled.getString(R.string.skz_system_time_message), message(prompt));
        ((AlertDialog) prompt.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump(100);
        // The prompt's button opens the system date settings, which are recorded as a "system:"
        // screen.
        assertTrue(screens.stream().anyMatch(s -> s.startsWith("system:") && s.contains("DATE_SETTINGS")));

        // Coming back from the settings restarts the screen, which then finishes with
        // SYSTEM_TIME_PROMPT_RESULT.
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(disabled);
        assertEquals(AppDisabledActivity.SYSTEM_TIME_PROMPT_RESULT, shadowOf(disabled).getResultCode());
        assertFalse(AppDisabledActivity.isPresented());
        returnToLoading(disabled);
        host.pump(1000);
        // set up again: settings asked again, and the still-wrong time opens the prompt again
        assertEquals(2, requests("GET /v1/settings"));
        assertEquals(2, screens.stream().filter(s -> s.endsWith("AppDisabledActivity")).count());
    }

    @Test
    public void anInvalidCurrencyLocksOutAndBackLogsOut() {
        HomeActivity home = launchToHome();
        // Opened from the application context while the home is running, and the home gets
        // finished.
        AppDisabledActivity.displayAppDisabled(RuntimeEnvironment.getApplication(), AppDisabledMode.INVALID_CURRENCY);
        AppDisabledActivity disabled = host.waitFor(AppDisabledActivity.class, 30000);
        assertTrue(home.isFinishing());
        ViewGroup react = disabled.findViewById(R.id.react_container);
        assertEquals(View.VISIBLE, react.getVisibility());
        // The lockout shows React content and asks it to rebuild its root view.
        assertTrue(((ReactRootView) react.getChildAt(0)).getAppProperties().getBoolean("forceRecreateReactRootView"));

        // Back logs out here: the grant and the user are cleared, and setup then creates a new
        // user.
        disabled.onBackPressed();
        assertTrue(disabled.isFinishing());
        assertNull(prefs().getGrant());
        assertNull(LanravoUserPreferences.instance(disabled).getUser());
        assertNotNull(host.waitFor(HomeActivity.class, 30000));
        // Two user creations, the first launch's and the one after logout; the trailing space
        // keeps longer /v1/users paths out of the count.
        assertEquals(2, requests("POST /v1/users "));
    }

    @Test
    public void aChildResultIsPassedOnAndFinishesUnlessAdsAreReady() {
        AppDisabledActivity.displayAppDisabled(RuntimeEnvironment.getApplication(), AppDisabledMode.NO_NETWORK_MODE);
        AppDisabledActivity disabled = host.waitFor(AppDisabledActivity.class, 30000);
        Intent data = new Intent();
        // An unrelated request code leaves the screen open.
        shadowOf(disabled).callOnActivityResult(7, 5, data);
        assertFalse(disabled.isFinishing());
        AppLovinManager.readyToDisplayAds = true;
        // Request 2455 passes its result code on, and with ads ready the screen stays open.
        shadowOf(disabled).callOnActivityResult(2455, 5, data);
        assertFalse(disabled.isFinishing());
        assertEquals(5, shadowOf(disabled).getResultCode());
        AppLovinManager.readyToDisplayAds = false;
        shadowOf(disabled).callOnActivityResult(2455, 6, data);
        assertEquals(6, shadowOf(disabled).getResultCode());
        // With ads not ready, the same request finishes the screen, carrying the new code.
        assertTrue(disabled.isFinishing());
    }
}
