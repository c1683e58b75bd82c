/*
 * Acts as the SDK's single entry point: create stores one instance, get returns it, and initialize
 * must run before anything else because it sets the result listener, fills the injected fields and
 * starts the settings fetch. The settings fetch retries network failures and then reports either
 * success, after queued listeners run and stale React assets are released, or an error mode. Score
 * reporting starts from the current match in LanravoContext and branches by sync type before
 * ending in submitScore, which submits or aborts through ReportScoreManager. Reported results
 * reach the React layer as JSON on the "DisplayMatchResults" event, and several fields are shared
 * between these asynchronous steps.
 */
package com.lanravo;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.gson.GsonBuilder;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.LanravoApi;
import com.lanravo.context.LanravoContext;
import com.lanravo.model.Match;
import com.lanravo.model.SettingCell;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.progression.internal.Progression;
import com.lanravo.push.local.LocalNotificationReceiver;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.security.ReportScoreManager;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.sync.YojimboSyncBridge;
import com.lanravo.util.AbortObserver;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.IntegrationVerification;
import com.lanravo.util.ReplayUtil;
import com.lanravo.util.LanravoConstants;
import com.lanravo.util.deeplink.DeepLinkUtil;

import dagger.BindsInstance;
import dagger.Subcomponent;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Scope;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * This class is the out facing API for lanravo.  All the public functions for the Lanravo SDK should
 * initialize with this class
 */
