/*
 * Hosts the app's three-tab home screen: a UINoScrollViewPager with hospital home, doctor home and
 * user center pages, plus the tab bar, unread badges, IM connection checks and push routing.
 * onCreate installs MainPagerAdapter and calls handleIntent, which onNewIntent and a network
 * reconnect also call. Each run checks the network, rebuilds tabs and fragments through initTabs
 * and setupViewPager, picks a tab from the SelectTabTip extra, checks the IM connection and
 * handles push extras. currentTab is written only by the page listener, and read by the click
 * listener and refreshTabs. Local broadcasts switch tabs, recheck IM and update badges.
 */
package cn.fenvatec.huanzhe.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.yl.beijing.xijingip.R;
import cn.fenvatec.huanzhe.api.AppCBSApi;
import cn.fenvatec.huanzhe.base.HuanzheBaseActivity;
import cn.fenvatec.huanzhe.base.HuanzheSimpleWebFragment;
import cn.fenvatec.huanzhe.base.SP;
import cn.fenvatec.huanzhe.develop.DevToolFragment;
import cn.fenvatec.huanzhe.doctor.DoctorHomeFragment;
import cn.fenvatec.huanzhe.doctor.HospitalHomeFragment;
import cn.fenvatec.huanzhe.result.ConsPushTargetResult;
import cn.fenvatec.huanzhe.uc.UCHomeFragment;

import com.airbnb.lottie.LottieAnimationView;
import com.scliang.core.im.IM;
import com.scliang.core.ui.UINoScrollViewPager;

import io.rong.imkit.manager.InternalModuleManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.ApiCall;
import unnamed.ApiCallback;
import unnamed.ApiUrls;
import unnamed.BuildEnv;
import unnamed.DownloadHelper;
import unnamed.PageEventManager;

public class MainActivity extends HuanzheBaseActivity {

    /**
     * Created in onCreate before handleIntent runs. setupViewPager fills it with fragments, so
     * handleIntent must not run before it exists.
     */
    public MainPagerAdapter pagerAdapter;
    /**
     * Time of the last back press that showed the exit toast. Starting at 0 makes the first press
     * always show it.
     */
    public long lastBackPressTime = 0;
    /**
     * Index of the selected page, 0 to 2, kept in step by onPageSelected. refreshTabs treats any
     * value other than 1 or 2 as tab 0.
     */
    public int currentTab = 0;

    //////////////////////////////////////////////////////// 响应 Touch ////////////////////////////////////////////////////////

    public View.OnClickListener tabClickListener = v -> {
        // The tag holds the page index as a string, set to "0", "1" or "2" in setupViewPager; a
        // view without such a tag would make parseInt throw. Feed and user-center taps switch only
        // when that tab is not already current. A doctor tap on the current doctor tab broadcasts
        // a refresh instead of switching, and the doctor tap is logged either way.
        int position = Integer.parseInt((String) v.getTag());
        if (v.getId() == R.id.tab_feed && currentTab != 0) {
            ViewPager viewPager = findViewById(R.id.view_pager);
            if (viewPager != null) {
                viewPager.setCurrentItem(position, false);
            }
        } else if (v.getId() == R.id.tab_doctor) {
            ViewPager viewPager = findViewById(R.id.view_pager);
            if (viewPager != null) {
                if (currentTab == 1) {
                    // 广播通知刷新医生首页
                    sendLocalBroadcast("RefreshDoctorHomePage", null);
                } else {
                    viewPager.setCurrentItem(position, false);
                }
            }

            // 运营统计
            analysisEvent("TAB_mydoctor");
        } else if (v.getId() == R.id.tab_uc && currentTab != 2) {
            ViewPager viewPager = findViewById(R.id.view_pager);
            if (viewPager != null) {
                viewPager.setCurrentItem(position, false);
            }

            // 运营统计
            analysisEvent("TAB_my");
        }

        // 隐藏键盘
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // 进行未读消息刷新
        SP.getInstance().requestMsgTip(this);
    };

    /**
     * Returns true so the long click is consumed and no normal click follows.
     */
    private boolean openDevTool(View v) {
        startFragment(DevToolFragment.class);
        return true;
    }

