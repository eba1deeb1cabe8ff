/*
 * Tests the API client by making calls through DownloadHelper.createCall against the backend set
 * up in AppTestSupport. Outcome records the callback sequence, and await runs the main looper
 * until a call ends. The tests cover the result classes of the endpoints, the papi base-url
 * rewrite, the no-network, waiting and failure paths, banned answers, a system push, and JSON
 * parsing rules checked directly with Gson.
 */
package cn.fenvatec.huanzhe;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import cn.fenvatec.common.result.YLResult;
import cn.fenvatec.huanzhe.api.AppCBSApi;
import cn.fenvatec.huanzhe.base.SP;
import cn.fenvatec.huanzhe.main.MainActivity;
import cn.fenvatec.huanzhe.result.CheckVersionResult;
import cn.fenvatec.huanzhe.result.FeedFlagResult;
import cn.fenvatec.huanzhe.result.FeedListResult;
import cn.fenvatec.huanzhe.result.MsgTipResult;

import com.google.gson.Gson;
import com.scliang.core.base.BaseActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Request;
import unnamed.ApiCall;
import unnamed.ApiCallback;
import unnamed.ApiUrls;
import unnamed.BannedIdDialog;
import unnamed.DownloadHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The API client against the backend stand-in, and the rules of the result classes. */
public class ApiClientTest extends AppTestSupport {

    /** Records what a call hands its callback, in order. */
    static class Outcome<T> implements ApiCallback<T> {
        /**
         * Every callback appends its name, so tests can compare the exact order, for example
         * request then response.
         */
        final List<String> steps = new ArrayList<>();
        /**
         * Last body passed to onResponse; it stays null after noNetwork or failure.
         */
        T result;

        public void onRequest(ApiCall<T> call) { steps.add("request"); }
        public void onWaiting(ApiCall<T> call) { steps.add("waiting"); }
        public void onResponse(ApiCall<T> call, T response) { steps.add("response"); result = response; }
        public void onNoNetwork(ApiCall<T> call) { steps.add("noNetwork"); }
        public void onFailure(ApiCall<T> call, Throwable t) { steps.add("failure"); }

        /**
         * A call counts as finished once something beyond the first step was recorded and the last
         * step is not waiting: [request] and [request, waiting] are not done, [request, waiting,
         * failure] is.
         */
        boolean done() {
            return steps.size() > 1 && !"waiting".equals(steps.get(steps.size() - 1));
        }
    }

    /**
     * The params are alternating key and value pairs; an odd count makes params[i + 1] throw. The
     * test fails with the method name if the call does not finish within await's 5 s.
     */
    private <T> Outcome<T> call(String method, String... params) {
        Map<String, String> map = new HashMap<>();
        // For example, call("contact") sends an empty map, and call("faceVerifySucess",
        // "order_no", "A1") sends one entry.
        for (int i = 0; i < params.length; i += 2) map.put(params[i], params[i + 1]);
        Outcome<T> outcome = new Outcome<>();
        DownloadHelper.getInstance().<T>createCall(app, AppCBSApi.class, method, map).enqueue(outcome);
        assertTrue(method, await(outcome::done));
        return outcome;
    }

    @Test
    public void everyEndpointAnswersIntoItsResultClass() {
        // Stores a login before the calls; the wxLogin answer below is checked against this same
        // token.
        SP.getInstance().saveLogin("token-zhang");
        for (String method : Arrays.asList("getFeedHomeBasicData", "getFeedHomeBasicDataStatic", "getUserHomeData",
                "getUserHomeUrl", "getMsgTipInfo", "checkVersion", "contact", "getIMInfos", "getFeedHomeFlagData")) {
            // Each answer is read as the base YLResult, so one loop covers endpoints with
            // different result classes; each must give exactly request then response, with
            // isSuccess true.
            Outcome<YLResult> outcome = call(method);
            assertEquals(method, Arrays.asList("request", "response"), outcome.steps);
            assertTrue(method, outcome.result.isSuccess());
        }
        Outcome<FeedListResult> feeds = call("getFeedHomeListData");
        // This endpoint is checked on its parsed content: the first feed's type is article.
        assertEquals("article", feeds.result.getFeeds().get(0).getType());
        assertTrue(this.<YLResult>call("getPushTargetInfo", "fromUserId", "youlaiwenzhen_1001").result.isSuccess());
        assertTrue(this.<YLResult>call("faceVerifySucess", "order_no", "A1").result.isSuccess());
        // Weixin: code -> access token -> user info; then the papi login (marked HeaderBaseUrlName: m)
        Outcome<cn.fenvatec.huanzhe.result.WXAccessTokenResult> token = call("getWXAccessToken",
                "appid", "YOUR_APP_ID", "secret", "", "grant_type", "authorization_code", "code", "bound-code");
        // The openid in the answer is derived from the code: "bound-code" gives
        // "openid-bound-code", which wxLogin below reports as logged in.
        assertEquals("openid-bound-code", token.result.getOpenId());
        assertTrue(this.<YLResult>call("getWXUserInfo", "openid", token.result.getOpenId(),
                "access_token", token.result.getAccessToken()).result.isSuccess());
        // Only openid is sent; the other login parameters are left out of the map.
        Outcome<cn.fenvatec.huanzhe.result.WXLoginResult> login = call("wxLogin", "openid", "openid-bound-code");
        assertTrue(login.result.isLogin());
        assertEquals("token-zhang", login.result.getToken());
        assertTrue(this.<YLResult>call("logoff").result.isSuccess());
    }

