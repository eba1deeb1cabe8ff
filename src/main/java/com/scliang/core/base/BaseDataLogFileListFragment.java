/*
 * Builds a scrolling list of log files. createContentView puts an empty vertical LinearLayout,
 * with the id log_container, inside a ScrollView. initView finds that layout again by its id and
 * fills it once LogFileManager hands back the items. Each row is inflated from view_log_file_item,
 * shows the item's name, and passes its item to onLogFileItemClick, which each subclass supplies.
 */
package com.scliang.core.base;

import android.os.Handler;
import android.os.Looper;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.yl.beijing.xijingip.R;

import unnamed.BaseFragment;
import unnamed.LogFileManager;

/**
 * Lists every log file; a click on one calls onLogFileItemClick.
 */
public abstract class BaseDataLogFileListFragment<P> extends BaseFragment<P> {

    public abstract void onLogFileItemClick(LogFileManager.LogFileItem item);

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(inflater.getContext());
        LinearLayout list = new LinearLayout(inflater.getContext());
        // A ScrollView takes a single child, so every row is stacked inside this layout and not in
        // the scroll view itself.
        list.setOrientation(LinearLayout.VERTICAL);
        list.setId(R.id.log_container);
        scroll.addView(list);
        return scroll;
    }

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        super.initView(view, savedInstanceState);
        showToolbar();
        setToolbarTitle("Log");
        LinearLayout list = view.findViewById(R.id.log_container);
        Handler handler = new Handler(Looper.getMainLooper());
        // No thread is assumed for the callback: building the rows is posted to the main looper,
        // the only thread where views may be changed.
        LogFileManager.getLogFileItems(items -> handler.post(() -> {
            LayoutInflater inflater = LayoutInflater.from(list.getContext());
            for (LogFileManager.LogFileItem item : items) {
                View row = inflater.inflate(R.layout.view_log_file_item, list, false);
                TextView name = row.findViewById(R.id.name);
                name.setText(item.name);
                row.setOnClickListener(v -> onLogFileItemClick(item));
                list.addView(row);
            }
        }));
    }
}
