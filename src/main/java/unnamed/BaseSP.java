package unnamed;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import com.scliang.core.base.BaseApplication;
import com.scliang.core.im.IM;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

/**
 * The app's preferences: environment, privacy consent, the logged-in user; and the callbacks a web page's script
 * reaches through the JS bridge.
 */
public abstract class BaseSP {
    static BaseSP instance;

    public SharedPreferences preferences;

    public static void setInstance(BaseSP sp) {
        instance = sp;
    }

    public static BaseSP getInstance() {
        return instance;
    }

    /**
     * Called once preferences is set; the app prepares its own values here.
     */
    public void onPreferencesReady() {
        prepare();
    }

    public abstract String getAppId();

    /**
     * The app's extra WeChat value: the app secret the code exchange needs.
     */
    public abstract String getExtraValue();

    public abstract int getShareIcon();

    public abstract void prepare();

    // Web page callbacks ---------------------------------------------------------------------------

    public abstract void openHome(BaseFragment fragment, Bundle args);

    public abstract void openUC(BaseFragment fragment, Bundle args);

    public abstract void onLoginSuccess(BaseFragment fragment, Bundle args);

    public abstract void wxLogin(BaseFragment fragment, Bundle args);

    public abstract void onLogout(BaseFragment fragment, Bundle args);

    public abstract void openUrl(BaseFragment fragment, Bundle args);

    public abstract void showHelp(BaseFragment fragment);

    public abstract void sendWxRequest(SendMessageToWX.Req req);

    // Environment ----------------------------------------------------------------------------------

    public String getEnvironment() {
        return preferences.getString("environment", null);
    }

    private void setEnvironment(String environment) {
        preferences.edit().putString("environment", environment).apply();
    }

    public void setUrlTypeDevelop() {
        setEnvironment("develop");
    }

    public void setUrlTypeTest() {
        setEnvironment("test");
    }

    public void setUrlTypeSandbox() {
        setEnvironment("sandbox");
    }

    public void setUrlTypeRelease() {
        setEnvironment("release");
    }

    public String getApkNameTag() {
        String environment = getEnvironment();
        return TextUtils.isEmpty(environment) ? "release" : environment;
    }

    // User -----------------------------------------------------------------------------------------

    public boolean isLogin() {
        return preferences.getBoolean("is_login", false);
    }

    public String getUserId() {
        return preferences.getString("user_id", "");
    }

    /**
     * The IM user last connected.
     */
    public String getImUser() {
        return getUserId();
    }

    /**
     * Takes the user id from the IM connection while logged in, and drops it once logged out.
     */
    public void refreshUserInfo() {
        String userId = isLogin() ? IM.getInstance().getUserId() : "";
        if (isLogin() && TextUtils.isEmpty(userId)) {
            userId = getUserId();
        }
        preferences.edit().putString("user_id", userId).apply();
    }

    public boolean isPushEnabled() {
        return NotificationManagerCompat.from(BaseApplication.getInstance()).areNotificationsEnabled();
    }

    /**
     * A push may open a page of the app once the privacy terms are agreed.
     */
    public boolean canRoutePush() {
        return !shouldShowProtocol();
    }

    public boolean shouldShowProtocol() {
        return !preferences.getBoolean("privacy_agreed", false);
    }

    public void setPrivacyAgreed() {
        preferences.edit().putBoolean("privacy_agreed", true).apply();
    }
}
