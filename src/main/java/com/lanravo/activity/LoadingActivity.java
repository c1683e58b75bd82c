/*
 * Runs the startup loading screen. It drives a fixed chain of setup steps: initial settings, user
 * creation when no grant is stored, OTA config, theme, bundle, image prefetch and ad units. It
 * then opens the welcome or home screen. When a step finishes, it posts the next step onto a
 * private HandlerThread, and ProgressBarController moves progress updates to the UI thread,
 * splitting the bar into the per-step ranges in ProgressSteps. Network failures share one retry
 * counter through shouldRetryStep, and most failures still go on to the next step rather than
 * stopping. setupLanravo is guarded by hasLaunchedLanravo, and the final launch waits until
 * loadFinished is set and the activity is resumed.
 */
package com.lanravo.activity;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanravo.R;
import com.lanravo.Lanravo;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.LanravoControlCenter;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.applovin.AppLovinManager;
import com.lanravo.fragment.LoadingFragment;
import com.lanravo.model.AppLovinAdUnits;
import com.lanravo.model.OTAConfig;
import com.lanravo.model.SettingCell;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.react.modules.ReactStyleManagerModule;
import com.lanravo.security.DeviceState;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.storage.FileUpdateFailedException;
import com.lanravo.storage.FileUpdateProgressReceiver;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.tracking.LanravoTrackingManager;
import com.lanravo.util.AbortObserver;
import com.lanravo.util.AppUtils;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.GameUtils;
import com.lanravo.util.ImagePrefetcher;
import com.lanravo.util.LanravoConstants;
import com.lanravo.util.LanravoStyleManager;
import com.lanravo.util.ViewUtils;
import com.squareup.picasso.Picasso;

import dagger.BindsInstance;
import dagger.Subcomponent;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Scope;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.SkillzError;
import retrofit.client.Response;

/**
 * Displays loading screen and performs setup operations
 */

