/*
 * Runs an online check that compares a face image with an ID record and reports the outcome.
 * onCreate binds the views and starts a spinning icon, then reads the name, ID number and secType
 * from the intent. It picks the matching base64 image from IntentUtil, fetches an access token and
 * posts the verification. The result goes out as a "com.yl.face.result" event with a success flag.
 * Error results can also carry a message, and success results carry the name. The activity then
 * finishes, except when a listed error switches it to the network-error layout, where retry
 * repeats the token-and-verify sequence with the stored values.
 */
package cn.fenvatec.huanzhe.bdface;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.yl.beijing.xijingip.R;

import com.baidu.idl.face.platform.FaceSDKManager;
import com.baidu.idl.face.platform.ui.BaseActivity;
import com.baidu.idl.face.platform.ui.uimodule.AccessToken;
import com.baidu.idl.face.platform.ui.uimodule.Config;
import com.baidu.idl.face.platform.ui.uimodule.ConsoleConfig;
import com.baidu.idl.face.platform.ui.uimodule.DynamicParams;
import com.baidu.idl.face.platform.ui.uimodule.LivenessVsIdcardResult;
import com.baidu.idl.face.platform.ui.uiutils.IPUtil;
import com.baidu.idl.face.platform.ui.utils.IntentUtil;
import com.baidu.idl.face.platform.ui.yl.APIService;
import com.baidu.idl.face.platform.ui.yl.ConsoleConfigManager;
import com.baidu.idl.face.platform.ui.yl.FaceException;
import com.baidu.idl.face.platform.ui.yl.OnResultListener;
import com.scliang.core.base.BaseApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class CollectVerifyActivity extends BaseActivity {
    public static final String TAG = CollectVerifyActivity.class.getSimpleName();

    /**
     * Request inputs are kept in fields so onRetry can resend exactly the same verification.
     */
    public String username;
    public String idNumber;
    public int secType;
    public String base64Img;

    public ImageView imageAnim;
    public TextView verifyingText;
    public TextView netErrorText;
    public TextView checkNetText;
    public Button retryButton;
    public Button returnHomeButton;
    public ObjectAnimator rotateAnimator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collect_verify);
        bindViews();
        readIntentExtras();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopAnimation();
    }

    /**
     * secType 0 takes the main image and 1 takes the secondary one. Any other value leaves
     * base64Img null, and doVerify then returns early, leaving the spinner running. With no
     * intent, nothing is requested.
     */
    public final void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            username = intent.getStringExtra("username");
            idNumber = intent.getStringExtra("idNumber");
            secType = intent.getIntExtra("secType", 0);
            if (secType == 0) {
                base64Img = IntentUtil.getInstance().getBase64Img();
            } else if (secType == 1) {
                base64Img = IntentUtil.getInstance().getSecBase64Img();
            }
            initTokenAndVerify(secType, base64Img);
        }
    }

    /**
     * The service is initialised before each token request, and verification starts only once a
     * non-null token arrives. A null result stops the flow silently.
     */
    public final void initTokenAndVerify(final int secType, final String base64Img) {
        APIService.getInstance().init();
        APIService.getInstance().initAccessTokenWithAkSk(new OnResultListener<AccessToken>() {
            @Override
            public void onResult(AccessToken result) {
                if (result != null) {
                    String accessToken = result.getAccessToken();
                    if (accessToken != null) {
                        doVerify(base64Img, secType, getApplicationContext());
                    }
                }
            }

            @Override
            public void onError(FaceException error) {
                if (error == null) {
                    return;
                }
                // Only error code 10000 shows the network-error layout. Other token errors, or a
                // null error, leave the spinner running.
                if (error.getErrorCode() == 10000) {
                    // stop anim
                    stopAnimation();
                    imageAnim.setImageResource(R.mipmap.icon_verify_network);
                    verifyingText.setVisibility(View.GONE);
                    checkNetText.setVisibility(View.VISIBLE);
                    netErrorText.setVisibility(View.VISIBLE);
                    retryButton.setVisibility(View.VISIBLE);
                    returnHomeButton.setVisibility(View.VISIBLE);
                }
            }
        }, Config.apiKey, Config.secretKey);
    }

    public final void bindViews() {
        imageAnim = findViewById(R.id.image_anim);
        verifyingText = findViewById(R.id.text_verify_ing);
        netErrorText = findViewById(R.id.text_net_error);
        checkNetText = findViewById(R.id.text_check_net);
        retryButton = findViewById(R.id.btn_retry);
        returnHomeButton = findViewById(R.id.btn_return_home);

        // The spinner starts as soon as the views are bound, before any request is sent.
        startRotation(imageAnim);
    }

    public final void doVerify(final String base64Img, final int secType, final Context context) {
        // An empty image ends the flow here, with no event and no finish.
        if (TextUtils.isEmpty(base64Img)) {
            return;
        }
        final ConsoleConfig consoleConfig =
                ConsoleConfigManager.getInstance(getApplicationContext()).getConfig();
        DynamicParams params = new DynamicParams();
        params.setImgType("BASE64");
        params.setBase64Img(base64Img);
        try {
            // The name arrives URL-encoded. If it cannot be decoded, the raw value is sent
            // instead.
            params.setUsername(URLDecoder.decode(username, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            params.setUsername(username);
            e.printStackTrace();
        }
        params.setIdCardNum(idNumber);
        params.setQualityControl(consoleConfig.getOnlineImageQuality());
        params.setLivenessControl(consoleConfig.getOnlineLivenessQuality());
        params.setSpoofingControl("NONE");
        // secType 1 adds the image-security fields and, when the console enables risk
        // identification, the zid and local IP.
        if (secType == 1) {
            params.setRiskIdentify(consoleConfig.isOpenRiskIdentify());
            if (consoleConfig.isOpenRiskIdentify()) {
                params.setZid(FaceSDKManager.getInstance().getZid(context, 5002));
                params.setIp(IPUtil.getLocalIpAddress(getApplicationContext()));
            }
            params.setImageSec(true);
            params.setApp("Android");
            params.setEv("smrz");
        }

        // call api to verify
        APIService.getInstance()
                .policeVerify(params, secType, new OnResultListener<LivenessVsIdcardResult>() {
                    @Override
                    public void onResult(LivenessVsIdcardResult result) {
                        Bundle b = new Bundle();
                        b.putString("com.yl.face.idcardname", username);
                        if (result != null && consoleConfig != null) {
                            // The check fails on risk level "1" when risk identification is on, or
                            // on a non-zero verify status when secType is 1. Otherwise the score
                            // must reach the console's risk score. Example: score 85 against a
                            // risk score of 80, with neither failure, reports success.
                            boolean passed = true;
                            // 判断是否开启安全模式
                            if (consoleConfig.isOpenRiskIdentify() && "1".equals(result.getRiskLevel())) {
                                passed = false;
                            }
                            // 安全模式未过滤
                            if (secType == 1 &&
                                    result.getVerifyStatus() != 0) {
                                passed = false;
                            }
                            // 判断比对分数
                            if (passed && result.getScore() >= consoleConfig.getRiskScore()) {
                                b.putBoolean("com.yl.face.issucess", true);
                                // finish
                                finish();
                            } else {
                                b.putBoolean("com.yl.face.issucess", false);
                            }
                        } else {
                            b.putBoolean("com.yl.face.issucess", false);
                        }
                        // The event is sent before finish whether or not the check passed, so
                        // listeners always hear a result after a completed call.
                        BaseApplication.getInstance().sendEvent("com.yl.face.result", b);
                        finish();
                    }

                    @Override
                    public void onError(FaceException error) {
                        Bundle b = new Bundle();
                        if (error != null) {
                            // These codes switch to the network-error layout, which stays for
                            // retry and return home. The broadcast below happens for every error.
                            if (error.getErrorCode() == 10000 || error.getErrorCode() == 222361 || error.getErrorCode() == 282105) {
                                // stop anim
                                stopAnimation();
                                imageAnim.setImageResource(R.mipmap.icon_verify_network);
                                verifyingText.setVisibility(View.GONE);
                                checkNetText.setVisibility(View.VISIBLE);
                                netErrorText.setVisibility(View.VISIBLE);
                                retryButton.setVisibility(View.VISIBLE);
                                returnHomeButton.setVisibility(View.VISIBLE);
                            }
                            b.putString("com.yl.face.errormessage", error.getErrorMessage());
                        }
                        // Every error reports failure, with the message added when an error object
                        // exists.
                        b.putBoolean("com.yl.face.issucess", false);
                        BaseApplication.getInstance().sendEvent("com.yl.face.result", b);
                        // A visible retry button means the network layout is showing, so the
                        // activity stays open for the user to choose retry or return home.
                        if (retryButton.getVisibility() != View.VISIBLE) {
                            finish();
                        }
                    }
                });
    }

    /**
     * A new animator is built on each call, turning once per second and restarting forever.
     * stopAnimation cancels the previous one first.
     */
    public final void startRotation(ImageView anim) {
        rotateAnimator = ObjectAnimator.ofFloat(anim, "rotation", 0f, 360f);
        rotateAnimator.setDuration(1000);
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotateAnimator.setRepeatMode(ValueAnimator.RESTART);
        rotateAnimator.start();
    }

    public final void stopAnimation() {
        // Called from onStop and from error handling, so the endless spin does not keep running
        // when the screen is hidden or an error is shown.
        if (rotateAnimator != null) {
            rotateAnimator.cancel();
            rotateAnimator.end();
        }
    }

    public void onReturnHome(View v) {
        finish();
    }

    /**
     * Restoring the verifying layout also hides retryButton, so a later error without the network
     * layout finishes the activity.
     */
    public void onRetry(View v) {
        imageAnim.setImageResource(R.mipmap.icon_loading);
        verifyingText.setVisibility(View.VISIBLE);
        checkNetText.setVisibility(View.GONE);
        netErrorText.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        returnHomeButton.setVisibility(View.GONE);

        startRotation(imageAnim);

        initTokenAndVerify(secType, base64Img);
    }
}
