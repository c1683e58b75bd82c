// Stand-in for React Native's networking hook: hands the React instance the interceptor its HTTP client uses.
package com.facebook.react.modules.network;

import okhttp3.Interceptor;

public interface NetworkInterceptorCreator {
    Interceptor create();
}
