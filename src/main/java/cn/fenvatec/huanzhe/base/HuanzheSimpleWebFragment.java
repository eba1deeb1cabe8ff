/*
 * Hosts web pages in a fragment and steers their navigation. HuanzheWebClient checks each load in
 * onLoadUrl. Depending on the URL, it opens a new HuanzheSimpleWebFragment, rewrites an old
 * article or ask path, or sends a login URL to UCLoginFragment. HTTP errors stored by
 * onReceivedHttpError are acted on in onPageFinished. Page JavaScript reaches the fragment through
 * registered actions: openNewPageUrl arms the client's pendingUrl for the next navigation, and
 * gofacerecognition starts FaceProtoActivity and reports success to the server. Flags set in
 * onFragmentPause, onActivityResult and initView decide in onFragmentResume whether to restyle the
 * status bar and reload.
 */
package cn.fenvatec.huanzhe.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Toast;

import cn.fenvatec.common.R;
import cn.fenvatec.common.SimpleWebFragment;
import cn.fenvatec.common.result.YLResult;
import cn.fenvatec.huanzhe.api.AppCBSApi;
import cn.fenvatec.huanzhe.bdface.FaceProtoActivity;
import cn.fenvatec.huanzhe.uc.UCLoginFragment;

import com.scliang.core.base.BaseActivity;
import com.scliang.core.base.BaseApplication;
import com.scliang.core.bridge.BaseWebFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

import unnamed.ApiCall;
import unnamed.ApiCallback;
import unnamed.AppWebChromeClient;
import unnamed.BaseFragment;
import unnamed.BaseWebChromeClient;
import unnamed.BaseWebViewClient;
import unnamed.BuildEnv;
import unnamed.HuanzheApi;
import unnamed.WxLoginDialog;

/**
 * 处理地址跳转
 */

