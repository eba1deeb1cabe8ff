package com.baidu.idl.face.platform.ui.utils;

/**
 * Stand-in for the Baidu face SDK's hand-over of captured images (too big for an Intent).
 */
public class IntentUtil {
    private static final IntentUtil INSTANCE = new IntentUtil();

    private String base64Img;
    private String secBase64Img;

    public static IntentUtil getInstance() {
        return INSTANCE;
    }

    public String getBase64Img() {
        return base64Img;
    }

    public void setBase64Img(String base64Img) {
        this.base64Img = base64Img;
    }

    public String getSecBase64Img() {
        return secBase64Img;
    }

    public void setSecBase64Img(String secBase64Img) {
        this.secBase64Img = secBase64Img;
    }
}
