/*
 * Hosts a web page in a WebView with script and DOM storage turned on, a tag added to the user
 * agent, and a script object named AppBridge. initView wires in the subclass's clients, applies
 * handleArguments and loads the start URL. loadUrl sends the "Name:value" strings from the
 * arguments as request headers; headersToList builds that form from a map. Script calls are posted
 * to the main looper and go through onJsAction. There a handler registered under the action name
 * wins; otherwise known names go to BaseSP, with the JSON's top-level fields copied as strings
 * into a Bundle.
 */
package com.scliang.core.bridge;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.yl.beijing.xijingip.R;

import com.scliang.core.base.BaseApplication;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unnamed.BaseFragment;
import unnamed.BaseSP;
import unnamed.BaseWebChromeClient;
import unnamed.BaseWebViewClient;
import unnamed.HuanzheApi;

/**
 * A web page: the WebView, its loading view, the network-error view and the JS bridge. Arguments:
 * "BaseWebFragment.LoadUrl" (loaded through convertLoadUrl) with "BaseWebFragment.ExtraHeaders" ("Name:value").
 * The page's script posts actions with AppBridge.postAction(action, json): registered actions first, then the
 * app's BaseSP callbacks.
 */
public abstract class BaseWebFragment extends BaseFragment<HuanzheApi> {

    /**
     * Handles one named script action on the main thread and receives the raw JSON string the page
     * posted.
     */
    public interface JsAction {
        void onAction(String action, String json);
    }

    public BaseWebChromeClient webChromeClient;
    private WebView webView;
    private View networkErrorView;
    /**
     * Holds one handler per action name; registering the same name again replaces the earlier
     * handler.
     */
    private final Map<String, JsAction> jsActions = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public abstract BaseWebChromeClient createWebChromeClient();

