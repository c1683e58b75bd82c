/*
 * Robolectric tests of the API client's interceptors against a test server. They cover headers on
 * both the Retrofit path and a plain OkHttp path built from LanravoInterceptor.Creator, token
 * refresh on a 401, the disabled screen and a settings refresh on a 403, a location update on a
 * stale-location 409, retries of thrown calls, hosts outside the API, and ETag handling. Most
 * checks read the server's request log, whose entries look like "METHOD path status" or end in
 * "drop" for a dropped request, along with the last headers the server saw for a path.
 */
package com.lanravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import com.lanravo.activity.AppDisabledActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.LanravoInterceptor;
import com.lanravo.model.SettingCell;
import com.lanravo.storage.LanravoPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.Map;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit.RetrofitError;
import retrofit.SkillzError;

public class InterceptorTest extends LanravoTestCase {
    private final Application mApp = RuntimeEnvironment.getApplication();

    private ApiClient client() {
        // Sets up the dependency graph so that the client can be used without launching the app
        // first.
        LanravoApplicationDelegate.initDagger(mApp);
        return LanravoApplicationDelegate.getComponent().apiClient();
    }

    /** Starts an async API call; out[0] gets the result, or the error. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private Object[] start(Consumer<LanravoCallback> call) {
        Object[] out = new Object[1];
        // Whichever of success or failure runs fills out[0], so a non-null value means the call
        // has answered.
        call.accept(new LanravoCallback(null, false, false) {
            public void success(Object result) { out[0] = result; }

            public void failure(SkillzError error) { out[0] = error; }
        });
        return out;
    }

    private Object await(Object[] out) {
        // A call that never answers within the 8000 limit returns null.
        host.pumpUntil(() -> out[0] != null, 8000);
        return out[0];
    }

    @SuppressWarnings("rawtypes")
    private Object call(Consumer<LanravoCallback> call) {
        return await(start(call));
    }

    private static int status(Object error) {
        // Only valid for an HTTP error, because a network error has no response.
        return ((RetrofitError) error).getResponse().getStatus();
    }

    private Object settings(ApiClient c) {
        return call(c.getLanravoApi()::getSettings);
    }

    private void logIn(ApiClient c) {
        call(cb -> c.createUserAndLogIn(cb, null));
    }

    /** A GET through React's client (the Creator's interceptor), or the given one. */
    private Response get(String host, String path, OkHttpClient... client) throws IOException {
        // OkHttp's own connection retries are turned off so that the server's request counts show
        // only the interceptor's tries.
        OkHttpClient ok = client.length > 0 ? client[0] : new OkHttpClient.Builder().retryOnConnectionFailure(false)
                .addInterceptor(new LanravoInterceptor.Creator().create()).build();
        // A host containing "/" is taken as a whole URL and the path is ignored; otherwise the
        // server's URL for that host is used with the path appended.
        return ok.newCall(new Request.Builder().url(host.contains("/") ? host : server.url(host) + path).build()).execute();
    }

    private int tracked() {
        // Each tracked event is logged under the CognitoTrackManager tag, so the log count stands
        // for the number of tracked events.
        return ShadowLog.getLogsForTag("CognitoTrackManager").size();
    }

    @Test
    public void aSettingsCallCarriesTheHeadersAndSurvivesA401ByRefreshing() {
        launchToHome();
        ApiClient c = LanravoApplicationDelegate.getComponent().apiClient();
        // Expired tokens make the first settings request fail with a 401.
        server.expireTokens();
        int before = server.requests().size();

        assertTrue(settings(c) instanceof SettingCell[]);
        // The interceptor refreshes the token and sends the request again, which gives exactly
        // these three requests.
        assertEquals("[GET /v1/settings 401, POST /v1/oauth/token 200, GET /v1/settings 200]",
                server.requests().subList(before, server.requests().size()).toString());
        Map<String, String> h = server.lastHeaders("/v1/settings");
        // The retried request carries the new grant.
        assertEquals("Bearer " + LanravoPreferences.instance(mApp).getGrant(), h.get("authorization"));
        assertEquals("4242", h.get("x-lanravo-game"));
    }

