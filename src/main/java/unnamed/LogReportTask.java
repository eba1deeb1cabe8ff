package unnamed;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.scliang.core.base.BaseActivity;

/**
 * Writes a report of the app and the device into the app log, for the developer reading the logs.
 */
public class LogReportTask implements Runnable {
    private final BaseActivity<?> activity;

    public LogReportTask(BaseActivity<?> activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        String version;
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "?";
        }
        BuildEnv.log("LogReport", "app " + activity.getPackageName() + " " + version + " (" + BuildEnv.getBuildType()
                + "), Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + "), " + Build.MODEL);
    }
}
