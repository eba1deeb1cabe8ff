package cn.fenvatec.common;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.scliang.core.base.BaseActivity;
import com.scliang.core.bridge.BaseWebFragment;

import java.lang.ref.SoftReference;
import java.util.Map;

import unnamed.AppWebChromeClient;
import unnamed.BaseWebChromeClient;
import unnamed.BaseWebViewClient;

/**
 * A web page with the app's default clients: the page title goes to the toolbar, and every navigation is offered to
 * SimpleWebViewClient.onLoadUrl first.
 */
public class SimpleWebFragment extends BaseWebFragment {

    public static class SimpleWebViewClient extends BaseWebViewClient {
        public SoftReference<SimpleWebFragment> fragmentRef;

        public SimpleWebViewClient(BaseActivity activity, SimpleWebFragment fragment) {
            super(activity, fragment);
            fragmentRef = new SoftReference<>(fragment);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return onLoadUrl(view, request.getUrl().toString(), request.getRequestHeaders());
        }

        /**
         * True when the URL was handled here; false lets the WebView load it.
         */
        public boolean onLoadUrl(WebView view, String url, Map<String, String> headers) {
            return false;
        }
    }

    public static String appendUrlParam(String url, String key, String value) {
        return Uri.parse(url).buildUpon().appendQueryParameter(key, value).build().toString();
    }

    @Override
    public BaseWebChromeClient createWebChromeClient() {
        return webChromeClient = new AppWebChromeClient((BaseActivity) getActivity());
    }

    @Override
    public BaseWebViewClient createWebViewClient() {
        return new SimpleWebViewClient((BaseActivity) getActivity(), this);
    }
}