    @Test
    public void onlyRequestsNamingBaseMGoToThePapiBase() {
        Request request = new Request.Builder().url("https://dapi.hospital.example/customer/weixin").build();
        // With name "m", the request's base is replaced by the papi base and the path
        // customer/weixin is kept. Any other name, or a null name, gives null.
        assertEquals(ApiUrls.getPapiBaseUrl() + "customer/weixin", app.replaceBaseUrl("m", request).toString());
        assertNull(app.replaceBaseUrl("x", request));
        assertNull(app.replaceBaseUrl(null, request));
    }

    @Test
    public void noNetworkWaitingAndFailurePaths() throws Exception {
        setOnline(false);
        // With no active network info, the call goes straight from request to noNetwork.
        assertEquals(Arrays.asList("request", "noNetwork"), call("contact").steps);
        setOnline(true);
        // A server that takes the request and never answers: onWaiting after 500 ms, then the failure.
        try (ServerSocket silent = new ServerSocket(0)) {
            // Points the next call at this socket instead of the backend.
            System.setProperty(DownloadHelper.BACKEND_SETTING, "http://127.0.0.1:" + silent.getLocalPort());
            Outcome<YLResult> outcome = new Outcome<>();
            DownloadHelper.getInstance().<YLResult>createCall(app, AppCBSApi.class, "contact", new HashMap<>())
                    .enqueue(outcome);
            assertTrue(await(() -> outcome.steps.contains("waiting")));
            // Accepting the connection and closing it at once makes the client see the connection
            // drop, which ends in onFailure.
            silent.accept().close();
            assertTrue(await(outcome::done));
            // waiting comes before failure because it was awaited before the socket was closed.
            assertEquals(Arrays.asList("request", "waiting", "failure"), outcome.steps);
        }
    }

    @Test
    public void bannedAnswersLogOutAndShowTheTitleOnce() {
        SP.getInstance().saveLogin("token-wang");
        // Both calls go through BaseActivity.request, so the activity handles their answers. Two
        // answers arrive, but the test expects the login cleared and only one dialog.
        FragmentActivity top = Robolectric.buildActivity(BaseActivity.class).setup().get();
        Outcome<YLResult> outcome = new Outcome<>(), second = new Outcome<>();
        ((BaseActivity<?>) top).request(AppCBSApi.class, "getUserHomeData", new HashMap<>(), outcome);
        ((BaseActivity<?>) top).request(AppCBSApi.class, "getIMInfos", new HashMap<>(), second);
        assertTrue(await(() -> outcome.done() && second.done()));
        // Runs the rest of the main looper so the dialog's fragment transaction commits before
        // fragments are counted.
        idle();
        assertFalse(SP.getInstance().isLogin());
        List<Fragment> dialogs = top.getSupportFragmentManager().getFragments();
        // Exactly one fragment, so the second banned answer must not add a second dialog.
        assertEquals(1, dialogs.size());
        assertTrue(dialogs.get(0) instanceof BannedIdDialog);
        assertEquals("您的账号因违反用户协议已被封禁", dialogs.get(0).getArguments().getString("Title"));
    }