    @Test
    public void bothPathsPutEachHeaderOnTheWireOnce() throws IOException {
        ApiClient c = client();
        logIn(c);
        // Settings go through Retrofit, while the next request goes through the OkHttp path.
        settings(c);
        get("api.lanravo.com", "v1/ota/config").close();
        // The expected agent has the form package/version (model, Android release).
        String ua = String.format("%s/%s (%s, Android %s)", mApp.getPackageName(),
                LanravoPreferences.instance(mApp).getApplicationVersion(), Build.MODEL, Build.VERSION.RELEASE);
        for (String path : new String[]{"/v1/settings", "/v1/ota/config"}) {
            Map<String, String> h = server.lastHeaders(path);
            // Apart from user-agent, whose own format contains ", ", the check reads a value
            // holding ", " as a header sent twice and joined, so each header must appear only
            // once.
            h.forEach((k, v) -> assertTrue(path + k, k.equals("user-agent") || !v.contains(", ")));
            for (String name : new String[]{"x-lanravo-game", "x-lanravo-device-id", "lanravo-fingerprint-extended-token",
                    "lanravo-timezone-offset", "x-lanravo-request-queue-date", "lanravo-app-token-extended"}) {
                assertNotNull(path + name, h.get(name));
            }
            assertEquals(ua, h.get("user-agent"));
            assertEquals("Bearer " + LanravoPreferences.instance(mApp).getGrant(), h.get("authorization"));
        }
        Map<String, String> retrofit = server.lastHeaders("/v1/settings");
        // x-lanravo-state and lanravo-secure are checked on the Retrofit request only, and the
        // secure value must be 0 or 1.
        assertEquals("0", retrofit.get("x-lanravo-state"));
        assertTrue(retrofit.get("lanravo-secure").matches("[01]"));
    }

    @Test
    public void a401RefreshesAtMostTwiceAndNotAfterAnotherCallRefreshed() throws IOException {
        ApiClient c = client();
        logIn(c);
        server.respondAlways("/v1/settings", 401, "{\"name\":\"INVALID_TOKEN\"}");
        // An always-401 settings call is sent twice and then fails; the token requests are the
        // login plus two refreshes.
        assertEquals(401, status(settings(c)));
        assertEquals(2, requests("GET /v1/settings 401"));
        assertEquals(3, requests("/oauth/token"));

        // another call refreshes the token while this one waits for its 401
        OkHttpClient other = new OkHttpClient.Builder().addInterceptor(c.getInterceptor()).addInterceptor(chain -> {
            Response r = chain.proceed(chain.request());
            if (r.code() == 401) c.refreshToken();
            return r;
        }).build();
        server.respondOnce("/v1/ota/config", 401, "{\"name\":\"INVALID_TOKEN\"}");
        // The client's interceptor finds the token already refreshed and retries without
        // refreshing again: four token requests in all, and two config requests.
        assertEquals(200, get("api.lanravo.com", "v1/ota/config", other).code());
        assertEquals(4, requests("/oauth/token"));
        assertEquals(2, requests("/v1/ota/config"));
    }

