package cn.fenvatec.huanzhe.develop;

import android.text.TextUtils;

import com.scliang.core.base.BaseDataLogFileListFragment;

import java.util.Locale;

import unnamed.HuanzheApi;
import unnamed.LogFileManager;

public class DevLogListFragment extends BaseDataLogFileListFragment<HuanzheApi> {
    @Override
    public void onLogFileItemClick(LogFileManager.LogFileItem logFileItem) {
        // Null items and items with an empty path are ignored.
        if (logFileItem == null) return;
        String filePath = logFileItem.path;
        if (TextUtils.isEmpty(filePath)) return;
        String fileDisplayName = logFileItem.name;
        String url = String.format(Locale.CHINESE, "file://%s", filePath);
        DevLogDetailFragment.openLogDetail(this, fileDisplayName, url);
    }
}
