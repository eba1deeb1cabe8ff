/*
 * Shows a web page for binding a phone number, sends a "LoginFinish" cancel event when the user
 * leaves it, and hands off to the login screen when the page tries to open a login URL.
 * launchFromActivity puts the URL into the arguments and starts the fragment. BindPhoneWebClient
 * intercepts the login URL, starts UCLoginFragment with the same URL and headers, then closes this
 * page with a "ToLogin" result. finishWithResult recognises that result and skips the cancel
 * event, because the flow continues on the login page. A "LoginSuccess" event closes the page.
 */
package cn.fenvatec.huanzhe.uc;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import cn.fenvatec.common.SimpleWebFragment;
import cn.fenvatec.huanzhe.base.HuanzheSimpleWebFragment;

import com.scliang.core.base.BaseActivity;
import com.scliang.core.bridge.BaseWebFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import unnamed.HuanzheApi;
import unnamed.BaseWebViewClient;

public class UCBindPhoneFragment extends HuanzheSimpleWebFragment {

    public static void launchFromActivity(BaseActivity<HuanzheApi> activity,
                                          String loadUrl) {
        // A null activity or an empty URL makes this a silent no-op; nothing is started.
        if (activity == null || TextUtils.isEmpty(loadUrl)) {
            return;
        }
        Bundle args = new Bundle();
        args.putString("BaseWebFragment.LoadUrl", loadUrl);

        activity.startFragment(UCBindPhoneFragment.class, args);
    }

    @Override
    public boolean onBackPressed() {
        // The cancel event is sent only when the superclass reports the press as not handled. The
        // same flag is returned unchanged.
        boolean res = super.onBackPressed();
        if (!res) {
            // 绑定手机页面退出 发出取消通知
            sendEvent("LoginFinish", null);
        }
        return res;
    }

    @Override
    public BaseWebViewClient createWebViewClient() {
        return new BindPhoneWebClient((BaseActivity) getActivity(), this);
    }

    @Override
    public void onReceiveEvent(String type, Bundle bundle) {
        super.onReceiveEvent(type, bundle);
        if ("LoginSuccess".equals(type)) {
            finish();
        }
    }

    @Override
    public void finishWithResult(Bundle result) {
        // Any result whose Type is not "ToLogin", including a null bundle or a missing key, counts
        // as the user giving up. Only the hand-off made in BindPhoneWebClient suppresses the
        // event.
        if (result == null || !"ToLogin".equals(result.getString("Type", ""))) {
            // 绑定手机页面退出 发出取消通知
            sendEvent("LoginFinish", null);
        }
        super.finishWithResult(result);
    }

    @Override
    public void updateStatusBar(boolean needUpdate, String url) {}

    @Override
    public void handleArguments(Bundle bundle) { }

    /**
     * 绑定手机处理器
     */
    public static class BindPhoneWebClient extends SimpleWebFragment.SimpleWebViewClient {

        public BindPhoneWebClient(BaseActivity activity,
                                  SimpleWebFragment fragment) {
            super(activity, fragment);
        }

        @Override
        public boolean onLoadUrl(WebView webView, String url, Map<String,String> headers) {
            boolean res;
            // Matching is by substring anywhere in the URL, so a query or host around
            // "/customer/login" still triggers the hand-off.
            if (!TextUtils.isEmpty(url) && url.contains("/customer/login")) {
                // If the fragment reference is absent or already cleared, the URL loads normally
                // in this WebView.
                SimpleWebFragment fragment = fragmentRef == null ? null : fragmentRef.get();
                if (fragment != null) {
                    Bundle args = new Bundle();
                    args.putString("BaseWebFragment.LoadUrl", url);
                    List<String> extraHeaders = BaseWebFragment.headersToList(headers);
                    if (extraHeaders != null && extraHeaders.size() > 0) {
                        // The headers are copied into an ArrayList because
                        // Bundle.putStringArrayList only accepts that type. An empty or null list
                        // adds no key at all.
                        args.putStringArrayList("BaseWebFragment.ExtraHeaders", new ArrayList<>(extraHeaders));
                    }
                    // The login page is started before this page finishes with "ToLogin". That
                    // result is what stops finishWithResult from sending "LoginFinish".
                    fragment.startFragment(UCLoginFragment.class, args);

                    Bundle result = new Bundle();
                    result.putString("Type", "ToLogin");
                    fragment.finishWithResult(result);

                    Activity activity = fragment.getActivity();
                    if (activity != null) {
                        // Passing 0, 0 asks the host activity to skip the transition animation for
                        // this switch.
                        activity.overridePendingTransition(0, 0);
                    }
                    // Returning true tells the caller the load was handled here, so this WebView
                    // does not open the login URL itself.
                    res = true;
                } else {
                    res = super.onLoadUrl(webView, url, headers);
                }
            } else {
                res = super.onLoadUrl(webView, url, headers);
            }
            return res;
        }
    }
}