    @Test
    public void systemPushToAYoulaiwenzhenTargetOpensItsPage() {
        agreed();
        // The target id ends in 1002, the same id that ends the expected page url,
        // consult/detail?id=1002 on the papi base.
        Intent intent = new Intent(app, MainActivity.class).putExtra("PushType", "SYS")
                .putExtra("PushTargetId", "youlaiwenzhen_1002");
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        // MainActivity starts the page asynchronously, so await polls the queue of started
        // activities; each poll takes one intent off it.
        assertTrue(await(() -> {
            Intent next = nextStarted();
            return next != null && "HuanzheSimpleWebFragment".equals(simpleName(next))
                    && (ApiUrls.getPapiBaseUrl() + "consult/detail?id=1002").equals(
                            next.getBundleExtra("FragmentArgs").getString("BaseWebFragment.LoadUrl"));
        }));
    }

    static String simpleName(Intent intent) {
        // FragmentClass holds a fully qualified class name, and only the part after the last dot
        // is kept. A name with no dot comes back whole, since lastIndexOf gives -1 and
        // substring(0) is the full string.
        String name = intent.getStringExtra("FragmentClass");
        return name == null ? null : name.substring(name.lastIndexOf('.') + 1);
    }

    @Test
    public void resultClassRules() {
        Gson gson = new Gson();
        // Only the data entry named app_update is read. Its description lines are trimmed and
        // joined with a newline, so [" a\r\n", "b"] becomes "a\nb". A non-numeric version_code
        // gives 0, and with androidurl empty the url "u" is used.
        CheckVersionResult version = gson.fromJson("{\"status\":200,\"data\":[{\"name\":\"other\"},{\"name\":\"app_update\","
                + "\"version_code\":\"x\",\"url\":\"u\",\"androidurl\":\"\",\"description\":[\" a\\r\\n\",\"b\"]}]}",
                CheckVersionResult.class);
        assertEquals("a\nb", version.getDescription().toString());
        assertEquals(0, version.getVersionCode());
        assertEquals("u", version.getUrl());
        // With no data at all, the description is the empty string, not null.
        assertEquals("", gson.fromJson("{}", CheckVersionResult.class).getDescription());

        FeedListResult hot = gson.fromJson("{\"data\":{\"type\":\"0\",\"list\":[{\"a_type\":\"2\","
                + "\"doctor_info\":{\"doctor_name\":\"A\",\"hospital_name\":\"B\"}}]}}", FeedListResult.class);
        // a_type 2 maps to video, and the desc joins the doctor name and the hospital name with
        // two spaces.
        assertEquals("video", hot.getFeeds().get(0).getType());
        assertEquals("A  B", hot.getFeeds().get(0).getDesc());
        // After checkHotFollowType, the same feed's type is image.
        hot.checkHotFollowType();
        assertEquals("image", hot.getFeeds().get(0).getType());

        // doc_num 0 shows no tip, 99 shows the number, and 150 is capped at 99+; has_news alone
        // sets the UC tab flag.
        assertEquals("", gson.fromJson("{\"data\":{\"doc_num\":0}}", MsgTipResult.class).getDoctorTabMsgTip());
        assertEquals("99", gson.fromJson("{\"data\":{\"doc_num\":99}}", MsgTipResult.class).getDoctorTabMsgTip());
        assertEquals("99+", gson.fromJson("{\"data\":{\"doc_num\":150,\"has_news\":1}}", MsgTipResult.class).getDoctorTabMsgTip());
        assertTrue(gson.fromJson("{\"data\":{\"has_news\":1}}", MsgTipResult.class).getUCTabMsgTip());

        FeedFlagResult.Flag a = gson.fromJson("{\"id\":\"1\",\"keyword\":\"k\"}", FeedFlagResult.Flag.class);
        FeedFlagResult.Flag b = gson.fromJson("{\"id\":\"1\",\"keyword\":\"k\"}", FeedFlagResult.Flag.class);
        // Selection is not part of equality: two flags with the same id and keyword stay equal
        // after one of them is selected.
        b.select(true);
        assertEquals(a, b);
        // Flags built from the same string are equal and flags built from different strings are
        // not. A parsed flag is not equal to one built from its keyword.
        assertEquals(new FeedFlagResult.Flag("x"), new FeedFlagResult.Flag("x"));
        assertFalse(new FeedFlagResult.Flag("x").equals(new FeedFlagResult.Flag("y")));
        assertFalse(a.equals(new FeedFlagResult.Flag("k")));
    }
}
