/*
 * Feed-list response. Callers should run checkHotFollowType before reading feed types. When the
 * list's type is "0", it relabels every feed as "hot_follow", which getType then reports as
 * "image". Feed getters map raw server codes and fields to display values, and doctor details come
 * from the nested Doctor block.
 */
package cn.fenvatec.huanzhe.result;

import android.text.TextUtils;

import cn.fenvatec.common.result.YLResult;

import java.util.List;

public class FeedListResult extends YLResult {
    private Data data;

    /**
     * Safe to call more than once, because it only ever writes the same label. It does nothing
     * when data is null or the type is anything other than "0".
     */
    public void checkHotFollowType() {
        if (data != null) data.checkHotFollowType();
    }

    public List<Feed> getFeeds() {
        return data == null ? null : data.list;
    }

    public static class Data {
        private int total;
        private String type;
        private List<FeedListResult.Feed> list;

        private Data() {}

        private void checkHotFollowType() {
            if ("0".equals(type)) {
                if (list != null && list.size() > 0) {
                    for (Feed feed: list) {
                        // Overwrites the original a_type, so a video, audio or article code is
                        // lost and getType returns "image" for every feed in such a list.
                        feed.setHotFollowType();
                    }
                }
            }
        }
    }

    public static class Feed {
        private String a_id;
        private String a_type;
        private String litpic;
        private String title;
        private String duration;
        private Doctor doctor_info;
        private String url;
        private String route_url;
        private String media_url;
        private String content;

        private String has_app_header; // 1 = 显示自带导航

        private void setHotFollowType() {
            a_type = "hot_follow";
        }

        public String getAvatarUrl() {
            return doctor_info == null ? "" : doctor_info.head_image;
        }

        public String getContent() {
            return content;
        }

        public String getDesc() {
            if (doctor_info == null) return "";
            // Each missing part becomes "", but both separating spaces are kept. For example, name
            // "A", no title and hospital "H" gives "A  H".
            String name = TextUtils.isEmpty(doctor_info.doctor_name) ? "" : doctor_info.doctor_name;
            String title = TextUtils.isEmpty(doctor_info.medical_title) ? "" : doctor_info.medical_title;
            String hospital = TextUtils.isEmpty(doctor_info.hospital_name) ? "" : doctor_info.hospital_name;
            return name + " " + title + " " + hospital;
        }

        public Doctor getDoctor() {
            return doctor_info;
        }

        public String getDuration() {
            return duration;
        }

        public String getId() {
            return a_id;
        }

        public String getLitpic() {
            return litpic;
        }

        public String getTitle() {
            return title;
        }

        public String getType() {
            // a_type: 2 视频 3 音频 4 文章
            return
                "2".equals(a_type) ? "video" :
                "3".equals(a_type) ? "voice" :
                "4".equals(a_type) ? "article" :
                "hot_follow".equals(a_type) ? "image" : "";
        }

        public String getUrl() {
            // route_url takes priority. url is used only when route_url is null or empty.
            return TextUtils.isEmpty(route_url) ? url : route_url;
        }

        public String getVoiceUrl() {
            return media_url;
        }

        public boolean showToolbar() { // 页面显示自带导航
            return "1".equals(has_app_header);
        }
    }

    public static class Doctor {
        private String head_image; // 头像
        private String hospital_name; // 医院名称
        private String doctor_name; // 医生名称
        private String medical_title; // 医生职称
    }
}
