/*
 * Builds the settings screen: a title bar, links to web pages for terms, privacy, about and
 * password setup, help, version check, a developer tool in non-release builds, logout, and an
 * account logoff dialog. initView wires each row and then calls refreshAccountViews. That method
 * shows the password, logoff and logout rows only while SP reports a logged-in user. Login and
 * logout events re-run it, and a logoff event closes the screen.
 */
package cn.fenvatec.huanzhe.uc;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.yl.beijing.xijingip.R;
import cn.fenvatec.huanzhe.YLHuanzheApplication;
import cn.fenvatec.huanzhe.base.HuanzheBaseFragment;
import cn.fenvatec.huanzhe.base.HuanzheSimpleWebFragment;
import cn.fenvatec.huanzhe.base.SP;
import cn.fenvatec.huanzhe.develop.DevToolFragment;
import cn.fenvatec.huanzhe.main.GuideActivity;

import java.util.Locale;

import unnamed.ApiUrls;
import unnamed.BuildEnv;
import unnamed.LogoffDialog;

public class UCSettingFragment extends HuanzheBaseFragment {

    @Override
    public View createContentView(LayoutInflater inflater,
                                  ViewGroup container,
                                  Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_uc_setting, container, false);
    }

    @Override
    public void onReceiveEvent(String type, Bundle bundle) {
        super.onReceiveEvent(type, bundle);
        // Both events only re-evaluate which account rows are visible.
        if ("LoginSuccess".equals(type) || "LogoutSuccess".equals(type)) {
            refreshAccountViews();
        } else if ("LogoffSuccess".equals(type)) {
            finish();
        }
    }

    @Override
    public void initView(View rootView, Bundle savedInstanceState) {
        super.initView(rootView, savedInstanceState);
        // 标题
        showToolbar();
        setToolbarTitle(R.string.uc_setting_title);

        // ------------------------------------------------------------------
        // 开发工具
        View devAction = findView(R.id.dev_action);
        if (devAction != null) {
            // Only the visibility depends on the build; the click listener is attached in every
            // build.
            devAction.setVisibility(BuildEnv.isRelease() ? View.GONE : View.VISIBLE);
            devAction.setOnClickListener(this::openDevTool);
        }

        // ------------------------------------------------------------------
        // 服务条款
        View terms = findView(R.id.terms_click);
        if (terms != null) {
            terms.setOnClickListener(this::openTerms);
        }

        // ------------------------------------------------------------------
        // 隐私协议
        View proto = findView(R.id.setting_proto);
        if (proto != null) {
            proto.setOnClickListener(this::openProtocol);
        }

        // ------------------------------------------------------------------
        // 关于我们
        View about = findView(R.id.about_click);
        if (about != null) {
            about.setOnClickListener(this::openAbout);
        }
        // 引导页预览
        if (about != null) {
            about.setOnLongClickListener(this::onAboutLongClick);
        }

        // ------------------------------------------------------------------
        // 设置登录密码
        View setupPwdClick = findView(R.id.setup_pwd_click);
        if (setupPwdClick != null) {
            setupPwdClick.setOnClickListener(this::openSetupPassword);
        }

        // ------------------------------------------------------------------
        // 客服
        View serviceClick = findView(R.id.service_click);
        if (serviceClick != null) {
            serviceClick.setOnClickListener(this::onServiceClick);
        }

        // ------------------------------------------------------------------
        // 版本
        TextView version = (TextView) findView(R.id.version_text);
        if (version != null) {
            if (BuildEnv.isRelease()) {
                // Release builds show only the version name. Other builds add a build stamp on a
                // second line, which needs Html.fromHtml for the <br/>.
                version.setText("1.0.0");
            } else {
                String nameHtml = String.format(Locale.CHINESE,
                        "%s<br/>(%s)", "1.0.0", "2022.02.08 17:41");
                version.setText(Html.fromHtml(nameHtml));
            }
        }
        View versionClick = findView(R.id.version_click);
        if (versionClick != null) {
            versionClick.setOnClickListener(this::onVersionClick);
        }

        // ------------------------------------------------------------------
        // 退出登录
        View exit = findView(R.id.exit_action);
        if (exit != null) {
            // No views change here. The account rows hide when a "LogoutSuccess" event reaches
            // onReceiveEvent.
            exit.setOnClickListener(v -> YLHuanzheApplication.logout());
        }

        // ------------------------------------------------------------------
        // 注销账号
        View logoff = findView(R.id.logoff_click);
        if (logoff != null) {
            logoff.setOnClickListener(this::showLogoffDialog);
        }

        // Runs last so that the initial visibility matches the login state when the screen opens.
        refreshAccountViews();
    }

    // 注销账号
    private void showLogoffDialog(View view) {
        LogoffDialog dialog = new LogoffDialog();
        // The child fragment manager ties the dialog to this fragment, and "UCLogoffDialog" is the
        // tag it is registered under.
        dialog.show(getChildFragmentManager(), "UCLogoffDialog");
    }

    // 设置登录密码
    private void openSetupPassword(View view) {
        HuanzheSimpleWebFragment.launchFromFragment(this, ApiUrls.resetPasswordUrl);
    }

    // 版本
    private void onVersionClick(View view) {
        SP.getInstance().checkVersionFor(this);
    }

    // 客服
    private void onServiceClick(View view) {
        SP.getInstance().showHelp(this);
    }

    // 引导页预览
    private boolean onAboutLongClick(View view) {
        Intent i = new Intent(view.getContext(), GuideActivity.class);
        // The "OnlyShow" extra is set to true for this preview launch.
        i.putExtra("OnlyShow", true);
        startActivity(i);
        // Returning true consumes the long press, so the About click does not fire when the finger
        // is lifted.
        return true;
    }

    // 关于我们
    private void openAbout(View view) {
        HuanzheSimpleWebFragment.launchFromFragment(this, ApiUrls.aboutUrl);
    }

    // 隐私协议
    private void openProtocol(View view) {
        HuanzheSimpleWebFragment.launchFromFragment(this, ApiUrls.privacyUrl);
    }

    // 服务条款
    private void openTerms(View view) {
        HuanzheSimpleWebFragment.launchFromFragment(this, ApiUrls.protocolUrl);
    }

    // 开发工具
    private void openDevTool(View view) {
        startFragment(DevToolFragment.class);
    }

    /**
     * 已经登录的情况下才显示退出 注销
     */
    public final void refreshAccountViews() {
        // Read once, so all three rows use the same login state in one pass.
        boolean showable = SP.getInstance().isLogin();

        // 设置登录密码
        View setupPwd = findView(R.id.setup_pwd);
        // Visibility is set on R.id.setup_pwd and R.id.logoff, while initView attaches their
        // clicks to R.id.setup_pwd_click and R.id.logoff_click.
        if (setupPwd != null) {
            setupPwd.setVisibility(showable ? View.VISIBLE : View.GONE);
        }
        // 注销账号
        View logoff = findView(R.id.logoff);
        if (logoff != null) {
            logoff.setVisibility(showable ? View.VISIBLE : View.GONE);
        }
        // 退出登录
        View exitAction = findView(R.id.exit_action);
        if (exitAction != null) {
            // The logout row is both the click target set in initView and the view hidden here.
            exitAction.setVisibility(showable ? View.VISIBLE : View.GONE);
        }
    }
}
