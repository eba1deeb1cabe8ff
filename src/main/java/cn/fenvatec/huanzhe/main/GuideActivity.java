/*
 * Shows a paged guide animation and reveals an enter button only once its last page is reached.
 * The animation listener toggles that button's visibility. The window is laid out edge to edge
 * behind transparent system bars, and the enter container is padded by the bottom navigation bar
 * height so the button stays clear of that bar. Clicking the button either just closes the guide,
 * when the launching intent carries OnlyShow true, or opens MainActivity and closes the guide
 * without a transition.
 */
package cn.fenvatec.huanzhe.main;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;

import cn.yl.beijing.xijingip.R;
import cn.fenvatec.common.view.UIAnimationGuideView;

import com.scliang.core.base.BaseActivity;

import unnamed.HuanzheApi;
import unnamed.BuildEnv;

public class GuideActivity extends BaseActivity<HuanzheApi> {

    /**
     * With OnlyShow true the guide simply closes over whatever started it; otherwise MainActivity
     * replaces it. A missing intent counts as OnlyShow false.
     */
    private void enterMain(View view) {
        boolean onlyShow = false;
        Intent intent = getIntent();
        if (intent != null) {
            onlyShow = intent.getBooleanExtra("OnlyShow", false);
        }

        if (onlyShow) {
            finish();
        } else {
            Intent enterMainIntent = new Intent(this, MainActivity.class);
            startActivity(enterMainIntent);
            finish();
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public int giveStatusBarColor() {
        return Color.TRANSPARENT;
    }

    @Override
    public void fullWindow() {
        Window window = getWindow();

        // FLAG_LAYOUT_NO_LIMITS lets content extend under the system bars, while clearing
        // FLAG_FULLSCREEN keeps the status bar itself visible over that content.
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        WindowManager.LayoutParams params = window.getAttributes();
        params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        window.setAttributes(params);

        // These flags lay the view out behind the status and navigation bars without hiding them,
        // which is why onCreate pads the enter container.
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

        // Window.setStatusBarColor only exists from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(Color.TRANSPARENT);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarType(ToolbarType.HIDE);

        setContentView(R.layout.activity_guide);

        UIAnimationGuideView anim = findViewById(R.id.anim);
        if (anim != null) {
            anim.setOnAnimationChangeListener(new UIAnimationGuideView.OnAnimationChangeListener() {
                @Override
                public void onAnimationChanged(int index, boolean last) {
                    // The enter button is visible only while the last page is shown, and invisible
                    // on every other page.
                    View enterAction = findViewById(R.id.enter_action);
                    if (enterAction != null) {
                        enterAction.setVisibility(last ? View.VISIBLE : View.INVISIBLE);
                    }

                    BuildEnv.log("GuideActivity", "onAnimationChanged");
                }

                @Override
                public void onAnimationStart(boolean start) {
                    // A starting animation hides the button. A stop leaves it as
                    // onAnimationChanged last set it.
                    if (start) {
                        View enterAction = findViewById(R.id.enter_action);
                        if (enterAction != null) {
                            enterAction.setVisibility(View.INVISIBLE);
                        }
                    }

                    BuildEnv.log("GuideActivity", "onAnimationStart: " + start);
                }
            });
        }

        FrameLayout enterContainer = findViewById(R.id.enter_container);
        if (enterContainer != null) {
            // Padding stays 0 when there is no navigation bar or the bar is not at the bottom. The
            // portrait height is used whatever the current orientation.
            int navigationBarHeight = 0;
            if (hasNavigationBar()) {
                if (isNavigationBarBottom()) {
                    navigationBarHeight = getNavigationBarHeight(Configuration.ORIENTATION_PORTRAIT);
                }
            }
            enterContainer.setPadding(0, 0, 0, navigationBarHeight);
        }

        View enterAction = findViewById(R.id.enter_action);
        if (enterAction != null) {
            enterAction.setOnClickListener(this::enterMain);
        }
    }
}
