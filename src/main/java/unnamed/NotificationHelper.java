/*
 * Creates notification channels on API 26 and above and does nothing on older versions; the two
 * methods differ only in importance, and the silent one also clears sound and vibration.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Notification channels (API 26+; older versions have none).
 */
public final class NotificationHelper {

    /**
     * Default importance. On API 26+ the channel is registered under id with the given name and
     * description.
     */
    public static void createChannel(Context context, String id, String name, String desc) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(desc);
            // Registering again with an id that already exists keeps one channel for that id, so
            // calling this at every start does not pile up channels.
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    /**
     * Low importance, no sound and no vibration.
     */
    public static void createSilentChannel(Context context, String id, String name, String desc) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(desc);
            channel.setSound(null, null);
            channel.enableVibration(false);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }
}
