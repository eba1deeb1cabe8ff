/*
 * Shows the login web page and tells the rest of the app, through a "LoginFinish" event, when
 * login is abandoned. Before the page loads, initView saves the load URL's "returnurl" query
 * parameter as the "login_return_url" cookie in SP. A "LoginSuccess" event closes the page. A
 * "LoginBindPhone" event closes it with that type, and finishWithResult then skips the cancel
 * event. LoginWebClient keeps the inherited web behaviour unchanged.
 */
package cn.fenvatec.huanzhe.uc;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.fenvatec.common.SimpleWebFragment;
import cn.fenvatec.huanzhe.base.HuanzheSimpleWebFragment;
import cn.fenvatec.huanzhe.base.SP;

import com.scliang.core.base.BaseActivity;

import unnamed.BaseFragment;
import unnamed.HuanzheApi;
import unnamed.BaseWebViewClient;

public class UCLoginFragment extends HuanzheSimpleWebFragment {

    public static void openLogin(BaseFragment<HuanzheApi> fragment,
                                 String loadUrl) {
        if (fragment == null || TextUtils.isEmpty(loadUrl)) {
            return;
        }
        Bundle args = new Bundle();
        args.putString("BaseWebFragment.LoadUrl", loadUrl);
        fragment.startFragment(UCLoginFragment.class, args);
    }

    @Override
    public void initView(View rootView, Bundle savedInstanceState) {
        // The return URL is stored before super.initView runs the page setup.
        Bundle args = getArguments();
        String url = args == null ? "" : args.getString("BaseWebFragment.LoadUrl", "");
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            // getQueryParameter returns the decoded value. For example "…/login?returnurl=%2Fhome"
            // stores "/home", while a URL with no such parameter stores nothing and keeps the old
            // cookie.
            String returnUrl = uri.getQueryParameter("returnurl");
            if (!TextUtils.isEmpty(returnUrl)) {
                // 记录返回登陆之前的url
                SP.getInstance().setCookie("login_return_url", returnUrl);
            }
        }
        super.initView(rootView, savedInstanceState);
    }

    @Override
    public boolean onBackPressed() {
        // The cancel event goes out only when the superclass does not handle the press, and its
        // flag is returned as is.
        boolean res = super.onBackPressed();
        if (!res) {
            // 登录页面退出 发出取消通知
            sendEvent("LoginFinish", null);
        }
        return res;
    }

    @Override
    public BaseWebViewClient createWebViewClient() {
        return new LoginWebClient((BaseActivity) getActivity(), this);
    }

    @Override
    public void onReceiveEvent(String type, Bundle bundle) {
        super.onReceiveEvent(type, bundle);
        if ("LoginSuccess".equals(type)) {
            finish();
        } else if ("LoginBindPhone".equals(type)) {
            // 登录完成绑定未绑定的手机号码
            Bundle result = new Bundle();
            result.putString("Type", "LoginBindPhone");
            // Finishing with the "LoginBindPhone" type makes finishWithResult below skip
            // "LoginFinish", because the user is still in the login flow.
            finishWithResult(result);
        }
    }

    @Override
    public void finishWithResult(Bundle result) {
        // Every other exit, including a null result, is treated as a cancelled login.
        if (result == null || !"LoginBindPhone".equals(result.getString("Type", ""))) {
            // 登录页面退出 发出取消通知
            sendEvent("LoginFinish", null);
        }
        super.finishWithResult(result);
    }

    @Override
    public void updateStatusBar(boolean needUpdate, String url) {}

    /**
     * It defines only a constructor, so it behaves exactly like SimpleWebViewClient.
     */
    public static class LoginWebClient extends SimpleWebFragment.SimpleWebViewClient {

        public LoginWebClient(BaseActivity activity,
                              SimpleWebFragment fragment) {
            super(activity, fragment);
        }
    }
}
