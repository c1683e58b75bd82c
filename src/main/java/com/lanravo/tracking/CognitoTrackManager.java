/*
 * Turns each event into one debug log line under the CognitoTrackManager tag; for example,
 * trackEvent("X") logs "Event X attributes=null metrics=null".
 */
package com.lanravo.tracking;

import com.lanravo.util.ContraUtils;

import java.util.Map;

/** Tracks analytics events; they are logged (the analytics service itself is not part of this build). */
public class CognitoTrackManager {
    private static final String TAG = "CognitoTrackManager";

    public CognitoTrackManager() {
    }

    public void trackEvent(String event) {
        // The short form sends no attributes and no metrics.
        trackEvent(event, null, null);
    }

    public void trackEvent(String event, Map<String, String> attributes, Map<String, Double> metrics) {
        ContraUtils.log(TAG, "d", "Event " + event + " attributes=" + attributes + " metrics=" + metrics);
    }
}
