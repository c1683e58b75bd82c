/*
 * Checks at initialization that the host declared a game id, the same meta-data check that
 * AppUtils.checkVariables makes.
 */
package com.lanravo.util;

import android.content.Context;

import com.lanravo.LanravoControlCenter;
import com.lanravo.storage.LanravoPreferences;

import javax.inject.Inject;

public class IntegrationVerification {
    private final Context mContext;

    @Inject
    public IntegrationVerification(Context context) {
        mContext = context;
    }

    /** False, after telling the listener, when the host's integration has no game id. */
    public boolean verify(LanravoControlCenter.InitializationListener listener) {
        if (LanravoPreferences.instance(mContext).getGameId() == null) {
            // The listener hears of the error, with INTEGRATION_ERROR as the mode, before false is
            // returned; it is used only in this case.
            listener.onError("Integration error: the application has no com.lanravo.GAME_ID meta-data",
                    LanravoConstants.AppDisabledMode.INTEGRATION_ERROR);
            return false;
        }
        return true;
    }
}
