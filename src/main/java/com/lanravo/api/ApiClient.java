/*
 * Builds the Retrofit APIs over one OkHttp client and keeps a single LanravoInterceptor in step
 * with the device id, game, package, language, server and bearer token. The interceptor serves
 * both as an OkHttp interceptor and as Retrofit's request interceptor, and it calls back through
 * ApiCommon for token refresh and settings. createUserAndLogIn and refreshToken are where a grant
 * is obtained. Both store it in LanravoPreferences and set the auth value, so later calls carry
 * it. Token refresh uses a separate client without the OkHttp interceptors, so a refresh started
 * inside the interceptor does not pass through it again.
 */
package com.lanravo.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.jakewharton.retrofit.Ok3Client;
import com.lanravo.model.SettingCell;
import com.lanravo.model.User;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.ContraUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.OkHttpClient;
import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.SkillzError;
import retrofit.client.Response;

/**
 * Builds the Lanravo REST APIs over OkHttp with the shared LanravoInterceptor, and keeps the
 * interceptor's identity and auth values up to date.
 */
@Singleton
public class ApiClient implements ApiCommon {
    private static final String TAG = "API_CLIENT";

    private final Context mContext;
    /**
     * Read once here and used both for the interceptor's device id and in the create and log-in
     * bodies.
     */
    private final String mDeviceId;
    private final LanravoInterceptor mInterceptor;
    private final LanravoApi mLanravoApi;
    private final UserApi mUserApi;
    // refreshToken runs inside the shared interceptor, so it goes through a client without it.
    private final UserApi mRefreshApi;
    /**
     * Volatile because refreshToken sets it under the lock while the interceptor reads it from
     * other threads without one.
     */
    private volatile boolean mRefreshingToken;

    @Inject
    public ApiClient(Context context, LanravoInterceptor.ETagInterceptor eTagInterceptor) {
        mContext = context;
        LanravoPreferences prefs = LanravoPreferences.instance(context);
        String serverUrl = prefs.getServerUrl();
        mDeviceId = readDeviceId(context);

        mInterceptor = (LanravoInterceptor) new LanravoInterceptor.Creator().create();
        // Gives the interceptor the narrow ApiCommon view of this client, for refreshes in the
        // middle of a call.
        mInterceptor.setApiCommon(this);
        mInterceptor.setGameId(prefs.getGameId());
        mInterceptor.setDeviceId(mDeviceId);
        mInterceptor.setPackageId(context.getPackageName());
        mInterceptor.setAcceptLanguage(Locale.getDefault().toLanguageTag());
        mInterceptor.setServerURL(serverUrl);
        // A grant kept from an earlier run is sent from the first call on.
        setAuth(prefs.getGrant());

        // LanravoInterceptor retries failed calls itself; OkHttp's silent retries would multiply them.
        OkHttpClient client = new OkHttpClient.Builder()
                .retryOnConnectionFailure(false)
                .addInterceptor(mInterceptor)
                .addInterceptor(eTagInterceptor)
                .build();
        // Both APIs come from one adapter, so they share the client and its interceptors.
        RestAdapter adapter = restAdapter(serverUrl, client);
        mLanravoApi = adapter.create(LanravoApi.class);
        mUserApi = adapter.create(UserApi.class);
        // The plain client has no OkHttp interceptors. restAdapter still adds mInterceptor as the
        // request interceptor, so refresh calls keep the values it adds to requests.
        mRefreshApi = restAdapter(serverUrl, new OkHttpClient()).create(UserApi.class);
    }

    private RestAdapter restAdapter(String serverUrl, OkHttpClient client) {
        return new RestAdapter.Builder()
                .setEndpoint(serverUrl)
                .setClient(new Ok3Client(client))
                .setRequestInterceptor(mInterceptor)
                .build();
    }