    //////////////////////////////////////////////////////// 逻辑处理 ////////////////////////////////////////////////////////

    private void refreshDoctorHomePage() {
        sendLocalBroadcast("RefreshDoctorHomePage", null);
    }

    /**
     * selectTab runs after initTabs, so it acts on the freshly rebuilt fragments and page
     * listener. A missing or unknown SelectTabTip keeps whatever page the pager already shows.
     */
    public final void handleIntent(Intent intent) {
        BuildEnv.log("MainActivity", intent.toString());

        showNoNetworkTip();
        hideLoading();
        initTabs();

        String targetFragment = intent.getStringExtra("SelectTabTip");
        if ("Home".equals(targetFragment)) {
            selectTab(0);
        } else if ("Doctor".equals(targetFragment)) {
            selectTab(1);
        } else if ("UC".equals(targetFragment)) {
            selectTab(2);
        }

        // 检测IM连接状态
        checkImConnection();

        // 推送处理
        handlePushIntent(intent);
    }

    /**
     * Builds the getIMInfos call with the stored auth token, or returns null when the stored auth
     * info is empty.
     */
    private ApiCall requestImInfos() {
        String token = SP.getInstance().getUserAuthInfo();
        if (TextUtils.isEmpty(token)) {
            return null;
        }
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        return DownloadHelper.getInstance().createCall(this, AppCBSApi.class, "getIMInfos", params);
    }

    public final void checkImConnection() {
        // The lambda defers building the call until IM.check invokes it, so the token is read at
        // that moment.
        IM.getInstance().check(this, () -> requestImInfos());
    }

    /**
     * Only SYS pushes whose target id starts with youlaiwenzhen trigger a request. IM pushes and
     * other SYS ids are not acted on here.
     */
    public final void handlePushIntent(Intent intent) {
        String pushType = intent.getStringExtra("PushType");
        String pushTargetId = intent.getStringExtra("PushTargetId");
        if (!TextUtils.isEmpty(pushType) && !TextUtils.isEmpty(pushTargetId)) {
            if ("SYS".equals(pushType)) {
                if (pushTargetId.startsWith("youlaiwenzhen")) {
                    requestPushTarget(pushTargetId);
                }
            }
        }
    }

    /**
     * Returns true when no network is connected and the confirm dialog was shown; handleIntent
     * ignores the result. The two message strings are joined with an HTML line break and rendered
     * by Html.fromHtml.
     */
    public boolean showNoNetworkTip() {
        if (!hasConnectedNetwork()) {
            // 弹出没有网络连接对话框
            showConfirmDialog(Html.fromHtml(getString(R.string.dialog_text_m1)
                            + "<br />"
                            + getString(R.string.dialog_text_m2)),
                    getString(R.string.dialog_text_m3),
                    null,
                    null);
            return true;
        }
        return false;
    }

    public final void hideLoading() {
        View viewLoading = findViewById(R.id.main_loading);
        if (viewLoading != null) {
            viewLoading.setVisibility(View.GONE);
        }
    }

    /**
     * Fallback used when the pager view is missing: paints the container white and hides the
     * pager, the three tab views and the loading view.
     */
    public final void hideMainViews() {
        View container = findViewById(io.rong.callkit.R.id.container);
        if (container != null) {
            container.setBackgroundColor(Color.WHITE);
        }

        ViewPager viewPager = findViewById(R.id.view_pager);
        if (viewPager != null) {
            viewPager.setVisibility(View.INVISIBLE);
        }
        TextView tab1TextView = findViewById(R.id.tab_feed);
        if (tab1TextView != null) {
            tab1TextView.setVisibility(View.GONE);
        }
        TextView tab2TextView = findViewById(R.id.tab_doctor);
        if (tab2TextView != null) {
            tab2TextView.setVisibility(View.GONE);
        }
        TextView tab3TextView = findViewById(R.id.tab_uc);
        if (tab3TextView != null) {
            tab3TextView.setVisibility(View.GONE);
        }

        hideLoading();
    }

