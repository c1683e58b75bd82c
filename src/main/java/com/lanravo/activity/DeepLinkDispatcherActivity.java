/*
 * Receives a deep link intent, routes it, and always finishes in the finally block, whether it
 * returns early or throws. Links are dropped while a match is in progress when there is no
 * HomeActivity, or when the isUnity preference is set. An intent without EXTRA_DEEP_LINK that has
 * a data URI or the LANRAVO_LOCAL_NOTIFICATION flag goes to DeepLinkProcessor. It then goes to
 * DeepLinkUtil right away if the home screen exists; otherwise it is parked as DeepLinkUtil's
 * pending intent while the app or game is launched. An intent with EXTRA_DEEP_LINK only records
 * the link's host as DeepLinkUtil's pending host.
 */
package com.lanravo.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.lanravo.Lanravo;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.cloudgaming.DeepLinkProcessor;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.GameUtils;
import com.lanravo.util.deeplink.DeepLinkUtil;

import dagger.BindsInstance;
import dagger.Subcomponent;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Inject;
import javax.inject.Scope;

public class DeepLinkDispatcherActivity extends PassThroughActivity
        implements LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, DeepLinkDispatcherActivity> {
    /**
     * Extra key under which an {@link Intent} carries a deep link URL; its host is stored
     * as the pending deep link host.
     */
    public static final String EXTRA_DEEP_LINK = ".lanravo_deep_link";

    /**
     * Embed this {@link Boolean} value under the key
     * {@link DeepLinkDispatcherActivity#FROM_MOPUB} into the
     * extras of the {@link Intent} in order to allow the Lanravo SDK to close any MoPub ads that
     * are currently in view.
     */
    public static final String FROM_MOPUB = ".from_mopub";

    /**
     * The value in the incoming deep link that determines whether to
     * ignore the tutorial.
     */
    private static final String SKZ_DEEP_LINK_SKIP_FTUE = "skipFTUE";

    private static final String TAG = "DeepLinkDispatcherActivity";
    /**
     * Device event emitted to close any displayed ads.
     */
    private static final String TERMINATE_AD_DISPLAY = "LanravoTerminateAdDisplay";

    private Component mDeepLinkDispatcherActivityComponent;
    @Inject
    DeepLinkProcessor mCloudGamingDeepLinkProcessor;
    @Inject
    DeepLinkUtil mDeepLinkUtil;
    /**
     * Two preference stores: mPrefs supplies user state (getUser and whether the tutorial was
     * seen), and preferences supplies isUnity.
     */
    private LanravoUserPreferences mPrefs;
    private LanravoPreferences preferences;

    /**
     * Subcomponent built from the app component, with this activity bound as an instance and an
     * ActivityModule passed in.
     */
    @Subcomponent(modules = {ActivityModule.class})
    @DeepLinkDispatcherActivityScope
    public interface Component {
        @Subcomponent.Builder
        interface Builder {
            @BindsInstance
            Builder deepLinkActivity(DeepLinkDispatcherActivity deepLinkActivity);

            Builder activityModule(ActivityModule activityModule);

            Component build();
        }

        void inject(DeepLinkDispatcherActivity deepLinkDispatcherActivity);
    }

    @Scope
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @interface DeepLinkDispatcherActivityScope {
    }

    /**
     * Declares no bindings. It is an inner class, so inject creates it from the activity instance.
     */
    @dagger.Module
    public class ActivityModule {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LanravoApplicationDelegate.initDagger(this);
        // Injection comes before super.onCreate, so the processor and util are set before any
        // base-class setup.
        inject(LanravoApplicationDelegate.getComponent(), this);

        super.onCreate(savedInstanceState);

        mPrefs = LanravoUserPreferences.instance(this);
        preferences = LanravoPreferences.instance(this);

        // Any exception is caught and logged, and finish() in the finally block still runs.
        try {
            Intent intent = this.getIntent();

            ContraUtils.log(TAG, "d", "Is Match In Progress?: " + Lanravo.isMatchInProgress());

            // Leave the deep link unhandled while a match is in progress and no home screen exists.
            if (HomeActivity.getHomeActivity() == null && Lanravo.isMatchInProgress()) {
                ContraUtils.log(TAG, "d", "Home Activity is null and Lanravo Match is in Progress");
                return;
            }

            ContraUtils.log(TAG, "d", "Unity project?: " + preferences.isUnity());

            if (preferences.isUnity() && Lanravo.isMatchInProgress()) {
                ContraUtils.log(TAG, "d", "isUnity and Lanravo Match is in Progress");
                // Unity games with a match in progress don't handle the deep link here.
                return;
            }

            // Without EXTRA_DEEP_LINK, the intent is handled only if it has a data URI or
            // LANRAVO_LOCAL_NOTIFICATION is true. Otherwise nothing is done.
            if (intent == null || !intent.hasExtra(DeepLinkDispatcherActivity.EXTRA_DEEP_LINK)) {
                // Example: a notification intent with LANRAVO_LOCAL_NOTIFICATION true and no data
                // URI is still processed; an intent with neither is ignored apart from the finish.
                if (intent != null && (intent.getData() != null || intent.getBooleanExtra("LANRAVO_LOCAL_NOTIFICATION", false))) {
                    mCloudGamingDeepLinkProcessor.Process(this, intent, mPrefs, preferences);

                    if (HomeActivity.getHomeActivity() != null) {
                        // Before the tutorial is seen, only links whose data string contains
                        // "skipFTUE" reach DeepLinkUtil. After it is seen, every link does.
                        if (!mPrefs.hasSeenMatchStreamTutorial()) {
                            ContraUtils.log(TAG, "d", "Home Activity is not null and user has not yet seen match stream tutorial");
                            if (intent.getDataString() != null && intent.getDataString().contains(SKZ_DEEP_LINK_SKIP_FTUE)) {
                                mDeepLinkUtil.processDeepLinkIntent(intent);
                            }
                        } else {
                            ContraUtils.log(TAG, "d", "Deep Link Helper process deep link intent");
                            mDeepLinkUtil.processDeepLinkIntent(intent);
                        }
                    } else {
                        // The intent is parked only for a logged-in user, but the app or game
                        // launch below happens either way.
                        if (mPrefs.getUser() != null) {
                            ContraUtils.log(TAG, "d", "Home Activity is null. Store pending deep link intent");
                            mDeepLinkUtil.pendingDeepLinkIntent = intent;
                        }
                        // A non-null LoadingActivity means loading is already under way, so
                        // nothing new is started and the pending intent waits for it.
                        if (LoadingActivity.getInstance() == null) {
                            if (preferences.isUnity()) {
                                ComponentName componentName = GameUtils.getGameActivityComponent(this);
                                // Relaunches the game's own launcher activity with CLEAR_TOP and a
                                // flag telling it a deep link intent is pending.
                                Intent gameLaunchIntent = new Intent()
                                        .setComponent(componentName)
                                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                        .setAction(Intent.ACTION_MAIN)
                                        .addCategory(Intent.CATEGORY_LAUNCHER)
                                        .putExtra("com.lanravo.sdk.PENDING_DEEPLINK_INTENT_EXTRA", true);
                                ContextCompat.startActivity(this, gameLaunchIntent, null);
                                ContraUtils.log(TAG, "d", "Game splash in progress, deeplink will navigate after completion");
                            } else {
                                ContraUtils.log(TAG, "d", "Home and Loading Activity are null. Launch Lanravo");
                                Lanravo.launch(this);
                            }
                        } else {
                            ContraUtils.log(TAG, "d", "Loading activity in progress, deeplink will navigate after completion");
                        }
                    }
                }
            } else {
                // FROM_MOPUB is checked only by its presence; its Boolean value is never read.
                if (intent.hasExtra(FROM_MOPUB)) {
                    HomeActivity.emitRCTDeviceEvent(TERMINATE_AD_DISPLAY);
                }
                // Before the tutorial is seen, the ad-close event is still sent but no host is
                // recorded.
                if (!mPrefs.hasSeenMatchStreamTutorial()) {
                    return;
                }
                String linkParams = intent.getExtras().getString(EXTRA_DEEP_LINK);
                Uri uri = Uri.parse(linkParams);
                mDeepLinkUtil.pendingDeepLinkHost = uri.getHost();
            }

        } catch (Exception e) {
            Log.e("Deep links", "Invalid Intent", e);
        } finally {
            finish();
        }
    }

    @Override
    public void inject(LanravoApplicationDelegate.AppComponent appComponent, DeepLinkDispatcherActivity instance) {
        mDeepLinkDispatcherActivityComponent = appComponent.deepLinkActivityBuilder()
                .deepLinkActivity(instance)
                .activityModule(new ActivityModule())
                .build();

        mDeepLinkDispatcherActivityComponent.inject(this);
    }
}
