/*
 * The interceptor's narrow view of ApiClient, which implements this interface and hands itself
 * over.
 */
package com.lanravo.api;

/**
 * What LanravoInterceptor asks of the API client while it handles a call.
 */
public interface ApiCommon {
    boolean isRefreshingToken();

    void refreshToken();

    void refreshSettings();
}
