/*
 * Lazily creates one ReactInstanceManager, mounts it in the current activity and emits events to
 * it. Each OTA update reads its URL from LanravoPreferences, downloads on a single background
 * thread, rewrites the file only when the bytes differ, and records the URL under the file name in
 * DOWNLOADS_PREFS. releaseStaleAssets compares that record with the current config.
 */
package com.lanravo.react;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ViewGroup;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.lanravo.R;
import com.lanravo.api.LanravoInterceptor;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.storage.FileUpdateFailedException;
import com.lanravo.storage.FileUpdateProgressReceiver;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.ContraUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Okio;

/**
 * Owns the React instance and its root view, and downloads the OTA files (bundle, theme, image
 * prefetch list) that the stored OTA config names into the app's files.
 */
@Singleton
public class LanravoReactNativeController {
    private static final String TAG = "LanravoReactNativeController";
    public static final String BUNDLE_FILE = "lanravo.bundle";
    public static final String THEME_FILE = "theme.json";
    public static final String IMAGE_PREFETCH_FILE = "image_prefetch.json";
    // file name -> the URL it was downloaded from
    private static final String DOWNLOADS_PREFS = "lanravo_ota_downloads";

    private final Context mContext;
    private final Provider<Activity> mActivity;
    /**
     * A single thread runs downloads in request order, so two downloads never write files or the
     * record at the same time.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final OkHttpClient mClient = new OkHttpClient.Builder()
            .addInterceptor(new LanravoInterceptor.Creator().create())
            .build();
    private ReactInstanceManager mReactInstanceManager;

    @Inject
    public LanravoReactNativeController(Context context, @Named("Current") Provider<Activity> activity) {
        mContext = context;
        mActivity = activity;
    }

    /**
     * synchronized so that concurrent first calls build only one manager. The LanravoModule
     * created alongside it becomes what LanravoModule.getInstance() returns.
     */
    public synchronized ReactInstanceManager getReactInstanceManager() {
        if (mReactInstanceManager == null) {
            mReactInstanceManager = new ReactInstanceManager(mContext, new LanravoInterceptor.Creator());
            new LanravoModule();
        }
        return mReactInstanceManager;
    }

    /**
     * Touches views, so it runs on the activity's main thread and needs a layout with
     * react_container. Clearing the container first leaves exactly one root view in it.
     */
    public void setupReactRootView(Bundle props) {
        Activity activity = mActivity.get();
        ReactRootView rootView = new ReactRootView(activity);
        rootView.startReactApplication(getReactInstanceManager(), "Lanravo", props);
        ViewGroup container = activity.findViewById(R.id.react_container);
        container.removeAllViews();
        container.addView(rootView);
    }

    public void emit(String event, String data) {
        ContraUtils.log(TAG, "d", "emit " + event);
        getReactInstanceManager().getCurrentReactContext().emitDeviceEvent(event, data);
    }

    /**
     * The URL is read at call time, so the OTA config stored at that moment decides what is
     * fetched; the download itself runs later on the executor.
     */
    public void updateOtaPackageWithProgress(FileUpdateProgressReceiver receiver) {
        download(prefs().getOtaConfigBundleUrl(), BUNDLE_FILE, receiver);
    }

    public void updateThemeWithProgress(FileUpdateProgressReceiver receiver) {
        download(prefs().getOtaConfigThemeUrl(), THEME_FILE, receiver);
    }

    public void updateImagePrefetchListWithProgress(FileUpdateProgressReceiver receiver) {
        download(prefs().getOtaConfigImagePrefetchUrl(), IMAGE_PREFETCH_FILE, receiver);
    }

    /**
     * Returns the saved list decoded as UTF-8, or null when the file is absent or cannot be read.
     */
    public String getImagePrefetchJsonString() {
        File file = new File(mContext.getFilesDir(), IMAGE_PREFETCH_FILE);
        try {
            return file.exists() ? new String(read(file), "UTF-8") : null;
        } catch (IOException e) {
            ContraUtils.log(TAG, "e", e, "Could not read the image prefetch list");
            return null;
        }
    }

