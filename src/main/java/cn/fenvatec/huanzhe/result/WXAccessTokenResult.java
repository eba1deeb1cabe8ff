/*
 * Access-token response whose success depends only on having a non-empty access token, replacing
 * the inherited isSuccess check.
 */
package cn.fenvatec.huanzhe.result;

import android.text.TextUtils;

import cn.fenvatec.common.result.YLResult;

public class WXAccessTokenResult extends YLResult {

    private String access_token;
    private String openid;

    public String getAccessToken() {
        return access_token;
    }

    public String getOpenId() {
        return openid;
    }

    @Override
    public boolean isSuccess() {
        // null and "" both count as failure. openid is not checked.
        return !TextUtils.isEmpty(getAccessToken());
    }
}
