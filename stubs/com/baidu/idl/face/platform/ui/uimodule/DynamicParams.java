package com.baidu.idl.face.platform.ui.uimodule;

/**
 * Stand-in for the Baidu face SDK's verification request: what is sent to the identity service.
 */
public class DynamicParams {
    private String imgType;
    private String base64Img;
    private String username;
    private String idCardNum;
    private String qualityControl;
    private String livenessControl;
    private String spoofingControl;
    private boolean riskIdentify;
    private String zid;
    private String ip;
    private boolean imageSec;
    private String app;
    private String ev;

    public void setImgType(String imgType) {
        this.imgType = imgType;
    }

    public String getBase64Img() {
        return base64Img;
    }

    public void setBase64Img(String base64Img) {
        this.base64Img = base64Img;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getIdCardNum() {
        return idCardNum;
    }

    public void setIdCardNum(String idCardNum) {
        this.idCardNum = idCardNum;
    }

    public void setQualityControl(String qualityControl) {
        this.qualityControl = qualityControl;
    }

    public void setLivenessControl(String livenessControl) {
        this.livenessControl = livenessControl;
    }

    public void setSpoofingControl(String spoofingControl) {
        this.spoofingControl = spoofingControl;
    }

    public boolean isRiskIdentify() {
        return riskIdentify;
    }

    public void setRiskIdentify(boolean riskIdentify) {
        this.riskIdentify = riskIdentify;
    }

    public void setZid(String zid) {
        this.zid = zid;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setImageSec(boolean imageSec) {
        this.imageSec = imageSec;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public void setEv(String ev) {
        this.ev = ev;
    }
}
