package io.rong.imlib;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

import io.rong.imlib.model.Message;

/**
 * Stand-in for the Rong Cloud IM client, with the IM service's side in the same class: connect is
 * answered as the service would answer it (tokens look like "imtoken:&lt;userId&gt;"), and
 * deliver(Message) is the service pushing a message to this client. Every answer and every status
 * change happens on the main looper, in call order.
 */
public class RongIMClient {
    // 连接失败的错误码
    private static final int ERROR_NOT_INIT = 1;
    private static final int ERROR_TOKEN_INCORRECT = 2;

    private static final RongIMClient INSTANCE = new RongIMClient();

    private static String sAppKey;
    private static Application sApplication;
    private static final Set<Activity> sStartedActivities = new HashSet<>();

    private ConnectionStatusListener.ConnectionStatus status =
            ConnectionStatusListener.ConnectionStatus.DISCONNECTED;
    private String currentUserId;
    private ConnectionStatusListener statusListener;
    private OnReceiveMessageListener receiveListener;

    public interface ConnectCallback {
        void onSuccess(String userId);

        void onError(int errorCode);
    }

    public interface ConnectionStatusListener {
        enum ConnectionStatus {
            CONNECTED, DISCONNECTED, SIGN_OUT
        }

        void onChanged(ConnectionStatus status);
    }

    public interface OnReceiveMessageListener {
        boolean onReceived(Message message, int left);
    }

    /**
     * Remembers the app key and counts the app's started activities. A new application starts a
     * fresh client: no user, disconnected.
     */
    public static void init(Context context, String appKey) {
        sAppKey = appKey;
        Application app = (Application) context.getApplicationContext();
        if (app != sApplication) {
            sApplication = app;
            sStartedActivities.clear();
            INSTANCE.status = ConnectionStatusListener.ConnectionStatus.DISCONNECTED;
            INSTANCE.currentUserId = null;
            app.registerActivityLifecycleCallbacks(new ActivityCounter());
        }
    }

    public static RongIMClient getInstance() {
        return INSTANCE;
    }

    /**
     * How many activities of the app are started now (0 before init).
     */
    public static int getStartedActivityCount() {
        return sStartedActivities.size();
    }

    /**
     * The service takes the user id from the token (the part after the last ':'). No app key, or a
     * token with no user id, answers onError.
     */
    public void connect(final String token, final ConnectCallback callback) {
        post(() -> {
            if (TextUtils.isEmpty(sAppKey)) {
                callback.onError(ERROR_NOT_INIT);
                return;
            }
            String userId = token == null ? "" : token.substring(token.lastIndexOf(':') + 1);
            if (userId.isEmpty()) {
                callback.onError(ERROR_TOKEN_INCORRECT);
                return;
            }
            currentUserId = userId;
            setStatus(ConnectionStatusListener.ConnectionStatus.CONNECTED);
            callback.onSuccess(userId);
        });
    }

    /**
     * Keeps the user; a later connect logs in again.
     */
    public void disconnect() {
        post(() -> setStatus(ConnectionStatusListener.ConnectionStatus.DISCONNECTED));
    }

    /**
     * Forgets the user.
     */
    public void logout() {
        post(() -> {
            currentUserId = null;
            setStatus(ConnectionStatusListener.ConnectionStatus.SIGN_OUT);
        });
    }

    public ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
        return status;
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    public void setConnectionStatusListener(ConnectionStatusListener listener) {
        statusListener = listener;
    }

    public void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
        receiveListener = listener;
    }

    /**
     * The IM service pushing a message to this client: heard while connected, dropped otherwise.
     */
    public void deliver(final Message message) {
        post(() -> {
            if (status == ConnectionStatusListener.ConnectionStatus.CONNECTED && receiveListener != null) {
                receiveListener.onReceived(message, 0);
            }
        });
    }

    private void setStatus(ConnectionStatusListener.ConnectionStatus s) {
        status = s;
        if (statusListener != null) {
            statusListener.onChanged(s);
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static class ActivityCounter implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityStarted(Activity activity) {
            sStartedActivities.add(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // An activity started before init is not counted.
            sStartedActivities.remove(activity);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
