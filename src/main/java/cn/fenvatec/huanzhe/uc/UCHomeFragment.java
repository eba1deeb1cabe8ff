/*
 * Builds the user-center home screen: login state, avatar, name, and entries for messages,
 * profile, orders, prescriptions and settings. initView wires the click handlers, resets every
 * entry's URL tag and the user info to defaults, and then starts two requests. getUserHomeUrl
 * stores the server's URLs in the view tags through updateUrlTags. getUserHomeData runs only when
 * logged in and fills the avatar and name through updateUserInfo. The click handlers read the URL
 * back from the clicked view's tag, so entries carry an empty URL until the URL request succeeds.
 * Pull-to-refresh and login or logout events repeat or reset these steps.
 */
package cn.fenvatec.huanzhe.uc;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.fenvatec.common.R;
import cn.fenvatec.common.view.UISwipeRefreshLayout;
import cn.fenvatec.huanzhe.api.AppCBSApi;
import cn.fenvatec.huanzhe.base.HuanzheBaseFragment;
import cn.fenvatec.huanzhe.base.HuanzheSimpleWebFragment;
import cn.fenvatec.huanzhe.base.SP;
import cn.fenvatec.huanzhe.result.UserHomeResult;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashMap;

import unnamed.ApiCall;
import unnamed.ApiCallback;
import unnamed.ApiUrls;
import unnamed.ClickListener;
import unnamed.DownloadHelper;

/*
MY_userimformation 用户信息
MY_myorder 历史订单
MY_myPrescriptionlist 历史处方
MY_set 系统设置
 */
public class UCHomeFragment extends HuanzheBaseFragment {

    /**
     * Shared by both request callbacks; each outcome of either request stops its spinner. It stays
     * null if the layout has no refresh view, and every use checks for that.
     */
    public UISwipeRefreshLayout refreshLayout;

    @Override
    public View createContentView(LayoutInflater inflater,
                                  ViewGroup container,
                                  Bundle savedInstanceState) {
        return inflater.inflate(cn.yl.beijing.xijingip.R.layout.fragment_uc_home, container, false);
    }

    @Override
    public void initView(View rootView, Bundle savedInstanceState) {
        super.initView(rootView, savedInstanceState);

        // ------------------------------------------------------------------
        // 刷新
        refreshLayout = (UISwipeRefreshLayout) findView(cn.yl.beijing.xijingip.R.id.refresh_layout);
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(this::reloadData);
        }

        // ------------------------------------------------------------------
        // 登录
        View avatarLogin = findView(cn.yl.beijing.xijingip.R.id.avatar_login);
        if (avatarLogin != null) {
            avatarLogin.setOnClickListener(new ClickListener() {
                @Override
                public void onClick(View v, int confirm) {
                    // Login always opens the fixed ApiUrls.loginUrl rather than a URL from a view
                    // tag.
                    UCLoginFragment.openLogin(UCHomeFragment.this, ApiUrls.loginUrl);
                }
            });
        }

        // ------------------------------------------------------------------
        // 消息
        View msgCenter = findView(cn.yl.beijing.xijingip.R.id.uc_msg);
        if (msgCenter != null) {
            msgCenter.setOnClickListener(new ClickListener() {
                @Override
                public void onClick(View v, int confirm) {
                    // The tag is written only by updateUrlTags, which stores an empty string until
                    // the server responds.
                    String url = (String) v.getTag();
                    HuanzheSimpleWebFragment.launchFragmentWithCheck(UCHomeFragment.this, url, true);
                }
            });
        }

        // 设置
        View setting = findView(cn.yl.beijing.xijingip.R.id.uc_setting);
        if (setting != null) {
            setting.setOnClickListener(new ClickListener() {
                @Override
                public void onClick(View v, int confirm) {
                    // Settings is opened as a native fragment and does not depend on the URL tags.
                    UCHomeFragment.this.startFragment(UCSettingFragment.class);
                    UCHomeFragment.this.trackEvent("MY_set");
                }
            });
        }

        // ------------------------------------------------------------------
        // 控制各种action
        View avatarImage = findView(cn.yl.beijing.xijingip.R.id.avatar_image);
        if (avatarImage != null) {
            // The avatar image, the name and the logged-in label all receive the same user-info
            // URL in updateUrlTags. Their handlers differ only by the view whose tag they read.
            avatarImage.setOnClickListener(this::onAvatarClick);
        }

        View avatarName = findView(cn.yl.beijing.xijingip.R.id.avatar_name);
        if (avatarName != null) {
            avatarName.setOnClickListener(this::onNameClick);
        }

