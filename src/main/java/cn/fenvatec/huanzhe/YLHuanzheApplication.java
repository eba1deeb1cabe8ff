/*
 * Application class that ties login state, IM message handling and HTTP setup to the app's main
 * process. Each static session helper first calls isMainProcess. That check compares the process
 * name read from /proc with the package name, so calls made in the ":push" process or any other
 * process change nothing. onCreate creates the notification channels in every process. In the main
 * process only, it then initializes SP, checks the environment, configures DownloadHelper with
 * replaceBaseUrl as its URL rewriter and registers the IM receive listener. Each received IM
 * message may raise an app event and, while the app is in the background, a local notification
 * through ConsPushMessageReceiver.
 */
package cn.fenvatec.huanzhe;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import cn.yl.beijing.xijingip.R;
import cn.fenvatec.huanzhe.base.SP;
import cn.fenvatec.huanzhe.consultation.ConsPushMessageReceiver;
import cn.fenvatec.huanzhe.main.MainActivity;

import com.scliang.core.base.BaseApplication;
import com.scliang.core.im.IM;
import com.scliang.core.im.IMReceiveMessageListener;
import com.scliang.core.im.PatientInfoMessage;
import com.scliang.core.im.TextMessage;

import io.rong.imkit.utils.SystemUtils;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;

import unnamed.NotificationHelper;
import unnamed.DownloadHelper;
import unnamed.ConversationManager;
import unnamed.ApiUrls;
import unnamed.BuildEnv;
import unnamed.BannedIdDialog;
import unnamed.AppComponent;

public class YLHuanzheApplication extends BaseApplication<AppComponent> {

    /**
     * Cancels downloads, clears the conversation cache, then drops the stored login and the IM
     * session; outside the main process it does nothing.
     */
    public static void clearSession() {
        if (((YLHuanzheApplication) BaseApplication.getInstance()).isMainProcess()) {
            DownloadHelper.getInstance().cancelDownloads();
            ConversationManager.getInstance().clearCache();
            SP.getInstance().logout();
            IM.getInstance().logout();
        }
    }

