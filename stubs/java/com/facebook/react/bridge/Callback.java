// Stand-in for React Native's bridge callback: the way native code answers a call from the JavaScript app.
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
