/*
 * Counts the device's accounts of one type through AccountManager and caches the count in one
 * shared instance, which getInstance reads again only on request.
 */
package com.lanravo.sso;

import android.accounts.AccountManager;
import android.content.Context;

/**
 * The Lanravo accounts on this device, for single sign-on.
 */
public final class AccountAuthController {

    private static final String ACCOUNT_TYPE = "com.lanravo.account";
    private static AccountAuthController sInstance;

    private final Context mContext;
    private int mAccountCount;

    private AccountAuthController(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * @param refresh whether to read the device's accounts again
     */
    public static synchronized AccountAuthController getInstance(Context context, boolean refresh) {
        // A different application context replaces the instance and forces a fresh count, so a new
        // instance never reports an unread 0.
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new AccountAuthController(context);
            refresh = true;
        }
        if (refresh) {
            sInstance.mAccountCount = AccountManager.get(sInstance.mContext).getAccountsByType(ACCOUNT_TYPE).length;
        }
        return sInstance;
    }

    public int getAccountCount() {
        return mAccountCount;
    }
}