    /**
     * Deletes each downloaded file whose URL the current OTA config no longer names.
     */
    public void releaseStaleAssets() {
        LanravoPreferences prefs = prefs();
        // Pairs each file name with the URL the current config gives it.
        String[][] files = {{BUNDLE_FILE, prefs.getOtaConfigBundleUrl()}, {THEME_FILE, prefs.getOtaConfigThemeUrl()},
                {IMAGE_PREFETCH_FILE, prefs.getOtaConfigImagePrefetchUrl()}};
        SharedPreferences downloads = mContext.getSharedPreferences(DOWNLOADS_PREFS, Context.MODE_PRIVATE);
        for (String[] file : files) {
            String url = downloads.getString(file[0], null);
            // A file that was never recorded is left alone. A recorded one is deleted when the
            // config URL differs or is now null; for example, recorded URL A against config URL B
            // deletes theme.json and its record. The next download then finds no file and reports
            // the file as changed.
            if (url != null && !url.equals(file[1])) {
                ContraUtils.log(TAG, "d", "Releasing stale asset " + file[0]);
                new File(mContext.getFilesDir(), file[0]).delete();
                downloads.edit().remove(file[0]).apply();
            }
        }
    }

    private LanravoPreferences prefs() {
        return LanravoPreferences.instance(mContext);
    }

    /**
     * Runs entirely on the executor thread, so every receiver callback arrives there rather than
     * on the caller's thread.
     */
    private void download(String url, String name, FileUpdateProgressReceiver receiver) {
        mExecutor.execute(() -> {
            // A missing URL counts as a finished download with no change, not as an error.
            if (url == null) {
                receiver.onCompleted(false);
                return;
            }
            try (Response response = mClient.newCall(new Request.Builder().url(url).build()).execute()) {
                // A non-2xx status reports FileUpdateFailedException with the code and touches
                // neither the file nor the record.
                if (!response.isSuccessful()) {
                    receiver.onError(new FileUpdateFailedException(response.code()));
                    return;
                }
                ResponseBody body = response.body();
                // contentLength is -1 when no length is given; the total > 0 test then skips
                // intermediate progress, so only 0 and the final 100 are sent.
                long total = body.contentLength();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The whole body is buffered in memory, and nothing is written until reading has
                // finished.
                int percent = 0;
                receiver.onProgress(0);
                InputStream in = body.byteStream();
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    // Reports only when the whole percent rises. With total 50000, the first 8192
                    // bytes give 8192 * 100 / 50000 = 16, so 16 is sent, and later chunks that
                    // keep it at 16 send nothing. The long multiply keeps large files from
                    // overflowing an int.
                    if (total > 0 && out.size() * 100L / total > percent) {
                        percent = (int) (out.size() * 100L / total);
                        receiver.onProgress(percent);
                    }
                }
                byte[] data = out.toByteArray();
                File file = new File(mContext.getFilesDir(), name);
                // Comparing against the existing bytes lets callers skip a reload when the server
                // returns the same file; a first download always counts as changed.
                boolean changed = !file.exists() || !Arrays.equals(data, read(file));
                if (changed) {
                    Okio.buffer(Okio.sink(file)).write(data).close();
                }
                // The URL is recorded even when the bytes were unchanged, so releaseStaleAssets
                // treats the file as current for this URL.
                mContext.getSharedPreferences(DOWNLOADS_PREFS, Context.MODE_PRIVATE).edit().putString(name, url).apply();
                ContraUtils.log(TAG, "d", name + " downloaded, changed: " + changed);
                // Sends the final 100 when the loop ended below it, as with an unknown length or
                // an empty body.
                if (percent < 100) {
                    receiver.onProgress(100);
                }
                receiver.onCompleted(changed);
            } catch (IOException e) {
                receiver.onError(e);
            }
        });
    }

    private static byte[] read(File file) throws IOException {
        try (okio.BufferedSource source = Okio.buffer(Okio.source(file))) {
            return source.readByteArray();
        }
    }
}