    @Override
    public void onBackPressed() {
        // Two presses within one second exit. For example, a press at 5000 ms shows the toast and
        // records 5000. A press at 5600 ms is 600 ms later and calls super, while one at 6200 ms
        // is 1200 ms later and shows the toast again.
        long curTime = System.currentTimeMillis();
        if (curTime - lastBackPressTime > 1000) {
            Toast toast = Toast.makeText(this, getString(R.string.app_exit_tip), Toast.LENGTH_SHORT);
            // setView replaces the toast's default view, so the message must also be written into
            // the inflated text view.
            View view = getLayoutInflater().inflate(cn.fenvatec.common.R.layout.view_toast, getRootContainer(), false);
            TextView textView = view.findViewById(androidx.core.R.id.text);
            if (textView != null) {
                textView.setText(getString(R.string.app_exit_tip));
            }
            toast.setView(view);
            toast.show();
            lastBackPressTime = System.currentTimeMillis();
        } else {
            super.onBackPressed();
        }
    }

    //////////////////////////////////////////////////////// 生命周期 ////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarType(ToolbarType.HIDE);

        setContentView(R.layout.activity_main);

        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        UINoScrollViewPager viewPager = findViewById(R.id.view_pager);
        if (viewPager != null) {
            viewPager.setAdapter(pagerAdapter);
        }

