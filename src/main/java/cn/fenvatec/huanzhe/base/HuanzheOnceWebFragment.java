/*
 * Web page that closes itself through an event: back presses and finishWithResult send
 * FinishHuanzheOnceWebFragment, and onReceiveEvent answers it by calling the parent finish. The
 * launch helper stores HasNaviBar in place of CheckLogin, and initView shows the top toolbar when
 * that flag is set.
 */
package cn.fenvatec.huanzhe.base;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.scliang.core.base.BaseActivity;

import unnamed.BaseFragment;
import unnamed.HuanzheApi;

public class HuanzheOnceWebFragment extends HuanzheSimpleWebFragment {
    /**
     * Does nothing for a null fragment or an empty URL.
     */
    public static void launchFragmentWithCheck(BaseFragment<HuanzheApi> fragment, String url, boolean hasNavBar) {
        if (fragment != null && !TextUtils.isEmpty(url)) {
            Bundle data = new Bundle();
            data.putString("BaseWebFragment.LoadUrl", url);
            data.putBoolean("HasNaviBar", hasNavBar);
            fragment.startFragment(HuanzheOnceWebFragment.class, data);
        }
    }

    @Override
    public void onReceiveEvent(String action, Bundle options) {
        super.onReceiveEvent(action, options);
        if ("FinishHuanzheOnceWebFragment".equals(action)) {
            super.finish();
        }
    }

    @Override
    public void finishWithResult(Bundle result) {
        sendEvent("FinishHuanzheOnceWebFragment", null);     // 将自己 finish
        super.finishWithResult(result);
    }

    /**
     * Unlike the parent, this never looks at the page URL; it only sends the finish event and
     * returns false.
     */
    @Override
    public boolean onBackPressed() {
        sendEvent("FinishHuanzheOnceWebFragment", null);     // 将自己 finish
        return false;
    }

    @Override
    public void initView(View v, Bundle savedInstanceState) {
        super.initView(v, savedInstanceState);

        Bundle args = getArguments();
        boolean hasNavBar = args != null && args.getBoolean("HasNaviBar", false);
        if (hasNavBar) {
            showToolbarNavi();
            setToolbarType(BaseActivity.ToolbarType.TOP);
            setToolbarDividerVisible(false);
        }
    }
}
