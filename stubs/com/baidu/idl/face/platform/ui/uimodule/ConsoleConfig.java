package com.baidu.idl.face.platform.ui.uimodule;

/**
 * Stand-in for the Baidu face SDK's console config: the quality levels sent with a verification,
 * whether risk identification is on, and the lowest passing score.
 */
public class ConsoleConfig {
    private final String onlineImageQuality;
    private final String onlineLivenessQuality;
    private final boolean openRiskIdentify;
    private final double riskScore;

    public ConsoleConfig(String onlineImageQuality, String onlineLivenessQuality,
                         boolean openRiskIdentify, double riskScore) {
        this.onlineImageQuality = onlineImageQuality;
        this.onlineLivenessQuality = onlineLivenessQuality;
        this.openRiskIdentify = openRiskIdentify;
        this.riskScore = riskScore;
    }

    public String getOnlineImageQuality() {
        return onlineImageQuality;
    }

    public String getOnlineLivenessQuality() {
        return onlineLivenessQuality;
    }

    public boolean isOpenRiskIdentify() {
        return openRiskIdentify;
    }

    public double getRiskScore() {
        return riskScore;
    }
}
