/*
 * Supplies the app-specific values and actions that the shared BaseSP layer calls. A process-wide
 * singleton keeps the login flag and customer salt in the private "YLHuanzheSP" preferences and
 * mirrors the salt into a WebView cookie for the API base URL host. init must run before any
 * preference read or write, because it is the only place `preferences` is assigned. Navigation
 * hooks turn fragment requests into MainActivity tab launches, web fragment launches or WeChat
 * requests. checkVersion and requestMsgTip issue AppCBSApi calls through a BaseActivity and answer
 * with an update screen or a "RefreshMsgTip" local broadcast, and a nested content provider
 * reports the login flag through getType.
 */
package cn.fenvatec.huanzhe.base;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import cn.yl.beijing.xijingip.R;
import cn.fenvatec.huanzhe.YLHuanzheApplication;
import cn.fenvatec.huanzhe.api.AppCBSApi;
import cn.fenvatec.huanzhe.main.MainActivity;
import cn.fenvatec.huanzhe.main.NewVersionUpdateActivity;
import cn.fenvatec.huanzhe.result.CheckVersionResult;
import cn.fenvatec.huanzhe.result.MsgTipResult;
import cn.fenvatec.huanzhe.uc.UCHelpContentFragment;
import cn.fenvatec.huanzhe.wxapi.WXEntryActivity;

import com.scliang.core.base.BaseActivity;
import com.scliang.core.base.BaseApplication;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import unnamed.ApiCall;
import unnamed.ApiUrls;
import unnamed.BaseSP;
import unnamed.BaseFragment;
import unnamed.ApiCallback;

public final class SP extends BaseSP {

    @Override
    public String getAppId() {
        return "YOUR_APP_ID";
    }

    @Override
    public String getExtraValue() {
        return "";
    }

    @Override
    public int getShareIcon() {
        return R.drawable.ic_share_icon;
    }

    @Override
    public void prepare() {
    }

    /**
     * The instance is created when Holder is first loaded, and its constructor registers it with
     * BaseSP, so the first getInstance call both builds and registers the shared object.
     */
    public static class Holder {
        public static final SP INSTANCE = new SP();

        public static SP get() {
            return INSTANCE;
        }
    }

    public static SP getInstance() {
        return Holder.get();
    }

    /**
     * Each new SP passes itself to BaseSP.setInstance, so building one is enough for the base
     * layer to reach these overrides.
     */
    public SP() {BaseSP.setInstance(this);}

    /**
     * onPreferencesReady runs only after the store is assigned, so hooks that read preferences
     * find it ready.
     */
    public void init(BaseApplication app) {
        preferences = app.getApplicationContext()
                .getSharedPreferences("YLHuanzheSP", Context.MODE_PRIVATE);
        onPreferencesReady();
    }

    /**
     * apply writes to disk in the background but updates the in-memory values at once, so
     * syncLoginCookie can read the new salt straight back through getUserAuthInfo.
     */
    public void saveLogin(String customerSalt) {
        preferences.edit()
                .putBoolean("is_login", true)
                .putString("user_auth_info", customerSalt)
                .apply();
        syncLoginCookie();
    }

