package com.scliang.core.base.result;

import cn.fenvatec.common.result.YLResult;

/**
 * What IM needs to connect: the IM token of the logged-in user and the user id it stands for.
 */
public class IMInfoResult extends YLResult {
    private Data data;

    public String getToken() {
        return data == null ? "" : data.token;
    }

    public static class Data {
        private String token;
    }
}
