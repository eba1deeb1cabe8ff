/*
 * Version-check response whose data is a list of named entries. Every getter looks up the first
 * non-null entry named "app_update" again and reads from it. When the list is null or empty, or
 * has no such entry, strings come back as "" and numbers as 0. A matching entry with missing
 * fields can still yield null from getRemark, getVersionName and getUrl.
 */
package cn.fenvatec.huanzhe.result;

import android.text.Html;
import android.text.TextUtils;

import cn.fenvatec.common.result.YLResult;

import java.util.List;

public class CheckVersionResult extends YLResult {

    private List<Data> data;

    /**
     * Linear scan that returns the first match. Later entries with the same name are ignored.
     */
    private Data getUpdateData() {
        if (data != null && data.size() > 0) {
            for (Data item: data) {
                if (item != null && "app_update".equals(item.name)) {
                    return item;
                }
            }
        }
        return null;
    }

    public CharSequence getDescription() {
        String description = "";
        Data data = getUpdateData();
        List<String> datas = data == null ? null : data.description;
        // Lines are trimmed, stripped of CR and LF, and joined with "<br />" before HTML parsing.
        // For example, [" a\n", "b"] becomes "a<br />b", which is shown as two lines. A missing or
        // empty list returns the plain "" instead.
        if (datas != null && datas.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < datas.size(); i++) {
                if (i != 0) {
                    sb.append("<br />");
                }
                String detail = datas.get(i).trim();
                detail = detail.replaceAll("\r", "");
                detail = detail.replaceAll("\n", "");
                sb.append(detail);
            }
            description = sb.toString();
            return Html.fromHtml(description);
        } else {
            return description;
        }
    }

    public String getRemark() {
        Data data = getUpdateData();
        return data == null ? "" : data.remark;
    }

    public int getUpdate() {
        Data data = getUpdateData();
        return data == null ? 0 : data.update;
    }

    public String getUrl() {
        Data data = getUpdateData();
        // androidurl wins when it is non-empty. If it is null or "", the generic url is returned.
        return data == null ? "" : TextUtils.isEmpty(data.androidurl) ? data.url : data.androidurl;
    }

    public int getVersionCode() {
        int versionCode = 0;
        try {
            Data data = getUpdateData();
            String code = data == null ? "0" : data.version_code;
            // Integer.parseInt throws NumberFormatException on null as well as on text such as
            // "1.2". Both cases end up as 0, just like a missing entry.
            versionCode = Integer.parseInt(code);
        } catch (NumberFormatException e) {
            versionCode = 0;
        }
        return versionCode;
    }

    public String getVersionName() {
        Data data = getUpdateData();
        return data == null ? "" : data.version_name;
    }

    public static class Data {
        private int id;
        private String name; // app_update
        private String version_code;
        private String version_name;
        private String url;
        private String androidurl; // android edition
        private String remark;
        private List<String> description;

        private int update;

        private Data() {}
    }
}