    /** ANDROID_ID, or a UUID made once and kept when the device has none. */
    private static String readDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID may be null. In that case a random UUID is saved in the "lanravo_device"
        // preferences and read back on later runs, so the id stays the same across restarts. The
        // new value is returned at once, while apply writes it in the background.
        if (id != null) {
            return id;
        }
        SharedPreferences prefs = context.getSharedPreferences("lanravo_device", Context.MODE_PRIVATE);
        id = prefs.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }

    // The interceptor sets the value as a header on every call, so "no grant" is an empty value.
    private void setAuth(String accessToken) {
        // For a token "abc" the value is "Bearer abc".
        mInterceptor.setAuthHeader(accessToken == null ? "" : "Bearer " + accessToken);
    }

    public UserApi user() {
        return mUserApi;
    }

    public LanravoApi getLanravoApi() {
        return mLanravoApi;
    }

    public LanravoInterceptor getInterceptor() {
        return mInterceptor;
    }

    /** Creates a user for this device, logs it in and stores the user and its grant. */
    public <T> void createUserAndLogIn(final LanravoCallback<T> callback, Activity activity) {
        // The two calls are chained: a device-grant token request with the new user's id and this
        // device's id is sent only after creation succeeds. Either failure goes straight to the
        // caller, so a failed creation never tries to log in. On success, the user, the grant and
        // the auth value are all set before the caller hears, so the caller's next call is
        // authenticated.
        Map<String, String> body = new HashMap<>();
        body.put("deviceId", mDeviceId);
        // These inner callbacks neither log nor toast; errors reach the caller only through
        // callback.failure.
        mUserApi.createUser(body, new LanravoCallback<User>(activity, false, false) {
            @Override
            public void success(User created) {
                Map<String, String> login = new HashMap<>();
                login.put("grant_type", "device");
                login.put("user_id", created.getId());
                login.put("device_id", mDeviceId);
                mUserApi.logIn(login, new LanravoCallback<User>(activity, false, false) {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void success(User user) {
                        LanravoUserPreferences.instance(mContext).setUser(user);
                        LanravoPreferences.instance(mContext).setGrant(user.getAccessToken(), user.getRefreshToken());
                        setAuth(user.getAccessToken());
                        ContraUtils.log(TAG, "d", "Logged in new user " + user.getId());
                        // The cast is unchecked, so the caller's T must accept a User.
                        callback.success((T) user);
                    }

                    @Override
                    public void failure(SkillzError error) {
                        callback.failure(error);
                    }
                });
            }

            @Override
            public void failure(SkillzError error) {
                callback.failure(error);
            }
        });
    }

    @Override
    public boolean isRefreshingToken() {
        return mRefreshingToken;
    }

    /**
     * Swaps the stored refresh token for a new grant, on the calling thread. A refresh token that
     * the server refuses ends the session: the grant is cleared, so loading creates a new user.
     */
    @Override
    public synchronized void refreshToken() {
        // The method is synchronized, so two threads that both need a refresh run one after the
        // other, the second using the token the first stored. The flag is set before the request
        // and cleared in finally, so it is true only while a refresh runs, even if the refresh
        // throws.
        mRefreshingToken = true;
        LanravoPreferences prefs = LanravoPreferences.instance(mContext);
        try {
            Map<String, String> body = new HashMap<>();
            body.put("grant_type", "refresh_token");
            body.put("refresh_token", prefs.getRefreshToken());
            // A blocking call: it runs on the calling thread and throws RetrofitError instead of
            // calling back.
            User user = mRefreshApi.refreshToken(body);
            prefs.setGrant(user.getAccessToken(), user.getRefreshToken());
            setAuth(user.getAccessToken());
            ContraUtils.log(TAG, "d", "Token refreshed");
        } catch (RetrofitError e) {
            ContraUtils.log(TAG, "e", e, "Token refresh failed");
            // Only an HTTP 401 clears the grant. A network error or any other status keeps the old
            // grant, so a later call can try again.
            if (e.getKind() == RetrofitError.Kind.HTTP && e.getResponse().getStatus() == 401) {
                prefs.clearGrant();
                setAuth(null);
            }
        } finally {
            mRefreshingToken = false;
        }
    }

    @Override
    public void refreshSettings() {
        // Asynchronous: a good answer replaces the stored settings, while a failure is only logged
        // and the old settings stay.
        mLanravoApi.getSettings(new Callback<SettingCell[]>() {
            @Override
            public void success(SettingCell[] settingCells, Response response) {
                LanravoPreferences.instance(mContext).updateSettings(settingCells);
            }

            @Override
            public void failure(RetrofitError error) {
                ContraUtils.log(TAG, "w", "Settings refresh failed: " + error.getMessage());
            }
        });
    }
}
