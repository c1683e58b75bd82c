/*
 * Keeps the application-wide Dagger component and a few lazily made helpers in static fields.
 * initDagger must run first: getComponent, getDeviceUtils and getDeepLinkUtil read sComponent with
 * no check, which is why Lanravo's activities call it at the top of onCreate. Activities report
 * themselves through registerDaggerActivity, and AppModule reads that weak reference whenever
 * something asks for the @Named("Current") Activity. Building a graph for a new application
 * context also drops the cached tracking and location helpers, so they are made again on next use.
 */
package com.lanravo;

import android.app.Activity;
import android.content.Context;

import com.lanravo.activity.AppDisabledActivity;
import com.lanravo.activity.DeepLinkDispatcherActivity;
import com.lanravo.activity.LoadingActivity;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoApi;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.tracking.CognitoTrackManager;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.LocationUtils;
import com.lanravo.util.deeplink.DeepLinkUtil;

import java.lang.ref.WeakReference;

import javax.inject.Named;
import javax.inject.Singleton;

import dagger.Provides;

/**
 * Builds the Dagger object graph once per application and hands out the single instances that
 * classes outside the graph use.
 */
public final class LanravoApplicationDelegate {

    private static Context sContext;
    private static AppComponent sComponent;
    /**
     * Weak, so a destroyed activity can still be collected. It is empty at start, so the provider
     * gives null before any activity registers.
     */
    private static WeakReference<Activity> sCurrentActivity = new WeakReference<>(null);
    private static CognitoTrackManager sCognitoTrackManager;
    private static LocationUtils sLocationUtils;

    public interface LanravoComponentInitializer<C, T> {
        void inject(C component, T instance);
    }

    @Singleton
    @dagger.Component(modules = AppModule.class)
    public interface AppComponent {
        LanravoControlCenter.Component.Builder controlCenterBuilder();

        DeepLinkDispatcherActivity.Component.Builder deepLinkActivityBuilder();

        AppDisabledActivity.Component.Builder appDisabledActivityBuilder();

        LoadingActivity.Component.Builder loadingActivityBuilder();

        void inject(HomeActivity homeActivity);

        void inject(WelcomeActivity welcomeActivity);

        ApiClient apiClient();

        LanravoReactNativeController reactController();

        PreferencesManager.LanravoManager lanravoManager();

        DeepLinkUtil deepLinkUtil();

        DeviceUtils deviceUtils();
    }

    @dagger.Module
    static class AppModule {
        private final Context mContext;

        AppModule(Context context) {
            mContext = context;
        }

        @Provides
        Context context() {
            return mContext;
        }

        @Provides
        @Named("Current")
        Activity currentActivity() {
            // Unscoped, so it is read on each injection and returns whichever activity registered
            // last, or null once that one has been collected.
            return sCurrentActivity.get();
        }

        @Provides
        LanravoApi lanravoApi(ApiClient apiClient) {
            // Comes from the singleton ApiClient, so every user of LanravoApi shares its client
            // and interceptor.
            return apiClient.getLanravoApi();
        }

        @Provides
        LanravoControlCenter controlCenter() {
            // The control center is a static singleton kept outside the graph. The graph hands out
            // what get() returns, which is also what Lanravo's static methods use.
            LanravoControlCenter.create(mContext);
            return LanravoControlCenter.get();
        }
    }

    private LanravoApplicationDelegate() {
    }

    /**
     * Builds the component from the application context; a new application gets a new graph.
     */
    public static synchronized void initDagger(Context context) {
        Context applicationContext = context.getApplicationContext();
        // The contexts are compared by identity. The same application keeps its graph, while a new
        // application object, such as each Robolectric test makes, gets a fresh one.
        if (sComponent == null || sContext != applicationContext) {
            sContext = applicationContext;
            sComponent = DaggerLanravoApplicationDelegate_AppComponent.builder()
                    .appModule(new AppModule(applicationContext))
                    .build();
            sLocationUtils = null;
            // Both helpers were made for the previous application, and clearing them makes the
            // getters build new ones.
            sCognitoTrackManager = null;
        }
    }

    public static AppComponent getComponent() {
        return sComponent;
    }

    public static Context getContext() {
        return sContext;
    }

    public static void registerDaggerActivity(Activity activity) {
        // LanravoInternalActivity calls this in onCreate, so the most recently created Lanravo
        // screen is the current one.
        sCurrentActivity = new WeakReference<>(activity);
    }

    public static synchronized CognitoTrackManager getCognitoTrackManager() {
        // Synchronized, so callers on different threads share one instance.
        if (sCognitoTrackManager == null) {
            sCognitoTrackManager = new CognitoTrackManager();
        }
        return sCognitoTrackManager;
    }

    public static synchronized LocationUtils getLocationUtils() {
        if (sLocationUtils == null) {
            // Built with sContext, so it needs initDagger to have run first.
            sLocationUtils = new LocationUtils(sContext);
        }
        return sLocationUtils;
    }

    public static DeviceUtils getDeviceUtils() {
        return sComponent.deviceUtils();
    }

    public static DeepLinkUtil getDeepLinkUtil() {
        return sComponent.deepLinkUtil();
    }
}
