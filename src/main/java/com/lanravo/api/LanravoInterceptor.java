/*
 * Adds app headers to requests for hosts ending in ".lanravo.com", retries failed calls, and
 * reacts to a few server error codes. The same headers are also added on the Retrofit
 * RequestFacade path. Configuration such as device id, game id, package id, language and apiCommon
 * sits in static fields that the setters fill, so every instance shares it, while the auth token
 * is kept per instance. In intercept, a Lanravo request waits while apiCommon refreshes the token,
 * then gets headers and is sent. A 401 refreshes the token and retries, a 403 goes to
 * handleForbiddenStatusCode, a stale-location error forces a location update and sends once more,
 * and thrown exceptions are retried after a delay. The response is then reported to analytics, and
 * a separate nested interceptor stores ETags per URL and sends them back as if-none-match.
 */
package com.lanravo.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.amazonaws.util.DateUtils;
import com.facebook.react.modules.network.NetworkInterceptorCreator;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.AppDisabledActivity;
import com.lanravo.activity.LoadingActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.security.Fingerprint;
import com.lanravo.security.SecurityUtil;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.storage.LanravoAssetManager;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.AppUtils;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoConstants;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Semaphore;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit.RequestInterceptor;

public class LanravoInterceptor implements RequestInterceptor, Interceptor {

    /**
     * Used as the log tag in addLanravoHeaders.
     */
    public static final String TAG = "LANRAVO_INTERCEPTOR";

    // Retry Configuration
    private static final int RETRY_DEFAULT = 1500;
    /**
     * Limit for apiErrorHits, which starts at 1 and grows only when a 401 triggers a token
     * refresh.
     */
    private static final int MAX_API_ATTEMPTS = 2;
    /**
     * Limit for attemptCounter, which grows only when an attempt throws: three attempts in all
     * before an IOException is thrown.
     */
    private static final int MAX_SERVER_ATTEMPTS = 3;

    /**
     * Must be set through setApiCommon before a request reaches the retry loop, which calls
     * isRefreshingToken on it unconditionally.
     */
    private static ApiCommon apiCommon;
    /**
     * Feeds both fingerprint headers and X-Lanravo-Device-Id.
     */
    private static String deviceId;

    /**
     * Static, so a value set through any instance's setter is seen by every instance and by both
     * header paths.
     */
    private static String serverURL;
    private static String gameId;
    private static String packageId;
    private static String acceptLanguage;
    private static String location;
    /**
     * Single permit: the thread that takes it starts a forced location update whose callback gives
     * it back, and other threads block until then.
     */
    private static Semaphore sLocationSemaphore = new Semaphore(1);

    private static String MACAddress;
    /**
     * Per-instance token, read and written only through the synchronized getAuthHeader and
     * setAuthHeader.
     */
    private String mAuth;
    /**
     * Compared case-insensitively with the error name of a 403 settings response.
     */
    private static final String DEVICE_TIME_ERROR = "INVALID_DEVICE_TIME";

    private static final String OUT_OF_DATE_PROMPT = "out.of.date.prompt";

    /**
     * Event names chosen by trackAnalyticsForRequest from whether a response exists.
     */
    private static String RestAPIFailureEvent = "REST_API_FAILURE";
    private static String RestAPISuccessEvent = "REST_API_SUCCESS";



    /**
     * Error names matched exactly, whatever the status code; a failed response carrying one of
     * them is returned as it is, skipping the 401, 403 and stale-location handling.
     */
    private static final String[] NO_RETRY_ERRORS = new String[]{
            "JOIN_NEEDS_FULL_REG",
            "INVALID_JOINTOURNAMENT_REQUEST",
            "JOIN_ALREADY_PLAYING_SYNC",
            "JOIN_INSUFFICIENT_FUND",
            "DEPOSIT_ERROR",
            "DEPOSIT_DUPLICATE_PAYMENT_INFO",
            "OFFER_EXPIRED",
            "DEPOSIT_BAD_OFFER",
            "DEPOSIT_PROMO_INVALID",
            "DEPOSIT_PENDING_WITHDRAWAL",
            "CREDIT_CARD_DEPOSIT_DISABLED",
            "INVALID_USER_ID",
            "PARAMETER_VALIDATION_ERROR",
            "DEPOSIT_EXCEEDED_MAX_REJECTED_TRANSACTIONS"
    };

