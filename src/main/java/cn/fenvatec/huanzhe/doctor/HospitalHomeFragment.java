/*
 * Hospital home screen made of a banner and four menu entries, whose targets come from the
 * getFeedHomeBasicData request. initView hides the banner, wires the click handlers and
 * pull-to-refresh, then calls loadHomeData. The request callback stores each returned URL as the
 * tag of the matching clickable view, and the click handlers read the tag back and open it through
 * HuanzheSimpleWebFragment.launchFragmentWithCheck. Menu B sends a SelectTabDoctor event instead.
 * The no-network, response and failure callbacks each turn the refresh indicator off.
 */
package cn.fenvatec.huanzhe.doctor;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.yl.beijing.xijingip.R;
import cn.fenvatec.common.view.UISwipeRefreshLayout;
import cn.fenvatec.huanzhe.api.AppCBSApi;
import cn.fenvatec.huanzhe.base.HuanzheBaseFragment;
import cn.fenvatec.huanzhe.base.HuanzheSimpleWebFragment;
import cn.fenvatec.huanzhe.result.FeedHomeResult;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashMap;
import java.util.Map;

import unnamed.ApiCall;
import unnamed.ApiCallback;
import unnamed.DownloadHelper;

public class HospitalHomeFragment extends HuanzheBaseFragment {
    /**
     * This field is null when the layout has no refresh_layout view; every use checks for that.
     */
    public UISwipeRefreshLayout refreshLayout;

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        super.initView(view, savedInstanceState);

        refreshLayout = (UISwipeRefreshLayout) findView(R.id.refresh_layout);
        if (refreshLayout != null) {
            // A pull re-runs the same request that made the first load.
            refreshLayout.setOnRefreshListener(this::loadHomeData);
        }

        View v = findView(R.id.hospital_banner);
        // The banner stays hidden until a response brings a non-empty banner image.
        if (v != null) v.setVisibility(View.GONE);
        v = findView(R.id.hospital_banner_click);
        if (v != null) v.setOnClickListener(this::onBannerClick);

        v = findView(R.id.menu_a_click);
        if (v != null) v.setOnClickListener(this::onMenuAClick);
        v = findView(R.id.menu_b_click);
        if (v != null) v.setOnClickListener(this::onMenuBClick);
        v = findView(R.id.menu_c_click);
        if (v != null) v.setOnClickListener(this::onMenuCClick);
        v = findView(R.id.menu_d_click);
        if (v != null) v.setOnClickListener(this::onMenuDClick);

        loadHomeData();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_hospital_home, container, false);
    }

    private void onBannerClick(View v) {
        // The tag is set by loadHomeData; before a successful response it is null, and that null
        // is passed on as the URL.
        String url = (String) v.getTag();
        HuanzheSimpleWebFragment.launchFragmentWithCheck(this, url, true);
    }

    private void onMenuAClick(View v) {
        String url = (String) v.getTag();
        HuanzheSimpleWebFragment.launchFragmentWithCheck(this, url, true);
    }

    private void onMenuBClick(View v) {
        // Asks the host, through an event, to switch to the doctor tab instead of opening a page;
        // the doctor URL tagged onto this view is never read.
        sendEvent("SelectTabDoctor", null);
    }

    private void onMenuCClick(View v) {
        String url = (String) v.getTag();
        HuanzheSimpleWebFragment.launchFragmentWithCheck(this, url, true);
    }

    private void onMenuDClick(View v) {
        String url = (String) v.getTag();
        HuanzheSimpleWebFragment.launchFragmentWithCheck(this, url, true);
    }

    public final void loadHomeData() {
        Map<String, String> params = new HashMap<>();
        // A millisecond timestamp under the key t makes every request distinct.
        params.put("t", String.valueOf(System.currentTimeMillis()));
        request(AppCBSApi.class, "getFeedHomeBasicData", params, new ApiCallback<FeedHomeResult>() {
            @Override
            public void onRequest(ApiCall<FeedHomeResult> apiCall) {

            }

            @Override
            public void onWaiting(ApiCall<FeedHomeResult> apiCall) {

            }

            @Override
            public void onNoNetwork(ApiCall<FeedHomeResult> apiCall) {
                // The indicator must be stopped on each ending path, or a pull would leave it
                // spinning.
                if (refreshLayout != null)
                    refreshLayout.setRefreshing(false);
                toast(getResString(R.string.dialog_text_m2));
            }

            @Override
            public void onResponse(ApiCall<FeedHomeResult> apiCall, FeedHomeResult feedHomeResult) {
                if (refreshLayout != null)
                    refreshLayout.setRefreshing(false);
                // A null result shows the generic network error toast. A result that is not a
                // success shows the server's own message and leaves the old tags unchanged.
                if (feedHomeResult != null) {
                    if (feedHomeResult.isSuccess()) {
                        View v = findView(R.id.hospital_banner);
                        String img = feedHomeResult.getBannerImage();
                        if (v != null) {
                            // A null or empty image hides the banner, so the banner can only be
                            // clicked while an image is shown.
                            if (!TextUtils.isEmpty(img)) {
                                v.setVisibility(View.VISIBLE);
                                SimpleDraweeView bannerImg = (SimpleDraweeView) findView(R.id.hospital_banner_img);
                                DownloadHelper.getInstance().loadImage(bannerImg, img);
                                // The banner URL is only stored when there is an image; with no
                                // image the previous tag stays, but the banner is hidden.
                                View bannerClick = findView(R.id.hospital_banner_click);
                                if (bannerClick != null)
                                    bannerClick.setTag(feedHomeResult.getBannerUrl());
                            } else {
                                v.setVisibility(View.GONE);
                            }
                        }
                        // Each menu tag is replaced with its URL from this response, even when
                        // that URL is null.
                        v = findView(R.id.menu_a_click);
                        if (v != null) v.setTag(feedHomeResult.getFWDListUrl());
                        v = findView(R.id.menu_b_click);
                        if (v != null) v.setTag(feedHomeResult.getDoctorUrl());
                        v = findView(R.id.menu_c_click);
                        if (v != null) v.setTag(feedHomeResult.getOrderUrl());
                        v = findView(R.id.menu_d_click);
                        if (v != null) v.setTag(feedHomeResult.getPresUrl());
                    } else {
                        toast(feedHomeResult.getMsg());
                    }
                } else {
                    toast(getResString(cn.fenvatec.common.R.string.error_network_error_tip));
                }
            }

            @Override
            public void onFailure(ApiCall<FeedHomeResult> apiCall, Throwable throwable) {
                if (refreshLayout != null)
                    refreshLayout.setRefreshing(false);
                // A failure shows the same network error message as a null response.
                toast(getResString(cn.fenvatec.common.R.string.error_network_error_tip));
            }
        });
    }
}
