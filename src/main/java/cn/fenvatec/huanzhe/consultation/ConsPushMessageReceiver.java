package cn.fenvatec.huanzhe.consultation;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import cn.yl.beijing.xijingip.R;
import cn.fenvatec.huanzhe.main.BrowserRouteActivity;

import com.scliang.core.base.BaseApplication;

/**
 * Local notifications for IM messages that arrive while the app is in the background. A tap opens
 * BrowserRouteActivity with yl://thuanzhe/push/im, /push/sys or /push/default.
 */
public final class ConsPushMessageReceiver {

    // 每条消息一个通知 id
    private static int notificationId = 0;

    public static void notifyPrivateMessage(String appName, String title, String content, String targetId) {
        Uri uri = new Uri.Builder().scheme("yl").authority("thuanzhe").path("/push/im")
                .appendQueryParameter("targetId", targetId)
                .build();
        notify(appName, title, content, uri);
    }

    public static void notifySystemMessage(String appName, String title, String content, String targetId, String pushData) {
        Uri.Builder builder = new Uri.Builder().scheme("yl").authority("thuanzhe").path("/push/sys")
                .appendQueryParameter("targetId", targetId);
        // pushData is added only when it is neither null nor empty, so the route otherwise sees no
        // pushData key at all.
        if (!TextUtils.isEmpty(pushData)) {
            builder.appendQueryParameter("pushData", pushData);
        }
        notify(appName, title, content, builder.build());
    }

    public static void notifyMessage(String appName, String title, String content) {
        notify(appName, title, content, Uri.parse("yl://thuanzhe/push/default"));
    }

    private static void notify(String appName, String title, String content, Uri uri) {
        Context context = BaseApplication.getInstance();
        // Pre-increment, so the first notification gets id 1.
        int id = ++notificationId;
        Intent intent = new Intent(context, BrowserRouteActivity.class);
        intent.setData(uri);
        // NEW_TASK is needed because the context is the application, not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With the id as request code each notification gets its own PendingIntent. FLAG_IMMUTABLE
        // states the mutability that Android 12 and later require.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // On Android 8 and later the channel "zhuoyuHuanzhe" must already be registered, or the
        // notification is not shown.
        Notification notification = new NotificationCompat.Builder(context, "zhuoyuHuanzhe")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker(appName)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build();
        NotificationManagerCompat.from(context).notify(id, notification);
    }
}
