/*
 * Shows one log file as a web page; openLogDetail packs the URL and title into a Bundle and starts
 * this fragment, and initView reads the title back after the base class has set up the page.
 */
package cn.fenvatec.huanzhe.develop;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.fenvatec.common.SimpleWebFragment;

import unnamed.BaseFragment;
import unnamed.HuanzheApi;

public class DevLogDetailFragment extends SimpleWebFragment {
    public static void openLogDetail(BaseFragment<HuanzheApi> fragment, String title, String url) {
        // Nothing is opened when there is no calling fragment or the URL is null or empty.
        if (fragment == null || TextUtils.isEmpty(url)) return;
        Bundle args = new Bundle();
        args.putString("BaseWebFragment.LoadUrl", url);
        args.putString("Title", title);
        fragment.startFragment(DevLogDetailFragment.class, args);
    }

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        super.initView(view, savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // The toolbar falls back to "Log" when no title was passed.
            String title = args.getString("Title", "Log");
            setToolbarTitle(title);
        }
    }
}
