// Stand-in for the Android system around the library under Robolectric: it starts each activity
// that the app asks for and lets time pass on the paused main looper while the library's
// background threads (HTTP calls, the loading worker) run in real time.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class Host {

    private final List<ActivityController<? extends Activity>> mControllers = new ArrayList<>();
    private final Consumer<String> mOut;

    /**
     * Also installs the content providers that the manifest declares, as the system does.
     */
    @SuppressWarnings("unchecked")
    public Host(Consumer<String> out) throws Exception {
        mOut = out;
        Application application = RuntimeEnvironment.getApplication();
        PackageInfo info = application.getPackageManager().getPackageInfo(application.getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : info.providers) {
            Robolectric.setupContentProvider((Class<? extends ContentProvider>) Class.forName(provider.name), provider.authority);
        }
    }

    public <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent);
        mControllers.add(controller);
        mOut.accept("screen: " + activityClass.getSimpleName());
        // Earlier activities stay resumed here, not paused and stopped as Android does when a new
        // one starts.
        return controller.setup().get();
    }

    /**
     * Runs the main looper for about the given real time, starting the activities asked for.
     */
    public void pump(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            startRequested();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Pumps until the condition holds, at most the given time; whether it holds.
     */
    public boolean pumpUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            pump(20);
        }
        return condition.getAsBoolean();
    }

    /**
     * Pumps until an activity of the class is running, at most the given time; null if none.
     */
    public <T extends Activity> T waitFor(Class<T> activityClass, long millis) {
        pumpUntil(() -> find(activityClass) != null, millis);
        return find(activityClass);
    }

    public <T extends Activity> T find(Class<T> activityClass) {
        for (int i = mControllers.size() - 1; i >= 0; i--) {
            Activity activity = mControllers.get(i).get();
            if (activityClass.isInstance(activity) && !activity.isFinishing() && !activity.isDestroyed()) {
                return activityClass.cast(activity);
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private void startRequested() {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedActivity()) != null) {
            // An intent without an explicit component is only logged, whereas Android would
            // resolve it through intent filters or make startActivity throw.
            if (intent.getComponent() == null) {
                mOut.accept("system: " + intent);
                continue;
            }
            try {
                Class<? extends Activity> next = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                start(next, intent);
            } catch (ClassNotFoundException e) {
                // A missing class is only logged here, after the fact; on Android, startActivity
                // itself throws ActivityNotFoundException to its caller.
                mOut.accept("system: no activity " + intent.getComponent().getClassName());
            }
        }
    }
}
