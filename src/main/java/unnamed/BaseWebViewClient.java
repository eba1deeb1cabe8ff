package unnamed;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.scliang.core.base.BaseActivity;
import com.scliang.core.bridge.BaseWebFragment;

/**
 * WebViewClient of a web page fragment: shows its loading view while a page loads, and its network-error view when
 * the page fails for want of network.
 */
public class BaseWebViewClient extends WebViewClient {
    public final BaseActivity activity;
    public final BaseWebFragment fragment;

    public BaseWebViewClient(BaseActivity activity, BaseWebFragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        fragment.onPageProgressChanged(url, 0f);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        fragment.onPageProgressChanged(url, 1f);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        if (request.isForMainFrame() && activity != null && !activity.hasConnectedNetwork()) {
            fragment.showNetworkError();
        }
    }
}
