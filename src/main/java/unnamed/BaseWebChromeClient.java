/*
 * Forwards the WebView's loading progress to the attached web fragment as a fraction.
 */
package unnamed;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.scliang.core.bridge.BaseWebFragment;

/**
 * WebChromeClient of a web page fragment: reports the loading progress to it.
 */
public class BaseWebChromeClient extends WebChromeClient {
    public BaseWebFragment webFragment;

    public void setWebFragment(BaseWebFragment fragment) {
        webFragment = fragment;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        if (webFragment != null) {
            // WebView reports 0 to 100, scaled here to 0 to 1: 45 becomes 0.45. Without a fragment
            // set, progress is dropped.
            webFragment.onPageProgressChanged(view.getUrl(), newProgress / 100f);
        }
    }
}
