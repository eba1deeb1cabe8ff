/*
 * Message-tip response that drives two tab badges: a doctor-tab count and a user-center flag.
 */
package cn.fenvatec.huanzhe.result;

import cn.fenvatec.common.result.YLResult;

public class MsgTipResult extends YLResult {
    private Data data;

    public String getDoctorTabMsgTip() {
        return data == null ? "" : countFormat(data.doc_num);
    }

    public boolean getUCTabMsgTip() {
        // True only when has_news is exactly 1. Any other value, or missing data, means no tip.
        return data != null && data.has_news == 1;
    }

    private String countFormat(int count) {
        // Zero and negative counts show nothing, 1 to 99 show the number, and anything above that
        // is capped. For example, 150 gives "99+".
        if (count <= 0) return "";
        if (count <= 99) return String.valueOf(count);
        return "99+";
    }

    public static class Data {
        private int has_news; // user center tab item readed
        private int doc_num; // doctor tab item tip

        private Data() {}
    }
}
