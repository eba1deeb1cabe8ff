package cn.fenvatec.common.result;

/**
 * Common part of every backend answer: status 200 means success, msg tells why otherwise.
 */
public class YLResult {
    private int status;
    private String msg;

    public boolean isSuccess() {
        return status == 200;
    }

    public String getMsg() {
        return msg;
    }
}
