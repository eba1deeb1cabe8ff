/*
 * Response whose only payload is a single string returned by getData.
 */
package cn.fenvatec.huanzhe.result;

import cn.fenvatec.common.result.YLResult;

public class ConsPushTargetResult extends YLResult {

    private String data;

    public String getData() {
        return data;
    }
}
