package com.scliang.core.im;

import android.app.Application;
import android.text.TextUtils;

import com.scliang.core.base.BaseActivity;
import com.scliang.core.base.BaseApplication;
import com.scliang.core.base.result.IMInfoResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.rong.imlib.RongIMClient;
import unnamed.ApiCall;
import unnamed.ApiCallback;

/**
 * The app's IM connection over the Rong client: connects with the IM token the app's API gives, hands received
 * messages to the app's listeners and tells the application when the account logs in or out.
 */
public final class IM {
    public interface ApiCallSupplier {
        ApiCall get();
    }

    private static final IM INSTANCE = new IM();
    private final List<IMReceiveMessageListener> listeners = new CopyOnWriteArrayList<>();
    private boolean initialized;

    public static IM getInstance() {
        return INSTANCE;
    }

    /**
     * The push keys are for the phone makers' push channels, which this build does not carry.
     */
    public void init(Application app, String imUser, String imAppKey, String imAppSecret,
                     String pushAppId, String pushAppKey, String pushAppKey2, String pushAppSecret,
                     Class<?> apiClass) {
        RongIMClient.init(app, imAppKey);
        RongIMClient.getInstance().setOnReceiveMessageListener((message, left) -> {
            for (IMReceiveMessageListener listener : listeners) {
                listener.onReceived(message);
            }
            return true;
        });
        RongIMClient.getInstance().setConnectionStatusListener(status -> {
            if (status == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED) {
                BaseApplication.getInstance().onAccountStateChanged(getUserId(), true);
            } else if (status == RongIMClient.ConnectionStatusListener.ConnectionStatus.SIGN_OUT) {
                BaseApplication.getInstance().onAccountStateChanged(imUser, false);
            }
        });
        initialized = true;
    }

    public void addReceiveMessageListener(IMReceiveMessageListener listener) {
        listeners.add(listener);
    }

    /**
     * Connects when not connected yet, or connected as another user: runs the IM info call the supplier builds (none
     * when logged out) and connects with the token it answers.
     */
    @SuppressWarnings("unchecked")
    public void check(BaseActivity<?> activity, ApiCallSupplier supplier) {
        if (!initialized) return;
        RongIMClient client = RongIMClient.getInstance();
        if (client.getCurrentConnectionStatus() == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED
                && TextUtils.equals(client.getCurrentUserId(), BaseApplication.getInstance().getUserId())) {
            return;
        }
        ApiCall<IMInfoResult> call = supplier.get();
        if (call == null) return;
        call.enqueue(new ApiCallback<IMInfoResult>() {
            @Override
            public void onRequest(ApiCall<IMInfoResult> call) {
            }

            @Override
            public void onWaiting(ApiCall<IMInfoResult> call) {
            }

            @Override
            public void onResponse(ApiCall<IMInfoResult> call, IMInfoResult result) {
                if (result != null && result.isSuccess()) {
                    client.connect(result.getToken(), new RongIMClient.ConnectCallback() {
                        @Override
                        public void onSuccess(String userId) {
                        }

                        @Override
                        public void onError(int errorCode) {
                        }
                    });
                }
            }

            @Override
            public void onNoNetwork(ApiCall<IMInfoResult> call) {
            }

            @Override
            public void onFailure(ApiCall<IMInfoResult> call, Throwable t) {
            }
        });
    }

    /**
     * The user the IM connection is logged in with, or "" when none.
     */
    public String getUserId() {
        String userId = initialized ? RongIMClient.getInstance().getCurrentUserId() : null;
        return userId == null ? "" : userId;
    }

    public void disconnect() {
        if (initialized) RongIMClient.getInstance().disconnect();
    }

    public void logout() {
        if (initialized) RongIMClient.getInstance().logout();
    }
}
