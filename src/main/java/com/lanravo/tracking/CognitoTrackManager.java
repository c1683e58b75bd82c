package com.lanravo.tracking;

import com.lanravo.util.ContraUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Tracks analytics events; they are logged (the analytics service itself is not part of this build). */
public class CognitoTrackManager {
    private static final String TAG = "CognitoTrackManager";
    private static final int MAX_KEPT_EVENTS = 100;

    private final List<String> mTrackedEvents = new ArrayList<>();

    public CognitoTrackManager() {
    }

    public void trackEvent(String event) {
        trackEvent(event, null, null);
    }

    public void trackEvent(String event, Map<String, String> attributes, Map<String, Double> metrics) {
        ContraUtils.log(TAG, "d", "Event " + event + " attributes=" + attributes + " metrics=" + metrics);
        synchronized (mTrackedEvents) {
            if (mTrackedEvents.size() == MAX_KEPT_EVENTS) mTrackedEvents.remove(0);
            mTrackedEvents.add(event);
        }
    }

    /** The names of the last tracked events, oldest first. */
    public List<String> getTrackedEvents() {
        synchronized (mTrackedEvents) {
            return new ArrayList<>(mTrackedEvents);
        }
    }
}