    /**
     * Builds one interceptor on the first create call and returns that same instance on later
     * calls.
     */
    public static class Creator implements NetworkInterceptorCreator{
        private static LanravoInterceptor sLanravoInterceptor;

        @Override
        public Interceptor create(){
            if(sLanravoInterceptor == null){
                sLanravoInterceptor = new LanravoInterceptor();
            }
            return sLanravoInterceptor;
        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        final String host = request.url().host();

        // validate the request
        if ((request.url() == null) || host.equals("") || host.equals("null") || host.equals("undefined")) {
            // An unusable host is answered here with a built response of code 0, so nothing is
            // sent and no exception reaches the caller.
            ResponseBody body = ResponseBody.create(MediaType.parse("application/json"), "Invalid request, please try again");

            return new Response.Builder()
                    .code(0).protocol(Protocol.HTTP_1_1).message("LanravoInterceptor Failure")
                    .body(body)
                    .request(request)
                    .build();
        }

        // non-Lanravo hosts are requested without Lanravo headers
        if (!host.endsWith(".lanravo.com")) {
            // On an IOException, a non-Lanravo request falls through to the loop below and is sent
            // again as it is, without Lanravo headers.
            try {
                Response response = chain.proceed(request);
                ContraUtils.log(getClass().getSimpleName(), "d", String.format("REQUEST %s", request.url().toString()));
                ContraUtils.log(getClass().getSimpleName(), "d", String.format("RESPONSE %d", response.code()));
                return response;
            } catch (IOException e) {
                // continue to below loop on any exception
            }
        }

        // attemptCounter counts attempts that threw; apiErrorHits counts token refreshes. Both
        // start at 1, so each limit is compared with "<=".
        int attemptCounter = 1;
        int apiErrorHits = 1;
        Response response = null;
        // In milliseconds, as Thread.sleep reads it; a Retry-After header from the server replaces
        // it for later sleeps.
        int delay = RETRY_DEFAULT;

        // Ends by the break at the bottom once a response is accepted, or when either counter
        // passes its limit.
        while ((attemptCounter <= MAX_SERVER_ATTEMPTS) && (apiErrorHits <= MAX_API_ATTEMPTS)) {
            try {
                // if api is refreshing the token, sleep & wait for the refreshed token.
                if (apiCommon.isRefreshingToken()) {
                    // Continuing here changes no counter, so the loop keeps waiting as long as the
                    // refresh lasts; an interrupt during the sleep lands in the catch below and
                    // counts as a failed attempt.
                    Thread.sleep(delay);
                    continue;
                }
                // proceed the actual call
                Request lanravoRequest = host.endsWith(".lanravo.com") ? addLanravoHeaders(request) : request;
                // Read before sending so that, on a 401, a token changed meanwhile by another
                // thread is just retried instead of being refreshed again.
                String authHeader = getAuthHeader();
                response = chain.proceed(lanravoRequest);

                if (response.headers() != null) {
                    if (response.header("X-Lanravo-Retry-After") != null) {
                        // A value that is not an integer throws, and the catch below counts that
                        // as a failed attempt.
                        delay = Integer.valueOf(response.header("X-Lanravo-Retry-After"));
                    }
                    int responseCode = response.code();
                    // Only non-2xx responses are handled. For example, a 422 with DEPOSIT_ERROR is
                    // neither retried nor handled and leaves the loop at the break.
                    if (((responseCode < 200) || (300 <= responseCode)) && !isDeclinedDepositResponse(response) && !isNonRetryErrorResponse(response)) {
                        if (response.code() == 401) {
                            // Trace with unchanged auth: first 401 gives apiErrorHits 2 and
                            // another call; second 401 gives 3, so the loop stops and that 401 is
                            // returned.
                            if (authHeader.equals(getAuthHeader())) {
                                // if this.mAuth did not change, then refresh.
                                apiCommon.refreshToken();
                                apiErrorHits++;
                            }
                            // the call is made again, unless this 401 is the one returned
                            if (apiErrorHits <= MAX_API_ATTEMPTS) {
                                // The last 401 is left open because it becomes the response handed
                                // back to the caller.
                                response.close();
                            }
                            continue;
                        } else if (response.code() == 403) {
                            // No retry follows; after handling, the 403 itself is returned.
                            handleForbiddenStatusCode(request, response);
                        }else if (this.isStaleLocationResponse(response)) {
                            ContraUtils.log(getClass().getSimpleName(), "i", "Received Stale Location Error");
                            if (sLocationSemaphore.tryAcquire()) {
                                LanravoApplicationDelegate.getLocationUtils().getForceUpdatedLocation(loc ->
                                        sLocationSemaphore.release());
                            }
                            // Every thread, including the one that started the update, blocks here
                            // until the callback releases, then releases at once so the next
                            // waiter can go on.
                            sLocationSemaphore.acquireUninterruptibly();
                            location = LanravoApplicationDelegate.getLocationUtils().getLastLocation();
                            sLocationSemaphore.release();
                            ContraUtils.log(getClass().getSimpleName(), "i", String.format("Retry Location Header: %s", request.header("X-Lanravo-Location")));
                            // The new location header comes from getLastLocation() inside
                            // addLanravoHeaders, not from the location field set just above.
                            request = addLanravoHeaders(request);
                            // The stale-location retry is made once and its response is returned
                            // whatever its status code.
                            response.close();
                            response = chain.proceed(request);
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception counts, including one from header parsing or a missing apiCommon.
                ContraUtils.log(getClass().getSimpleName(), "e", e, "Request failed; request: " + request.toString());
                attemptCounter++;
                // Trace: attempts 1 and 2 throw, counter becomes 2 and 3 with a sleep each;
                // attempt 3 throws, counter becomes 4, and the IOException below is thrown.
                if (attemptCounter <= MAX_SERVER_ATTEMPTS) {
                    // continue with another attempt.
                    try {
                        Thread.sleep(delay);
                        continue;
                    } catch (InterruptedException ie) {
                        ContraUtils.log(getClass().getSimpleName(), "e", ie, "Interrupted Exception");
                    }
                }
                throw new IOException(e.getMessage(), e);
            }
            // any response not retried above ends the loop
            break;
        }

        if (response != null) {
            // track analytics request
            trackAnalyticsForRequest(request, response);

            // pass along the response; failure or success
            return response;
        }

        // unreachable
        final ResponseBody body = ResponseBody.create(MediaType.parse("application/json"), "Unable to contact server, please try again");

        return new Response.Builder()
                .code(0).protocol(Protocol.HTTP_1_1)
                .body(body)
                .message("LanravoInterceptor Failure")
                .request(request)
                .build();
    }

    /**
     * Uses header(), which replaces a value of the same name, so calling it on an already stamped
     * request refreshes the values instead of doubling them.
     */
    private Request addLanravoHeaders(Request request) {
        String requestToken = Integer.toString(new Random().nextInt(74));
        final LanravoPreferences preferences = LanravoPreferences.instance();

        // adding headers returns custom builder object, start with it
        Request.Builder builder = request.newBuilder();

        // Read again on each call, so a retry picks up a location updated in the meantime.
        String currentLocation = LanravoApplicationDelegate.getLocationUtils().getLastLocation();
        if (currentLocation != null) {
            // add location header for all requests
            builder = builder.header("X-Lanravo-Location", currentLocation);
        }

        // Leaves an existing Lanravo-App-Token-Extended header in place. Otherwise it hashes a
        // random token from 0 to 73.
        builder = (request.header("Lanravo-App-Token-Extended") == null) ? builder.header("Lanravo-App-Token-Extended", SecurityUtil.hashSignature(requestToken)) : builder;

        // The queue-date header records when the headers were built; trackAnalyticsForRequest
        // later reads it to work out the round trip.
        builder = builder.header("Authorization", getAuthHeader())
                .header("Lanravo-Fingerprint-Token", Fingerprint.fingerprint(LanravoApplicationDelegate.getContext(), deviceId, false))
                .header("Lanravo-Fingerprint-Extended-Token", Fingerprint.fingerprint(LanravoApplicationDelegate.getContext(), deviceId, true))
                .header("X-Lanravo-Sdk-Version", AppUtils.SDK_VERSION)
                .header("X-Lanravo-Ota-Version", preferences.getOTAVersion())
                .header("X-Lanravo-Device-Id", deviceId)
                .header("X-Lanravo-Platform", "Android")
                .header("X-Lanravo-OS-Version", Build.VERSION.RELEASE)
                .header("X-Lanravo-Device", Build.MODEL)
                .header("Content-Type", "application/json")
                .header("X-Lanravo-Game", gameId)
                .header("X-Lanravo-Android-Package-Id", packageId)
                .header("Accept-Language", acceptLanguage)
                .header("Lanravo-Timezone-Offset", com.lanravo.util.DateUtils.getTimeZoneOffset(new Date()))
                .header("X-Lanravo-Request-Queue-Date", DateUtils.formatISO8601Date(new Date()))
                .removeHeader("User-Agent")
                .header("User-Agent", getUserAgent());

        request = builder.build();
        ContraUtils.log(TAG, "d", String.format(Locale.getDefault(), "addLanravoHeaders complete -> [Game: %s, %s]", gameId, request.url()));

        return request;
    }

    /**
     * Gives, for example, "app.pkg/2.0 (ModelX, Android 14)" for package app.pkg, version 2.0,
     * model ModelX and release 14.
     */
    private String getUserAgent() {
        return String.format("%s/%s (%s, Android %s)", packageId, LanravoPreferences.instance().getApplicationVersion(), Build.MODEL, Build.VERSION.RELEASE);
    }

    /**
     * Checked in order: a disabled screen already shown, then oauth paths or cdn hosts, which are
     * ignored, then settings paths, which show the disabled screen; any other path asks apiCommon
     * to refresh settings.
     */
    private void handleForbiddenStatusCode(Request request, Response response) {
        // If we've already called handleForbiddenStatusCode and the app is still disabled, wait until the app is not disabled before progressing to here again
        if(AppDisabledActivity.isPresented()) {
            return;
        }

        final HttpUrl url = request.url();
        if(url.pathSegments().contains("oauth") || url.host().contains("cdn")) {
            return;
        }

        if(url.pathSegments().contains("settings")) {
            com.lanravo.model.Error error = com.lanravo.model.Error.fromResponse(response);

            // default mode is binaryDisabledMode
            LanravoConstants.AppDisabledMode mode = LanravoConstants.AppDisabledMode.BINARY_DISABLED_MODE;
            if (error != null) {
                // Only this error name picks the device-time mode; a missing error body keeps the
                // binary-disabled default.
                if (DEVICE_TIME_ERROR.equalsIgnoreCase(error.name)) {
                    mode = LanravoConstants.AppDisabledMode.INVALID_DEVICE_TIME;
                }
            }
            // Prefers the loading screen, then the home screen, so the result of the disabled
            // screen goes back to an activity.
            Activity activity = LoadingActivity.getInstance();
            if (activity == null) {
                activity = HomeActivity.getHomeActivity();
            }
            Intent intent = new Intent(LanravoApplicationDelegate.getContext(), AppDisabledActivity.class);
            intent.putExtra(AppDisabledActivity.EXTRA_MODE, mode.name());
            if(activity != null) {
                activity.startActivityForResult(intent, AppDisabledActivity.BINARY_DISABLED_ON_INTERCEPTOR_REQUEST);
            } else {
                // Starting an activity from the application context, not from an activity, needs a
                // new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                LanravoApplicationDelegate.getContext().startActivity(intent);
            }
        } else {
            if(apiCommon != null) {
                apiCommon.refreshSettings();
            }
        }
    }

    /**
     * True only for a 422 whose error name is DEPOSIT_ERROR; that name also appears in
     * NO_RETRY_ERRORS, which is checked for any status code.
     */
    private boolean isDeclinedDepositResponse(Response response) {
        if (response.code() != 422) {
            return false;
        }

        final com.lanravo.model.Error error = com.lanravo.model.Error.fromResponse(response);
        if (error == null) {
            return false;
        }

        // The error name for a declined deposit is DEPOSIT_ERROR.
        return "DEPOSIT_ERROR".equals(error.name);
    }



    /**
     * Returns false when the response has no error body that parses, so such responses still get
     * the normal handling.
     */
    private boolean isNonRetryErrorResponse(Response response) {
        final com.lanravo.model.Error error = com.lanravo.model.Error.fromResponse(response);
        if (error == null) {
            return false;
        }
        String errorName = error.name;
        for (String nonRetryError : NO_RETRY_ERRORS) {
            if (errorName.equals(nonRetryError)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only for a 409 whose error name is one of the three location errors.
     */
    private boolean isStaleLocationResponse(Response response) {
        if (response.code() != 409) {
            return false;
        }
        com.lanravo.model.Error error = com.lanravo.model.Error.fromResponse(response);

        if (error == null) {
            return false;
        }

        return "JOIN_STALE_LOCATION".equals(error.name) || "JOIN_NO_LOCATION".equals(error.name) || "JOIN_NO_CASH_LOCATION".equals(error.name);
    }

    /**
     * Synchronized together with setAuthHeader so that a token set on one thread is seen by
     * requests on others.
     */
    public synchronized String getAuthHeader() {
        return mAuth;
    }

    /**
     * Writes the static field, so the value set here is used by every instance.
     */
    public void setApiCommon(ApiCommon apiCommon) {
        LanravoInterceptor.apiCommon = apiCommon;
    }

    /* Interceptor Section */
    @Override
    public void intercept(RequestFacade request) {
        // This request path adds Lanravo-secure and X-Lanravo-State, which addLanravoHeaders does
        // not. It does not add the queue-date or app-token headers.
        request.addHeader("Authorization", getAuthHeader());

        // Read at call time, so each request carries the latest known location.
        final String location = LanravoApplicationDelegate.getLocationUtils().getLastLocation();
        if (location != null) {
            request.addHeader("X-Lanravo-Location", location);
        }

        final LanravoPreferences prefs = LanravoPreferences.instance();
        request.addHeader("Lanravo-Fingerprint-Token", Fingerprint.fingerprint(LanravoApplicationDelegate.getContext(), deviceId, false));
        request.addHeader("Lanravo-Fingerprint-Extended-Token", Fingerprint.fingerprint(LanravoApplicationDelegate.getContext(), deviceId, true));
        // Sent as "1" or "0".
        request.addHeader("Lanravo-secure", SecurityUtil.getLanravoSecure() ? "1" : "0");
        request.addHeader("X-Lanravo-State", String.valueOf(prefs.getDeviceState()));
        request.addHeader("X-Lanravo-Ota-Version", prefs.getOTAVersion());
        request.addHeader("X-Lanravo-Sdk-Version", AppUtils.SDK_VERSION);
        request.addHeader("X-Lanravo-Device-Id", LanravoInterceptor.deviceId);
        request.addHeader("X-Lanravo-Platform", "Android");
        request.addHeader("X-Lanravo-OS-Version", Build.VERSION.RELEASE);
        request.addHeader("X-Lanravo-Device", Build.MODEL);
        request.addHeader("X-Lanravo-Game", LanravoInterceptor.gameId);
        request.addHeader("X-Lanravo-Android-Package-Id", LanravoInterceptor.packageId);
        request.addHeader("Lanravo-Timezone-Offset", com.lanravo.util.DateUtils.getTimeZoneOffset(new Date()));
        request.addHeader("Accept-Language", acceptLanguage);
        request.addHeader("User-Agent", getUserAgent());
    }

    /**
     * A changed value is what lets the 401 branch in intercept retry without another refresh.
     */
    public synchronized void setAuthHeader(String auth) {
        this.mAuth = auth;
    }

    /**
     * Like the setters below, this writes a static field that both header paths read for later
     * requests.
     */
    public void setGameId(String gameId) {
        LanravoInterceptor.gameId = gameId;
    }

    public void setDeviceId(String deviceId) {
        LanravoInterceptor.deviceId = deviceId;
    }

    public void setPackageId(String packageId) {
        LanravoInterceptor.packageId = packageId;
    }

    public void setAcceptLanguage(String acceptLanguage) {
        LanravoInterceptor.acceptLanguage = acceptLanguage;
    }

    public void setLocation(String location) {
        LanravoInterceptor.location = location;
    }

    public void setServerURL(String serverURL) {
        LanravoInterceptor.serverURL = serverURL;
    }

    public void setMACAddress(String macAddress) {
        MACAddress = macAddress;
    }

    /**
     * Any non-null response counts as success, whatever its status code. In intercept, the request
     * passed here lacks the added headers unless the stale-location branch replaced it, so
     * roundtrip is then left null.
     */
    public void trackAnalyticsForRequest(Request request, Response response) {

        String event = response == null? RestAPIFailureEvent : RestAPISuccessEvent;

        String path = "";
        if(request.url().encodedPath() != null){
            path = request.url().encodedPath();
        }

        String baseURL = "";
        if(request.url().host() != null){
            baseURL = request.url().host();
        }

        String error = "";
        if(response == null){

            error = "There was an error";
        }

        Double roundtripDouble = null;
        Double retryCountDouble = null;
        Double contentLength = null;
        // The round trip, in milliseconds, is only set when the request passed in carries the
        // queue-date header that addLanravoHeaders adds.
        if(request.headers().get("X-Lanravo-Request-Queue-Date") != null) {

            // Round trip is now minus the queued time in milliseconds; for example, queued at 1000
            // and measured at 1250 gives 250.0.
            Date startDate = DateUtils.parseISO8601Date(request.headers().get("X-Lanravo-Request-Queue-Date"));
            roundtripDouble = (double)(new Date().getTime() - startDate.getTime());

        }
        // Read only when the request carries a retry-count header; otherwise the metric stays
        // null.
        if(request.headers().get("X-Lanravo-Request-Retry-Count") != null) {

            retryCountDouble = Double.parseDouble(request.headers().get("X-Lanravo-Request-Retry-Count"));

        }
        if(response.headers().get("Content-Length") != null) {

            contentLength = Double.parseDouble(response.headers().get("Content-Length"));

        }


        Map<String, String> attributes = new HashMap<String,String>();

        attributes.put("path", path);
        attributes.put("baseURL", baseURL);
        // Taken from a response header named statusCode, not from response.code(), so it is null
        // when that header is absent.
        attributes.put("statusCode", response.headers().get("statusCode"));
        attributes.put("error", error);

        Map<String, Double> metrics = new HashMap<String,Double>();

        // Metrics that were not found are stored as null values.
        metrics.put("roundtrip", roundtripDouble);
        metrics.put("retryCount", retryCountDouble);
        metrics.put("contentLength", contentLength);
        LanravoApplicationDelegate.getCognitoTrackManager().trackEvent(event,attributes,metrics);
    }
    /* End of Interceptor section */

    @Singleton
    public static class ETagInterceptor implements Interceptor {
        /**
         * Header names: a stored tag is sent back as if-none-match, and a new tag is read from the
         * ETag response header.
         */
        private static final String IF_NONE_MATCH = "if-none-match";
        private static final String E_TAG = "ETag";

        /**
         * Filled by Dagger injection through the constructor below.
         */
        @Inject
        LanravoAssetManager mAssetManager;
        @Inject
        PreferencesManager.LanravoManager mLanravoManager;

        @Inject
        ETagInterceptor() {
            // Required for dagger.
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            // Tags are stored under the full URL string, query included, so URLs that differ only
            // in their query keep separate tags.
            Request request = chain.request();
            String url = request.url().toString();
            // With a stored tag the server can answer 304; that response is passed on unchanged,
            // like any other.
            if (mLanravoManager.hasETag(url)) {
                request = request.newBuilder()
                        .addHeader(IF_NONE_MATCH, mLanravoManager.getETag(url))
                        .build();
            }
            Response response = chain.proceed(request);
            String eTag = response.header(E_TAG);
            // A missing or empty ETag leaves any stored tag for this URL as it was.
            if (eTag == null || eTag.equals("")) {
                return response;
            }
            // Stored under the URL read before sending, so a later request for the same URL string
            // sends this tag.
            mLanravoManager.updateETag(url, eTag);
            return response;
        }

    }

}