        View loginSuccess = findView(cn.yl.beijing.xijingip.R.id.avatar_login_success);
        if (loginSuccess != null) {
            loginSuccess.setOnClickListener(this::onLoginSuccessClick);
        }

        View orders = findView(cn.yl.beijing.xijingip.R.id.uc_orders);
        if (orders != null) {
            orders.setOnClickListener(this::onOrdersClick);
        }

        View preses = findView(cn.yl.beijing.xijingip.R.id.uc_preses);
        if (preses != null) {
            preses.setOnClickListener(this::onPrescriptionsClick);
        }

        // ------------------------------------------------------------------
        // 初始化大部分
        updateUrlTags(null);
        updateUserInfo(null);

        // ------------------------------------------------------------------
        // 加载数据
        loadUserHomeUrl();
        loadUserHome();
    }

    /**
     * Besides repeating both loads, this asks SP to refresh the message tip for this fragment.
     */
    private void reloadData() {
        loadUserHomeUrl();
        loadUserHome();
        SP.getInstance().requestMsgTipFor(this);
    }

    private void onAvatarClick(View view) {
        String url = (String) view.getTag();
        HuanzheSimpleWebFragment.launchFragmentWithCheck(this, url, true);
        trackEvent("MY_userimformation");
    }

    private void onNameClick(View view) {
        String url = (String) view.getTag();
        HuanzheSimpleWebFragment.launchFragmentWithCheck(this, url, true);
        trackEvent("MY_userimformation");
    }

    private void onLoginSuccessClick(View view) {
        String url = (String) view.getTag();
        HuanzheSimpleWebFragment.launchFragmentWithCheck(this, url, true);
        trackEvent("MY_userimformation");
    }

    private void onOrdersClick(View view) {
        String url = (String) view.getTag();
        HuanzheSimpleWebFragment.launchFragmentWithCheck(this, url, true);
        trackEvent("MY_myorder");
    }

    private void onPrescriptionsClick(View view) {
        String url = (String) view.getTag();
        HuanzheSimpleWebFragment.launchFragmentWithCheck(this, url, true);
        trackEvent("MY_myPrescriptionlist");
    }

    /**
     * When logged out this returns at once. Only loadUserHomeUrl's callbacks then stop a refresh
     * started by pull-to-refresh.
     */
    public final void loadUserHome() {
        if (!SP.getInstance().isLogin()) {
            return;
        }
        request(AppCBSApi.class, "getUserHomeData", new HashMap<>(), new ApiCallback<UserHomeResult>() {
            @Override
            public void onResponse(ApiCall<UserHomeResult> call, UserHomeResult result) {
                // The spinner is stopped on every path (response, failure, no network) before the
                // result is checked.
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }
                // A null body gets the generic network-error text. A body with isSuccess false
                // shows the server's own message, and the current info stays as it is.
                if (result != null) {
                    if (result.isSuccess()) {
                        updateUserInfo(result);
                    } else {
                        toast(result.getMsg());
                    }
                } else {
                    toast(getResString(R.string.error_network_error_tip));
                }
            }

            @Override
            public void onFailure(ApiCall<UserHomeResult> call, Throwable throwable) {
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }
                toast(getResString(R.string.error_network_error_tip));
            }

            @Override
            public void onNoNetwork(ApiCall<UserHomeResult> call) {
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }
                // With no network, a different string resource is shown than for a failed call.
                toast(getResString(cn.yl.beijing.xijingip.R.string.dialog_text_m2));
            }

            @Override
            public void onRequest(ApiCall<UserHomeResult> call) {}

            @Override
            public void onWaiting(ApiCall<UserHomeResult> call) {}
        });
    }

    /**
     * Unlike loadUserHome there is no login check, so the entry URLs are fetched while logged out
     * too.
     */
    public final void loadUserHomeUrl() {
        request(AppCBSApi.class, "getUserHomeUrl", new HashMap<>(), new ApiCallback<UserHomeResult>() {
            @Override
            public void onResponse(ApiCall<UserHomeResult> call, UserHomeResult result) {
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }
                if (result != null) {
                    if (result.isSuccess()) {
                        updateUrlTags(result);
                    } else {
                        toast(result.getMsg());
                    }
                } else {
                    toast(getResString(R.string.error_network_error_tip));
                }
            }

            @Override
            public void onFailure(ApiCall<UserHomeResult> call, Throwable throwable) {
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }
                toast(getResString(R.string.error_network_error_tip));
            }

            @Override
            public void onNoNetwork(ApiCall<UserHomeResult> call) {
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }
                toast(getResString(cn.yl.beijing.xijingip.R.string.dialog_text_m2));
            }

            @Override
            public void onRequest(ApiCall<UserHomeResult> call) {}

            @Override
            public void onWaiting(ApiCall<UserHomeResult> call) {}
        });
    }

    /**
     * 更新url链接
     * @param result 服务器返回的链接
     */
    public final void updateUrlTags(UserHomeResult result) {
        // 消息中心
        View msgCenter = findView(cn.yl.beijing.xijingip.R.id.uc_msg);
        if (msgCenter != null) {
            // A null result resets the tag to "", and the click handler then passes that empty
            // string on.
            msgCenter.setTag(result == null ? "" : result.getMsgUrl());
        }
        // 用户信息 - 头像
        View avatarImage = findView(cn.yl.beijing.xijingip.R.id.avatar_image);
        if (avatarImage != null) {
            avatarImage.setTag(result == null ? "" : result.getUserInfoUrl());
        }
        // 用户信息 - 姓名
        View avatarName = findView(cn.yl.beijing.xijingip.R.id.avatar_name);
        if (avatarName != null) {
            avatarName.setTag(result == null ? "" : result.getUserInfoUrl());
        }
        View loginSuccess = findView(cn.yl.beijing.xijingip.R.id.avatar_login_success);
        if (loginSuccess != null) {
            loginSuccess.setTag(result == null ? "" : result.getUserInfoUrl());
        }
        // 历史订单
        View orders = findView(cn.yl.beijing.xijingip.R.id.uc_orders);
        if (orders != null) {
            orders.setTag(result == null ? "" : result.getOrderInfoUrl());
        }
        // 历史处方
        View preses = findView(cn.yl.beijing.xijingip.R.id.uc_preses);
        if (preses != null) {
            preses.setTag(result == null ? "" : result.getPresInfoUrl());
        }
    }

    /**
     * 更新用户信息
     * @param result 服务器返回结果
     */
    public final void updateUserInfo(UserHomeResult result) {
        // Visibility follows SP's login flag, not the result, so a null result while logged in
        // still shows the logged-in label. INVISIBLE rather than GONE keeps each label's space in
        // the layout.
        TextView vLogin = (TextView) findView(cn.yl.beijing.xijingip.R.id.avatar_login);
        TextView vLoginSuccess = (TextView) findView(cn.yl.beijing.xijingip.R.id.avatar_login_success);

        if (vLogin != null) {
            vLogin.setVisibility(SP.getInstance().isLogin() ? View.INVISIBLE : View.VISIBLE);
        }
        if (vLoginSuccess != null) {
            vLoginSuccess.setVisibility(SP.getInstance().isLogin() ? View.VISIBLE : View.INVISIBLE);
        }

        SimpleDraweeView imageView = (SimpleDraweeView) findView(cn.yl.beijing.xijingip.R.id.avatar_image);
        String avatar = result == null ? "" : result.getUserAvatar();
        if (!TextUtils.isEmpty(avatar)) {
            // 用户头像
            DownloadHelper.getInstance().loadImage(imageView, avatar);
        } else {
            // 默认用户头像
            DownloadHelper.getInstance().loadImage(imageView, "res:///" + cn.yl.beijing.xijingip.R.drawable.ic_default_avatar);
        }

        TextView textView = (TextView) findView(cn.yl.beijing.xijingip.R.id.avatar_name);
        if (textView != null) {
            // 用户姓名
            textView.setText(result == null ? getResString(cn.yl.beijing.xijingip.R.string.uc_home_1) : result.getUserName());
        }
    }

    @Override
    public void onReceiveEvent(String type, Bundle bundle) {
        // Login reloads both URLs and user info. Logout and logoff only reset the user info, and
        // the URL tags keep their last values.
        if ("LoginSuccess".equals(type)) {
            loadUserHomeUrl();
            loadUserHome();
        } else if ("LogoutSuccess".equals(type) || "LogoffSuccess".equals(type)) {
            updateUserInfo(null);
        } else if ("RefreshMsgTip".equals(type)) {
            TextView msgCount = (TextView) findView(cn.yl.beijing.xijingip.R.id.uc_msg_count);
            if (msgCount != null) {
                // A missing bundle or a missing "UCMsgShow" key hides the badge, and GONE frees
                // its space.
                boolean show = bundle != null && bundle.getBoolean("UCMsgShow", false);
                msgCount.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        }
    }
}
