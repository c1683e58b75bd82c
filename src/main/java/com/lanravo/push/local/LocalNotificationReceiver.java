/*
 * Posts one fixed notification each time its broadcast arrives, first making sure the channel
 * exists on Android O and later. When the package has a launch intent, tapping the notification
 * opens it.
 */
package com.lanravo.push.local;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/** Posts the "unfinished game" notification when LanravoControlCenter's alarm (request code 7) fires. */
public class LocalNotificationReceiver extends BroadcastReceiver {
    public static final String CHANNEL_ID = "lanravo_unfinished_game";
    public static final int NOTIFICATION_ID = 7;
    static final String TITLE = "Unfinished game";
    static final String TEXT = "You left a game unfinished. Come back and finish it!";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Creating a channel whose id already exists only updates
        // its name, so calling this on every broadcast still leaves one channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, TITLE,
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_more)
                .setContentTitle(TITLE)
                .setContentText(TEXT)
                .setAutoCancel(true);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            // NOTIFICATION_ID doubles as the request code. FLAG_IMMUTABLE sets the mutability that
            // apps targeting API 31 and later must declare.
            builder.setContentIntent(PendingIntent.getActivity(context, NOTIFICATION_ID, launch,
                    PendingIntent.FLAG_IMMUTABLE));
        }
        // The fixed id replaces any earlier copy of this notification instead of adding another,
        // and setAutoCancel removes it once tapped.
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
