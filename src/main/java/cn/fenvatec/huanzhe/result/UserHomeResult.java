/*
 * User-center response. Every getter guards against missing data: counts fall back to 0 and
 * strings to "". The user-info getters also guard against a missing user_info block. A present
 * block can still give null for an absent field.
 */
package cn.fenvatec.huanzhe.result;

import cn.fenvatec.common.result.YLResult;

public class UserHomeResult extends YLResult {

    private Data data;

    public int getCommentNum() {
        return data == null ? 0 : data.comment_num;
    }

    public String getCommentUrl() {
        return data == null ? "" : data.comment_url;
    }

    public int getFollowNum() {
        // Reads attention_num. The matching URL is follow_url.
        return data == null ? 0 : data.attention_num;
    }

    public String getFollowUrl() {
        return data == null ? "" : data.follow_url;
    }

    public String getMsgUrl() {
        return data == null ? "" : data.my_news_url;
    }

    public String getOrderInfoUrl() {
        return data == null ? "" : data.go_order_info_url;
    }

    public String getPresInfoUrl() {
        // Reads the prescription field.
        return data == null ? "" : data.prescription;
    }

    public String getQRCodeUrl() {
        return data == null ? "" : data.qrcode_url;
    }

    public int getReadNum() {
        return data == null ? 0 : data.read_num;
    }

    public String getReadUrl() {
        return data == null ? "" : data.read_url;
    }

    public int getShareNum() {
        return data == null ? 0 : data.share_num;
    }

    public String getShareUrl() {
        return data == null ? "" : data.share_url;
    }

    public String getUserAvatar() {
        return data == null || data.user_info == null ? "" : data.user_info.head_image;
    }

    public String getUserId() {
        // Returns the cuid field.
        return data == null || data.user_info == null ? "" : data.user_info.cuid;
    }

    public String getUserInfoUrl() {
        return data == null ? "" : data.go_user_info_url;
    }

    public String getUserName() {
        return data == null || data.user_info == null ? "" : data.user_info.username;
    }

    public static class Data {
        private int share_num; // 我的分享文章数量
        private String share_url; // 我的分享文章url

        private int read_num; // 我的阅读文章数量
        private String read_url; // 我的阅读文章url

        private int comment_num; // 我的评论文章数量
        private String comment_url; // 我的评论文章url

        private int attention_num; // 我的关注数量
        private String follow_url; // 我的关注url

        private String prescription; // 处方url

        private String go_user_info_url; // 用户信息url
        private String go_order_info_url; // 订单列表url

        private UserInfo user_info; // 个人信息

        private String my_news_url; // 我的消息url

        private String qrcode_url;

        private Data() {}
    }

    public static class UserInfo {
        private String cuid; // user id
        private String username; // user name
        private String head_image; // user portrait

        private UserInfo() {}
    }
}
