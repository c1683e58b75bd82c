import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.lanravo.Lanravo;
import com.lanravo.R;
import com.lanravo.activity.LoadingActivity;
import com.lanravo.activity.home.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import gameserver.GameServer;
import host.Host;

/**
 * The example: a host game whose activity calls Lanravo.launch, run under Robolectric against the
 * game server stand-in on this machine. It prints the screens, the loading progress and the
 * requests that the server answered, as they happen.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    /** The host game's own activity: all it does for Lanravo is launch it. */
    public static class GameActivity extends Activity {
    }

    private GameServer mServer;
    private Host mHost;
    private int mPrinted;

    @Before
    public void setUp() throws Exception {
        mServer = new GameServer().start();
        Application application = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("com.lanravo.GAME_ID", "4242");
        metaData.putString("com.lanravo.SERVER_URL", mServer.url("api.lanravo.com"));
        application.getApplicationInfo().metaData = metaData;
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS);
        mHost = new Host(System.out::println);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void launchTwice() {
        System.out.println("== first launch: no user yet");
        launch();
        System.out.println("== second launch: the user is logged in");
        mHost.find(HomeActivity.class).finish();
        launch();
    }

    private void launch() {
        GameActivity game = mHost.start(GameActivity.class, new Intent());
        Lanravo.launch(game);
        String progress = "";
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && mHost.find(HomeActivity.class) == null) {
            mHost.pump(20);
            LoadingActivity loading = LoadingActivity.getInstance();
            if (loading != null) {
                String now = ((TextView) loading.findViewById(R.id.loading_progress)).getText().toString();
                if (!now.equals(progress)) {
                    System.out.println("progress: " + now);
                    progress = now;
                }
            }
            printRequests();
        }
        mHost.pump(200);
        printRequests();
        System.out.println(mHost.find(HomeActivity.class) != null ? "on the Lanravo home" : "did not reach the home");
    }

    private void printRequests() {
        List<String> requests = mServer.requests();
        for (; mPrinted < requests.size(); mPrinted++) {
            System.out.println("server: " + requests.get(mPrinted));
        }
    }
}
