package unnamed;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.scliang.core.base.BaseApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Build facts and the app log. log and e go to logcat and to one log file a day, which LogFileManager lists.
 */
public final class BuildEnv {

    public static void log(String tag, String message) {
        Log.d(tag, message);
        write("D", tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
        write("E", tag, message);
    }

    private static synchronized void write(String level, String tag, String message) {
        File dir = LogFileManager.getLogDir();
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) return;
        Date now = new Date();
        File file = new File(dir, new SimpleDateFormat("yyyyMMdd", Locale.US).format(now) + ".log");
        try (FileWriter out = new FileWriter(file, true)) {
            out.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now)
                    + " " + level + "/" + tag + ": " + message + "\n");
        } catch (IOException ignored) {
        }
    }

    public static String getBuildType() {
        return isDebuggable() ? "debug" : "release";
    }

    /**
     * From the manifest's debuggable flag.
     */
    public static boolean isDebuggable() {
        BaseApplication<?> app = BaseApplication.getInstance();
        return app != null && (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isRelease() {
        return !isDebuggable();
    }

    /**
     * Stores the default environment of a build that has none: the test environment.
     */
    public static void setupEnvironment() {
        BaseSP.instance.setUrlTypeTest();
    }
}
