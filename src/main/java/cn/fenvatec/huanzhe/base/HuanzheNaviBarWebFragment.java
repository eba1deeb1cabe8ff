/*
 * Web page variant with a visible top toolbar and back navigation, no toolbar divider, and a
 * status bar it leaves as it is, because updateStatusBar has an empty body.
 */
package cn.fenvatec.huanzhe.base;

import android.os.Bundle;
import android.view.View;

import com.scliang.core.base.BaseActivity;

import unnamed.AppWebChromeClient;
import unnamed.BaseWebChromeClient;
import unnamed.BaseWebViewClient;

public class HuanzheNaviBarWebFragment extends HuanzheSimpleWebFragment {
    @Override
    public void initView(View v, Bundle savedInstanceState) {
        super.initView(v, savedInstanceState);
        showToolbarNavi();
        setToolbarType(BaseActivity.ToolbarType.TOP);
        setToolbarDividerVisible(false);
    }

    @Override
    public void updateStatusBar(boolean needUpdate, String url) {

    }

    /**
     * Uses AppWebChromeClient instead of HuanzheNaviWebClient, whose updateTitle does nothing.
     */
    @Override
    public BaseWebChromeClient createWebChromeClient() {
        return webChromeClient = new AppWebChromeClient((BaseActivity) getActivity());
    }

    @Override
    public BaseWebViewClient createWebViewClient() {
        return webClient = new HuanzheWebClient((BaseActivity) getActivity(), this);
    }
}
