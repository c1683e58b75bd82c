/*
 * Hosts the React app in its root view, passing the starting intent's extras as the app's
 * properties, and delivers any deep link that was waiting for the home. It keeps the latest
 * instance in a static field for code without a reference to it. emitRCTDeviceEvent lets such code
 * send an event with no data through the component's React controller.
 */
package com.lanravo.activity.home;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.R;
import com.lanravo.activity.LanravoInternalActivity;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.util.deeplink.DeepLinkUtil;

import javax.inject.Inject;

/**
 * The Lanravo home screen: the React app's root view, with a container for native fragments above it.
 */
public class HomeActivity extends LanravoInternalActivity {
    private static HomeActivity sHomeActivity;

    @Inject
    LanravoReactNativeController mReactController;

    @Inject
    DeepLinkUtil mDeepLinkUtil;

    public static HomeActivity getHomeActivity() {
        return sHomeActivity;
    }

    public static void emitRCTDeviceEvent(String event) {
        LanravoApplicationDelegate.getComponent().reactController().emit(event, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LanravoApplicationDelegate.initDagger(this);
        LanravoApplicationDelegate.getComponent().inject(this);

        super.onCreate(savedInstanceState);
        // Set after injection and super.onCreate, so getHomeActivity returns this home only once
        // its fields are filled.
        sHomeActivity = this;
        setContentView(R.layout.binary_disabled);

        // The extras (plow_type, plow_match, SHOULD_CHECK_WELCOME_BACK) are the app's properties.
        Bundle extras = getIntent().getExtras();
        // Missing extras become an empty Bundle, so the root view always gets a properties object.
        mReactController.setupReactRootView(extras != null ? extras : new Bundle());

        // Take over the deep link that waited for this screen.
        Intent pendingIntent = mDeepLinkUtil.pendingDeepLinkIntent;
        String pendingHost = mDeepLinkUtil.pendingDeepLinkHost;
        // Both fields are cleared before emitting, so a waiting link reaches one home only and a
        // later home does not replay it.
        mDeepLinkUtil.pendingDeepLinkIntent = null;
        mDeepLinkUtil.pendingDeepLinkHost = null;
        // When getLink gives null, only the host, if there is one, is emitted.
        String link = pendingIntent != null ? DeepLinkUtil.getLink(pendingIntent) : null;
        if (link != null) {
            mReactController.emit("DeepLink", link);
        }
        if (pendingHost != null) {
            mReactController.emit("DeepLinkHost", pendingHost);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only if this is still the registered home, so a newer home created before this
        // one is destroyed keeps its reference.
        if (sHomeActivity == this) {
            sHomeActivity = null;
        }
    }

    @Override
    public void navigateTo(Fragment fragment) {
        // Replaces whatever fragment the container holds; the transaction is not added to the back
        // stack.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.contents_container, fragment)
                .commit();
    }
}