    public abstract BaseWebViewClient createWebViewClient();

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_base_web, container, false);
    }

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        super.initView(view, savedInstanceState);
        webView = view.findViewById(R.id.web_view);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The tag is added after a space, so with the default empty tag the agent only gains a
        // trailing space.
        settings.setUserAgentString(settings.getUserAgentString() + " " + getUserAgentTag());
        webView.setWebViewClient(createWebViewClient());
        BaseWebChromeClient chromeClient = createWebChromeClient();
        chromeClient.setWebFragment(this);
        webView.setWebChromeClient(chromeClient);
        // Page script reaches this object as AppBridge, and only its @JavascriptInterface method
        // is exposed to it.
        webView.addJavascriptInterface(new Bridge(), "AppBridge");

        Bundle args = getArguments();
        // handleArguments runs even when the fragment has no arguments and then receives null, so
        // an override must accept null.
        handleArguments(args);
        String url = args == null ? null : args.getString("BaseWebFragment.LoadUrl");
        if (!TextUtils.isEmpty(url)) {
            loadUrl(url);
        }
    }

    /**
     * Applies the optional page arguments: "Title" titles the toolbar.
     */
    public void handleArguments(Bundle args) {
        String title = args == null ? null : args.getString("Title");
        if (!TextUtils.isEmpty(title)) {
            setToolbarTitle(title);
        }
    }

    public WebView getWebView() {
        return webView;
    }

    public void loadUrl(String url) {
        if (webView == null) return;
        Map<String, String> headers = new HashMap<>();
        List<String> extra = getArguments() == null ? null
                : getArguments().getStringArrayList("BaseWebFragment.ExtraHeaders");
        if (extra != null) {
            for (String header : extra) {
                // Each entry is split at its first colon: "X-Token:a:b" gives the name X-Token and
                // the value "a:b". An entry with no colon, or one that starts with a colon, is
                // dropped.
                int colon = header.indexOf(':');
                if (colon > 0) headers.put(header.substring(0, colon), header.substring(colon + 1));
            }
        }
        webView.loadUrl(convertLoadUrl(url), headers);
    }

    public void reload() {
        if (webView != null) webView.reload();
    }

    /**
     * The URL actually loaded for url.
     */
    public String convertLoadUrl(String url) {
        return url;
    }

    /**
     * A home page keeps its place on back instead of walking its history.
     */
    public boolean isHomePage() {
        return false;
    }

    /**
     * Added to the WebView's user agent.
     */
    public String getUserAgentTag() {
        return "";
    }

    /**
     * Called as the page loads, progress from 0 to 1; the loading view goes once the page is complete.
     */
    public void onPageProgressChanged(String url, float progress) {
        View loading = findView(R.id.loading_progress);
        if (loading != null) {
            // Any progress below 1, such as 0.4, keeps the loading view shown; a progress of 1 or
            // more hides it.
            loading.setVisibility(progress >= 1f ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Shows the app's network-error view over the page; its action reloads.
     */
    public void showNetworkError() {
        ViewGroup root = (ViewGroup) getView();
        // Returns early while an error view is already shown, so repeated calls add at most one;
        // only the view's own action clears the field.
        if (root == null || networkErrorView != null) return;
        BaseApplication<?> app = BaseApplication.getInstance();
        // The view is inflated with root only for its layout params, then added last so that it
        // draws above the page.
        networkErrorView = LayoutInflater.from(root.getContext()).inflate(app.getNetworkErrorLayoutId(), root, false);
        networkErrorView.findViewById(app.getNetworkErrorActionId()).setOnClickListener(v -> {
            root.removeView(networkErrorView);
            networkErrorView = null;
            reload();
        });
        root.addView(networkErrorView);
    }

    @Override
    public boolean onBackPressed() {
        // Returning true means the back press was spent on the page history; false leaves it to
        // the host, which is always what happens on a home page.
        if (!isHomePage() && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public void registerJsAction(String name, JsAction action) {
        jsActions.put(name, action);
    }

    /**
     * Turns a header map into the "Name:value" strings that loadUrl reads back from the
     * ExtraHeaders argument. A null map gives an empty list.
     */
    public static List<String> headersToList(Map<String, String> headers) {
        List<String> list = new ArrayList<>();
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                list.add(e.getKey() + ":" + e.getValue());
            }
        }
        return list;
    }

    /**
     * Runs an action the page's script posted, on the main thread.
     */
    public void onJsAction(String action, String json) {
        JsAction registered = jsActions.get(action);
        if (registered != null) {
            registered.onAction(action, json);
            return;
        }
        Bundle args = new Bundle();
        try {
            // A null or empty json is parsed as "{}". Malformed JSON is swallowed, so the action
            // still runs with an empty Bundle.
            JSONObject object = new JSONObject(TextUtils.isEmpty(json) ? "{}" : json);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // optString turns each value into a string: {"id":5,"tags":[1]} gives "5" and
                // "[1]".
                args.putString(key, object.optString(key));
            }
        } catch (Exception ignored) {
        }
        BaseSP sp = BaseSP.getInstance();
        // An action name matched neither here nor in jsActions is ignored.
        if ("openHome".equals(action)) {
            sp.openHome(this, args);
        } else if ("openUC".equals(action)) {
            sp.openUC(this, args);
        } else if ("onLoginSuccess".equals(action)) {
            sp.onLoginSuccess(this, args);
        } else if ("wxLogin".equals(action)) {
            sp.wxLogin(this, args);
        } else if ("onLogout".equals(action)) {
            sp.onLogout(this, args);
        } else if ("openUrl".equals(action)) {
            sp.openUrl(this, args);
        } else if ("showHelp".equals(action)) {
            sp.showHelp(this);
        } else if ("share".equals(action)) {
            share(sp, args);
        }
    }

    /**
     * Shares a web page to WeChat: url, title, description, and "timeline" as scene for Moments.
     */
    private void share(BaseSP sp, Bundle args) {
        WXWebpageObject page = new WXWebpageObject();
        page.webpageUrl = args.getString("url", "");
        WXMediaMessage message = new WXMediaMessage(page);
        message.title = args.getString("title", "");
        message.description = args.getString("description", "");
        // decodeResource returns null when the resource does not decode to a bitmap, and the
        // message then goes without a thumbnail.
        Bitmap icon = BitmapFactory.decodeResource(getResources(), sp.getShareIcon());
        if (icon != null) message.setThumbImage(icon);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "share" + System.currentTimeMillis();
        req.message = message;
        // Any scene other than "timeline", including none at all, shares to a chat session.
        req.scene = "timeline".equals(args.getString("scene")) ? SendMessageToWX.Req.WXSceneTimeline
                : SendMessageToWX.Req.WXSceneSession;
        sp.sendWxRequest(req);
    }

    private class Bridge {
        @JavascriptInterface
        public void postAction(String action, String json) {
            // Script calls arrive on a WebView background thread; posting moves them to the main
            // thread, where views and jsActions are used.
            mainHandler.post(() -> onJsAction(action, json));
        }
    }
}
