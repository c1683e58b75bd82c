// Stand-in for React Native's ReactInstanceManager, the host of the JavaScript app. No JavaScript runs:
// the instance keeps its ReactContext, which records emitted device events.
package com.facebook.react;

import android.content.Context;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.network.NetworkInterceptorCreator;

public class ReactInstanceManager {
    private final ReactContext mReactContext;

    public interface ReactInstanceEventListener {
        void onReactContextInitialized(ReactContext context);
    }

    public ReactInstanceManager(Context context, NetworkInterceptorCreator interceptorCreator) {
        mReactContext = new ReactContext(context);
    }

    /**
     * Never null here; React Native's returns null until its context is created.
     */
    public ReactContext getCurrentReactContext() {
        return mReactContext;
    }
}