    /**
     * Returns null when the cmdline file cannot be opened or is empty, because every error is
     * swallowed, so callers must handle a null name.
     */
    public static String getProcessName(int pId) {
        String processName = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/" + pId + "/cmdline"));
            String line = reader.readLine();
            if (!TextUtils.isEmpty(line)) {
                // cmdline is NUL-separated, and String.trim strips all chars up to U+0020,
                // including trailing NULs, leaving just the process name.
                line = line.trim();
            }
            // An empty first line is returned as an empty string, not null.
            processName = line;
        } catch (Throwable ignored) {
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ignored) {
            }
        }
        return processName;
    }

    /**
     * Clears the session and finishes all activities, then kills its own process on the main
     * looper 500 ms later; other processes are left untouched.
     */
    public static void restartProcess() {
        if (((YLHuanzheApplication) BaseApplication.getInstance()).isMainProcess()) {
            clearSession();
            BaseApplication.getInstance().finishAllActivities();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // If the shell command cannot be started, the IOException is ignored and
                        // the process keeps running.
                        Runtime.getRuntime().exec("kill -9 " + android.os.Process.myPid());
                    } catch (IOException ignored) {
                    }
                }
            }, 500L);
        }
    }

    // Rong IM Start -------------------------------------------------------------------------------

    public IMReceiveMessageListener receiveMessageListener = message -> handleReceivedMessage(message);

    /**
     * Two independent stages: first a state-change event for special system senders, then a
     * notification that is built only when push is enabled and the app is in the background.
     */
    private void handleReceivedMessage(Message message) {
        Conversation.ConversationType ct = message.getConversationType();
        if (ct == Conversation.ConversationType.SYSTEM) {
            String tid = message.getSenderUserId();
            // Only SYSTEM messages whose sender id is exactly "im_disable" or "im_enable"
            // broadcast "UpdateConsDetailState"; other system messages skip this step.
            if ("im_disable".equals(tid) || "im_enable".equals(tid)) {
                sendEvent("UpdateConsDetailState", null);
            }
        }
        if (SP.getInstance().isPushEnabled() && SystemUtils.isInBackground(this)) {
            // push
            MessageContent content = message.getContent();
            String appName = getString(R.string.str_52);
            String pushTitle = "", pushContent = "";
            // Text messages supply the body, patient-info messages supply the title, and any other
            // content type leaves both empty.
            if (content instanceof TextMessage) {
                // text
                pushContent = ((TextMessage) content).getContent();
            } else if (content instanceof PatientInfoMessage) {
                // patient info
                pushTitle = getString(R.string.str_53);
            }
            // An empty title falls back to the same string used as appName; a null body from a
            // TextMessage becomes "" so the notifier never receives null.
            if (TextUtils.isEmpty(pushTitle)) pushTitle = getString(R.string.str_52);
            if (TextUtils.isEmpty(pushContent)) pushContent = "";
            // Private and system conversations pass the target id so the notification can point at
            // it; every other type gets only app name, title and body.
            if (ct == Conversation.ConversationType.PRIVATE) {
                ConsPushMessageReceiver.notifyPrivateMessage(appName, pushTitle, pushContent, message.getTargetId());
            } else if (ct == Conversation.ConversationType.SYSTEM) {
                ConsPushMessageReceiver.notifySystemMessage(appName, pushTitle, pushContent, message.getTargetId(), "");
            } else {
                ConsPushMessageReceiver.notifyMessage(appName, pushTitle, pushContent);
            }
        }
    }

    // Rong Yun End --------------------------------------------------------------------------------

    public static void loginSuccess(String access_token) {
        // Saves the token and broadcasts "LoginSuccess" only in the main process.
        if (((YLHuanzheApplication) BaseApplication.getInstance()).isMainProcess()) {
            SP.getInstance().saveLogin(access_token);
            BaseApplication.getInstance().sendEvent("LoginSuccess", null);
        }
    }

    /**
     * The "LogoffSuccess" event and the start of MainActivity with "SelectTabTip" = "Home" run in
     * any process, even though the logout step before them only acts in the main process.
     */
    public static void logoutAndGoHome() {
        logoutAndNotify(null);
        BaseApplication.getInstance().sendEvent("LogoffSuccess", null);
        Intent intent = new Intent(BaseApplication.getInstance(), MainActivity.class);
        // Starting an activity from the application context rather than an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("SelectTabTip", "Home");
        BaseApplication.getInstance().startActivity(intent);
    }

    public static void logout() {
        logoutAndNotify(null);
    }

    /**
     * Clears the session and then broadcasts "LogoutSuccess", in the main process only.
     */
    public static void logoutAndNotify(final Bundle bundle) {
        if (((YLHuanzheApplication) BaseApplication.getInstance()).isMainProcess()) {
            clearSession();
            BaseApplication.getInstance().sendEvent("LogoutSuccess", null);
        }
    }

    public final boolean isMainProcess() {
        return isCurrentProcess(getApplicationContext().getPackageName());
    }

    public final boolean isPushProcess() {
        return isCurrentProcess(getApplicationContext().getPackageName() + ":push");
    }

    /**
     * For the app's own package name, a null process name also counts as a match, so a failed
     * /proc read is treated as the main process. Any other name needs an exact match: with package
     * "a.b" and process "a.b:push", isMainProcess is false and isPushProcess is true. A null or
     * empty argument gives false.
     */
    public final boolean isCurrentProcess(String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            String appPackageName = getApplicationContext().getPackageName();
            String processName = getProcessName(android.os.Process.myPid());
            // These three log calls run on every check, and the check itself runs for every
            // main-process guard.
            BuildEnv.log("YLHuanzheApplication", "package: " + appPackageName);
            BuildEnv.log("YLHuanzheApplication", "process: " + processName);
            BuildEnv.log("YLHuanzheApplication", "build type: " + BuildEnv.getBuildType());
            if (packageName.equals(appPackageName)) {
                return processName == null || processName.equals(appPackageName);
            } else {
                return packageName.equals(processName);
            }
        } else {
            return false;
        }
    }

    /**
     * Both channels share the same name and description and differ only in id and the helper used.
     */
    public final void createNotificationChannel() {
        NotificationHelper.createChannel(
            this,
            "zhuoyuHuanzhe",
            getString(R.string.notification_channel_name),
            getString(R.string.notification_channel_desc)
        );
    }

    public final void createSilentNotificationChannel() {
        NotificationHelper.createSilentChannel(
            this,
            "zhuoyuHuanzhe.Silent",
            getString(R.string.notification_channel_name),
            getString(R.string.notification_channel_desc)
        );
    }

    // base -----------

    @Override
    public AppComponent createComponent() {
        return new AppComponent();
    }

    //region Http Headers

    public final HttpUrl replaceBaseUrl(String baseUrlName, Request request) {
        // Passed to DownloadHelper as its URL rewriter. It acts only when the name is "m", which
        // is the value AppCBSApi.wxLogin declares in its HeaderBaseUrlName header. The
        // DownloadHelper base URL is swapped for the papi base, so base B plus "customer/weixin"
        // becomes papi base plus "customer/weixin". Every other name, or a null request, returns
        // null.
        HttpUrl httpUrl = null;
        if (!TextUtils.isEmpty(baseUrlName) && request != null && "m".equals(baseUrlName)) {
            String url = request.url().toString();
            // String.replace swaps every occurrence of the base, and HttpUrl.get throws
            // IllegalArgumentException if the rewritten string is not a valid URL.
            String realUrl = url.replace(DownloadHelper.getInstance().getBaseUrl(), ApiUrls.getPapiBaseUrl());
            httpUrl = HttpUrl.get(realUrl);
        }
        return httpUrl;
    }

    @Override
    public Map<String, Object> getHeaders() {
        // A fresh map is built per call, and "token" is added only when stored auth info is
        // non-empty, so logged-out requests carry no token header.
        Map<String, Object> headers = new HashMap<>();
        String token = SP.getInstance().getUserAuthInfo();
        if (!TextUtils.isEmpty(token)) headers.put("token", token);
        return headers;
    }

    //endregion

    //region BaseApplication Config

    @Override
    public int getThemeColor() {
        // Gray below API 23, white otherwise
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
            ? 0xFF666666 : Color.WHITE;
    }

    @Override
    public int getNetworkErrorLayoutId() {
        return R.layout.view_no_network;
    }

    @Override
    public int getNetworkErrorActionId() {
        return R.id.network_error_action_reload;
    }

    //endregion

    //region Override LifecycleCallbacks

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // Initialize user status
        if (isMainProcess()) {
            // Refreshes user info each time any activity is created, in the main process only.
            SP.getInstance().refreshUserInfo();
        }
    }

    //endregion

    //region Override BaseApplication Callbacks

    @Override
    public String getUserId() {
        return SP.getInstance().getUserId();
    }

    /**
     * Logs out first. The BannedIdDialog with the given title appears only if a top activity
     * exists; otherwise the user is just logged out.
     */
    @Override
    public void onUserBanned(int code, String title) {
        // logged -> ban
        YLHuanzheApplication.logout();
        FragmentActivity fragmentActivity = BaseApplication.getTopActivity();
        if (fragmentActivity != null) {
            Bundle bundle = new Bundle();
            bundle.putString("Title", title);
            BannedIdDialog ucBannedIdDialog = new BannedIdDialog();
            ucBannedIdDialog.setArguments(bundle);
            ucBannedIdDialog.show(fragmentActivity.getSupportFragmentManager(), "UCIdBannedDialog");
        }
    }

    @Override
    public void onAccountStateChanged(String userId, boolean logged) {
        if (isMainProcess()) {
            SP.getInstance().refreshUserInfo();
        }
    }

    //endregion

    @Override
    public void onCreate() {
        // Base initialization runs before the channels and the main-process setup below.
        super.onCreate();
        final boolean isDebug = BuildEnv.isDebuggable();
        Log.d("YLHuanzheApplication", "Debuggable: " + isDebug);
        // Channels are created in every process, before the main-process check.
        createNotificationChannel();
        createSilentNotificationChannel();
        // Setup DownloadHelper
        if (isMainProcess()) {
            // Initialize SharedPreferences
            SP.getInstance().init(this);
            // Check BuildEnv
            String environment = SP.getInstance().getEnvironment();
            // Debug or test builds whose stored environment is none of the four known names get
            // BuildEnv.setupEnvironment(); release builds never call it.
            if (
                !BuildEnv.isRelease()
                    && !"release".equals(environment)
                    && !"develop".equals(environment)
                    && !"test".equals(environment)
                    && !"sandbox".equals(environment)
            ) {
                BuildEnv.setupEnvironment();
            }
            // Initialize DownloadHelper
            String baseUrl = "https://dapi.hospital.example/";
            BuildEnv.log("YLHuanzheApplication", "data base url: " + baseUrl);
            // replaceBaseUrl is wired in here, and isDebug is passed straight through to the
            // helper.
            DownloadHelper.getInstance().init(
                this,
                15,
                baseUrl,
                "YOUR_SIGN_KEY",
                this::replaceBaseUrl,
                null,
                500L,
                isDebug
            );
            // Add Receive Listener
            IM.getInstance().addReceiveMessageListener(receiveMessageListener);
        }
        // The push process only logs its start; none of the main-process setup above runs there.
        if (isPushProcess()) {
            BuildEnv.log("YLHuanzheApplication", ":push process start ...");
        }
    }

}
