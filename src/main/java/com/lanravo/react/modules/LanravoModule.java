/*
 * Keeps the most recently constructed instance in a static field, so getInstance returns null
 * until one is built and the newest one after that. The deep-link flag starts false.
 */
package com.lanravo.react.modules;

/**
 * The native module the React app talks to; LanravoReactNativeController creates it with the React
 * instance.
 */
public class LanravoModule {
    private static LanravoModule sInstance;
    private boolean mUserDidDeepLink;

    public LanravoModule() {
        sInstance = this;
    }

    public static LanravoModule getInstance() {
        return sInstance;
    }

    public boolean getUserDidDeepLink() {
        return mUserDidDeepLink;
    }

    public void setUserDidDeepLink(boolean userDidDeepLink) {
        mUserDidDeepLink = userDidDeepLink;
    }
}
