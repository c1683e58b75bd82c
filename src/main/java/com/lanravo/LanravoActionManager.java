/*
 * Holds the log-out action, which Dagger injects through the package-private constructor.
 */
package com.lanravo;

import android.app.Activity;

import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;

import javax.inject.Inject;

public class LanravoActionManager {

    @Inject
    LanravoActionManager() {
    }

    /**
     * Forgets the stored grant and user, then launches Lanravo again so loading creates a new user.
     */
    public void logOut(Activity activity) {
        LanravoPreferences.instance(activity).clearGrant();
        LanravoUserPreferences.instance(activity).setUser(null);
        // Both stores are cleared first, so the new loading starts with no grant and no user. This
        // activity finishes only after launch has read its starting intent.
        Lanravo.launch(activity);
        activity.finish();
    }
}
