/*
 * Link extraction checks the intent's data first and the push bundle second, and routing depends
 * only on whether HomeActivity.getHomeActivity() returns an instance at that moment.
 */
package com.lanravo.util.deeplink;

import android.content.Intent;
import android.os.Bundle;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.util.ContraUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Hands deep links to the React app: at once while the home screen is live, otherwise through the
 * pending fields that HomeActivity takes over when it is created.
 */
@Singleton
public class DeepLinkUtil {
    private static final String TAG = "DeepLinkUtil";
    /**
     * Only the latest intent is kept, so a second link that arrives before the home screen
     * replaces the first one.
     */
    public Intent pendingDeepLinkIntent;
    /**
     * This class itself never reads or writes this field; its value is set and read by callers of
     * the singleton.
     */
    public String pendingDeepLinkHost;

    @Inject
    public DeepLinkUtil() {
    }

    /**
     * The link of an intent: its data URI, or the url (or deeplink) of its pushMessageBundle extra.
     */
    public static String getLink(Intent intent) {
        if (intent.getData() != null) {
            return intent.getDataString();
        }
        Bundle push = intent.getBundleExtra("pushMessageBundle");
        if (push == null) {
            return null;
        }
        String url = push.getString("url");
        // When both keys are present url wins, so a push carrying both a url and a deeplink yields
        // the url.
        return url != null ? url : push.getString("deeplink");
    }

    public void processDeepLinkIntent(Intent intent) {
        if (HomeActivity.getHomeActivity() != null) {
            String link = getLink(intent);
            ContraUtils.log(TAG, "d", "Sending deep link " + link);
            // A live home with no link in the intent logs "null" and emits nothing, and the intent
            // is not kept either.
            if (link != null) {
                LanravoApplicationDelegate.getComponent().reactController().emit("DeepLink", link);
            }
        } else {
            ContraUtils.log(TAG, "d", "Home is not live, storing pending deep link");
            pendingDeepLinkIntent = intent;
        }
    }
}
