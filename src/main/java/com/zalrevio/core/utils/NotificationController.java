/*
 * Posts and cancels local notifications, plays an accompanying vibration or sound, and reports
 * whether the app's process is in the foreground. send creates the default channel on Android 8
 * and later and turns the intent URI into an Intent limited to this app's package. It then wraps
 * that intent in a PendingIntent keyed by the notification id and shows a notification that
 * disappears when tapped.
 */
package com.zalrevio.core.utils;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import java.net.URISyntaxException;

/**
 * 通知: a tap runs the intent parsed from the intent URI (mic_scheme://... reopens the app).
 */
public class NotificationController {
    private static final String CHANNEL_ID = "default";

    public static void send(Context context, String intentUri, int id, String ticker, String title, String body) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Re-creating an existing channel keeps its current settings, so repeating this on
            // every send leaves any user changes in place.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent;
        try {
            intent = Intent.parseUri(intentUri, 0);
        } catch (URISyntaxException e) {
            // A URI that cannot be parsed falls back to a bare VIEW intent, which the next line
            // still limits to this package.
            intent = new Intent(Intent.ACTION_VIEW);
        }
        intent.setPackage(context.getPackageName());
        // Using the notification id as the request code gives different ids separate
        // PendingIntents. FLAG_UPDATE_CURRENT updates the extras of an earlier one with the same
        // id.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(ResFinder.mipmapId(context, "icon"))
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // Posting with an id that is already showing replaces that notification.
        manager.notify(id, builder.build());
    }

    public static void cancel(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    public static void cancel(Context context, int id) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }

    public static boolean isForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null || am.getRunningAppProcesses() == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            if (info.processName.equals(context.getPackageName())) {
                // Only the process named exactly after the package counts, so a process such as
                // pkg:remote is skipped.
                return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    public static void playVibrator(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(300);
        }
    }

    public static void playSystemVoice(Context context) {
        Ringtone ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        if (ringtone != null) {
            ringtone.play();
        }
    }
}