    /**
     * On Lollipop and later, removal is asynchronous with no callback, and flush persists the
     * change. Older versions use the synchronous removeAllCookie.
     */
    public void clearCookies() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieManager.getInstance().removeAllCookie();
        }
    }

    public String getUserAuthInfo() {
        return preferences.getString("user_auth_info", "");
    }

    /**
     * Resets show_network_mobile_tip to true so that tip shows again for the next session.
     * Clearing cookies also removes the customersalt cookie set by syncLoginCookie, along with
     * every other WebView cookie.
     */
    public void logout() {
        preferences.edit()
                .putBoolean("is_login", false)
                .putString("user_auth_info", "")
                .putBoolean("show_network_mobile_tip", true)
                .apply();
        clearCookies();
    }

    /**
     * Reads login_return_url from the WebView cookies for the API base URL and decodes it.
     * Example: the cookie "a=1; login_return_url=%2Fuser%2Fhome" becomes "/user/home", which is
     * then prefixed with the base URL. With no such cookie the result is the base URL itself.
     */
    public String getLoginReturnUrl() {
        String returnUrl = "";
        String pBaseUrl = ApiUrls.getPapiBaseUrl();
        String cookie = CookieManager.getInstance().getCookie(pBaseUrl);
        // Removing every space before splitting strips the blank after each ';', so startsWith can
        // match the name at the very start of each part.
        String[] cs = TextUtils.isEmpty(cookie) ? null : cookie.replaceAll(" ", "").split(";");
        if (cs != null && cs.length > 0) {
            int len = cs.length;
            for (int i = 0; i < len; i++) {
                String c = cs[i];
                if (c.startsWith("login_return_url")) {
                    try {
                        // The name prefix is removed before decoding, so if decoding fails the
                        // still-encoded value is kept.
                        returnUrl = c.replace("login_return_url=", "");
                        returnUrl = URLDecoder.decode(returnUrl, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                    }
                    break;
                }
            }
        }
        // An empty or relative path is joined to the API base URL, so callers always receive an
        // absolute address.
        if (!returnUrl.startsWith("http")) {
            returnUrl = ApiUrls.getPapiBaseUrl() + returnUrl;
        }
        return returnUrl;
    }

    /**
     * Exposes only the login flag to other processes. query and insert return null, and delete and
     * update return 0.
     */
    public static final class SPContentProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Nullable
        @Override
        public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
            return null;
        }

        @Nullable
        @Override
        public String getType(@NonNull Uri uri) {
            // Only this authority with the exact path "/isLogin" is answered, as the string "true"
            // or "false". Any other URI gets null.
            if ("cn.yl.beijing.xijingip.SharedPreferences".equals(uri.getAuthority()) &&
                    "/isLogin".equals(uri.getPath())) {
                return String.valueOf(SP.getInstance().isLogin());
            }
            return null;
        }

        @Nullable
        @Override
        public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
            return null;
        }

        @Override
        public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
            return 0;
        }
    }

    @Override
    public void openHome(BaseFragment fragment, Bundle args) {
        // A null fragment, or one with no activity, makes this a no-op.
        Activity activity = fragment == null ? null : fragment.getActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, MainActivity.class);
            // The tab is chosen only by the "Home" value under SelectTabTip, and openUC differs
            // only in passing "UC".
            intent.putExtra("SelectTabTip", "Home");
            activity.startActivity(intent);
        }
    }

    @Override
    public void openUC(BaseFragment fragment, Bundle args) {
        Activity activity = fragment == null ? null : fragment.getActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, MainActivity.class);
            intent.putExtra("SelectTabTip", "UC");
            activity.startActivity(intent);
        }
    }

    @Override
    public void onLoginSuccess(BaseFragment fragment, Bundle args) {
        // A missing bundle or token passes an empty string on to loginSuccess.
        String authToken = args == null ? "" : args.getString("token", "");
        YLHuanzheApplication.loginSuccess(authToken);
    }

    @Override
    public void wxLogin(BaseFragment fragment, Bundle args) {
        // When WeChat is absent, the message goes through the activity's own toast if it is a
        // BaseActivity, and otherwise through a plain application-context Toast. Either way no
        // request is sent.
        if (!WXEntryActivity.isWxAppInstalled()) {
            // 未安装微信
            Activity activity = fragment == null ? null : fragment.getActivity();
            if (activity instanceof BaseActivity) {
                ((BaseActivity)activity).toast(activity.getString(R.string.dialog_text_m4));
            } else {
                Toast.makeText(BaseApplication.getInstance(), R.string.dialog_text_m4, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // send auth
        SendAuth.Req req = new SendAuth.Req();
        // scope and state travel with the auth request to WeChat, whose reply is handled through
        // WXEntryActivity.
        req.scope = "snsapi_userinfo";
        req.state = "fenvatec-huanzhe-wxlogin";
        WXEntryActivity.sendRequest(req);
    }

    public void checkVersion(BaseActivity activity) {
        if (activity == null) return;
        Map<String, String> params = new HashMap<>();
        activity.request(AppCBSApi.class, "checkVersion", params, new ApiCallback<CheckVersionResult>() {
            @Override
            public void onRequest(ApiCall<CheckVersionResult> call) {
            }

            @Override
            public void onWaiting(ApiCall<CheckVersionResult> call) {
            }

            @Override
            public void onResponse(ApiCall<CheckVersionResult> call, CheckVersionResult response) {
                // Only a successful response whose version code is above 10000 opens the update
                // screen. onRequest, onWaiting, onNoNetwork and onFailure are empty, so failures
                // are silent.
                if (response != null && response.isSuccess()) {
                    if (response.getVersionCode() > 10000) {
                        Bundle args = new Bundle();
                        args.putString("VersionName", response.getVersionName());
                        args.putCharSequence("VersionDesc", response.getDescription());
                        args.putString("Url", response.getUrl());
                        // The key is spelled "FroceUpdate" here, and an update value of 2 sets it
                        // to true.
                        args.putBoolean("FroceUpdate", response.getUpdate() == 2);
                        NewVersionUpdateActivity.setDismissCallback(() -> {
                        });
                        Intent intent = new Intent(activity, NewVersionUpdateActivity.class);
                        intent.putExtras(args);
                        activity.startActivity(intent);
                    }
                }
            }

            @Override
            public void onNoNetwork(ApiCall<CheckVersionResult> call) {
            }

            @Override
            public void onFailure(ApiCall<CheckVersionResult> call, Throwable t) {
            }
        });
    }

    public void checkVersionFor(BaseFragment fragment) {
        if (fragment == null) return;
        // The version check needs BaseActivity.request, so a host activity of any other type is
        // skipped.
        if (fragment.getActivity() instanceof BaseActivity) {
            checkVersion((BaseActivity)fragment.getActivity());
        }
    }

    @Override
    public void onLogout(BaseFragment fragment, Bundle args) {
        YLHuanzheApplication.logout();
    }

    @Override
    public void openUrl(BaseFragment fragment, Bundle args) {
        String url = args == null ? "" : args.getString("url", "");
        // As in getLoginReturnUrl, a relative or empty url is prefixed with the API base URL
        // before routing.
        if (!url.startsWith("http")) {
            url = ApiUrls.getPapiBaseUrl() + url;
        }
        if (url.contains("/customer/index") ||
                url.contains("/customer/doctor")) {
        } else if (url.contains("special/advisor")) {
            HuanzheOnceWebFragment.launchFragmentWithCheck(fragment, url, false);
        } else {
            HuanzheSimpleWebFragment.launchFromFragment(fragment, url);
        }
    }

    @Override
    public void showHelp(BaseFragment fragment) {
        FragmentActivity activity = fragment.getActivity();
        if (activity instanceof BaseActivity) {
            showHelpDialog((BaseActivity)activity);
        }
    }

    /**
     * Every outcome broadcasts "RefreshMsgTip". Only a successful response carries a bundle with
     * DoctorMsgCount and UCMsgShow. An unsuccessful response, no network or a failure sends null,
     * so receivers must handle a null bundle.
     */
    public void requestMsgTip(BaseActivity activity) {
        if (activity == null) return;
        Map<String, String> params = new HashMap<>();
        activity.request(AppCBSApi.class, "getMsgTipInfo", params, new ApiCallback<MsgTipResult>() {
            @Override
            public void onRequest(ApiCall<MsgTipResult> call) {
            }

            @Override
            public void onWaiting(ApiCall<MsgTipResult> call) {
                // Waiting is treated like a new request, and onRequest is empty.
                onRequest(call);
            }

            @Override
            public void onResponse(ApiCall<MsgTipResult> call, MsgTipResult response) {
                if (response != null && response.isSuccess()) {
                    Bundle args = new Bundle();
                    args.putString("DoctorMsgCount", response.getDoctorTabMsgTip());
                    args.putBoolean("UCMsgShow", response.getUCTabMsgTip());
                    activity.sendLocalBroadcast("RefreshMsgTip", args);
                } else {
                    activity.sendLocalBroadcast("RefreshMsgTip", null);
                }
            }

            @Override
            public void onNoNetwork(ApiCall<MsgTipResult> call) {
                activity.sendLocalBroadcast("RefreshMsgTip", null);
            }

            @Override
            public void onFailure(ApiCall<MsgTipResult> call, Throwable t) {
                activity.sendLocalBroadcast("RefreshMsgTip", null);
            }
        });
    }

    public void requestMsgTipFor(BaseFragment fragment) {
        if (fragment == null) return;
        requestMsgTip((BaseActivity)fragment.getActivity());
    }

    public void showHelpDialog(BaseActivity activity) {
        UCHelpContentFragment fragment = new UCHelpContentFragment();
        fragment.setOnActionClickListener(new UCHelpContentFragment.OnActionClickListener() {
            @Override
            public void onAction() {
                // ACTION_DIAL only opens the dialer with the number filled in and does not place a
                // call. NEW_TASK lets the dialer start as its own task.
                Intent call = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:400 000 0000"));
                call.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(call);
            }
        });
        activity.showPushDialog(fragment);
    }

    public void syncLoginCookie() {
        String customerSalt = getUserAuthInfo();
        // An empty salt is skipped, so an existing customersalt cookie is not overwritten with a
        // blank value.
        if (!TextUtils.isEmpty(customerSalt)) {
            setCookie("customersalt", customerSalt);
        }
    }

    public void setCookie(String key, String value) {
        CookieManager.getInstance().setAcceptCookie(true);
        try {
            // The value is URL-encoded and scoped to the base URL host with path "/". For example,
            // value "a b" on host h gives "customersalt=a+b; domain=h; path=/". The Locale does
            // not affect these %s substitutions.
            CookieManager.getInstance().setCookie(ApiUrls.getPapiBaseUrl(), String.format(Locale.CHINESE, "%s=%s; domain=%s; path=/", key, URLEncoder.encode(value, "utf-8"), Uri.parse(ApiUrls.getPapiBaseUrl()).getHost()));
        } catch (UnsupportedEncodingException e) {
        }
        // flush, available from Lollipop, writes the cookie to storage so it is kept across
        // restarts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush();
        }
    }

    @Override
    public void sendWxRequest(SendMessageToWX.Req req) {
        WXEntryActivity.sendRequest(req);
    }
}