@SuppressWarnings({"FieldCanBeLocal", "RedundantSuppression", "StaticMethodOnlyUsedInOneClass"})
public class LoadingActivity extends LanravoInternalActivity
        implements LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, LoadingActivity> {
    // Dagger scope for the loading subcomponent: a binding with this scope is created once per
    // built Component, and inject() builds a new Component on each call.
    @Scope
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @interface LoadingActivityScope {}

    // Subcomponent obtained from the app component's loadingActivityBuilder(); its builder binds
    // the activity instance and takes an ActivityModule before build() and inject().
    @LoadingActivityScope
    @Subcomponent(modules = { ActivityModule.class })
    public interface Component {
        void inject(LoadingActivity loadingActivity);

        @Subcomponent.Builder
        interface Builder {
            @BindsInstance
            Builder loadingActivity(LoadingActivity loadingActivity);

            Builder activityModule(ActivityModule module);

            Component build();
        }
    }

    // Empty module, but the builder's activityModule method requires an instance, so inject()
    // passes a new one.
    @dagger.Module
    public static class ActivityModule {
        // Needed for Dagger, no providers needed right now
    }

    /**
     * Specifies steps in preparing for SDK usage. See {@link #downloadOtaAndMoveToNextStep()}
     * and {@link ProgressBarController#incrementProgress(ProgressSteps, int)} for implementation
     */
    enum ProgressSteps {
        /**
         * Each constant is a range of bar percentages; start is the first value the step may show
         * and end is where the bar is slid when the step finishes or is skipped.
         */
        INITIAL_SETTINGS(0, 9), //Initial setting fetch with setupLanravo
        CREATE_USER(10, 19), //Creating a new user account if no user is logged in
        NEW_USER_SETTINGS(20, 29), //If new user, we redownload settings immediately after account creation
        OTA_CONFIG(30, 39), //The process of checking the config for the new bundle
        THEME(40, 49), //Step for downloading the theme
        OTA(50, 74), //Step for OTA bundle download
        IMAGES(75, 99); //Step for prefetching images with {@link ImagePrefetcher}

        final int start;
        final int end;
        /**
         * Used as the scale in incrementProgress: OTA gives 74 - 50 = 24, IMAGES gives 99 - 75 =
         * 24, and every other step gives 9.
         */
        final int duration;

        ProgressSteps(int start, int end) {
            this.start = start;
            this.end = end;
            duration = end - start;
        }
    }

    // Performs the theme, OTA bundle and image-list downloads and supplies the JSON string used
    // for image prefetching.
    @Inject
    LanravoReactNativeController mLanravoReactNativeController;

    @Inject
    public ImagePrefetcher mImagePrefetcher;

    @Inject
    public ApiClient mApiClient;

    @Inject
    public LanravoApi mLanravoApi;

    // Set in onCreate and cleared in onDestroy, so getInstance returns null when no instance has
    // been created or the last one has been destroyed.
    private static LoadingActivity mLoadingActivity;

    // One slow-progress tick: stepProgress moves the bar by one point per tick, and the post-load
    // launch delay is this times 10, i.e. 100 ms.
    private static final int QUICK_PROGRESS_TICK_MS = 10;

    // With retryCount starting at 0, shouldRetryStep answers yes at 0, 1 and 2 and no at 3, so a
    // failing step runs at most four times.
    private static final int MAX_RETRIES_PER_STEP = 3;

    private final String TAG = "LoadingActivity";

    private ProgressBarController progressBarController;

    //Handler on worker thread for completing loading activity tasks in an ordered fashion
    private HandlerThread loadingActivityHandlerThread;
    // Bound to loadingActivityHandlerThread's looper; each step posts the next one here instead of
    // calling it from the callback that just finished. The thread is quit in onDestroy, after
    // which posts no longer run.
    private Handler loadingActivityHandler;

    // Cleared in completeProgressBar; when set, onResume calls AppLovinManager.onDestroy after a
    // finished load.
    public boolean interstitialLoaded;
    // Set by completeProgressBar; once true, every onResume launches the next screen instead of
    // starting setup again.
    public boolean loadFinished;
    // True only between onResume and onPause, so completeProgressBar launches immediately only
    // while in the foreground.
    private boolean canLaunchNewActivity;
    // Stops setupLanravo from running twice; retrySetupLanravo clears it to force a fresh run.
    private boolean hasLaunchedLanravo = false;

    // One counter for all steps. It is reset when a step succeeds and when shouldRetryStep gives
    // up, so each step after that starts with the full retry budget.
    private int retryCount = 0;

    // True only after this session created an account, false when a user was already logged in;
    // shouldShowWelcomeActivity reads it.
    private boolean didCreateUser = false;

    // Set when WelcomeActivity returns with FAILED_SSO, so the welcome screen is not offered again
    // in this session.
    private boolean didAttemptSso = false;

    /**
     * Chain of steps to download dependencies async:
     * Initial Settings -> Checking OTA Config -> Downloading Theme -> Downloading Bundle ->
     * Downloading Images -> Prefetching Images -> Fetching Ad Units
     */
    private void downloadOtaAndMoveToNextStep() {
        // When no bundle download is needed, the bar is slid to OTA.end (74) and the image-list
        // step is posted to the worker thread.
        if (!shouldDownloadBundle()) {
            progressBarController.slowSetProgressBar(ProgressSteps.OTA.end);
            loadingActivityHandler.post(this::downloadImagePrefetchListAndMoveToNextStep);
            return;
        }

        mLanravoReactNativeController.updateOtaPackageWithProgress(new FileUpdateProgressReceiver(
                new FileUpdateProgressReceiver.Callback() {
                    @Override
                    public void onProgress(int progress) {
                        ContraUtils.log(TAG, "d", "OTA download progress " + progress);
                        // The received value is treated as a percentage of the OTA range: 50 gives
                        // 24 * 50 / 100 = 12, plus 50 = 62.
                        progressBarController.incrementProgress(ProgressSteps.OTA, progress);
                    }
                    @Override
                    public void onCompleted(boolean hasNewVersion) {
                        LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("OTA_VERSION_LOAD_COMPLETE");
                        // Success resets the shared counter so the image-list step gets its own
                        // retries.
                        retryCount = 0;
                        ContraUtils.log(TAG, "d", "OTA download completed");
                        downloadImagePrefetchListAndMoveToNextStep();
                    }

                    @Override
                    public void onError(Exception e) {
                        ContraUtils.log(TAG, "d", "OTA download error: " + e.getMessage());
                        // A retryable error restarts the whole bundle download while the budget
                        // lasts. Otherwise the chain goes straight to the image list, leaving the
                        // bar where the last progress update put it.
                        if(shouldRetryStep(e)) {
                            downloadOtaAndMoveToNextStep();
                        } else {
                            downloadImagePrefetchListAndMoveToNextStep();
                        }
                    }
                }));
    }

    // Theme step: downloads the theme with progress mapped into THEME's range, then always
    // continues to the bundle step, whether it succeeds, is skipped or fails.
    private void downloadThemeAndMoveToNextStep() {
        // If we don't want to download the theme, mimic theme download time with a set progress bar change
        if(!shouldDownloadTheme()) {
            progressBarController.slowSetProgressBar(ProgressSteps.THEME.end);
            loadingActivityHandler.post(this::downloadOtaAndMoveToNextStep);
            return;
        }

        mLanravoReactNativeController.updateThemeWithProgress(new FileUpdateProgressReceiver(
                new FileUpdateProgressReceiver.Callback() {
                    @Override
                    public void onProgress(int progress) {
                        ContraUtils.log(TAG, "d", "Theme download progress " + progress);
                        // Same percentage mapping as OTA, with integer division: 50 gives 9 * 50 /
                        // 100 = 4, plus 40 = 44.
                        progressBarController.incrementProgress(ProgressSteps.THEME, progress);
                    }
                    @Override
                    public void onCompleted(boolean hasNewVersion) {
                        LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("OTA_THEME_LOAD_COMPLETE");
                        ContraUtils.log(TAG, "d", "Theme download completed");
                        retryCount = 0;
                        downloadOtaAndMoveToNextStep();
                    }

                    @Override
                    public void onError(Exception e) {
                        ContraUtils.log(TAG, "d", "Theme download error: " + e.getMessage());
                        if(shouldRetryStep(e)) {
                            downloadThemeAndMoveToNextStep();
                        } else {
                            // Once retries are used up, the bar is slid to THEME.end (49) and the
                            // bundle step is posted, so a theme failure never stops loading.
                            progressBarController.slowSetProgressBar(ProgressSteps.THEME.end);
                            loadingActivityHandler.post(() -> downloadOtaAndMoveToNextStep());
                        }
                    }
                }));
    }

    // Image-list step: its onProgress is empty, so the bar does not move while the list downloads;
    // only the later prefetch advances it.
    private void downloadImagePrefetchListAndMoveToNextStep() {
        if(!shouldDownloadImages()) {
            // When images are disabled or bypassed, the bar is slid to IMAGES.end (99) and the
            // chain jumps directly to fetching ad units.
            progressBarController.slowSetProgressBar(ProgressSteps.IMAGES.end);
            loadingActivityHandler.post(this::getAdUnitsAndLaunch);
            return;
        }

        mLanravoReactNativeController.updateImagePrefetchListWithProgress(new FileUpdateProgressReceiver(
                new FileUpdateProgressReceiver.Callback() {
                    @Override
                    public void onProgress(int progress) {}

                    @Override
                    public void onCompleted(boolean hasNewVersion) {
                        ContraUtils.log(TAG, "d", "Image Prefetch List download completed");
                        retryCount = 0;
                        prefetchImagesAndMoveToNextStep();
                    }

                    @Override
                    public void onError(Exception e) {
                        ContraUtils.log(TAG, "e", "Image Prefetch List download error: " + e.getMessage());
                        if(shouldRetryStep(e)) {
                            downloadImagePrefetchListAndMoveToNextStep();
                        } else {
                            // When the list download fails for good, prefetching still runs with
                            // whatever JSON the controller returns.
                            prefetchImagesAndMoveToNextStep();
                        }
                    }
                }));
    }

    private void prefetchImagesAndMoveToNextStep() {
        // The prefetcher first reports how many images there are, then calls back once per image,
        // which drives the IMAGES range image by image.
        mImagePrefetcher.prefetchImages(mLanravoReactNativeController.getImagePrefetchJsonString(), this,
                new ImagePrefetcher.Callback() {
                    @Override
                    public void onInitialize(int totalImages) {
                        // Also resets the downloaded count to 0, so the per-image arithmetic
                        // starts at IMAGES.start.
                        progressBarController.setTotalImageCount(totalImages);
                    }

                    @Override
                    public void onImageDownloaded() {
                        // The amount is ignored for IMAGES; with 10 images, the third callback
                        // gives 3 * 24 / 10 = 7, plus 75 = 82.
                        progressBarController.incrementProgress(ProgressSteps.IMAGES, 0);
                    }

                    @Override
                    public void onCompletion() {
                        ContraUtils.log(TAG, "d", "Image prefetching success: ");
                        LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("OTA_IMAGE_LOAD_COMPLETE");
                        getAdUnitsAndLaunch();
                    }

                    @Override
                    public void onError(Exception e) {
                        // intentionally allow loading to continue on any error here
                        ContraUtils.log(TAG, "e"," Image prefetching failed: " + e.getMessage());
                        getAdUnitsAndLaunch();
                    }
                });
    }

    // Last step of the chain: success and failure both end in completeProgressBar, so a failed
    // ad-unit request never stops the launch.
    private void getAdUnitsAndLaunch() {
        mLanravoApi.getAdUnits(new LanravoCallback<AppLovinAdUnits[]>(this, false, false) {
            @Override
            public void success(AppLovinAdUnits[] appLovinAdUnits) {
                ContraUtils.log(TAG, "d", "AppLovin ad units fetched.");
                // The ad units are saved to preferences before AppLovin is initialized.
                LanravoPreferences.instance(LoadingActivity.this).updateAdUnits(appLovinAdUnits);

                // Now that we have the ad units, initialize AppLovin
                AppLovinManager.initializeAppLovinIfNeeded(LoadingActivity.this.getContext(), mLanravoReactNativeController);

                completeProgressBar();
            }

            @Override
            public void failure(SkillzError error) {
                ContraUtils.log(TAG, "d", "Error getting AppLovin settings: " + error.getMessage());
                completeProgressBar();
            }
        });
    }

    /**
     * Completes the progress bar once all setup steps are done and launches the next activity
     * if the activity is in the foreground.
     */
    private void completeProgressBar() {
        interstitialLoaded = false;

        // Jumps straight to 100; slow stepping stops at 99, so only this call shows full progress.
        progressBarController.setProgressBar(100);
        LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("OTA_COMPLETE");

        // Set before the foreground check, so if the activity is paused now, the next onResume
        // sees it and performs the launch.
        loadFinished = true;

        if(canLaunchNewActivity) {
            // Launches after 100 ms only while resumed; otherwise onResume launches once the
            // activity returns.
            new Handler().postDelayed(this::launchNextActivity, QUICK_PROGRESS_TICK_MS * 10);
        }
    }

    private boolean hasSeenFTUEMatchStreamTutorial() {
        return LanravoPreferences.instance(this).hasSeenFTUEMatchStreamTutorial();
    }

    // Does nothing on a destroyed activity. commitAllowingStateLoss lets the transaction commit
    // even after the state is saved, and the tag is the one onDestroy uses to find and remove the
    // fragment.
    private void setFragment(Fragment fragment) {
        if (isDestroyed()) {
            return;
        }

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.contents_container, fragment, "SKZ_LOADING_TIPS_FRAGMENT")
                .addToBackStack("tips")
                .commitAllowingStateLoss();
    }

    private void displayLoadingTipsIfEnabled() {
        // Tips appear only when the preference enables them and the FTUE match-stream tutorial has
        // not been seen.
        if (isLoadingTipsEnabled() && !hasSeenFTUEMatchStreamTutorial()) {
            setFragment(new LoadingFragment());
        }
    }

    private boolean isLoadingTipsEnabled() {
        return LanravoPreferences.instance(this).isLoadingTipsEnabled();
    }

    private boolean isUserLoggedIn() {
        // Being logged in means a grant is stored in preferences; this decides between fetching
        // OTA config and creating a new user.
        return LanravoPreferences.instance(this).getGrant() != null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Injection happens before super.onCreate, so the injected fields are already set while
        // the superclass's onCreate runs.
        LanravoApplicationDelegate.initDagger(this);
        inject(LanravoApplicationDelegate.getComponent(), this);

        super.onCreate(savedInstanceState);

        // Must come before setupBackground and ProgressBarController, which look up views in this
        // layout.
        setContentView(R.layout.fragment_loading_activity);

        setupBackground();

        // Each loader line is rendered from an HTML string resource and centred.
        ViewUtils.fromHtml(findViewById(R.id.loading_text_players),
                getResources().getString(R.string.skz_ota_loader_screen_text_players),
                Gravity.CENTER);
        ViewUtils.fromHtml(findViewById(R.id.loading_text_prizes),
                getResources().getString(R.string.skz_ota_loader_screen_text_prizes),
                Gravity.CENTER);
        ViewUtils.fromHtml(findViewById(R.id.loading_text_no_bots),
                getResources().getString(R.string.skz_ota_loader_screen_text_no_bots),
                Gravity.CENTER);

        // Creating the controller looks up the bar and its text view; starting at 0 also shows
        // "0%".
        progressBarController = new ProgressBarController(this);
        progressBarController.setProgressBar(0);
        // Keeps the screen on for as long as this loading window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ContraUtils.log(TAG, "d", "onCreate finished");
        LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("OTA_START");

        mLoadingActivity = this;

        // The worker thread is started here, but setup itself starts from onResume via
        // setupLanravo.
        loadingActivityHandlerThread = new HandlerThread("com.lanravo.LoadingActivityTasks");
        loadingActivityHandlerThread.start();
        loadingActivityHandler = new Handler(loadingActivityHandlerThread.getLooper());
    }

    // The styled background may be a Drawable, set directly, or a Uri, loaded with Picasso; any
    // other type leaves the image view unchanged.
    private void setupBackground() {
        ImageView backgroundImage = findViewById(R.id.loading_background_image);
        Object background = LanravoStyleManager.getBackground(this);
        if (background instanceof Drawable) {
            if (backgroundImage != null) backgroundImage.setBackground((Drawable) background);
        } else if (background instanceof Uri) {
            if (backgroundImage != null) Picasso.get().load((Uri) background).into(backgroundImage);
        }
        ImageView loadingOpacity = findViewById(R.id.loading_opacity);
        // The overlay is set to 75% opacity.
        loadingOpacity.setAlpha(0.75f);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // LOADING_OTA_FAILED_REQUEST is the request code launchErrorActivity uses. After those
        // results the SDK exits if allowed; otherwise setup is retried after 200 ms.
        if (requestCode == AppDisabledActivity.LOADING_OTA_FAILED_REQUEST
                || resultCode == AppDisabledActivity.SYSTEM_TIME_PROMPT_RESULT
                || requestCode == AppDisabledActivity.BINARY_DISABLED_ON_INTERCEPTOR_REQUEST) {

            if (LanravoPreferences.instance(this).isExitAllowed()) {
                GameUtils.exitLanravo(this);
            } else {
                new Handler().postDelayed(this::retrySetupLanravo, 200);
            }
        } else if (requestCode == WelcomeActivity.FAILED_SSO) {
            // FAILED_SSO is also the request code used when launching the next screen. Marking SSO
            // as attempted makes shouldShowWelcomeActivity false, so the relaunch goes to
            // HomeActivity unless there are startup variable errors.
            didAttemptSso = true;
            launchNextActivity();
        }
    }

    @Override
    public void onBackPressed() {
        // Sends the task to the background instead of finishing, so the activity and any steps in
        // progress are kept.
        moveTaskToBack(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mLoadingActivity = null;
        // quitSafely lets messages that are already due finish; steps posted afterwards are
        // dropped.
        loadingActivityHandlerThread.quitSafely();

        Fragment loadingTipsFragment = getSupportFragmentManager().findFragmentByTag("SKZ_LOADING_TIPS_FRAGMENT");
        if (loadingTipsFragment != null) {
            // Removes the loading tips fragment added by setFragment, which is found by the same
            // tag.
            getSupportFragmentManager().beginTransaction().remove(loadingTipsFragment).commit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Any completion while paused only sets loadFinished; the launch waits for onResume.
        canLaunchNewActivity = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        canLaunchNewActivity = true;

        // After loading, each resume launches after 100 ms; this is also how launching continues
        // after a permission prompt or after returning from another screen.
        if (loadFinished) {
            new Handler().postDelayed(this::launchNextActivity, QUICK_PROGRESS_TICK_MS * 10);
            if(interstitialLoaded) AppLovinManager.onDestroy();
            return;
        }

        ViewGroup container = findViewById(R.id.container);
        // Fades the container in only when it is fully transparent: over 300 ms, after a 500 ms
        // delay.
        if(container.getAlpha() == 0) {
            ObjectAnimator fadeInContainer = ObjectAnimator.ofFloat(container, "alpha",
                    1);
            fadeInContainer.setDuration(300).setStartDelay(500);
            fadeInContainer.start();
        }

        // setupLanravo is posted on every resume until loading finishes; the hasLaunchedLanravo
        // guard keeps it to one run.
        new Handler(Looper.getMainLooper()).postDelayed(this::setupLanravo, 200);
    }

    @Override
    public void inject(LanravoApplicationDelegate.AppComponent component, LoadingActivity activity) {
        // Builds a new subcomponent for this activity and fills its @Inject fields.
        component.loadingActivityBuilder()
                .loadingActivity(activity)
                .activityModule(new ActivityModule())
                .build()
                .inject(this);
    }

    private Context getContext() {
        return this;
    }

    private void retrySetupLanravo() {
        // The guard is cleared and the bar reset so setupLanravo starts again from zero.
        hasLaunchedLanravo = false;
        // Resetting the bar to 0 lets the slow-progress calls in the new run climb from the start
        // again.
        progressBarController.progressBar.setProgress(0);
        setupLanravo();
    }

    private void setupLanravo() {
        if (hasLaunchedLanravo) {
            return;
        }

        // The device state is assessed first, before the control centre is created and used.
        DeviceState.assess(LanravoPreferences.instance(this), this, false);

        // LanravoControlCenter.get() is called in initializeServicesAndPrefs and in the initialize
        // call below, so create must run first.
        LanravoControlCenter.create(this);

        // The first step below must run on the thread that calls setupLanravo, since
        // slowSetProgressBar and runOnUiThread are called from it.
        progressBarController.slowSetProgressBar(1);

        initializeServicesAndPrefs();

        LanravoControlCenter.get().initialize(this, new LanravoControlCenter.InitializationListener() {
            @Override
            public void onSuccess() {
                ContraUtils.log(TAG, "d", "Initial Settings Success");

                LanravoTrackingManager.initTracker(getApplicationContext());

                // A logged-in user skips the CREATE_USER and NEW_USER_SETTINGS ranges: the bar
                // slides to 9, then to 39 after the OTA config step.
                if(isUserLoggedIn()) {
                    ContraUtils.log(TAG, "d", "User is currently logged in, going to OTA download");
                    didCreateUser = false;
                    progressBarController.slowSetProgressBar(ProgressSteps.INITIAL_SETTINGS.end);
                    loadingActivityHandler.post(() -> fetchOtaConfig());
                } else {
                    ContraUtils.log(TAG, "d", "No user currently logged in, creating a new user account");
                    progressBarController.slowSetProgressBar(ProgressSteps.INITIAL_SETTINGS.end);
                    loadingActivityHandler.post(() -> createNewUser());
                }
            }

            @Override
            public void onError(String error, LanravoConstants.AppDisabledMode mode) {
                ContraUtils.log(TAG, "e", String.format("onError: %s", error));
                // The chain stops here; launchErrorActivity either opens the error screen, whose
                // result can retry setup, or returns without doing anything for two modes.
                launchErrorActivity(mode, error);
            }
        });

        // Set right after initialize is called rather than in its callback, so onResume posts that
        // arrive while settings are still loading return early.
        hasLaunchedLanravo = true;
    }

    private void fetchOtaConfig() {
        // During FTUE bypass, the config, theme, bundle and image steps are all skipped: the bar
        // slides to 99 and only ad units are fetched.
        if(shouldBypassStartupDownloadsForFTUE()) {
            progressBarController.slowSetProgressBar(ProgressSteps.IMAGES.end);
            loadingActivityHandler.post(this::getAdUnitsAndLaunch);
            return;
        }

        ContraUtils.log(TAG, "d", "Fetching OTA version config");
        mLanravoApi.getOTAVersionConfig(new Callback<OTAConfig>() {
            @Override
            public void success(OTAConfig otaConfig, Response response) {
                retryCount = 0;
                LanravoPreferences.instance(LoadingActivity.this).setOtaConfig(otaConfig);
                ContraUtils.log(TAG, "d", "OTA version config fetched, proceed to theme updates.");
                startOtaDownloads();
            }

            @Override
            public void failure(RetrofitError error) {
                ContraUtils.log(TAG, "w", "Failed to fetch OTA config: " + error.getMessage());
                // A failed config fetch still continues; the stored config is not replaced, and
                // retryCount is left as it was.
                startOtaDownloads();
            }
        });
    }

    private void startOtaDownloads() {
        // The bar is slid to OTA_CONFIG.end (39) before the theme step is posted to the worker
        // thread.
        progressBarController.slowSetProgressBar(ProgressSteps.OTA_CONFIG.end);
        loadingActivityHandler.post(this::downloadThemeAndMoveToNextStep);
    }

    private void checkInNewUser() {
        // requireNonNull throws if no user is stored, so this runs only after account creation.
        // The check-in result is only logged, and the chain does not wait for it.
        mApiClient.user().userCheckin(Objects.requireNonNull(LanravoUserPreferences.instance(this).getUser())
                .getId(), new UserApi.DummyRequest(), new LanravoCallback<Response>(null, false, false) {
            @Override
            public void success(Response o) {
                ContraUtils.log(TAG, "i", "userCheckin success");
            }

            @Override
            public void failure(SkillzError error) {
                ContraUtils.log(TAG, "e", "userCheckin failure: " + error.getMessage());
            }
        });
    }

    private void refetchSettingsForNewUser() {
        mLanravoApi.getSettings(new Callback<SettingCell[]>() {
            @Override
            public void success(SettingCell[] result, Response r) {
                ContraUtils.log(TAG, "d", "Successfully fetched settings for new user account");
                retryCount = 0;
                // The fresh settings are stored before fetchOtaConfig runs, so the download
                // decisions that follow read the new user's preferences.
                LanravoPreferences.instance(LoadingActivity.this).updateSettings(result);
                progressBarController.slowSetProgressBar(ProgressSteps.NEW_USER_SETTINGS.end);
                loadingActivityHandler.post(() -> fetchOtaConfig());
            }

            @Override
            public void failure(RetrofitError error) {
                ContraUtils.log(TAG, "d", "Error fetching settings for new user account: " + error.getMessage());
                if(shouldRetryStep(error)) {
                    refetchSettingsForNewUser();
                } else {
                    // If the settings cannot be fetched, loading still continues to the OTA config
                    // step with the settings already stored.
                    progressBarController.slowSetProgressBar(ProgressSteps.NEW_USER_SETTINGS.end);
                    loadingActivityHandler.post(() -> fetchOtaConfig());
                }
            }
        });
    }

    private void createNewUser() {
        // The account is created and logged in with createNewUserCallback deciding what happens
        // next.
        mApiClient.createUserAndLogIn(createNewUserCallback(), this);
    }

    // Protected, so a subclass can supply a different callback for account creation.
    protected LanravoCallback<?> createNewUserCallback() {
        return new LanravoCallback<Object>(this, false, false) {
            @Override
            public void success(Object o) {
                ContraUtils.log(TAG, "d", "Created new user account, fetching settings for pre-segmentation");
                didCreateUser = true;
                // A new account is marked as not having seen the FTUE, which lets
                // shouldBypassStartupDownloadsForFTUE skip startup downloads for it.
                LanravoUserPreferences.instance(LoadingActivity.this).setSeenFTUE(false);
                progressBarController.slowSetProgressBar(ProgressSteps.CREATE_USER.end);

                // Run the check-in and settings fetch on the worker thread
                loadingActivityHandler.post(() -> {
                    checkInNewUser();
                    refetchSettingsForNewUser();
                });
            }

            @Override
            public void failure(SkillzError error) {
                ContraUtils.log(TAG, "d", "Error creating new user account: " + error.getMessage());
                if(shouldRetryStep(error)) {
                    createNewUser();
                } else {
                    // Account creation is the one step with no fallback: when retries run out,
                    // setup stops and the no-network error screen opens without a message.
                    launchErrorActivity(LanravoConstants.AppDisabledMode.NO_NETWORK_MODE, null);
                }
            }
        };
    }

    /**
     * Launch the next activity after checking permissions. Requests storage permission
     * until granted or denied. Notification permission is only requested on
     * Android 13 and above.
     */
    private void launchNextActivity() {
        // Apply fine-grained styles retrieved from RN
        ReactStyleManagerModule.refreshStyles();

        ContraUtils.log(TAG, "d", "OTA complete");

        final LanravoPreferences preferences = LanravoPreferences.instance(this);
        // When a permission is requested, this returns without launching, and the callback only
        // records a denial. The next onResume with loadFinished calls this again, and by then the
        // permission is granted or flagged as denied, so it is not asked for twice.
        if (!mPermissions.hasPermission(WRITE_EXTERNAL_STORAGE) &&
                !preferences.hasDeniedPermission(WRITE_EXTERNAL_STORAGE)) {
            mPermissions.requestPermission(WRITE_EXTERNAL_STORAGE, (permission, success) -> {
                if (!success) {
                    preferences.setHasDeniedPermission(WRITE_EXTERNAL_STORAGE, true);
                }
            });
            return;
        }

        // Notification permission is requested only on API 33 and above, and only after the
        // storage check has passed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                !mPermissions.hasPermission(POST_NOTIFICATIONS) &&
                !preferences.hasDeniedPermission(POST_NOTIFICATIONS)) {
            mPermissions.requestPermission(POST_NOTIFICATIONS, (permission, success) -> {
                if (!success) {
                    preferences.setHasDeniedPermission(POST_NOTIFICATIONS, true);
                }
            });
            return;
        }

        finishLaunchingNextActivity();
    }

    // On each launch, this stores the current server URL, game ID and SDK version as the "last
    // known" values and clears saved orientation and play-tab category.
    private void handleLaunchPrefs(Activity activity) {
        LanravoPreferences prefs = LanravoPreferences.instance(activity);
        LanravoUserPreferences userPrefs = LanravoUserPreferences.instance(activity);
        prefs.setCurrentPresentationOrientation(null);
        prefs.setLastKnownServerUrl(prefs.getServerUrl());
        prefs.setLastKnownGameId(prefs.getGameId());
        prefs.setLastKnownVersionCode(AppUtils.SDK_VERSION);
        prefs.clearPlayTabLastSelectedCategory();
        // A skip-FTUE preference of "yes" in any letter case marks the FTUE as seen, which also
        // turns off the FTUE download bypass.
        if (prefs.getSkipFTUE().equalsIgnoreCase("YES")) {
            userPrefs.setSeenFTUE(true);
        }
    }

    private boolean shouldShowWelcomeActivity() {
        // True only for an unseen SSO prompt, at least one stored account, no earlier SSO attempt,
        // and a user who is new or was just created. For example, an existing logged-in user with
        // didCreateUser false gets false.
        final boolean seenSSO = mLanravoUserPreferences.hasSeenFTUESSO();
        final boolean hasAccounts = AccountAuthController.getInstance(this, true).getAccountCount() >= 1;
        return !seenSSO && hasAccounts && !didAttemptSso && (!isUserLoggedIn() || didCreateUser);
    }

    private void finishLaunchingNextActivity() {
        // A non-empty list of variable problems forces WelcomeActivity and is passed along as
        // STARTUP_ERRORS.
        final ArrayList<String> variables = AppUtils.checkVariables(this);
        final boolean emulated = AppUtils.isEmulator();

        Class<? extends Activity> next = HomeActivity.class;
        if (shouldShowWelcomeActivity() || variables.size() > 0) {
            next = WelcomeActivity.class;
        }
        final Intent nextIntent = new Intent(this, next);

        if (next == HomeActivity.class) {
            // Only the home screen is asked to check for a welcome-back message.
            nextIntent.putExtra("SHOULD_CHECK_WELCOME_BACK", true);
        }

        if (variables.size() > 0) {
            nextIntent.putStringArrayListExtra(WelcomeActivity.STARTUP_ERRORS, variables);
        }

        if (emulated) {
            nextIntent.putExtra(WelcomeActivity.EMULATOR_ERROR, "Emulated");
        }

        // LoadingActivity stays alive behind WelcomeActivity so it can receive the FAILED_SSO
        // result; for HomeActivity it finishes first.
        if (next != WelcomeActivity.class) {
            finish();
        }

        startActivityForResult(nextIntent, WelcomeActivity.FAILED_SSO);

        final Intent deepLink = getIntent();
        // The intent that started this activity is forwarded as a deep link only when the target
        // is HomeActivity.
        if (canProcessDeepLink(next, deepLink)) {
            LanravoControlCenter.get().processDeepLinkIntent(deepLink);
        }
    }

    private void launchErrorActivity(LanravoConstants.AppDisabledMode mode, String errorString) {
        // For these two modes nothing is opened from here, and since setup already set
        // hasLaunchedLanravo, no step runs after this.
        if (mode == LanravoConstants.AppDisabledMode.BINARY_DISABLED_MODE || mode == LanravoConstants.AppDisabledMode.INVALID_DEVICE_TIME) {
            return;
        }

        Intent intent = new Intent(this, AppDisabledActivity.class);
        // The mode is passed by its enum name; only INTEGRATION_ERROR also carries the error text.
        intent.putExtra(AppDisabledActivity.EXTRA_MODE, mode.name());

        if (mode == LanravoConstants.AppDisabledMode.INTEGRATION_ERROR) {
            intent.putExtra(AppDisabledActivity.EXTRA_INTEGRATION_ERROR_MESSAGE, errorString);
        }

        // onActivityResult handles this request code by exiting or retrying setup.
        startActivityForResult(intent, AppDisabledActivity.LOADING_OTA_FAILED_REQUEST, null);
    }

    public static boolean canProcessDeepLink(Class<?> launchTarget, Intent startingIntent) {
        // Matches the target by simple class name, ignoring case, and needs a non-null intent with
        // either a data URI or a "pushMessageBundle" extra.
        return launchTarget.getSimpleName().equalsIgnoreCase("HomeActivity") && startingIntent != null &&
                (startingIntent.getData() != null || startingIntent.hasExtra("pushMessageBundle"));
    }

    @Override
    public void navigateTo(Fragment fragment) {
        // Navigation requests are only logged; this screen never switches fragments this way.
        ContraUtils.log(TAG,"d",String.format("navigateTo(%s) -> NULL OP",fragment.getClass().getSimpleName()));
    }

    public static LoadingActivity getInstance() {
        return mLoadingActivity;
    }

    // Called from setupLanravo after LanravoControlCenter.create, which its last step in the first
    // block depends on.
    private void initializeServicesAndPrefs() {
        Lanravo.mIsLanravoActivityInForeground = true;
        LanravoTrackingManager.initTracker(getApplicationContext());
        handleLaunchPrefs(this);
        AbortObserver.getInstance().checkForAbortedStates(this);
        LanravoControlCenter.get().cancelUnfinishedGameNotification(this);

        // Environment and app-code-version checks run only when checkVariables reports no
        // problems.
        if (AppUtils.checkVariables(this).size() == 0) {
            //Call to validate SDK state
            AppUtils.checkEnvironment(this);
            AppUtils.checkAppCodeVersion(this);
        }

        //Report the previously stored orientation
        LanravoApplicationDelegate.getDeviceUtils().sendPreviousOrientation();
    }

    /**
     * We do not want to download images/bundle during the FTUE to ensure a smooth visual experience. This method returns
     * true iff the user has not seen the FTUE and startup downloads are to be bypassed for it.
     * @return whether the user has not seen the FTUE and the preferences require no loading of images / javascript
     */
    private boolean shouldBypassStartupDownloadsForFTUE() {
        LanravoUserPreferences userPrefs = LanravoUserPreferences.instance(this);
        LanravoPreferences prefs = LanravoPreferences.instance(this);

        // Both conditions are needed: a user who has already seen the FTUE never bypasses
        // downloads, whatever the preference says.
        return !userPrefs.hasSeenFTUE() && prefs.shouldBypassStartupDownloadsForFTUE();
    }

    private boolean shouldDownloadBundle() {
        LanravoPreferences prefs = LanravoPreferences.instance(this);

        boolean loadBundleEnabled = prefs.isOtaLoadBundleEnabled();
        boolean forcePackagedOtaBundle = prefs.shouldForcePackagedOtaBundle();
        // Config only demands a download when the flag is set and a bundle URL is present; a null
        // URL turns it off.
        boolean configRequiresDownload = prefs.isOtaConfigRequired() && prefs.getOtaConfigBundleUrl() != null;

        // The shell game always downloads the bundle when the static override bundle is in use.
        boolean shellGameTestBundle = getContext().getPackageName().contains("lanravo.android.shellgame")
                && prefs.useStaticOverrideBundle();

        // For example, with loading enabled and a config URL set, this returns true unless FTUE
        // bypass is active. Forcing the packaged bundle returns false in every case, including the
        // shell-game test case.
        return ((loadBundleEnabled && configRequiresDownload) || shellGameTestBundle)
                && !shouldBypassStartupDownloadsForFTUE() && !forcePackagedOtaBundle;
    }

    private boolean shouldDownloadImages() {
        // Images are downloaded only when enabled and FTUE bypass is off; shouldDownloadTheme
        // applies the same rule to the theme.
        return LanravoPreferences.instance(this).isOtaLoadImagesEnabled() && !shouldBypassStartupDownloadsForFTUE();
    }

    private boolean shouldDownloadTheme() {
        return LanravoPreferences.instance(this).isOtaLoadThemeEnabled() && !shouldBypassStartupDownloadsForFTUE();
    }

    private boolean shouldRetryStep(Exception e) {
        // Only Retrofit network errors, and file update failures with a code of 400 or more (such
        // as 404 or 503), count as retryable; anything else falls through immediately.
        boolean networkError = e instanceof RetrofitError
                && ((RetrofitError) e).getKind() == RetrofitError.Kind.NETWORK;
        //Nesting here so we do not always cast
        if(!networkError && e instanceof FileUpdateFailedException) {
            FileUpdateFailedException updateFailedException = (FileUpdateFailedException) e;

            if(updateFailedException.getCode() >= 400) {
                networkError = true;
            }
        }

        // For example, three retryable failures in a row raise the count to 3; the fourth gets
        // false, and the count goes back to 0.
        if(networkError && retryCount < MAX_RETRIES_PER_STEP) {
            retryCount++;
            return true;
        }

        retryCount = 0;
        return false;
    }

    @SuppressWarnings({"SizeReplaceableByIsEmpty", "ConstantConditions"})
    private static class ProgressBarController {
        private final LoadingActivity activity;
        private ProgressBar progressBar;
        private TextView progressText;
        // Set from the prefetcher's onInitialize; currentImageCount counts image callbacks since
        // then.
        private int totalImageCount;
        private int currentImageCount;

        ProgressBarController(LoadingActivity loadingActivity) {
            activity = loadingActivity;
            setupProgressBar();
        }

        private void incrementProgress(ProgressSteps step, int amount) {
            switch (step) {
                case OTA:
                    setProgressBar((((ProgressSteps.OTA.duration*amount)/100)+ProgressSteps.OTA.start));
                    break;
                case THEME:
                    setProgressBar((((ProgressSteps.THEME.duration*amount)/100)+ProgressSteps.THEME.start));
                    break;
                case IMAGES:
                    currentImageCount++;
                    setProgressBar((((currentImageCount*ProgressSteps.IMAGES.duration)/totalImageCount)+ProgressSteps.IMAGES.start));
                    break;
                case INITIAL_SETTINGS:
                    // The fixed steps ignore the amount and jump straight to their end value.
                    setProgressBar(ProgressSteps.INITIAL_SETTINGS.end);
                    break;
                case CREATE_USER:
                    setProgressBar(ProgressSteps.CREATE_USER.end);
                case NEW_USER_SETTINGS:
                    setProgressBar(ProgressSteps.NEW_USER_SETTINGS.end);
                    break;
                case OTA_CONFIG:
                    setProgressBar(ProgressSteps.OTA_CONFIG.end);
                    break;
            }
        }

        private void setProgressBar(final int progress) {
            activity.runOnUiThread(() -> {
                // Values outside 0 to 100 are ignored, so neither text nor bar changes for 101 or
                // -1.
                if (progress <= 100 && progress >= 0) {
                    progressBar.setProgress(progress);
                    progressText.setText(progress + "%");
                }
            });
        }

        private void setTotalImageCount(int imageCount) {
            totalImageCount = imageCount;
            currentImageCount = 0;
        }

        private void setupProgressBar() {
            progressText = activity.findViewById(R.id.loading_progress);
            progressBar = activity.findViewById(R.id.loading_progress_bar);

            // The bar is tinted with a fixed colour value when it is set up.
            progressBar.setProgressTintList(ColorStateList.valueOf(0xFFFFFFFF));
        }

        /**
         * Use to slowly set progress bar to a specific point/how quickly we want to hit 100
         */
        private void slowSetProgressBar(final int progressEnd) {
            // Safe to call from the worker thread: the loop runs on the main thread, one point
            // every 10 ms. For example, going from 0 towards 9 takes about ten ticks and ends at
            // 10.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //Create handler to assure this runs on the UI thread
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (stepProgress(progressEnd)) {
                                //Reenqueue loop if there's still progress to make
                                new Handler().postDelayed(this, QUICK_PROGRESS_TICK_MS);
                            }
                        }
                    }, QUICK_PROGRESS_TICK_MS);
                }
            });
        }

        /**
         * Quick method to increase progress by limiting end, loop, and increment
         */
        private boolean stepProgress(int progressEnd) {
            // Stops once the bar is past the target, so a lower target never moves it backwards.
            if(progressBar.getProgress() > progressEnd) {
                return false;
            }

            int newProgress = progressBar.getProgress()+1;
            // Stepping stops below 100; only setProgressBar(100) in completeProgressBar fills the
            // bar.
            if(newProgress >= 100) {
                return false;
            }

            progressBar.setProgress(newProgress);

            progressText.setText(newProgress + "%");

            return true;
        }
    }
}
