/*
 * Passes each page title the WebView reports on to the toolbar of the activity given at
 * construction.
 */
package unnamed;

import android.webkit.WebView;

import com.scliang.core.base.BaseActivity;

/**
 * Titles the host activity's toolbar with the page title.
 */
public class AppWebChromeClient extends BaseWebChromeClient {
    public final BaseActivity activity;

    public AppWebChromeClient(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        updateTitle(view, activity, title);
    }

    /**
     * Uses its activity parameter, not the field; a null activity leaves the toolbar unchanged.
     */
    public void updateTitle(WebView view, BaseActivity activity, String title) {
        if (activity != null) {
            activity.setToolbarTitle(title);
        }
    }
}
