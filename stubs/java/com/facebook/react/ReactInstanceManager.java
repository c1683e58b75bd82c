// Stand-in for React Native's ReactInstanceManager, the host of the JavaScript app. No JavaScript runs:
// the instance keeps its ReactContext (which records emitted device events), the root view that runs the
// app (with its properties) and the network interceptor that the creator handed it.
package com.facebook.react;

import android.content.Context;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.network.NetworkInterceptorCreator;

import okhttp3.Interceptor;

public class ReactInstanceManager {
    private final ReactContext mReactContext;
    private final Interceptor mNetworkInterceptor;
    private ReactRootView mRootView;

    public interface ReactInstanceEventListener {
        void onReactContextInitialized(ReactContext context);
    }

    public ReactInstanceManager(Context context, NetworkInterceptorCreator interceptorCreator) {
        mReactContext = new ReactContext(context);
        mNetworkInterceptor = interceptorCreator.create();
    }

    public ReactContext getCurrentReactContext() {
        return mReactContext;
    }

    void attachRootView(ReactRootView rootView) {
        mRootView = rootView;
    }

    public ReactRootView getRootView() {
        return mRootView;
    }

    public Interceptor getNetworkInterceptor() {
        return mNetworkInterceptor;
    }
}
