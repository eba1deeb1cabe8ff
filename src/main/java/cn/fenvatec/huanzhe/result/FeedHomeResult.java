/*
 * Home-page response that exposes URLs and a banner image from its data block. Each getter returns
 * null when data is missing.
 */
package cn.fenvatec.huanzhe.result;

import cn.fenvatec.common.result.YLResult;

public class FeedHomeResult extends YLResult {

    private Data data;

    public String getBannerImage() {
        return data == null ? null : data.banner;
    }

    public String getBannerUrl() {
        // The banner link is taken from hospital_introductionn.
        return data == null ? null : data.hospital_introductionn;
    }

    public String getDoctorUrl() {
        return data == null ? null : data.mydoctor;
    }

    public String getFWDListUrl() {
        // The list URL comes from the inquiry field.
        return data == null ? null : data.inquiry;
    }

    public String getOrderUrl() {
        return data == null ? null : data.myorder;
    }

    public String getPresUrl() {
        return data == null ? null : data.mypres;
    }

    public static class Data {
        private String mypres; // 我的处方url
        private String myorder; // 我的订单url
        private String inquiry; // 我的问诊url
        private String mydoctor; // 我的医生url
        private String hospital_introductionn; // 医院介绍
        private String banner; // 主页banner

        private Data() {}
    }
}
