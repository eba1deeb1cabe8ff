package com.baidu.idl.face.platform.ui.uimodule;

/**
 * Stand-in for the Baidu face cloud's verification answer: how well the face matches the identity
 * (score), 0 as verifyStatus on a match, and the risk level ("1" is risky, "" when not asked).
 */
public class LivenessVsIdcardResult {
    private final double score;
    private final int verifyStatus;
    private final String riskLevel;

    public LivenessVsIdcardResult(double score, int verifyStatus, String riskLevel) {
        this.score = score;
        this.verifyStatus = verifyStatus;
        this.riskLevel = riskLevel;
    }

    public double getScore() {
        return score;
    }

    public int getVerifyStatus() {
        return verifyStatus;
    }

    public String getRiskLevel() {
        return riskLevel;
    }
}
