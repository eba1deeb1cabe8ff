/*
 * Startup screen that decides whether the user goes through the privacy dialog first or enters the
 * app directly. The choice depends on SP.shouldShowProtocol. Agreeing, or skipping the dialog,
 * leads to enterApp. enterApp initialises the SDKs and then posts startMainActivity on a
 * main-looper Handler with a 2000 ms delay. Disagreeing opens AgreeDialog instead. onDestroy
 * clears every pending handler message, so a destroyed welcome screen never launches MainActivity.
 */
package cn.fenvatec.huanzhe.main;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;

import cn.yl.beijing.xijingip.R;
import cn.fenvatec.huanzhe.api.AppCBSApi;
import cn.fenvatec.huanzhe.base.HuanzheSimpleWebFragment;
import cn.fenvatec.huanzhe.base.SP;
import cn.fenvatec.huanzhe.wxapi.WXEntryActivity;

import com.scliang.core.base.BaseActivity;
import com.scliang.core.base.BaseApplication;
import com.scliang.core.im.IM;

import unnamed.HuanzheApi;
import unnamed.AgreeDialog;
import unnamed.ApiUrls;
import unnamed.PrivacyDialog;
import unnamed.SdkInitializer;

public class WelcomeActivity extends BaseActivity<HuanzheApi> {

    /**
     * Bound to the main looper at construction, so the delayed launch runs on the UI thread
     * whatever thread posts it.
     */
    public Handler handler;

    public WelcomeActivity() {
        super();
        handler = new Handler(Looper.getMainLooper());
    }

    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing right after starting MainActivity removes the welcome screen from the back
        // stack. overridePendingTransition(0,0) is called after finish so both the switch and the
        // exit play no animation.
        finish();
        overridePendingTransition(0,0);
    }

    /**
     * Both the consent path and the direct path end here, and both come after the user agreed.
     */
    public final void enterApp() {
        // 初始化 SDK
        initSdks(true);

        // 两秒后进入应用
        handler.postDelayed(this::startMainActivity, 2000);
    }

    /**
     * Runs SdkInitializer first, then WXEntryActivity registration, then IM setup with the IM user
     * stored in SP. enterApp always passes true for the agreed flag.
     */
    public final void initSdks(boolean agreed) {
        SdkInitializer.getInstance().init(getApplication(), agreed);
        WXEntryActivity.registerApp(BaseApplication.getInstance());
        IM.getInstance().init(BaseApplication.getInstance(), SP.getInstance().getImUser(),
                "YOUR_IM_APP_KEY", "YOUR_IM_APP_KEY",
                "YOUR_PUSH_APP_ID", "YOUR_PUSH_APP_KEY",
                "YOUR_PUSH_APP_KEY_2", "YOUR_PUSH_APP_SECRET",
                AppCBSApi.class);
    }

    @Override
    public void fullWindow() {
        Window window = getWindow();
        // Lets the window extend under the system bars. The next steps clear FLAG_FULLSCREEN so
        // the status bar stays visible, but transparent, above the content.
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        WindowManager.LayoutParams attrs = window.getAttributes();
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setAttributes(attrs);
        window.getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor only exists from Lollipop on, hence the version check.
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.hide();
        }
    }

    public final void showAgreeDialog() {
        new AgreeDialog().show(getSupportFragmentManager(), "agreeDialog");
    }

    public final void showProtocolDialog() {
        // Three outcomes: disagree shows AgreeDialog, agree calls enterApp, and the link opens the
        // privacy URL in a web fragment while this screen stays underneath.
        new PrivacyDialog(new PrivacyDialog.Companion.PrivacyListener() {
            @Override
            public void onDisagree() {
                showAgreeDialog();
            }

            @Override
            public void onAgree() {
                enterApp();
            }

            @Override
            public void onLinkClick() {
                HuanzheSimpleWebFragment.launchFromActivity(WelcomeActivity.this, ApiUrls.privacyUrl);
            }
        }).show(getSupportFragmentManager(), "protoDialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarType(BaseActivity.ToolbarType.HIDE);
        setContentView(R.layout.activity_welcome);

        // 处理隐私政策展示
        if (SP.getInstance().shouldShowProtocol()) {
            showProtocolDialog();
        } else {
            enterApp();
        }
    }

    @Override
    public void onPause(Bundle arguments) {
        super.onPause(arguments);
    }

    @Override
    public void onResume(Bundle arguments) {
        super.onResume(arguments);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A null token removes every callback and message, including a startMainActivity still
        // waiting out its 2000 ms delay.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public int giveStatusBarColor() {
        return Color.TRANSPARENT;
    }

    @Override
    public void onBackPressed() {}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