    @Test
    public void a403OpensTheDisabledScreenOnSettingsElseRefreshesSettingsButNotOnOauthOrCdn() throws IOException {
        ApiClient c = client();
        // A 403 on the token, CDN and ota config requests is passed back to the caller as it is.
        server.respondOnce("/oauth/token", 403, null);
        assertEquals(403, status(call(cb -> c.user().logIn(Map.of(), cb))));
        server.respondOnce("/cdn", 403, null);
        assertEquals(403, get("cdn.lanravo.com", "cdn/a.png").code());
        server.respondOnce("/v1/ota/config", 403, null);
        assertEquals(403, status(call(c.getLanravoApi()::getOTAVersionConfig)));
        // Only the API call's 403 sets off a settings refresh, which answers 200, and the ota
        // config call is not repeated.
        host.pumpUntil(() -> requests("/v1/settings") > 0, 2000);
        host.pump(200);
        assertEquals(1, requests("GET /v1/settings 200"));
        assertEquals(1, requests("/v1/ota/config"));

        // with no Lanravo screen up, the disabled screen opens from the application context
        server.respondAlways("/v1/settings", 403, "{\"name\":\"INVALID_DEVICE_TIME\"}");
        // A 403 on settings itself opens the disabled screen, with the error name as its mode.
        assertEquals(403, status(settings(c)));
        AppDisabledActivity disabled = host.waitFor(AppDisabledActivity.class, 2000);
        assertEquals("INVALID_DEVICE_TIME", disabled.getIntent().getStringExtra(AppDisabledActivity.EXTRA_MODE));
        settings(c);
        host.pump(200);
        // A further 403 while the screen is up does not open a second one.
        assertEquals(1, disabledScreens());
        disabled.onBackPressed();
        host.pump(100);
        // the loading screen's own settings call opens it from the loading screen
        Lanravo.launch(startGame(new Intent()));
        host.pumpUntil(() -> disabledScreens() >= 2, 4000);
        disabled = host.find(AppDisabledActivity.class);
        // Started from the loading screen, the disabled screen carries no new-task flag.
        assertEquals(0, disabled.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals(2, disabledScreens());
    }

    private long disabledScreens() {
        return screens.stream().filter(s -> s.contains("AppDisabled")).count();
    }

    @Test
    public void a409ForAStaleLocationForcesALocationUpdateThenRetriesOnce() {
        // Permission granted, GPS on and a last known fix at (1,1) with time 1000, so the first
        // request carries a location header.
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager lm = shadowOf(mApp.getSystemService(LocationManager.class));
        lm.setLocationEnabled(true);
        lm.setProviderEnabled("gps", true);
        lm.setLastKnownLocation("gps", location(1, 1000));
        ApiClient c = client();
        server.respondAlways("/v1/matches/m1", 409, "{\"name\":\"JOIN_STALE_LOCATION\"}");
        Object[] out = start(cb -> c.getLanravoApi().getMatchScores("m1", cb));
        // The 409 makes the interceptor ask for a fresh location, so the test waits until a
        // listener is registered before sending one.
        host.pumpUntil(() -> !lm.getLocationUpdateListeners().isEmpty(), 2000);
        assertEquals("1.0,1.0", server.lastHeaders("/m1").get("x-lanravo-location"));
        // The simulated fix arrives before LocationUtils' five-second timer runs out, so the retry
        // carries it.
        lm.simulateLocation(location(2, 2000));
        // The server keeps answering 409, so after its single retry the call fails with that
        // status.
        assertEquals(409, status(await(out)));
        assertEquals(2, requests("/v1/matches/m1"));
        assertEquals("2.0,2.0", server.lastHeaders("/m1").get("x-lanravo-location"));
    }

    private static Location location(double at, long time) {
        Location l = new Location("gps");
        l.setLatitude(at);
        l.setLongitude(at);
        l.setTime(time);
        return l;
    }

    @Test
    public void aThrowingCallIsTriedThreeTimesAndEveryAnswerIsTracked() {
        ApiClient c = client();
        logIn(c);
        int events = tracked();
        server.dropNext("/v1/settings", 3);
        long start = System.currentTimeMillis();
        // Three dropped tries give a network error, and the waits between them add up to at least
        // 3000.
        assertEquals(RetrofitError.Kind.NETWORK, ((RetrofitError) settings(c)).getKind());
        assertTrue(System.currentTimeMillis() - start >= 3000);
        assertEquals(3, requests("GET /v1/settings drop"));
        // Dropped requests track nothing.
        assertEquals(events, tracked());

        // After retryAfter(100), a 401, a refresh and two drops still end in success in under
        // 2500.
        server.retryAfter(100);
        server.respondOnce("/v1/settings", 401, "{\"name\":\"INVALID_TOKEN\"}");
        server.dropNext("/v1/settings", 2);
        start = System.currentTimeMillis();
        assertTrue(settings(c) instanceof SettingCell[]);
        assertTrue(System.currentTimeMillis() - start < 2500);
        // Two more drops bring the total to five.
        assertEquals(5, requests("GET /v1/settings drop"));
        // The 401 answer is tracked once.
        assertEquals(events + 1, tracked());

        // A 401 with a different error name is not treated as a bad token: there is no refresh,
        // the token count stays at two, and the error is tracked.
        server.respondOnce("/v1/settings", 401, "{\"name\":\"PARAMETER_VALIDATION_ERROR\"}");
        assertEquals(401, status(settings(c)));
        assertEquals(2, requests("/oauth/token"));
        assertEquals(events + 2, tracked());
    }

    @Test
    public void anotherHostGoesOutAsItIsAndAnInvalidHostFails() throws IOException {
        client();
        get("localhost", "v1/ota/config").close();
        // Requests to a host other than the API get none of the Lanravo headers.
        assertNull(server.lastHeaders("/v1/ota/config").get("x-lanravo-game"));
        // a failed call to another host is sent again, still without the Lanravo headers
        server.dropNext("/v1/ads/units", 1);
        assertEquals(200, get("localhost", "v1/ads/units").code());
        assertEquals(2, requests("/v1/ads/units"));
        assertNull(server.lastHeaders("/v1/ads/units").get("authorization"));
        assertNull(server.lastHeaders("/v1/ads/units").get("lanravo-fingerprint-token"));

        int seen = server.requests().size();
        for (String bad : new String[]{"http://null/x", "http://undefined/x"}) {
            // Hosts named null or undefined are refused by the interceptor with code 0 and a
            // message body, and never reach the server.
            Response r = get(bad, null);
            assertEquals(0, r.code());
            assertEquals("Invalid request, please try again", r.body().string());
        }
        assertEquals(seen, server.requests().size());
    }

    @Test
    public void theETagInterceptorSendsTheStoredETagAndKeepsANewOne() {
        ApiClient c = client();
        String url = server.url("api.lanravo.com") + "v1/settings", sent = null;
        // Three rounds: the default answer, a "[]" body, then the default again; a null body
        // leaves the server's default in place.
        for (String body : new String[]{null, "[]", null}) {
            if (body != null) server.respondOnce("/v1/settings", 200, body);
            settings(c);
            // Each request sends the ETag stored after the round before, which is null in the
            // first round.
            assertEquals(sent, server.lastHeaders("/v1/settings").get("if-none-match"));
            String stored = LanravoApplicationDelegate.getComponent().lanravoManager().getETag(url);
            // Each new answer stores a different ETag from the one that was sent.
            assertNotEquals(sent, stored);
            sent = stored;
        }
    }
}
