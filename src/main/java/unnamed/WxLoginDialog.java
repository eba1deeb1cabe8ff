/*
 * Runs a chain of three asynchronous calls started from onCreate, so they begin whether or not the
 * view exists yet. Each LoginStep passes a successful result to the next request method. A
 * non-success answer, no network or a failure ends in loginFailed, which toasts and dismisses. The
 * last step either stores the login token or sends LoginBindPhone and opens the bind page, then
 * dismisses. All closing uses the state-loss variants, because answers can arrive after the host
 * has saved its state.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import cn.yl.beijing.xijingip.R;
import cn.fenvatec.common.result.YLResult;
import cn.fenvatec.huanzhe.YLHuanzheApplication;
import cn.fenvatec.huanzhe.api.AppCBSApi;
import cn.fenvatec.huanzhe.base.SP;
import cn.fenvatec.huanzhe.result.WXAccessTokenResult;
import cn.fenvatec.huanzhe.result.WXLoginResult;
import cn.fenvatec.huanzhe.result.WXUserInfoResult;
import cn.fenvatec.huanzhe.uc.UCBindPhoneFragment;

import com.scliang.core.base.BaseActivity;
import com.scliang.core.base.BaseApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * "Logging in" dialog for WeChat login. It turns the auth code ("Code" argument) into an access
 * token, fetches the WeChat user, then logs in with the backend: a bound account logs in, an
 * unbound one opens the bind phone page. It closes either way; any failure toasts.
 */
public class WxLoginDialog extends DialogFragment {

    /**
     * Called from onDismiss after the fragment's own handling, so the host hears of every close,
     * after success or failure.
     */
    private DialogInterface.OnDismissListener onDismissListener;

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }

    /**
     * WeChat is in front when it answers, so the page may have saved its state by the time the dialog shows.
     */
    @Override
    public void show(@NonNull FragmentManager manager, String tag) {
        // Unlike the default show, this commits allowing state loss, so adding the dialog does not
        // throw when the host's state is already saved.
        manager.beginTransaction().add(this, tag).commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        Bundle args = getArguments();
        // Starts the chain at once. With no arguments an empty code is still sent, and a
        // non-success answer then ends in loginFailed.
        requestAccessToken(args == null ? "" : args.getString("Code", ""));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_wx_login, container, false);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }

    // 1. code -> access_token, openid
    private void requestAccessToken(String code) {
        Map<String, String> params = new HashMap<>();
        params.put("appid", SP.getInstance().getAppId());
        params.put("secret", SP.getInstance().getExtraValue());
        params.put("grant_type", "authorization_code");
        params.put("code", code);
        ApiCall<WXAccessTokenResult> call = DownloadHelper.getInstance()
                .createCall(getContext(), AppCBSApi.class, "getWXAccessToken", params);
        call.enqueue(new LoginStep<WXAccessTokenResult>() {
            @Override
            public void onSuccess(WXAccessTokenResult result) {
                // The openid and access token from step 1 are the only inputs to step 2.
                requestUserInfo(result.getOpenId(), result.getAccessToken());
            }
        });
    }

    // 2. WeChat user info
    private void requestUserInfo(String openId, String accessToken) {
        Map<String, String> params = new HashMap<>();
        params.put("openid", openId);
        params.put("access_token", accessToken);
        ApiCall<WXUserInfoResult> call = DownloadHelper.getInstance()
                .createCall(getContext(), AppCBSApi.class, "getWXUserInfo", params);
        call.enqueue(new LoginStep<WXUserInfoResult>() {
            @Override
            public void onSuccess(WXUserInfoResult result) {
                requestLogin(result);
            }
        });
    }

    // 3. backend login with the WeChat user
    private void requestLogin(WXUserInfoResult userInfo) {
        // The four values are taken from the WeChat user answer and put in the map as they are.
        Map<String, String> params = new HashMap<>();
        params.put("openid", userInfo.getOpenId());
        params.put("unionid", userInfo.getUnionId());
        params.put("nickname", userInfo.getNickName());
        params.put("headimgurl", userInfo.getHeadImgUrl());
        ApiCall<WXLoginResult> call = DownloadHelper.getInstance()
                .createCall(getContext(), AppCBSApi.class, "wxLogin", params);
        call.enqueue(new LoginStep<WXLoginResult>() {
            @Override
            public void onSuccess(WXLoginResult result) {
                // isLogin separates an account already bound from one that is not; only the bound
                // case stores the token through loginSuccess.
                if (result.isLogin()) {
                    YLHuanzheApplication.loginSuccess(result.getToken());
                } else {
                    // 未绑定手机号: the login page closes without a cancel notice
                    BaseApplication.getInstance().sendEvent("LoginBindPhone", null);
                    // The host activity must be a BaseActivity here, or the cast throws.
                    UCBindPhoneFragment.launchFromActivity((BaseActivity) getActivity(), result.getUrl());
                }
                // Both branches close the dialog; the state-loss variant is used because the
                // answer can arrive after the host saved its state.
                dismissAllowingStateLoss();
            }
        });
    }

    /**
     * Shared end of every failed step. The toast uses the application context, which outlives the
     * dialog, and is shown before the dialog closes.
     */
    private void loginFailed() {
        Toast.makeText(BaseApplication.getInstance(), R.string.wx_login_failed, Toast.LENGTH_SHORT).show();
        dismissAllowingStateLoss();
    }

    /**
     * One step of the login: a successful result goes on, anything else fails the login.
     */
    private abstract class LoginStep<T extends YLResult> implements ApiCallback<T> {

        /**
         * Receives only non-null results whose isSuccess is true.
         */
        public abstract void onSuccess(T result);

        /**
         * Start and slow-answer notices need no action here.
         */
        @Override
        public void onRequest(ApiCall<T> call) {
        }

        @Override
        public void onWaiting(ApiCall<T> call) {
        }

        @Override
        public void onResponse(ApiCall<T> call, T result) {
            // A null body counts as failure too, so onSuccess never sees null.
            if (result != null && result.isSuccess()) {
                onSuccess(result);
            } else {
                loginFailed();
            }
        }

        @Override
        public void onNoNetwork(ApiCall<T> call) {
            loginFailed();
        }

        @Override
        public void onFailure(ApiCall<T> call, Throwable t) {
            loginFailed();
        }
    }
}
