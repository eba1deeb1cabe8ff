/*
 * Shows a new-version prompt on an otherwise hidden activity and can start the APK download from
 * it. The version name, description, URL and force flag come from the launching intent in
 * onCreate, or from a later intent in onNewIntent. Each of those calls showUpdateDialog, which
 * replaces any open dialog with a new one. The dialog's update action runs startDownload, which
 * passes the download id and later progress values back to that same dialog. Its cancel action
 * finishes the activity, and closing it runs the static dismissCallback.
 */
package cn.fenvatec.huanzhe.main;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import cn.fenvatec.huanzhe.base.SP;

import com.scliang.core.base.BaseActivity;

import unnamed.HuanzheApi;
import unnamed.DownloadHelper;
import unnamed.NewVersionDialog;

public final class NewVersionUpdateActivity extends BaseActivity<HuanzheApi> {

    /**
     * Static, so it is shared by every instance and outlives any one activity. Each dialog
     * dismissal runs whatever callback is set at that moment.
     */
    public static Runnable dismissCallback;

    /**
     * Holds the dialog currently shown. startDownload and updateProgress call into it without a
     * null check, so they rely on showUpdateDialog having run first.
     */
    public NewVersionDialog updateDialog;

    public String versionName;
    public CharSequence versionDesc;
    public String downloadUrl;
    public boolean forceUpdate;

    private void updateProgress(long progress) {
        updateDialog.showUpdatePrompt(progress);
    }

    private void startDownload() {
        // The file name is built from the version and a stored tag. For example, version "2.1.0"
        // with tag "x" gives "fenvatec_2.1.0_x.apk". Progress reports are forwarded to the dialog
        // through updateProgress.
        long id = DownloadHelper.getInstance().download("fenvatec_" + versionName + "_" + SP.getInstance().getApkNameTag() + ".apk", downloadUrl, this::updateProgress);
        updateDialog.startDownloadProgress(id);
    }

    public static void setDismissCallback(Runnable callback) {
        NewVersionUpdateActivity.dismissCallback = callback;
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish() so the exit plays no transition.
        overridePendingTransition(0, 0); // 无动画退出
    }

    public final void showUpdateDialog() {
        // 销毁已存在的对话框
        if (updateDialog != null) {
            // Dismissed with state loss allowed, so a dialog can still be replaced when this runs
            // after the activity's state has been saved.
            updateDialog.dismissAllowingStateLoss();
            updateDialog = null;
        }

        // 预备版本更新参数
        Bundle arg = new Bundle();
        // These keys are the same keys the intent extras are read with in onCreate and
        // onNewIntent.
        arg.putString("VersionName", this.versionName);
        arg.putCharSequence("VersionDesc", this.versionDesc);
        arg.putString("Url", this.downloadUrl);
        arg.putBoolean("FroceUpdate", this.forceUpdate);

        // 显示新版本提示
        updateDialog = new NewVersionDialog();
        updateDialog.setArguments(arg);
        updateDialog.setOnDismissListener(dialog -> { // 监听关闭事件
            if (dismissCallback != null) dismissCallback.run();
        });
        updateDialog.setUpdateAction(this::startDownload);
        updateDialog.setCancelAction(this::finish);
        updateDialog.show(getSupportFragmentManager(), "NewVersionDialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置状态栏背景为透明色
        setStatusBarColor(Color.TRANSPARENT);
        View rootContainer = getRootContainer();
        if (rootContainer != null) {
            // The root view is hidden so that only the dialog appears over the previous screen.
            rootContainer.setVisibility(View.GONE);
        }

        // 获取传输数据
        Intent intent = this.getIntent();
        versionName = intent.getStringExtra("VersionName");
        versionDesc = intent.getCharSequenceExtra("VersionDesc");
        downloadUrl = intent.getStringExtra("Url");
        forceUpdate = intent.getBooleanExtra("FroceUpdate", false);

        // 显示更新弹框
        showUpdateDialog();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent to a running instance overwrites all four fields. When "FroceUpdate" is
        // missing, the force flag falls back to false. The dialog is then rebuilt from the new
        // values.
        versionName = intent.getStringExtra("VersionName");
        versionDesc = intent.getCharSequenceExtra("VersionDesc");
        downloadUrl = intent.getStringExtra("Url");
        forceUpdate = intent.getBooleanExtra("FroceUpdate", false);

        // 显示更新弹框
        showUpdateDialog();
    }
}
