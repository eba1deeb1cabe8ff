/*
 * Builds a developer screen with three sections: radio buttons that pick the server environment, a
 * short list of log files, and a button that opens the full log list; on release builds all three
 * are hidden. initView sets them up in order and then hands a LogReportTask to TaskExecutor. Log
 * rows go from LogFileManager's callback through postLogFileViews, which trims the list and posts
 * to the main thread, to addLogFileViews. Each row carries its LogFileItem as a tag, so
 * onLogFileClick can open that file in DevLogDetailFragment.
 */
package cn.fenvatec.huanzhe.develop;

import android.Manifest;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import cn.fenvatec.common.R;
import cn.fenvatec.huanzhe.YLHuanzheApplication;
import cn.fenvatec.huanzhe.base.SP;

import com.scliang.core.base.BaseActivity;

import java.util.List;
import java.util.Locale;

import unnamed.BuildEnv;
import unnamed.BaseFragment;
import unnamed.HuanzheApi;
import unnamed.LogFileManager;
import unnamed.LogReportTask;
import unnamed.TaskExecutor;

public class DevToolFragment extends BaseFragment<HuanzheApi> {
    @Override
    public void onPermissionResult(String permission, boolean granted) {
        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
            if (granted) {
                loadLogFiles(5);
            }
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(cn.yl.beijing.xijingip.R.layout.fragment_dev_tool, container, false);
    }

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        super.initView(view, savedInstanceState);
        showToolbar();
        setToolbarTitle("Dev Tool");
        setupUrlTypeOptions();
        loadLogFiles(5);
        setupLogAction();
        setupLogReporter();
    }

    public final void setupLogReporter() {
        FragmentActivity activity = getActivity();
        // The task is built from a BaseActivity, so no report task starts when the fragment is
        // detached or hosted by another activity type. Unlike the other sections, this also runs
        // on release builds.
        if (!(activity instanceof BaseActivity)) return;
        TaskExecutor.execute(new LogReportTask((BaseActivity) activity));
    }

    @SuppressLint("SetTextI18n")
    public final void setupUrlTypeOptions() {
        View v = findView(cn.yl.beijing.xijingip.R.id.app_url_type);
        if (v != null) {
            if (BuildEnv.isRelease()) {
                v.setVisibility(View.GONE);
            } else {
                v.setVisibility(View.VISIBLE);
                String environment = SP.getInstance().getEnvironment();
                RadioButton rbDevelop = v.findViewById(cn.yl.beijing.xijingip.R.id.app_url_type_develop);
                if (rbDevelop != null) {
                    rbDevelop.setText("http://api.clinic.example/");
                    rbDevelop.setChecked("develop".equals(environment));
                    rbDevelop.setOnClickListener(v1 -> {
                        if (rbDevelop.isChecked()) {
                            SP.getInstance().setUrlTypeDevelop();
                            YLHuanzheApplication.restartProcess();
                        }
                    });
                }
                RadioButton rbTest = v.findViewById(cn.yl.beijing.xijingip.R.id.app_url_type_test);
                if (rbTest != null) {
                    rbTest.setText("http://api.clinic.example/");
                    rbTest.setChecked("test".equals(environment));
                    rbTest.setOnClickListener(v1 -> {
                        if (rbTest.isChecked()) {
                            SP.getInstance().setUrlTypeTest();
                            YLHuanzheApplication.restartProcess();
                        }
                    });
                }
                RadioButton rbSandbox = v.findViewById(cn.yl.beijing.xijingip.R.id.app_url_type_sandbox);
                if (rbSandbox != null) {
                    rbSandbox.setText("http://api.clinic.example/");
                    rbSandbox.setChecked("sandbox".equals(environment));
                    rbSandbox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (rbSandbox.isChecked()) {
                                SP.getInstance().setUrlTypeSandbox();
                                YLHuanzheApplication.restartProcess();
                            }
                        }
                    });
                }
                RadioButton rbRelease = v.findViewById(cn.yl.beijing.xijingip.R.id.app_url_type_release);
                if (rbRelease != null) {
                    rbRelease.setText("http://api.clinic.example/");
                    rbRelease.setChecked("release".equals(environment));
                    rbRelease.setOnClickListener(v1 -> {
                        if (rbRelease.isChecked()) {
                            SP.getInstance().setUrlTypeRelease();
                            YLHuanzheApplication.restartProcess();
                        }
                    });
                }
            }
        }
    }

    public final void setupLogAction() {
        View action = findView(cn.yl.beijing.xijingip.R.id.log_action);
        if (action != null) {
            if (BuildEnv.isRelease()) {
                action.setVisibility(View.GONE);
            } else {
                action.setVisibility(View.VISIBLE);
                // The button opens DevLogListFragment, which shows every log file rather than the
                // short list below it.
                action.setOnClickListener(this::onLogActionClick);
            }
        }
    }

    /**
     * The list is fetched by LogFileManager and may arrive later; limit is only applied once the
     * callback delivers it.
     */
    public final void loadLogFiles(int limit) {
        LinearLayout container = (LinearLayout) findView(cn.yl.beijing.xijingip.R.id.log_container);
        if (container == null) return;
        if (BuildEnv.isRelease()) {
            container.setVisibility(View.GONE);
        } else {
            // The container is cleared first because this runs both from initView and after
            // storage permission is granted. Without clearing, a second call would append a second
            // set of rows.
            container.removeAllViews();
            container.setVisibility(View.VISIBLE);

            // The handler is bound to the main looper because nothing here fixes which thread the
            // callback runs on, and views must be changed on the main thread.
            Handler handler = new Handler(Looper.getMainLooper());
            LogFileManager.getLogFileItems(list -> postLogFileViews(limit, handler, container, list));
        }
    }

    // Shows at most `limit` files; views are added on the main thread
    private void postLogFileViews(int limit, Handler handler, final LinearLayout container, final List<LogFileManager.LogFileItem> list) {
        if (list == null) return;
        int size = list.size();
        // With 3 files and limit 5 all 3 are kept; with 8 files only the first 5 are kept. subList
        // is a view backed by list, so list must not change structurally before the posted task
        // runs.
        final List<LogFileManager.LogFileItem> items = list.subList(0, size < limit ? size : limit);
        handler.post(() -> addLogFileViews(container, items));
    }

    private void addLogFileViews(LinearLayout container, List<LogFileManager.LogFileItem> list) {
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        for (LogFileManager.LogFileItem lf : list) {
            // Each row is inflated with attachToRoot false and added below, so it gets layout
            // params from the container.
            View v = inflater.inflate(R.layout.view_log_file_item, container, false);
            TextView tv = v.findViewById(io.rong.callkit.R.id.name);
            if (tv != null) {
                tv.setText(lf.name);
                // Storing the item in the tag lets one shared click handler tell the rows apart. A
                // row whose layout has no name TextView is still added, but it is not clickable.
                tv.setTag(lf);
                tv.setOnClickListener(this::onLogFileClick);
            }
            container.addView(v);
        }
    }

    private void onLogFileClick(View v) {
        // The item is read back from the tag set in addLogFileViews; a view without a tag does
        // nothing.
        LogFileManager.LogFileItem lf = (LogFileManager.LogFileItem) v.getTag();
        if (lf != null) {
            DevLogDetailFragment.openLogDetail(this, lf.name,
                    String.format(Locale.CHINESE, "file://%s", lf.path));
        }
    }

    private void onLogActionClick(View v) {
        startFragment(DevLogListFragment.class);
    }
}
