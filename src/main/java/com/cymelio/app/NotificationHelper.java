package com.cymelio.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Push notifications: the app's channel, the saved FCM token and the posted messages.
 */
final class NotificationHelper {

    private static final String TAG = "CymeLio";
    private static final String PREFS = "push_preferences";
    private static final String KEY_TOKEN = "fcm_token";
    private static final int IMAGE_TIMEOUT_MS = 10_000;
    /** Each message gets its own notification id, so a new push never replaces an older one. */
    private static final AtomicInteger NEXT_ID =
            new AtomicInteger((int) (System.currentTimeMillis() / 1000L));

    private NotificationHelper() {
    }

    /** Creates the app's notification channel; channels exist from API 26 on. */
    static void createChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(
                context.getString(R.string.notification_channel_id),
                context.getString(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(context.getString(R.string.notification_channel_description));
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) manager.createNotificationChannel(channel);
    }

    static void saveToken(Context context, String token) {
        prefs(context).edit().putString(KEY_TOKEN, token).apply();
    }

    /** The last saved FCM token, or null when none was saved. */
    static String getSavedToken(Context context) {
        return prefs(context).getString(KEY_TOKEN, null);
    }

    /**
     * Posts one notification. Tapping it opens MainActivity, bringing an open one to onNewIntent,
     * with the url as EXTRA_OPEN_URL. Called off the UI thread, so the image is fetched here.
     */
    static void show(Context context, String title, String body, String url, String image) {
        // The service may run before MainActivity ever created the channel.
        createChannel(context);
        int id = NEXT_ID.incrementAndGet();
        Intent open = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (url != null && !url.trim().isEmpty()) open.putExtra(MainActivity.EXTRA_OPEN_URL, url);
        // The id as request code keeps each message's extras apart.
        PendingIntent tap = PendingIntent.getActivity(context, id, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context, context.getString(R.string.notification_channel_id))
                .setSmallIcon(R.drawable.ic_stat_vault)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(tap);
        Bitmap picture = fetchImage(image);
        if (picture != null) {
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(picture));
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) manager.notify(id, builder.build());
    }

    /** Downloads the message's image; null when there is none or the fetch fails. */
    private static Bitmap fetchImage(String image) {
        if (image == null || image.trim().isEmpty()) return null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(image.trim()).openConnection();
            connection.setConnectTimeout(IMAGE_TIMEOUT_MS);
            connection.setReadTimeout(IMAGE_TIMEOUT_MS);
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            Log.w(TAG, "Notification image not loaded", e);
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
