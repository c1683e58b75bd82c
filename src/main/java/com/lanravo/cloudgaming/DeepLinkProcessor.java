/*
 * Reads the skipFTUE query parameter from the link carried by a launch intent and stores it in
 * LanravoPreferences, logging the value. An intent with no link, or a link without the parameter,
 * changes nothing.
 */
package com.lanravo.cloudgaming;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.deeplink.DeepLinkUtil;

import javax.inject.Inject;

/**
 * Reads the launch parameters of an incoming deep link.
 */
public class DeepLinkProcessor {
    private static final String TAG = "DeepLinkProcessor";

    @Inject
    public DeepLinkProcessor() {
    }

    public void Process(Activity activity, Intent intent, LanravoUserPreferences userPreferences, LanravoPreferences preferences) {
        String link = DeepLinkUtil.getLink(intent);
        if (link == null) {
            return;
        }
        // skipFTUE=YES|NO, read by LoadingActivity when it launches
        String skipFTUE = Uri.parse(link).getQueryParameter("skipFTUE");
        // A missing parameter leaves the stored value in place. A present one is stored as given,
        // without checking it against YES or NO.
        if (skipFTUE != null) {
            ContraUtils.log(TAG, "d", "skipFTUE: " + skipFTUE);
            preferences.setSkipFTUE(skipFTUE);
        }
    }
}
