// Stand-in for React Native's ReactContext. No JavaScript runs: the context records every device event
// emitted to the app, in order, as "event|data" (data is "null" when none); tests read getEmittedEvents().
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReactContext extends ContextWrapper {
    private final List<String> mEmittedEvents = Collections.synchronizedList(new ArrayList<>());

    public ReactContext(Context base) {
        super(base);
    }

    public void emitDeviceEvent(String event, String data) {
        mEmittedEvents.add(event + "|" + data);
    }

    public List<String> getEmittedEvents() {
        synchronized (mEmittedEvents) {
            return new ArrayList<>(mEmittedEvents);
        }
    }
}