public class HuanzheSimpleWebFragment
        extends SimpleWebFragment {
    /**
     * Set by createWebViewClient and null until then; handleOpenNewPageUrl needs it to arm
     * pendingUrl.
     */
    public HuanzheWebClient webClient;

    /**
     * WebView client whose onLoadUrl decides, in order, whether a navigation goes straight to
     * login handling, opens a new fragment, is rewritten to a new path, or falls through to
     * handleLoginRedirect.
     */
    public static class HuanzheWebClient
            extends SimpleWebFragment.SimpleWebViewClient {
        /**
         * Keyed by request URL; an entry is removed only when a page with that same URL finishes.
         */
        public Map<String, Integer> errorCodes;        // 暂存的 HTTP 错误码，在onPageFinished回调时取出处理
        /**
         * Cleared on first use, so it diverts just one navigation.
         */
        public String pendingUrl = null;               // 暂存的Url，拦截跳转时作为新页面的加载地址

        @SuppressLint("UseSparseArrays")
        public HuanzheWebClient(BaseActivity activity, SimpleWebFragment browser) {
            super(activity, browser);
            errorCodes = new HashMap<String, Integer>();
        }

        public void setPendingUrl(String url) {
            pendingUrl = url;
        }

        @Override
        public final boolean onLoadUrl(WebView view, String url, Map<String, String> additionalHttpHeaders) {
            // The page currently shown; when its URL carries return=1, the pending-URL and rewrite
            // steps are skipped and only login handling applies.
            String orignalUrl = view.getUrl();
            BuildEnv.e("HuanzheSimpleWebFragment", "onLoadUrl - " + url);
            if (orignalUrl != null && orignalUrl.contains("return=1")) {
                return handleLoginRedirect(view, url, additionalHttpHeaders);
            }

            // Example: after JavaScript sent openNewPageUrl with url A, a navigation to B opens a
            // new fragment that loads A and gets B as AtOnceUrl, and true reports the load as
            // handled here.
            if (!TextUtils.isEmpty(pendingUrl)) {
                // 在新页面中打开此url，并以pendingUrl作为该页面的加载地址
                Bundle data = new Bundle();
                data.putString("AtOnceUrl", url);
                data.putString("BaseWebFragment.LoadUrl", pendingUrl);
                // Reset before the new fragment starts, so the following navigation is treated
                // normally.
                pendingUrl = null;
                SimpleWebFragment browser = (fragmentRef == null ? null : fragmentRef.get());
                if (browser != null) { // 创建一个专用的Fragment打开这个类型的url
                    browser.startFragment(HuanzheSimpleWebFragment.class, data);
                }
                return true;
            } else if (url.contains("customer/doctororder")) {  // 跳转到新的一个页面中去
                Bundle data = new Bundle();
                data.putString("AtOnceUrl", url);
                data.putString("BaseWebFragment.LoadUrl", pendingUrl);
                SimpleWebFragment browser = (fragmentRef == null ? null : fragmentRef.get());
                if (browser != null) { // 创建一个专用的Fragment打开这个类型的url
                    browser.startFragment(HuanzheSimpleWebFragment.class, data);
                }
                return true;
            }

            // 将旧版本的URL转换成新版本的URL
            if (!TextUtils.isEmpty(url)) {
                Uri uri = Uri.parse(url);
                String host = uri.getHost() == null ? "" : uri.getHost();
                String path = uri.getPath() == null ? "" : uri.getPath();
                if (Pattern.matches("/video/article/([A-Za-z0-9]+).html", path)) {
                    String newPath = path.replace("article", "kparticle");
                    String newUrl = String.format(Locale.CHINESE, "%s://%s%s", uri.getScheme(), host, newPath);
                    view.loadUrl(newUrl, additionalHttpHeaders);
                    return true;
                } else if (Pattern.matches("/ask/([A-Za-z0-9]+).html", path)) {
                    String newPath = path.replace("ask", "askkp");
                    String newUrl = String.format(Locale.CHINESE, "%s://%s%s", uri.getScheme(), host, newPath);
                    view.loadUrl(newUrl, additionalHttpHeaders);
                    return true;
                }
            }
            // Anything not matched above goes to login handling, which returns false for URLs
            // without /customer/login.
            return handleLoginRedirect(view, url, additionalHttpHeaders);
        }

        /**
         * Opens UCLoginFragment with the login URL and any extra headers, then finishes this page.
         * It returns true for every URL containing /customer/login, even when the fragment is
         * already gone, and false otherwise.
         */
        public boolean handleLoginRedirect(WebView view, String url, Map<String, String> additionalHttpHeaders) {
            if (!TextUtils.isEmpty(url) && url.contains("/customer/login")) {// 登录
                // 跳转到UCLoginFragment中处理
                SimpleWebFragment loginFragment = fragmentRef == null ? null : fragmentRef.get();
                if (loginFragment != null) {
                    Bundle data = new Bundle();
                    data.putString("BaseWebFragment.LoadUrl", url);
                    // Headers are put in the bundle only when the converted list is non-empty.
                    List<String> mHeaders = BaseWebFragment.headersToList(additionalHttpHeaders);
                    if (mHeaders != null && mHeaders.size() > 0) {
                        data.putStringArrayList("BaseWebFragment.ExtraHeaders", new ArrayList<String>(mHeaders));
                    }
                    // 包含登录的链接
                    loginFragment.startFragment(UCLoginFragment.class, data);
                    // 关闭当前的WebView
                    loginFragment.finish();
                    // 去掉切换动画
                    Activity activity = loginFragment.getActivity();
                    // Passing 0, 0 removes the enter and exit animations of the switch to the
                    // login screen.
                    if (activity != null) {
                        activity.overridePendingTransition(0, 0);
                    }
                }
                return true;
            } else {
                return false;
            }
        }

        /**
         * Pairs with onReceivedHttpError. If the finished URL has a stored status of 400 or more,
         * it shows an error toast and backs out through onBackPressed. The entry is then dropped,
         * so a later load of the same URL starts fresh.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (!TextUtils.isEmpty(url)) {
                SimpleWebFragment browser = fragmentRef == null ? null : fragmentRef.get();
                Integer errorCode = errorCodes.get(url);
                if (browser != null && errorCode != null && errorCode >= 400) {
                    browser.toast(browser.getResString(cn.yl.beijing.xijingip.R.string.dialog_text_m7));
                    browser.onBackPressed();
                }
                errorCodes.remove(url);
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            String url = request == null ? "" : request.getUrl().toString();
            int errorCode = errorResponse == null ? 404 : errorResponse.getStatusCode();
            if (!TextUtils.isEmpty(url) && errorCode >= 400) {
                errorCodes.put(url, errorCode);
            } else {
                super.onReceivedHttpError(view, request, errorResponse);
            }
        }
    }

    /**
     * Chrome client whose updateTitle has an empty body, so no page title update happens through
     * it.
     */
    public static class HuanzheNaviWebClient
            extends AppWebChromeClient {
        public HuanzheNaviWebClient(BaseActivity activity) {
            super(activity);
        }

        @Override
        public void updateTitle(WebView view, BaseActivity activity, String url) {
        }
    }

    /*******************************************************************************************************************************
     ***********************************************       处理 Fragment的生命周期回调       ************************************************
     *******************************************************************************************************************************/

    public boolean resumeCheck;
    /**
     * Set in initView from the AtOnceUrl argument; it makes onFragmentResume reload the page after
     * a pause.
     */
    public boolean hasAtOnceUrl;   // 在启动的时候，有一个加载地址
    /**
     * Set in onActivityResult for request 8989 and cleared at the end of every onFragmentResume,
     * so it suppresses only the reload right after returning from face recognition.
     */
    public boolean faceVerified;   // 在此Fragment中，是否进行过人脸识别的流程

    @Override
    public void onFragmentPause(Bundle savedInstanceState) {
        super.onFragmentPause(savedInstanceState);
        // Marks that the fragment was paused; without this flag onFragmentResume does nothing, so
        // the first show triggers no restyle or reload.
        resumeCheck = true;
    }

    @Override
    public void onReceiveEvent(String action, Bundle options) {
        super.onReceiveEvent(action, options);
        // Dispatches app events by action string. Login, logout and logoff all reload the page.
        if ("WXAuthSuccess".equals(action)) {
            onWxAuthSuccess(options);
        } else if ("LoginSuccess".equals(action)
                || "LogoutSuccess".equals(action)
                || "LogoffSuccess".equals(action)) {
            reload();
        } else if ("LoginFinish".equals(action)) {
            onLoginFinish(action, options);
        } else if ("FinishCustomerOrder".equals(action)) {
            // 在订单界面，截获用户的返回事件。
            WebView webView = getWebView();
            // FinishCustomerOrder is sent by onBackPressed. The fragment closes only if the page
            // is still on a customer/order URL, and a missing WebView or URL counts as empty.
            String url = webView == null || webView.getUrl() == null ? "" : webView.getUrl();
            if (url.contains("customer/order")) {
                finish();
            }
        } else if (action.equals("com.yl.face.result")) { // 人脸识别的结果
            // The result flag drives both the server report and the toast. Success calls
            // reportFaceVerified and shows 人证认证成功, and failure shows 人证认证失败.
            boolean isSucess = options.getBoolean("com.yl.face.issucess");
            if (isSucess) {
                reportFaceVerified();
            }
            String toastTite = "成功";
            if (!isSucess) {
                toastTite = "失败";
            }
            Toast.makeText(getContext(), "人证认证" + toastTite, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFragmentResume(Bundle outState) {
        super.onFragmentResume(outState);
        // Runs its checks only after a pause. The status bar is restyled from the original URL. A
        // page started with AtOnceUrl is reloaded unless a face verification just returned or the
        // URL contains fwpay. Both flags are reset on every resume.
        if (resumeCheck) {
            WebView webView = getWebView();
            String url = (webView == null || webView.getOriginalUrl() == null ? "" : webView.getOriginalUrl());
            if (!TextUtils.isEmpty(url)) { // 根据URL判断状态栏的样式
                updateStatusBar(true, url);
            }
            if (hasAtOnceUrl && !faceVerified && !url.contains("fwpay")) {
                reload();
            }
        }
        resumeCheck = false;
        faceVerified = false;
    }

    @Override
    public void onPageProgressChanged(String url, float progress) {
        super.onPageProgressChanged(url, progress);
        // Any progress above zero restyles the status bar for the loading URL, so the style
        // changes while the page is still loading.
        if (progress > 0.0F) {
            updateStatusBar(true, url);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 8989 is the request code used by startFaceRecognition; the flag is set here so that the
        // following onFragmentResume skips its reload.
        if (requestCode == 8989) {
            faceVerified = true;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * After login finishes, the fragment closes only when the WebView is missing or has no
     * original URL, meaning nothing was loaded; otherwise it stays open.
     */
    public void onLoginFinish(String action, Bundle options) {
        WebView webView = getWebView();
        String createHistoryUrl = webView == null ? null : webView.getOriginalUrl();
        if (TextUtils.isEmpty(createHistoryUrl)) {
            finish();
        }
    }

    @Override
    public boolean onBackPressed() {
        WebView webView = getWebView();
        if (webView != null && webView.getUrl() != null) {
            String url = webView.getUrl();
            // fworder is checked first, so a URL containing both returns false without sending the
            // event. customer/order sends FinishCustomerOrder, handled in onReceiveEvent, and also
            // returns false. A URL with customer/doctororder does not contain customer/order. Any
            // other URL, or no WebView, defers to the parent.
            if (url.contains("fworder")) {
                return false;
            } else if (url.contains("customer/order")) {
                sendEvent("FinishCustomerOrder", null);
                return false;
            }
        }
        return super.onBackPressed();
    }

    /*******************************************************************************************************************************
     ***********************************************       使用者通用调用方法       *************************************************
     *******************************************************************************************************************************/
    public static void launchActivityWithCheck(BaseActivity<HuanzheApi> activity, String url, boolean checkLogin) {
        // Does nothing for a null activity or an empty URL; CheckLogin makes initView remove the
        // loading view when the user is not logged in.
        if (activity != null && !TextUtils.isEmpty(url)) {
            Bundle data = new Bundle();
            data.putString("BaseWebFragment.LoadUrl", url);
            data.putBoolean("CheckLogin", checkLogin);
            activity.startFragment(HuanzheSimpleWebFragment.class, data);
        }
    }

    /**
     * Fragment counterpart of launchActivityWithCheck, building the same arguments bundle.
     */
    public static void launchFragmentWithCheck(BaseFragment<HuanzheApi> fragment, String url, boolean checkLogin) {
        if (fragment != null && !TextUtils.isEmpty(url)) {
            Bundle data = new Bundle();
            data.putString("BaseWebFragment.LoadUrl", url);
            data.putBoolean("CheckLogin", checkLogin);
            fragment.startFragment(HuanzheSimpleWebFragment.class, data);
        }
    }

    /**
     * Both launchFrom helpers pass checkLogin false, so the loading view is always kept.
     */
    public static void launchFromActivity(BaseActivity<HuanzheApi> activity, String url) {
        launchActivityWithCheck(activity, url, false);
    }

    public static void launchFromFragment(BaseFragment<HuanzheApi> fragment, String url) {
        launchFragmentWithCheck(fragment, url, false);
    }

    /*******************************************************************************************************************************
     ***********************************************       Override 模块       ********************************************************
     *******************************************************************************************************************************/
    public void updateStatusBar(boolean needUpdate, String url) {
        // Example: the path /yyk/docindex/123/ with needUpdate true gets the primary colour with
        // light icons. The same path without its trailing slash, or any path with needUpdate
        // false, gets the app colour with dark icons. An empty URL changes nothing, and window
        // changes need API 23 or later.
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            String path = uri.getPath() == null ? "" : uri.getPath();
            if (Pattern.matches("/yyk/docindex/(\\d+)/", path) && needUpdate) { // 医生主页，状态栏采用APP主色调
                Window window = getActivity() == null ? null : getActivity().getWindow();
                if (window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The two-argument getColor needs API 23, which the surrounding check ensures.
                    int colorPrimary = getResources().getColor(R.color.colorPrimary, null);
                    window.setStatusBarColor(colorPrimary);
                    int systemUiVisibility = window.getDecorView().getSystemUiVisibility();
                    systemUiVisibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;   // 状态栏使用浅色图标
                    window.getDecorView().setSystemUiVisibility(systemUiVisibility);
                }
            } else {
                Window window = getActivity() == null ? null : getActivity().getWindow();
                if (window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    window.setStatusBarColor(BaseApplication.getInstance().getStatusBarColor());
                    int systemUiVisibility = window.getDecorView().getSystemUiVisibility();
                    systemUiVisibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;   // 状态栏使用深色图标
                    window.getDecorView().setSystemUiVisibility(systemUiVisibility);
                }
            }
        }
    }

    @Override
    public String convertLoadUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            // 将旧版本的URL转换成新版本的URL
            Uri uri = Uri.parse(url);
            String host = uri.getHost() == null ? "" : uri.getHost();
            String path = uri.getPath() == null ? "" : uri.getPath();
            if (Pattern.matches("/video/article/([A-Za-z0-9]+).html", path)) {
                String newPath = path.replace("article", "kparticle");
                url = String.format(Locale.CHINESE, "%s://%s%s", uri.getScheme(), host, newPath);
            }
            if (Pattern.matches("/ask/([A-Za-z0-9]+).html", path)) {
                String newPath = path.replace("ask", "askkp");
                url = String.format(Locale.CHINESE, "%s://%s%s", uri.getScheme(), host, newPath);
            }
        }
        return super.convertLoadUrl(url);
    }

    @Override
    public void initView(View v, Bundle savedInstanceState) {
        super.initView(v, savedInstanceState);

        // Hides the toolbar for this base page; HuanzheNaviBarWebFragment and
        // HuanzheOnceWebFragment call super and then show it again.
        hideToolbarNavi();
        // 不显示标题栏
        setToolbarType(BaseActivity.ToolbarType.HIDE);
        setToolbarDividerVisible(false);

        // The registered names must match the checks inside the handlers, which ignore any other
        // action.
        registerJsAction("openNewPageUrl", (action, json) -> {
            handleOpenNewPageUrl(action, json);
        });
        registerJsAction("gofacerecognition", (action, json) -> {
            handleFaceRecognition(action, json);
        });

        // 需要检查登录且未登录时，移除加载进度视图
        Bundle arguments = getArguments();
        boolean needCheck = arguments != null && arguments.getBoolean("CheckLogin", false);
        // With CheckLogin set and no login, the loading progress view is taken out of its parent.
        if (needCheck && !SP.getInstance().isLogin()) {
            View loadingView = v.findViewById(R.id.loading_progress);
            if (loadingView != null) {
                ViewParent parent = loadingView.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(loadingView);
                }
            }
        }

        // 在Args中寻找AtOnceUrl字段，存在则立即加载
        String atOnceUrl = arguments == null ? null : arguments.getString("AtOnceUrl", "");
        // A missing argument reads as empty, so hasAtOnceUrl stays false and nothing extra loads.
        // Otherwise the URL is loaded straight away, and it is reloaded again in onFragmentResume
        // after a pause.
        hasAtOnceUrl = !TextUtils.isEmpty(atOnceUrl);
        if (hasAtOnceUrl) {
            WebView webView = getWebView();
            if (webView != null) {
                webView.loadUrl(atOnceUrl);
            }
        }

        WebView webView = getWebView();
        if (webView != null) {
            // Scroll bars are hidden and overscroll effects are turned off for the page.
            webView.setScrollbarFadingEnabled(false);
            webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
        }
    }

    private void handleOpenNewPageUrl(String action, String json) {
        if ("openNewPageUrl".equals(action)) {
            if (!TextUtils.isEmpty(json)) {
                try {
                    JSONObject object = new JSONObject(json);
                    String url = object.optString("url", "");
                    if (webClient != null && !TextUtils.isEmpty(url)) {
                        webClient.setPendingUrl(url);
                    }
                } catch (Throwable e) {
                }
            }
        }
    }

    /**
     * These four fields are filled by handleFaceRecognition from the JSON keys name, cardId,
     * order_no and url. userName and idNumber go to FaceProtoActivity, and orderNo goes to
     * reportFaceVerified.
     */
    public String userName;
    public String idNumber;
    public String orderNo;
    public String faceUrl;

    /**
     * Missing keys become empty strings; bad JSON is printed and recognition is not started.
     */
    private void handleFaceRecognition(String action, String json) {
        Log.i("webdebug", "js action - " + action);
        if ("gofacerecognition".equals(action)) {
            try {
                JSONObject object = new JSONObject(json);
                userName = object.optString("name", "");
                orderNo = object.optString("order_no", "");
                idNumber = object.optString("cardId", "");
                faceUrl = object.optString("url", "");
                startFaceRecognition();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Request code 8989 must match the check in onActivityResult, or faceVerified is never set.
     */
    public final void startFaceRecognition() {
        Intent intent = new Intent(getActivity(), FaceProtoActivity.class);
        intent.putExtra("com.yl.face.username", userName);
        intent.putExtra("com.yl.face.idnumber", idNumber);
        startActivityForResult(intent, 8989);
    }

    /**
     * Sends orderNo as order_no through AppCBSApi faceVerifySucess. Each callback only logs or
     * does nothing.
     */
    public final void reportFaceVerified() {
        HashMap<String, String> params = new HashMap<>();
        params.put("order_no", orderNo);
        request(AppCBSApi.class, "faceVerifySucess", params, new ApiCallback<YLResult>() {
            @Override
            public void onNoNetwork(ApiCall<YLResult> call) {
                BuildEnv.e("face", "no network");
            }

            @Override
            public void onRequest(ApiCall<YLResult> call) {

            }

            @Override
            public void onResponse(ApiCall<YLResult> call, YLResult result) {
                BuildEnv.e("face", "sucess");
            }

            @Override
            public void onFailure(ApiCall<YLResult> call, Throwable throwable) {
                BuildEnv.e("face", "fail");
            }

            @Override
            public void onWaiting(ApiCall<YLResult> call) {

            }
        });
    }

    @Override
    public BaseWebChromeClient createWebChromeClient() {
        // The assignment keeps this client in the inherited webChromeClient field.
        return webChromeClient = new HuanzheNaviWebClient((BaseActivity) getActivity());
    }

    @Override
    public BaseWebViewClient createWebViewClient() {
        // Stores the client in webClient, which handleOpenNewPageUrl needs to set a pending URL.
        return webClient = new HuanzheWebClient((BaseActivity) getActivity(), this);
    }

    @Override
    public String getUserAgentTag() {
        return "ylhuanzhe-android-browser";
    }

    /**
     * Static, so at most one login dialog exists across all instances of this fragment; the
     * dismiss listener in showLoginLoading clears it.
     */
    @SuppressLint("StaticFieldLeak")
    public static WxLoginDialog loadingDialog;

    public void onWxAuthSuccess(Bundle args) {
        // A missing bundle or Code key becomes empty, which showLoginLoading ignores.
        String code = args == null ? "" : args.getString("Code", "");
        showLoginLoading(code);
    }

    /**
     * Shows the dialog only for a non-empty code and only when none is open, so a second
     * WXAuthSuccess is dropped while one is showing.
     */
    public final void showLoginLoading(String loginCode) {
        if (TextUtils.isEmpty(loginCode)) {
            return;
        }

        if (loadingDialog != null) {
            return;
        }

        Bundle args = new Bundle();
        args.putString("Code", loginCode);
        loadingDialog = new WxLoginDialog();
        loadingDialog.setArguments(args);
        // Clearing on dismiss lets the next login code open a new dialog.
        loadingDialog.setOnDismissListener((di) -> loadingDialog = null);
        loadingDialog.show(getChildFragmentManager(), "UCWXLoginLoadingDialog");
    }
}