public final class LanravoControlCenter implements
        LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, LanravoControlCenter> {

    private static final String TAG                       = "LANRAVO_CONTROL_CENTER";
    /**
     * Interval between sync score polls and between the waits in handleSyncPLOWTransition.
     */
    private static final int    LOADING_DELAY_MS          = 500;
    /**
     * With 2, one failure chain runs fetchSettings at most three times: the first call plus two
     * retries.
     */
    private static final int    MAX_FETCH_SETTINGS_RETRIES = 2;
    /**
     * Delay before a settings retry, and also before emitting stored results in
     * checkSubmittedScoreAndReturnToLanravo.
     */
    private static final int    RETRY_SETTINGS_DELAY_MS   = 1000;

    private Context mContext;
    /**
     * Set to true only in onSettingsSuccess and never reset here; hasLaunchRequirements returns
     * it.
     */
    private boolean settingsCallCompleted = false;

    /**
     * Listeners wait here until a settings fetch succeeds, then each runs once and the list is
     * cleared.
     */
    private List<RequiredSetupListener> mRequirementsListeners;

    /**
     * Cleared when a sync score report starts and set once ReportScoreManager reports scores;
     * handleSyncPLOWTransition waits on it.
     */
    private boolean mHasFinishedPollingSyncScores = false;
    /**
     * Counts retries in the current failure chain and is reset to 0 when the chain gives up.
     */
    private int fetchSettingsRetryCount = 0;
    /**
     * Set by initialize; both settings outcomes call it, so initialize must run before any fetch.
     */
    private InitializationListener callbackListener;

    /**
     * The injected fields stay null until inject runs the subcomponent from initialize.
     */
    @Inject
    ReportScoreManager mReportScoreManager;

    @Inject
    PreferencesManager.LanravoManager mLanravoPreferences;

    @Inject
    LanravoReactNativeController mReactController;
    
    @Inject
    LanravoApi mLanravoApi;

    @Inject
    DeviceUtils mDeviceUtils;
    
    @Inject
    DeepLinkUtil mDeepLinkUtil;

    @Inject
    IntegrationVerification mIntegration;
    
    @Inject
    @Named("Current")
    Provider<Activity> mActivity;

    /**
     * Built in inject from the app component, with this instance bound into it.
     */
    private Component mControlCenterComponent;

    /**
     * Written only by create; get returns null until then.
     */
    private static LanravoControlCenter mControlCenter;

    /**
     * Shared listener for non-synced matches and the final step for synced ones. A null score
     * dictionary is only logged, and results are emitted only when isResultDisplayed is true.
     */
    private final ReportScoreManager.ReportScoreListener mReportScoreListener = new ReportScoreManager.ReportScoreListener() {
        @Override
        public void onReportResult(HashMap scoreDict, boolean isResultDisplayed) {
            if (scoreDict == null) {
                ContraUtils.log(TAG, "d", "SubmitScore for Match Failed: null");
            } else {
                if (isResultDisplayed) {
                    // Pass the reported match results on to be displayed
                    String json = new GsonBuilder().serializeNulls().create().toJson(scoreDict);
                    emitDisplayMatchResults(json);
                }
            }
        }

    };


    //Singleton design pattern
    private LanravoControlCenter(Context context) {
        // Only create calls this; the listener list must exist before addRequirementsListener is
        // used.
        mContext = context;
        mRequirementsListeners = new ArrayList<>();
        PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Creates a Lanravo Control Center instance for use in the launching of
     * Lanravo matches and the callbacks that come back from such launches.
     * @param context NULL context is not allowed.
     */
    public static void create(Context context) {
        // Later calls keep the first instance and ignore their context.
        if (mControlCenter == null) {
            mControlCenter = new LanravoControlCenter(context);
        }
    }

    private void emitDisplayMatchResults(String results) {
        mReactController.emit("DisplayMatchResults", results);
    }

    private void fetchSettings() {

        // Call the setting API
        mLanravoApi.getSettings(new Callback<SettingCell[]>() {
            @Override
            public void success(SettingCell[] settingCells, Response response) {
                onSettingsSuccess(settingCells);
            }

            @Override
            public void failure(RetrofitError error) {
                ContraUtils.log(TAG, "e", String.format(Locale.getDefault(),
                        "Error getting Game Settings: msg: %s, response: %s, url: %s, successType: %s, cause: %s",
                        error.getMessage(),
                        error.getResponse(),
                        error.getUrl(),
                        error.getSuccessType(),
                        error.getCause()));

                
                // 403 is treated as app disabled and 401 as an invalid token, and neither is
                // retried. Any other failure is retried only when Retrofit classes it as a NETWORK
                // error, so an HTTP 500 or a conversion error fails at once.
                if (error.getResponse() != null && error.getResponse().getStatus() == 403){
                    onSettingsFailure(true, false, false);
                }else if (error.getResponse() != null && error.getResponse().getStatus() == 401){
                    onSettingsFailure(false, false, true);
                }else {
                    onSettingsFailure(false, error.getKind() == RetrofitError.Kind.NETWORK, false);
                }

            }
        });
    }

    public static LanravoControlCenter get() {
        return mControlCenter;
    }

    /**
     * Synced matches get a fresh listener that waits for sync score polling; all other matches
     * share mReportScoreListener.
     */
    private ReportScoreManager.ReportScoreListener getReportScoreListener(Boolean isSyncedMatch, boolean shouldWarnPlayer) {
        if (isSyncedMatch) {
            return new ReportScoreManager.ReportScoreListener() {
                @Override
                public void onReportResult(HashMap scoreDict, boolean isResultDisplayed) {
                    handleSyncPLOWTransition(scoreDict, isResultDisplayed);
                }
            };
        } else {
            return mReportScoreListener;
        }
    }

    private void handleMatchCompleted(Activity activity, BigDecimal score, ReportScoreManager.ReportScoreListener listener) {
        // The bridge runs this callback later. It replays the same score and listener through
        // displayTournamentResultsWithScore, which shows results and passes no
        // LanravoScoreCallback.
        YojimboSyncBridge.handleMatchCompleted(() -> displayTournamentResultsWithScore(activity, score, listener));
    }

    /**
     * A non-null result is rechecked every 500 ms on the main looper until polling has finished. A
     * null result passes straight through so the failure is logged at once.
     */
    private void handleSyncPLOWTransition(HashMap scoreDict, boolean isResultDisplayed) {
        // wait until sync score polling has finished before continuing to PLOW
        if (scoreDict != null && !mHasFinishedPollingSyncScores) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> handleSyncPLOWTransition(scoreDict, isResultDisplayed), LOADING_DELAY_MS);
        } else {
            mReportScoreListener.onReportResult(scoreDict, isResultDisplayed);
        }
    }

    /**
     * Only disconnects when the current match uses Lanravo server sync.
     */
    private void handleSyncShutdown() {
        if (shouldMakeYojimboCall()) {
            ContraUtils.log(TAG, "d", "Lanravo received match completion. Shutting down yojimbo...");
            YojimboSyncBridge.disconnectClient();
        }
    }

    private boolean isSyncTournamentPending() {
        Tournament currentTournament = LanravoContext.getCurrentTournament();
        Match currentMatch = LanravoContext.getCurrentMatch();
        // Pending only while a tournament exists, the match uses Lanravo server sync, and the
        // tournament's sync is not completed.
        return currentTournament != null && currentMatch.isLanravoServerSync() && !currentTournament.isSyncCompleted();
    }

    /**
     * Example: with two network failures in a row, the count goes 0→1 and 1→2 with a 1000 ms retry
     * each time, and the third failure sees 2 < 2 false, resets to 0 and reports NO_NETWORK_MODE.
     * A 401 clears the grant and then reports NO_NETWORK_MODE, because neither isRetry nor
     * isAppDisabled is set.
     */
    private void onSettingsFailure(boolean isAppDisabled, boolean isRetry, boolean isInvalidToken) {
        //If there is a failure and we want to retry for argument sake
        //Check if settings has already been retried or the app is disabled; if not retry again

        if(isInvalidToken) {
            LanravoPreferences.instance(mContext).clearGrant();
        }

        if (isRetry && !isAppDisabled && fetchSettingsRetryCount < MAX_FETCH_SETTINGS_RETRIES) {

            fetchSettingsRetryCount += 1;

            ContraUtils.log(TAG, "w",
                    "Settings call failed, retrying. Retry count: " + fetchSettingsRetryCount);
            // new Handler() binds to the Looper of the thread running this callback.
            new Handler().postDelayed(this::retryFetchSettings, RETRY_SETTINGS_DELAY_MS);
        } else {
            //Reset retry counter
            fetchSettingsRetryCount = 0;

            LanravoConstants.AppDisabledMode disabledMode = isAppDisabled
                    ? LanravoConstants.AppDisabledMode.BINARY_DISABLED_MODE
                    : LanravoConstants.AppDisabledMode.NO_NETWORK_MODE;
            callbackListener.onError("Settings call failed.", disabledMode);
        }
    }

    private void onSettingsSuccess(SettingCell[] settingCells) {
        // Listeners run once the new settings are stored and settingsCallCompleted is set, so
        // inside onRequirementsComplete, hasLaunchRequirements is true.
        mLanravoPreferences.updateSettings(settingCells);
        settingsCallCompleted = true;
        updateRequirementsListeners();
        prepareSDK();

        // The caller hears of success only after queued listeners have run and stale assets are
        // released.
        callbackListener.onSuccess();
    }
    
    /**
     * Each call either ends polling, by notifying the listener and setting the flag, or asks for
     * sync scores again and schedules itself on the same handler after 500 ms. It repeats until
     * scores are reported.
     */
    private void pollSyncScores(Handler handler, Activity activity, ReportScoreManager.ReportScoreListener listener) {
        if (mReportScoreManager.areScoresReported()) {
            listener.onScoresReported();
            mHasFinishedPollingSyncScores = true;
        } else {
            mReportScoreManager.fetchSyncScores(activity);
            handler.postDelayed(() -> pollSyncScores(handler, activity, listener), LOADING_DELAY_MS);
        }
    }
    
    private void prepareSDK() {
        // Release stale React assets
        mReactController.releaseStaleAssets();
    }

    /**
     * The listener is told scores are reported right after the submit call and does not wait for
     * the server response.
     */
    private void reportAsyncScore(Activity activity,
                                  BigDecimal score,
                                  ReportScoreManager.ReportScoreListener listener,
                                  LanravoScoreCallback lanravoScoreCallback,
                                  boolean shouldWarnPlayer) {
        submitScore(activity, score, null, LOADING_DELAY_MS, lanravoScoreCallback, shouldWarnPlayer);
        listener.onScoresReported();
    }

    /**
     * A bot match always passes no score callback and warns the player.
     */
    private void reportBotMatchScores(Activity activity,
                                      BigDecimal score,
                                      BigDecimal botScore,
                                      ReportScoreManager.ReportScoreListener listener) {
        submitScore(activity, score, botScore, LOADING_DELAY_MS, null, true);
        listener.onScoresReported();
    }

    /**
     * Custom-server sync matches report the same way as async ones.
     */
    private void reportCustomServerSyncScore(Activity activity,
                                             BigDecimal score,
                                             ReportScoreManager.ReportScoreListener listener,
                                             LanravoScoreCallback lanravoScoreCallback,
                                             boolean shouldWarnPlayer) {
        reportAsyncScore(activity, score, listener, lanravoScoreCallback, shouldWarnPlayer);
    }
    
    /**
     * While the tournament's sync is still pending, reporting is handed to the Yojimbo bridge,
     * which later replays it through displayTournamentResultsWithScore. Otherwise the client is
     * shut down, the score is submitted, and polling decides when the listener runs.
     */
    private void reportSyncScore(Activity activity,
                                 BigDecimal score,
                                 ReportScoreManager.ReportScoreListener listener,
                                 LanravoScoreCallback lanravoScoreCallback,
                                 boolean shouldWarnPlayer) {
        if (isSyncTournamentPending()) {
            handleMatchCompleted(activity, score, listener);
        } else {
            handleSyncShutdown();
            
            submitScore(activity, score, shouldWarnPlayer);
            
            // Cleared before polling starts so handleSyncPLOWTransition waits for this round and
            // not an earlier one.
            mHasFinishedPollingSyncScores = false;
            pollSyncScores(new Handler(Looper.getMainLooper()), activity, listener);
        }
    }

    private void reportTournamentResultInternal(Activity activity,
                                                BigDecimal score,
                                                ReportScoreManager.ReportScoreListener listener,
                                                LanravoScoreCallback lanravoScoreCallback,
                                                boolean shouldWarnPlayer) {
        Match currentMatch = LanravoContext.getCurrentMatch();
        // With no current match nothing is submitted and the listener is never called.
        if (currentMatch != null) {
            // Submit the score!
            if (currentMatch.isLanravoServerSync()) {
                reportSyncScore(activity, score, listener, lanravoScoreCallback, shouldWarnPlayer);
            } else if (currentMatch.isCustomServerSync()) {
                reportCustomServerSyncScore(activity, score, listener, lanravoScoreCallback, shouldWarnPlayer);
            } else {
                reportAsyncScore(activity, score, listener, lanravoScoreCallback, shouldWarnPlayer);
            }
        }
    }

    private void requiredSetup() {
        fetchSettings();
    }

    private boolean shouldMakeYojimboCall() {
        Match currentMatch = LanravoContext.getCurrentMatch();
        return currentMatch != null && currentMatch.isLanravoServerSync();
    }

    private void submitScore(Activity activity,
                             BigDecimal score,
                             boolean shouldWarnPlayer) {
        // Abort type 0, with no bot score and no score callback.
        submitScore(activity, score, 0, shouldWarnPlayer);
    }
    
    /**
     * A listener added after a successful fetch is not run until another fetch succeeds, because
     * it is only reached through this method.
     */
    private void updateRequirementsListeners() {
        for (RequiredSetupListener listener : mRequirementsListeners) {
            listener.onRequirementsComplete();
        }
        mRequirementsListeners.clear();
    }

    public interface RequiredSetupListener {
        void onRequirementsComplete();
    }

    public void addRequirementsListener(RequiredSetupListener listener) {
        mRequirementsListeners.add(listener);
    }

    /**
     * Cancels the scheduled unfinished game notification.
     * @param context the activity used to build the notification intent
     */
    public void cancelUnfinishedGameNotification(Activity context) {
        // AlarmManager.cancel removes alarms whose PendingIntent matches this intent and request
        // code 7.
        Intent notificationIntent = new Intent(context, LocalNotificationReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                7, notificationIntent,
                PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Check if the score for the provided match id has been successfully submitted.  If so, send the user back to
     * Lanravo and display the PLOW.
     * @param context the current {@link Activity} the user is on
     * @param matchId the id of the match that should be checked
     * @return true if the PLOW is being shown.  False if no score exists for the provided match id
     */
    boolean checkSubmittedScoreAndReturnToLanravo(Activity context, String matchId) {
        // After the home activity starts, the last reported match JSON is emitted 1000 ms later on
        // the main looper.
        if (hasSubmittedScoreForMatch(matchId)) {
            returnToLanravo(context, true, () ->
                new Handler(Looper.getMainLooper()).postDelayed(
                    () -> emitDisplayMatchResults(this.mLanravoPreferences.getLastReportedMatchJson()),
                        RETRY_SETTINGS_DELAY_MS));
            return true;
        }
        ContraUtils.log(TAG, "e", "Provided match id has no score submitted, please submit score before calling this");
        return false;
    }

    void displayTournamentResultsWithScore(Activity activity, BigDecimal score, ReportScoreManager.ReportScoreListener listener) {
        // Always warns the player and passes no score callback.
        reportTournamentResultInternal(activity, score, listener, null, true);
    }

    /**
     * Stop replay, clear match, cancel the unfinished game notification and restore the orientation
     */
    void executeGameCleanup(Activity activity) {
        // Stop replay in case it's active
        ReplayUtil.stopReplay();

        // The match is cleared before the notification is cancelled and the orientation restored.
        LanravoContext.clearCurrentMatch();
        cancelUnfinishedGameNotification(activity);

        // Send app back to original orientation after match is over
        mDeviceUtils.sendPreviousOrientation();
    }
    
    public boolean hasLaunchRequirements() {
        return settingsCallCompleted;
    }

    /**
     * Check the internal data to see if a score for the provided match id has been submitted or not
     * @param matchId the id of the match you want to check
     * @return true if the match has already been submitted to the Lanravo Server
     */
    boolean hasSubmittedScoreForMatch(String matchId) {
        // matchId must not be null, since equals is called on it; only the last reported match id
        // is stored, so earlier submitted matches return false.
        return matchId.equals(mLanravoPreferences.getLastReportedMatchId());
    }

    /**
     * Initializes the Lanravo SDK
     * - check settings
     * - update settings
     * - prepare SDK
     */
    public void initialize(Activity activity, InitializationListener listener) {
        // Stored first, because verify and the settings callbacks report through this listener.
        callbackListener = listener;

        LanravoApplicationDelegate.initDagger(activity);

        // Injection must come before verify, since mIntegration is one of the injected fields.
        mControlCenter.inject(LanravoApplicationDelegate.getComponent(), mControlCenter);
        
        // When verification fails, settings are never fetched and hasLaunchRequirements stays
        // false.
        if (!mIntegration.verify(listener)) {
            return;
        }
        
        requiredSetup();
    }
    
    @Override
    public void inject(LanravoApplicationDelegate.AppComponent appComponent, LanravoControlCenter lanravoControlCenter) {
        

        // The builder binds this instance to the subcomponent, and inject then fills the @Inject
        // fields.
        mControlCenterComponent = appComponent.controlCenterBuilder()
                     .controlCenter(lanravoControlCenter)
                     .controlModule(new ControlModule())
                     .build();

        mControlCenterComponent.inject(this);
    }

    /**
     * Check for deep links and add them to a queue that Lanravo can read when it launches
     * @param intent the intent from the Activity that the deep link started on
     */
    public void processDeepLinkIntent(Intent intent) {
        mDeepLinkUtil.processDeepLinkIntent(intent);
    }

    void registerActivity(Activity activity) {
        LanravoApplicationDelegate.registerDaggerActivity(activity);
    }

    void reportScoreWithBot(Activity activity,
                            BigDecimal score,
                            BigDecimal botScore,
                            ReportScoreManager.ReportScoreListener listener) {
        // With no current match the bot scores are not reported and the listener is not called.
        if (LanravoContext.getCurrentMatch() != null) {
            reportBotMatchScores(activity, score, botScore, listener);
        }
    }

    /**
     * Fetches again without changing fetchSettingsRetryCount.
     */
    public void retryFetchSettings() {
        fetchSettings();
    }
    
    /**
     * useReportingResult selects plow_type 123 with the current match attached, or plow_type 111
     * without it. The activity is started on the UI thread with a fade, and the callback runs just
     * after the start call.
     */
    void returnToLanravo(Activity activity, boolean useReportingResult, Runnable callback) {
        Intent intent = new Intent(activity, HomeActivity.class);
        // This class loader is used when the extras, including the match, are unpacked.
        intent.setExtrasClassLoader(Thread.currentThread().getContextClassLoader());
        if (useReportingResult) {
            intent.putExtra("plow_type", 123);
            intent.putExtra("plow_match", LanravoContext.getCurrentMatch());
        } else {
            intent.putExtra("plow_type", 111);
        }
        activity.runOnUiThread(() -> {
            activity.startActivityForResult(intent, 2455);
            activity.overridePendingTransition(androidx.appcompat.R.anim.abc_fade_in, androidx.appcompat.R.anim.abc_fade_out);
            if (callback != null) {
                callback.run();
            }
        });
    }

    void returnToLanravoFromNonMatch(Activity activity) {
        LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("RETURN_TO_LANRAVO_NOT_IN_MATCH", null,null);
        // The callback runs once the home activity has been started.
        returnToLanravo(activity, false, () -> Progression.setViewingProgressionRoom(false));
    }

    void submitScoreWithoutPlow(Activity activity, BigDecimal score, ReportScoreManager.ReportScoreListener listener, LanravoScoreCallback lanravoScoreCallback) {
        // Same routing as displayTournamentResultsWithScore, but it passes the caller's score
        // callback and does not warn the player.
        reportTournamentResultInternal(activity, score, listener, lanravoScoreCallback, false);
    }

    private void submitScore(Activity activity,
                             BigDecimal score,
                             int abortType,
                             boolean shouldWarnPlayer) {
        submitScore(activity, score, null, abortType, null, shouldWarnPlayer);
    }

    private void submitScore(Activity activity,
                                BigDecimal score,
                                BigDecimal botScore,
                                int abortType,
                                LanravoScoreCallback lanravoScoreCallback,
                                boolean shouldWarnPlayer){

        // Nothing is submitted unless both a current match and a stored user exist. A null score
        // turns the call into an abort, which carries the abnormal abort type from AbortObserver.
        Match currentMatch = LanravoContext.getCurrentMatch();
        User currentUser = LanravoUserPreferences.instance(activity).getUser();
        if (currentMatch != null && currentUser != null) {
            // Handle the appropriate callback
            ReportScoreManager.ReportScoreListener listener = getReportScoreListener(currentMatch.isLanravoServerSync(), shouldWarnPlayer);

            if (score != null) {
                // Have score value: submit normally
                mReportScoreManager.submit(currentUser, currentMatch, score, botScore, listener, lanravoScoreCallback, abortType, shouldWarnPlayer);
            } else {
                // Don't have score value: abort
                mReportScoreManager.abort(currentUser, currentMatch, botScore, listener, abortType, AbortObserver.getInstance().getAbnormalAbortType(), shouldWarnPlayer);
            }
        }
    }

    /**
     * initialize reports its result here, through onSettingsSuccess or onSettingsFailure.
     */
    public interface InitializationListener {
        void onSuccess();
        void onError(String errorMessage, LanravoConstants.AppDisabledMode disabledMode);
    }

    @dagger.Module
    class ControlModule {}

    @Scope
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @interface ControlCenterScope {}

    /**
     * Scoped subcomponent whose only job is injecting the control center's fields.
     */
    @ControlCenterScope
    @Subcomponent(modules = ControlModule.class)
    public interface Component {

        @Subcomponent.Builder
        public interface Builder{
            @BindsInstance Builder controlCenter(LanravoControlCenter controlCenter);
            Builder controlModule(ControlModule module);
            Component build();
        }

        void inject(LanravoControlCenter controlCenter);
    }
}
