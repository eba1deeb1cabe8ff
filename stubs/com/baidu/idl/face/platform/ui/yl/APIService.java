package com.baidu.idl.face.platform.ui.yl;

import android.app.ActivityThread;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.baidu.idl.face.platform.ui.uimodule.AccessToken;
import com.baidu.idl.face.platform.ui.uimodule.DynamicParams;
import com.baidu.idl.face.platform.ui.uimodule.LivenessVsIdcardResult;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for the Baidu face SDK's client of the identity cloud, with the cloud's side in the
 * same class: the access token is made from the keys, and policeVerify judges a request from what
 * it carries (a non-empty name, the 18-digit resident ID number's check digit, an image that
 * decodes). Answers come on the main looper; with no network both calls answer error 10000.
 */
public class APIService {
    // 错误码：10000 网络错误，222202 图片中没有人脸；其余为替身自定
    private static final int ERROR_NETWORK = 10000;
    private static final int ERROR_KEY = 10001;
    private static final int ERROR_NO_TOKEN = 10002;
    private static final int ERROR_NO_FACE = 222202;

    private static final APIService INSTANCE = new APIService();

    private Context context;
    private Handler handler;
    private String accessToken;

    public static APIService getInstance() {
        return INSTANCE;
    }

    /**
     * Takes the application (for the network state) and the main looper (for the answers).
     */
    public void init() {
        context = ActivityThread.currentApplication();
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * The token is made from the two keys; an empty key answers an error.
     */
    public void initAccessTokenWithAkSk(final OnResultListener<AccessToken> listener, String ak, String sk) {
        if (!hasNetwork()) {
            answerError(listener, ERROR_NETWORK, "network error");
            return;
        }
        if (TextUtils.isEmpty(ak) || TextUtils.isEmpty(sk)) {
            answerError(listener, ERROR_KEY, "api key or secret key is empty");
            return;
        }
        accessToken = UUID.nameUUIDFromBytes((ak + ":" + sk).getBytes(StandardCharsets.UTF_8)).toString();
        final AccessToken token = new AccessToken(accessToken);
        handler.post(() -> listener.onResult(token));
    }

    /**
     * A name and a valid resident ID number match (score 95, verifyStatus 0); otherwise the score is
     * 20 and verifyStatus 1. The risk level is given only when asked: "0" on a match, "1" otherwise.
     * An image that does not decode answers error 222202.
     */
    public void policeVerify(DynamicParams params, int secType,
                             final OnResultListener<LivenessVsIdcardResult> listener) {
        if (!hasNetwork()) {
            answerError(listener, ERROR_NETWORK, "network error");
            return;
        }
        if (accessToken == null) {
            answerError(listener, ERROR_NO_TOKEN, "no access token");
            return;
        }
        if (!isImage(params.getBase64Img())) {
            answerError(listener, ERROR_NO_FACE, "no face in the image");
            return;
        }
        String name = params.getUsername();
        boolean match = name != null && !name.trim().isEmpty() && isResidentId(params.getIdCardNum());
        String riskLevel = params.isRiskIdentify() ? (match ? "0" : "1") : "";
        final LivenessVsIdcardResult result = new LivenessVsIdcardResult(match ? 95 : 20, match ? 0 : 1, riskLevel);
        handler.post(() -> listener.onResult(result));
    }

    private boolean hasNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private void answerError(final OnResultListener<?> listener, int code, String message) {
        final FaceException error = new FaceException(code, message);
        handler.post(() -> listener.onError(error));
    }

    private static boolean isImage(String base64Img) {
        if (TextUtils.isEmpty(base64Img)) {
            return false;
        }
        try {
            byte[] data = Base64.decode(base64Img, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(data, 0, data.length) != null;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * 18 characters: 17 digits, then the ISO 7064 MOD 11-2 check character (0-9 or X).
     */
    private static boolean isResidentId(String id) {
        if (id == null || id.length() != 18) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            char c = id.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
            // 第 i 位的权重为 2^(17-i) mod 11
            sum += (c - '0') * ((1 << (17 - i)) % 11);
        }
        return Character.toUpperCase(id.charAt(17)) == "10X98765432".charAt(sum % 11);
    }
}
