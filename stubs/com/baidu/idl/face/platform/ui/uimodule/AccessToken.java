package com.baidu.idl.face.platform.ui.uimodule;

/**
 * Stand-in for the Baidu face cloud's access token.
 */
public class AccessToken {
    private final String accessToken;

    public AccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
