/*
 * Retrofit interface for the app's backend and for two WeChat OAuth endpoints. Most calls are
 * form-encoded POSTs that send the same three fields "c", "b" and "sign".
 * getFeedHomeBasicDataStatic sends those three as query parameters on a GET of a static JSON path.
 * Paths starting with "/" replace the path of the Retrofit base URL, while the two WeChat calls
 * use absolute URLs that bypass the base entirely and take their own query parameters.
 */
package cn.fenvatec.huanzhe.api;

import cn.fenvatec.common.result.YLResult;
import cn.fenvatec.huanzhe.result.CheckVersionResult;
import cn.fenvatec.huanzhe.result.ConsPushTargetResult;
import cn.fenvatec.huanzhe.result.ContactResult;
import cn.fenvatec.huanzhe.result.FeedFlagResult;
import cn.fenvatec.huanzhe.result.FeedHomeResult;
import cn.fenvatec.huanzhe.result.FeedListResult;
import cn.fenvatec.huanzhe.result.LogoffResult;
import cn.fenvatec.huanzhe.result.MsgTipResult;
import cn.fenvatec.huanzhe.result.UserHomeResult;
import cn.fenvatec.huanzhe.result.WXAccessTokenResult;
import cn.fenvatec.huanzhe.result.WXLoginResult;
import cn.fenvatec.huanzhe.result.WXUserInfoResult;

import com.scliang.core.base.result.IMInfoResult;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface AppCBSApi {

    /**
     * The only call carrying HeaderBaseUrlName with value "m", the name
     * YLHuanzheApplication.replaceBaseUrl rewrites to the papi base URL.
     */
    @Headers("HeaderBaseUrlName:m")
    @FormUrlEncoded
    @POST("/customer/weixin")
    Call<WXLoginResult> wxLogin(
            @Field("c") String appName,
            @Field("b") String timeUp,
            @Field("sign") String sign
    );

    @FormUrlEncoded
    @POST("/huanzhe/getToken")
    Call<IMInfoResult> getIMInfos(
            @Field("c") String appName,
            @Field("b") String timeUp,
            @Field("sign") String sign
    );

    @FormUrlEncoded
    @POST("/huanzhe/v2/getattentiondetaillist")
    Call<FeedListResult> getFeedHomeListData(
            @Field("c") String appName,
            @Field("b") String timeUp,
            @Field("sign") String sign
    );

    @FormUrlEncoded
    @POST("/huanzhe/v2/getpatientattentionlist")
    Call<FeedFlagResult> getFeedHomeFlagData(
            @Field("c") String appName,
            @Field("b") String timeUp,
            @Field("sign") String sign
    );

    @FormUrlEncoded
    @POST("/huanzhe/index")
    Call<FeedHomeResult> getFeedHomeBasicData(
            @Field("c") String appName,
            @Field("b") String timeUp,
            @Field("sign") String sign
    );

    /**
     * Loads the same FeedHomeResult as getFeedHomeBasicData, but as a GET on a static ".json" path
     * with the shared values in the query string.
     */
    @GET("/interface/patient_app_index.json")
    Call<FeedHomeResult> getFeedHomeBasicDataStatic(
            @Query("c") String appName,
            @Query("b") String timeUp,
            @Query("sign") String sign
    );

    /**
     * getUserHomeData and getUserHomeUrl hit different paths but both parse into UserHomeResult.
     */
    @FormUrlEncoded
    @POST("/huanzhe/getmyinfo")
    Call<UserHomeResult> getUserHomeData(
            @Field("c") String appName,
            @Field("b") String timeUp,
            @Field("sign") String sign
    );

    @FormUrlEncoded
    @POST("/huanzhe/getmydoctornewsnum")
    Call<MsgTipResult> getMsgTipInfo(
            @Field("c") String appName,
            @Field("b") String timeUp,
            @Field("sign") String sign
    );

    @FormUrlEncoded
    @POST("/huanzhe/infoUrl")
    Call<ConsPushTargetResult> getPushTargetInfo(
            @Field("c") String appName,
            @Field("b") String timeUp,
            @Field("sign") String sign
    );

    /**
     * Account removal request; its LogoffResult is separate from the local logout in
     * YLHuanzheApplication.
     */
    @FormUrlEncoded
    @POST("/huanzhe/addlogoutapplication")
    Call<LogoffResult> logoff(
            @Field("c") String appName,
            @Field("b") String timeUp,
            @Field("sign") String sign
    );

    @FormUrlEncoded
    @POST("/huanzhe/getmyinfourl")
    Call<UserHomeResult> getUserHomeUrl(
            @Field("c") String appName,
            @Field("b") String timeUp,
            @Field("sign") String sign
    );

    @FormUrlEncoded
    @POST("/huanzhe/getappversion")
    Call<CheckVersionResult> checkVersion(
            @Field("c") String appName,
            @Field("b") String timeUp,
            @Field("sign") String sign
    );

    /**
     * The absolute URL overrides the configured base URL; appid, secret, grant type and
     * authorization code all travel as query parameters.
     */
    @GET("https://api.weixin.qq.com/sns/oauth2/access_token")
    Call<WXAccessTokenResult> getWXAccessToken(
            @Query("appid") String appid,
            @Query("secret") String secret,
            @Query("grant_type") String grantType,
            @Query("code") String code
    );

    /**
     * Takes the openid and access token obtained from getWXAccessToken.
     */
    @GET("https://api.weixin.qq.com/sns/userinfo")
    Call<WXUserInfoResult> getWXUserInfo(
            @Query("openid") String openid,
            @Query("access_token") String accessToken
    );

    /**
     * Unlike most calls here, its path sits under "/v1" rather than "/huanzhe".
     */
    @FormUrlEncoded
    @POST("/v1/contact")
    Call<ContactResult> contact(
            @Field("c") String appName,
            @Field("b") String timeUp,
            @Field("sign") String sign
    );

    /**
     * Returns the generic YLResult rather than an endpoint-specific result type.
     */
    @FormUrlEncoded
    @POST("/huanzhe/faceReturn")
    Call<YLResult> faceVerifySucess(
            @Field("c") String appName,
            @Field("b") String timeUp,
            @Field("sign") String sign
    );

}