        handleIntent(getIntent());
    }

    @Override
    public void onDestroy() {
        // The IM connection is dropped whenever this activity is destroyed.
        IM.getInstance().disconnect();

        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onResume(Bundle savedInstanceState) {
        // This overload takes a Bundle, so it overrides a base-class method rather than
        // Activity.onResume. Every resume refreshes the doctor page and the unread counts.
        super.onResume(savedInstanceState);

        // 广播通知刷新医生首页
        sendLocalBroadcast("RefreshDoctorHomePage", null);

        // 进行未读消息刷新
        SP.getInstance().requestMsgTip(this);

        InternalModuleManager.getInstance().onLoaded();
    }

    @Override
    public void onReceiveLocalBroadcastReceiver(String action, Bundle extra) {
        // Login and the explicit check action both recheck IM; logoff returns to the first tab.
        if ("LoginSuccess".equals(action)) {
            checkImConnection();
        } else if ("LogoffSuccess".equals(action)) {
            selectTab(0);
        } else if ("SelectTabDoctor".equals(action)) {
            selectTab(1);
        } else if ("CheckIMConnectionStatus".equals(action)) {
            checkImConnection();
        } else if ("RefreshMsgTip".equals(action)) {
            TextView barDoctorCount = findViewById(R.id.bar_doctor_count);
            if (barDoctorCount != null) {
                // A null extra hides both badges. Otherwise a non-empty DoctorMsgCount text shows
                // the doctor badge, and UCMsgShow controls the user-center badge; both default to
                // hidden.
                if (extra == null) {
                    barDoctorCount.setVisibility(View.GONE);
                } else {
                    String countText = extra.getString("DoctorMsgCount", "");
                    barDoctorCount.setText(countText);
                    barDoctorCount.setVisibility(TextUtils.isEmpty(countText) ? View.GONE : View.VISIBLE);
                }
            }
            TextView barUCCount = findViewById(R.id.bar_uc_count);
            if (barUCCount != null) {
                if (extra == null) {
                    barUCCount.setVisibility(View.GONE);
                } else {
                    boolean barShow = extra.getBoolean("UCMsgShow", false);
                    barUCCount.setVisibility(barShow ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    //////////////////////////////////////////////////////// 网络处理 ////////////////////////////////////////////////////////

    @Override
    public boolean checkRefreshAfterNetworkConnected(int networkType) {
        // Accepts every network type.
        return true;
    }

    @Override
    public void onRefreshAfterNetworkConnected(int netType) {
        // Reruns the whole intent handling on the stored intent. Tabs and fragments are rebuilt,
        // and any push extras still on the intent are processed again.
        handleIntent(getIntent());
    }

    /**
     * Requests getPushTargetInfo for the sender id. A non-empty result string is appended to the
     * papi base URL and opened in a web fragment. An empty id returns before any request.
     * Failures, a missing network and empty results are silently ignored.
     */
    public final void requestPushTarget(String fromUserId) {
        if (TextUtils.isEmpty(fromUserId)) {
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("fromUserId", fromUserId);
        request(AppCBSApi.class, "getPushTargetInfo", map, new ApiCallback<ConsPushTargetResult>() {
            @Override
            public void onRequest(ApiCall<ConsPushTargetResult> call) {
            }

            @Override
            public void onWaiting(ApiCall<ConsPushTargetResult> call) {
                // Waiting is handled like a fresh request, which does nothing.
                onRequest(call);
            }

            @Override
            public void onResponse(ApiCall<ConsPushTargetResult> call, ConsPushTargetResult response) {
                // A null response becomes an empty id, so nothing opens.
                String pushTargetId = response == null ? "" : response.getData();
                if (!TextUtils.isEmpty(pushTargetId)) {
                    HuanzheSimpleWebFragment.launchFromActivity(MainActivity.this, ApiUrls.getPapiBaseUrl() + pushTargetId);
                }
            }

            @Override
            public void onFailure(ApiCall<ConsPushTargetResult> call, Throwable throwable) {
            }

            @Override
            public void onNoNetwork(ApiCall<ConsPushTargetResult> call) {
            }
        });
    }

    public final void setupViewPager(UINoScrollViewPager viewPager) {
        // Listeners are cleared first because handleIntent, and so this method, can run many
        // times. Without this, each run would stack another listener.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Only positions 0 to 2 update currentTab. The bar is then restyled and
                // PageEventManager is notified.
                if (position == 0) {
                    currentTab = 0;
                } else if (position == 1) {
                    currentTab = 1;
                } else if (position == 2) {
                    currentTab = 2;
                }

                refreshTabs(viewPager);

                PageEventManager.getInstance().notifyChanged();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Each call installs fresh fragment instances in page order hospital, doctor, user center,
        // matching the tags 0, 1 and 2 set below.
        pagerAdapter.setFragments(
                new HospitalHomeFragment(),
                new DoctorHomeFragment(),
                new UCHomeFragment()
        );

        TextView tab1TextView = findViewById(R.id.tab_feed);
        if (tab1TextView != null) {
            tab1TextView.setTag("0");
            tab1TextView.setOnClickListener(tabClickListener);
            tab1TextView.setVisibility(View.VISIBLE);
        }

        TextView tab2TextView = findViewById(R.id.tab_doctor);
        if (tab2TextView != null) {
            tab2TextView.setTag("1");
            tab2TextView.setOnClickListener(tabClickListener);
            tab2TextView.setVisibility(View.VISIBLE);
        }

        TextView tab3TextView = findViewById(R.id.tab_uc);
        if (tab3TextView != null) {
            tab3TextView.setTag("2");
            tab3TextView.setOnClickListener(tabClickListener);
            tab3TextView.setVisibility(View.VISIBLE);
            // The developer-tools long press is attached only when BuildEnv reports a debuggable
            // build.
            if (BuildEnv.isDebuggable()) {
                tab3TextView.setOnLongClickListener(this::openDevTool);
            }
        }
    }

    /**
     * Jumps without smooth scrolling, and does nothing until the pager has an adapter.
     */
    public final void selectTab(int index) {
        UINoScrollViewPager viewPager = findViewById(R.id.view_pager);
        if (viewPager != null && viewPager.getAdapter() != null) {
            viewPager.setCurrentItem(index, false);
        }
    }

    public final void initTabs() {
        // Undoes the white background that hideMainViews may have set.
        View container = findViewById(io.rong.callkit.R.id.container);
        if (container != null) {
            container.setBackgroundColor(Color.TRANSPARENT);
        }

        UINoScrollViewPager viewPager = findViewById(R.id.view_pager);
        if (viewPager == null) {
            hideMainViews();
            return;
        }

        setupViewPager(viewPager);
        // With three pages, a limit of 2 keeps every page alive: from page 0, pages 1 and 2 are
        // both within two steps.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setVisibility(View.VISIBLE);
        // Styles the bar for the present currentTab without waiting for a page change.
        refreshTabs(viewPager);
    }

    /**
     * Returns early when any tab view is missing. For the selected tab it sets the selected state,
     * the status bar color and, from Marshmallow on, the status bar icon style. It then plays that
     * tab's Lottie icon and cancels the other two, resetting them to progress 0.
     */
    public final void refreshTabs(ViewPager viewPager) {
        TextView tab1TextView = findViewById(R.id.tab_feed);
        TextView tab2TextView = findViewById(R.id.tab_doctor);
        TextView tab3TextView = findViewById(R.id.tab_uc);
        if (tab1TextView == null || tab2TextView == null || tab3TextView == null) {
            return;
        }

        LottieAnimationView tab1Anim = findViewById(R.id.tab_feed_anim);
        LottieAnimationView tab2Anim = findViewById(R.id.tab_doctor_anim);
        LottieAnimationView tab3Anim = findViewById(R.id.tab_uc_anim);

        // The doctor tab also posts a doctor-page refresh 150 ms later on its icon view. Without
        // that icon view, no refresh is posted.
        if (currentTab == 1) {
            tab1TextView.setSelected(false);
            tab2TextView.setSelected(true);
            tab3TextView.setSelected(false);

            // 设置状态栏颜色
            setStatusBarColor(getResources().getColor(R.color.doctor_home_content_base_color));

            // 设置状态栏风格
            Window window = getWindow();
            if (window != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // 设置状态栏风格
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }
            }

            // 更新图标状态
            if (tab1Anim != null) {
                tab1Anim.cancelAnimation();
                tab1Anim.setProgress(0f);
            }
            if (tab2Anim != null) {
                tab2Anim.playAnimation();
            }
            if (tab3Anim != null) {
                tab3Anim.cancelAnimation();
                tab3Anim.setProgress(0f);
            }

            // 刷新医生首页
            if (tab2Anim != null) {
                tab2Anim.postDelayed(this::refreshDoctorHomePage, 150L);
            }
        } else if (currentTab == 2) {
            tab1TextView.setSelected(false);
            tab2TextView.setSelected(false);
            tab3TextView.setSelected(true);

            // 设置状态栏颜色
            setStatusBarColor(getResources().getColor(cn.fenvatec.common.R.color.colorPrimary));

            // 设置状态栏风格
            Window window = getWindow();
            if (window != null) {
                // setSystemUiVisibility replaces all flags, so setting only LAYOUT_STABLE drops
                // the light-status-bar flag that tabs 0 and 1 set, leaving light icons on the
                // primary color.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // 设置状态栏风格
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                }
            }

            // 更新图标状态
            if (tab1Anim != null) {
                tab1Anim.cancelAnimation();
                tab1Anim.setProgress(0f);
            }
            if (tab2Anim != null) {
                tab2Anim.cancelAnimation();
                tab2Anim.setProgress(0f);
            }
            if (tab3Anim != null) {
                tab3Anim.playAnimation();
            }
        } else {
            tab1TextView.setSelected(true);
            tab2TextView.setSelected(false);
            tab3TextView.setSelected(false);

            // 设置状态栏颜色
            setStatusBarColor(getResources().getColor(R.color.feed_home_content_base_color));

            // 设置状态栏风格
            Window window = getWindow();
            if (window != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // 设置状态栏风格
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }
            }

            // 更新图标状态
            if (tab1Anim != null) {
                tab1Anim.playAnimation();
            }
            if (tab2Anim != null) {
                tab2Anim.cancelAnimation();
                tab2Anim.setProgress(0f);
            }
            if (tab3Anim != null) {
                tab3Anim.cancelAnimation();
                tab3Anim.setProgress(0f);
            }
        }
    }

    /**
     * Holds the page fragments in a list that setFragments replaces. getItem indexes that list
     * directly, so positions must lie within the current list.
     */
    public static class MainPagerAdapter extends FragmentPagerAdapter {

        public List<Fragment> fragments = new ArrayList<>();

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void setFragments(Fragment... fragments) {
            // A null varargs array is ignored and the old list is kept. Otherwise the list is
            // replaced and the pager is told to refresh.
            if (fragments != null) {
                this.fragments.clear();
                this.fragments.addAll(Arrays.asList(fragments));
                notifyDataSetChanged();
            }
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }
    }
}
