/*
 * Web home page for doctors. It loads HOME_URL when the view is created, and again after login,
 * logout, log-off and explicit refresh events. Each load is stamped with a __time__ parameter. Its
 * web client keeps login and doctor pages in this web view, and opens every other URL passed to
 * handleLoginRedirect in a new HuanzheSimpleWebFragment, forwarding the request headers.
 */
package cn.fenvatec.huanzhe.doctor;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import cn.fenvatec.common.SimpleWebFragment;
import cn.fenvatec.huanzhe.base.HuanzheSimpleWebFragment;

import com.scliang.core.base.BaseActivity;
import com.scliang.core.bridge.BaseWebFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import unnamed.ApiUrls;
import unnamed.BaseWebViewClient;

public class DoctorHomeFragment extends HuanzheSimpleWebFragment {
    /**
     * Read from ApiUrls once, when this class is initialised; later changes to ApiUrls.doctorUrl
     * are not seen here.
     */
    public static final String HOME_URL = ApiUrls.doctorUrl;

    @Override
    public boolean isHomePage() {
        return true;
    }

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        super.initView(view, savedInstanceState);

        loadUrl(HOME_URL);
    }

    @Override
    public void updateStatusBar(boolean needUpdate, String url) {
        // do nothing
    }

    @Override
    public void onReceiveEvent(String action, Bundle args) {
        // The base handling runs first; the reload is added on top for the listed actions.
        super.onReceiveEvent(action, args);

        if ("LoginSuccess".equals(action)
                || "LogoutSuccess".equals(action)
                || "LogoffSuccess".equals(action)
                || "RefreshDoctorHomePage".equals(action)) {
            loadUrl(HOME_URL);
        }
    }

    @Override
    public void onLoginFinish(String action, Bundle options) {
        // do nothing
    }

    @Override
    public String convertLoadUrl(String url) {
        String finalUrl = super.convertLoadUrl(url);
        // The check stops a URL that already has the stamp from getting a second one. Otherwise
        // the current time in milliseconds is appended, for example __time__=1234567890123, so
        // that each load differs from the one before.
        if (!finalUrl.contains("__time__=")) {
            finalUrl = SimpleWebFragment.appendUrlParam(finalUrl, "__time__", String.valueOf(System.currentTimeMillis()));
        }
        return finalUrl;
    }

    @Override
    public BaseWebViewClient createWebViewClient() {
        // Installs the client below so that link handling in this page follows its rules.
        return new DoctorWebViewClient((BaseActivity) getActivity(), this);
    }

    public static class DoctorWebViewClient extends HuanzheSimpleWebFragment.HuanzheWebClient {
        @Override
        public boolean handleLoginRedirect(WebView view, String url, Map<String, String> headers) {
            // 不拦截登录页
            if (!TextUtils.isEmpty(url) && url.contains("/customer/login")) {
                return false;
            }
            // Doctor pages also stay in place; returning false lets the web view load the URL
            // itself.
            if (!TextUtils.isEmpty(url) && url.contains("/customer/doctor")) {
                return false;
            }

            // 其余链接在新页面中打开
            SimpleWebFragment f = fragmentRef == null ? null : fragmentRef.get();
            // When fragmentRef is null or its fragment is gone, the URL is not taken over and
            // false is returned.
            if (f != null) {
                Bundle args = new Bundle();
                args.putString("BaseWebFragment.LoadUrl", url);
                List<String> headerNames = BaseWebFragment.headersToList(headers);
                // The headers are forwarded only when headersToList yields at least one entry.
                if (headerNames != null && headerNames.size() > 0) {
                    args.putStringArrayList("BaseWebFragment.ExtraHeaders", new ArrayList<>(headerNames));
                }
                f.startFragment(HuanzheSimpleWebFragment.class, args);
                // Returning true tells the caller that this URL was handled by opening a new page.
                return true;
            }
            return false;
        }

        public DoctorWebViewClient(BaseActivity activity, SimpleWebFragment fragment) {
            super(activity, fragment);
        }
    }
}
