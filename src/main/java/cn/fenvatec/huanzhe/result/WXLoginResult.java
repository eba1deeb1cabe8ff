/*
 * Login response exposing a cookie name, token, URL and login flag through plain getters. isLogin
 * is false when the flag is absent, since a boolean field defaults to false.
 */
package cn.fenvatec.huanzhe.result;

import cn.fenvatec.common.result.YLResult;

public class WXLoginResult extends YLResult {

    private String cookie_name;
    private String token;
    private boolean is_login;
    private String url;

    public String getCookieName() {
        return cookie_name;
    }

    public String getToken() {
        return token;
    }

    public String getUrl() {
        return url;
    }

    public boolean isLogin() {
        return is_login;
    }
}
