/*
 * User-profile response with plain getters over the profile strings. isSuccess is overridden so
 * that success depends only on a non-empty openid, not on the inherited check.
 */
package cn.fenvatec.huanzhe.result;

import android.text.TextUtils;

import cn.fenvatec.common.result.YLResult;

public class WXUserInfoResult extends YLResult {

    private String sex;
    private String country;
    private String unionid;
    private String openid;
    private String city;
    private String province;
    private String headimgurl;
    private String nickname;
    private String language;

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getHeadImgUrl() {
        return headimgurl;
    }

    public String getLanguage() {
        return language;
    }

    public String getNickName() {
        return nickname;
    }

    public String getOpenId() {
        return openid;
    }

    public String getProvince() {
        return province;
    }

    public String getSex() {
        return sex;
    }

    public String getUnionId() {
        return unionid;
    }

    @Override
    public boolean isSuccess() {
        // Only openid is tested. A result can report success while nickname, unionid or the other
        // fields are null.
        return !TextUtils.isEmpty(getOpenId());
    }
}
