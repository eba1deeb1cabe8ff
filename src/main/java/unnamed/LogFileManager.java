package unnamed;

import com.scliang.core.base.BaseApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the log files BuildEnv writes, newest first.
 */
public final class LogFileManager {

    public interface Callback {
        void onLogFileItems(List<LogFileItem> items);
    }

    public static class LogFileItem {
        public String name;
        public String path;
    }

    static File getLogDir() {
        BaseApplication<?> app = BaseApplication.getInstance();
        return app == null ? null : new File(app.getFilesDir(), "logs");
    }

    /**
     * Reads the log folder off the main thread and hands the list to the callback on that thread.
     */
    public static void getLogFileItems(Callback callback) {
        TaskExecutor.execute(() -> {
            File dir = getLogDir();
            File[] files = dir == null ? null : dir.listFiles();
            List<LogFileItem> items = new ArrayList<>();
            if (files != null) {
                Arrays.sort(files, (a, b) -> b.getName().compareTo(a.getName()));
                for (File f : files) {
                    LogFileItem item = new LogFileItem();
                    item.name = f.getName();
                    item.path = f.getAbsolutePath();
                    items.add(item);
                }
            }
            callback.onLogFileItems(items);
        });
    }
}
