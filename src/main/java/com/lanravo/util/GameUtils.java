/*
 * Finds the host game's launcher activity through the package manager and uses it to leave the
 * Lanravo screens.
 */
package com.lanravo.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public final class GameUtils {

    /** The host game's launcher activity, or null when it has none. */
    public static ComponentName getGameActivityComponent(Context context) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return launch == null ? null : launch.getComponent();
    }

    /** Leaves Lanravo: finishes the activity and brings the game's launcher activity to the front. */
    public static void exitLanravo(Activity activity) {
        ComponentName game = getGameActivityComponent(activity);
        if (game != null) {
            activity.startActivity(new Intent().setComponent(game)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        // The activity finishes even when there is no launcher activity.
        activity.finish();
    }
}
