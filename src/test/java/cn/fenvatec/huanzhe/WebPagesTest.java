/*
 * Robolectric checks of the app's web fragments: how they load URLs, route links, handle their
 * JavaScript bridge, and run the login, bind-phone and WeChat login flows. Each page is hosted
 * with its load URL in its arguments. The test plays the WebView's part by calling the shadow's
 * WebViewClient and WebChromeClient, and the page script's part by calling onJsAction with a JSON
 * string. follow returns the answer of shouldOverrideUrlLoading: true means the app handled the
 * link itself by rewriting, opening a new page or routing it, and false means the WebView loads it
 * in place. Results are read from SP's stored token, CookieManager, started intents taken by
 * opened, recorded events and toasts. WeChat is faked by installing a package under its name and
 * sending WXEntryActivity an auth response intent.
 */
package cn.fenvatec.huanzhe;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.fenvatec.huanzhe.base.HuanzheLiveWebFragment;
import cn.fenvatec.huanzhe.base.HuanzheNaviBarWebFragment;
import cn.fenvatec.huanzhe.base.HuanzheOnceWebFragment;
import cn.fenvatec.huanzhe.base.HuanzheSimpleWebFragment;
import cn.fenvatec.huanzhe.base.SP;
import cn.fenvatec.huanzhe.consultation.ConsStreamPlayerActivity;
import cn.fenvatec.huanzhe.develop.DevLogDetailFragment;
import cn.fenvatec.huanzhe.main.MainActivity;
import cn.fenvatec.huanzhe.main.WelcomeActivity;
import cn.fenvatec.huanzhe.uc.UCBindPhoneFragment;
import cn.fenvatec.huanzhe.uc.UCHomeFragment;
import cn.fenvatec.huanzhe.uc.UCLoginFragment;
import cn.fenvatec.huanzhe.wxapi.WXEntryActivity;
import cn.yl.beijing.xijingip.R;

import com.scliang.core.base.BaseActivity;
import com.scliang.core.bridge.BaseWebFragment;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;


import static org.junit.Assert.*;

/** Web pages, their JS bridge, login, bind phone and WeChat login, driven as the WebView and its script do. */
public class WebPagesTest extends AppTestSupport {
    /**
     * M is the site root the pages are tested under. LOAD is the argument key a web fragment reads
     * its URL from. WXD is the tag of the WeChat login loading dialog.
     */
    static final String M = "https://m.hospital.example/", LOAD = "BaseWebFragment.LoadUrl", WXD = "UCWXLoginLoadingDialog";
    /**
     * Headers carried by every fake request. They also match what a page must send when its
     * ExtraHeaders argument is "X-A:1".
     */
    static final Map<String, String> H = Collections.singletonMap("X-A", "1");

    /**
     * Reads its arguments as key/value pairs, so args(LOAD, url) gives {LOAD: url}. An odd count
     * makes kv[i + 1] run past the end.
     */
    static Bundle args(String... kv) {
        Bundle b = new Bundle();
        for (int i = 0; i < kv.length; i += 2) b.putString(kv[i], kv[i + 1]);
        return b;
    }

    /**
     * Hosts cls with url as its load URL and returns the hosted fragment.
     */
    static <T extends BaseWebFragment> T page(Class<T> cls, String url) {
        return hosted(host(cls, args(LOAD, url)));
    }

    /**
     * The shadow records the last loaded URL and headers, the installed clients, and the reload
     * and goBack counts.
     */
    static ShadowWebView web(BaseWebFragment f) {
        return Shadows.shadowOf(f.getWebView());
    }

    static boolean follow(BaseWebFragment f, String url) {
        return web(f).getWebViewClient().shouldOverrideUrlLoading(f.getWebView(), req(url));
    }

    /**
     * A main-frame GET with a gesture and no redirect, carrying H, as a tap on a link would
     * produce.
     */
    static WebResourceRequest req(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return H; }
        };
    }

    /**
     * Takes the next started intent and asserts that it hosts cls, given by its FragmentClass
     * extra. It returns that intent's fragment arguments.
     */
    Bundle opened(Class<?> cls) {
        Intent next = nextStarted();
        assertEquals(cls.getName(), next.getStringExtra("FragmentClass"));
        return next.getBundleExtra("FragmentArgs");
    }

    String str(int id) {
        return app.getString(id);
    }

    /**
     * Reads the SDK's private WX_APP_SIGNATURE and gives that value to a fake com.tencent.mm
     * package as its signature. Until this runs, wxLogin only shows the dialog_text_m4 toast.
     */
    void installWeChat() throws Exception {
        Field f = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        f.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.signatures = new Signature[]{new Signature((String) f.get(null))};
        Shadows.shadowOf(app.getPackageManager()).installPackage(info);
        WXEntryActivity.registerApp(app);
    }

    /** WeChat's auth answer to WXEntryActivity, as the WeChat app sends it. */
    void answer(String code) {
        // The code picks the backend's answer: "bound-code" logs in as token-zhang, and
        // "other-code" gets openid-other-code, which has no phone bound.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        Bundle b = new Bundle();
        resp.toBundle(b);
        // content, v and pkg are sent both as extras and as the arguments of the call that builds
        // the last extra, so they are declared once and used in both places.
        String content = "weixin://resp", pkg = "com.tencent.mm";
        int v = 638058496;
        Robolectric.buildActivity(WXEntryActivity.class, new Intent(app, WXEntryActivity.class).putExtras(b)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token").putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", v).putExtra("_mmessage_appPackage", pkg)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, v, pkg))).setup();
        idle();
    }

    @Test
    public void webPagesLoadTheirUrlWithHeadersAndOpenTheNextUrlInANewPage() {
        Bundle a = args(LOAD, M + "ask/q1.html");
        BaseWebFragment p = null;
        // "X-A:1" is the name:value form of H. Each page must parse it and send it with its first
        // load.
        a.putStringArrayList("BaseWebFragment.ExtraHeaders", new ArrayList<>(Arrays.asList("X-A:1")));
        for (Class<?> c : Arrays.asList(HuanzheOnceWebFragment.class, HuanzheLiveWebFragment.class,
                UCLoginFragment.class, UCBindPhoneFragment.class, DevLogDetailFragment.class, HuanzheNaviBarWebFragment.class)) {
            p = hosted(host(c, a));
            // Each page except DevLogDetailFragment rewrites ask/ to askkp/ on load, so M +
            // "ask/q1.html" is loaded as M + "askkp/q1.html".
            assertEquals(M + (c == DevLogDetailFragment.class ? "ask" : "askkp") + "/q1.html", web(p).getLastLoadedUrl());
            assertEquals(H, web(p).getLastAdditionalHttpHeaders());
            assertTrue(p.getWebView().getSettings().getUserAgentString().endsWith(" " + p.getUserAgentTag()));
        }
        // p is the last page from the loop, the navi-bar page. openNewPageUrl makes the next
        // followed link open a new simple page whose LOAD is the list URL; once hosted, that page
        // loads detail/1.
        p.onJsAction("openNewPageUrl", "{\"url\":\"" + M + "list\"}");
        assertTrue(follow(p, M + "detail/1"));
        Bundle next = opened(HuanzheSimpleWebFragment.class);
        assertEquals(M + "list", next.getString(LOAD));
        HuanzheSimpleWebFragment q = hosted(host(HuanzheSimpleWebFragment.class, next));
        assertEquals(M + "detail/1", web(q).getLastLoadedUrl());
        // the next link loads in place
        assertFalse(follow(p, M + "detail/2"));
    }

    @Test
    public void jsBridgeReachesEverySpCallbackAndTheRegisteredActions() throws Exception {
        // Each bridge action is checked in turn on one live page, and the session state carries
        // over from one action to the next.
        HuanzheLiveWebFragment p = page(HuanzheLiveWebFragment.class, M + "live");
        p.onJsAction("openHome", null);
        assertEquals("Home", nextStarted().getStringExtra("SelectTabTip"));
        p.onJsAction("openUC", "{}");
        assertEquals("UC", nextStarted().getStringExtra("SelectTabTip"));
        p.onJsAction("onLoginSuccess", "{\"token\":\"token-li\"}");
        assertEquals("token-li", SP.getInstance().getUserAuthInfo());
        p.onJsAction("onLogout", "{}");
        assertFalse(SP.getInstance().isLogin());
        // A relative url is resolved against M and opens a once page. An absolute one opens a
        // simple page.
        p.onJsAction("openUrl", "{\"url\":\"special/advisor\"}");
        assertEquals(M + "special/advisor", opened(HuanzheOnceWebFragment.class).getString(LOAD));
        p.onJsAction("openUrl", "{\"url\":\"" + M + "a\"}");
        assertEquals(M + "a", opened(HuanzheSimpleWebFragment.class).getString(LOAD));
        p.onJsAction("showHelp", "{}");
        idle();
        assertNotNull(p.getActivity().getSupportFragmentManager().findFragmentByTag("PushDialog"));
        p.onJsAction("joinroom", "{\"streaming\":\"rtmp://s/1\",\"room\":\"r1\"}");
        Intent play = nextStarted();
        assertEquals(ConsStreamPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("rtmp://s/1", play.getStringExtra("Streaming"));
        assertEquals("r1", play.getStringExtra("Room"));
        // share needs WeChat installed. It then starts WeChat with the page URL and a thumbnail.
        installWeChat();
        p.onJsAction("share", "{\"url\":\"" + M + "a\",\"title\":\"T\"}");
        Intent share = nextStarted();
        assertEquals("com.tencent.mm", share.getComponent().getPackageName());
        assertEquals(M + "a", share.getStringExtra("_wxwebpageobject_webpageUrl"));
        assertNotNull(share.getByteArrayExtra("_wxobject_thumbdata"));
    }

    @Test
    public void loginPageKeepsTheReturnUrlSavesTheTokenAndClosesWhilePagesReact() {
        agreed();
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        Robolectric.buildActivity(MainActivity.class).setup();
        HuanzheSimpleWebFragment web = page(HuanzheSimpleWebFragment.class, M + "x");
        UCHomeFragment my = hosted(host(UCHomeFragment.class, null));
        // The returnurl query is decoded and resolved against M, so "customer%2Forder" is stored
        // as M + "customer/order".
        UCLoginFragment login = page(UCLoginFragment.class, M + "customer/login?returnurl=customer%2Forder");
        assertEquals(M + "customer/order", SP.getInstance().getLoginReturnUrl());
        // Recording starts after the pages are hosted, so LoginSuccess is the only event expected.
        List<String> events = recordEvents();
        login.onJsAction("onLoginSuccess", "{\"token\":\"token-zhang\"}");
        idle();
        assertEquals(Arrays.asList("LoginSuccess"), events);
        assertTrue(login.getActivity().isFinishing());
        assertTrue(SP.getInstance().isLogin());
        assertTrue(CookieManager.getInstance().getCookie(M).contains("customersalt=token-zhang"));
        // The web page that was already open reloads once. The UC home shows the user's name only
        // after a later fetch, hence the await.
        assertEquals(1, web(web).getReloadInvocations());
        assertTrue(await(() -> "张三".contentEquals(((TextView) my.findView(R.id.avatar_name)).getText())));
    }

    @Test
    public void bindPhonePageLoadsAndHandsALoginUrlToTheLoginPage() {
        List<String> events = recordEvents();
        UCBindPhoneFragment bind = page(UCBindPhoneFragment.class, M + "customer/bindphone?openid=o");
        assertEquals(M + "customer/bindphone?openid=o", web(bind).getLastLoadedUrl());
        // A login URL followed from the bind page opens the login page. The request's H headers
        // are carried over as "X-A:1", and the bind page closes without sending any event.
        assertTrue(follow(bind, M + "customer/login?r=1"));
        Bundle login = opened(UCLoginFragment.class);
        assertEquals(M + "customer/login?r=1", login.getString(LOAD));
        assertEquals(Arrays.asList("X-A:1"), login.getStringArrayList("BaseWebFragment.ExtraHeaders"));
        idle();
        assertTrue(bind.getActivity().isFinishing());
        assertEquals(Collections.emptyList(), events);
    }

    @Test
    public void weChatLoginSendsTheAuthRequestAndItsAnswerLogsIn() throws Exception {
        WXEntryActivity.registerApp(app);
        agreed();
        Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<BaseActivity> login = hosting(UCLoginFragment.class, args(LOAD, M + "customer/login"));
        UCLoginFragment p = hosted(login.setup().get());
        // Without WeChat, wxLogin only shows a toast.
        p.onJsAction("wxLogin", "{}");
        assertEquals(str(R.string.dialog_text_m4), ShadowToast.getTextOfLatestToast());
        installWeChat();
        p.onJsAction("wxLogin", "{}");
        Intent auth = nextStarted();
        assertEquals("com.tencent.mm", auth.getComponent().getPackageName());
        assertEquals("snsapi_userinfo", auth.getStringExtra("_wxapi_sendauth_req_scope"));
        List<String> events = recordEvents();
        // WeChat is in front: the login page has saved its state
        login.pause().saveInstanceState(new Bundle()).stop();
        answer("bound-code");
        // The answer comes while the login page has saved its state, yet it must still add the
        // loading dialog, then log in, finish the page and remove the dialog.
        assertEquals(Arrays.asList("WXAuthSuccess"), events);
        assertNotNull(p.getChildFragmentManager().findFragmentByTag(WXD));
        assertTrue(await(() -> p.getActivity().isFinishing()));
        assertEquals("token-zhang", SP.getInstance().getUserAuthInfo());
        assertTrue(events.contains("LoginSuccess"));
        assertNull(p.getChildFragmentManager().findFragmentByTag(WXD));
    }

    @Test
    public void weChatAnswerForAnUnboundAccountOpensBindPhoneAndAFailureSaysSo() throws Exception {
        installWeChat();
        UCLoginFragment login = page(UCLoginFragment.class, M + "customer/login");
        List<String> events = recordEvents();
        answer("other-code");
        // The loading dialog goes away and the bind-phone page opens with the openid. The login
        // page closes without sending LoginFinish.
        assertTrue(await(() -> login.getChildFragmentManager().findFragmentByTag(WXD) == null));
        assertEquals(M + "customer/bindphone?openid=openid-other-code", opened(UCBindPhoneFragment.class).getString(LOAD));
        idle();
        assertTrue(login.getActivity().isFinishing());
        assertFalse(events.contains("LoginFinish"));
        assertFalse(SP.getInstance().isLogin());
        HuanzheSimpleWebFragment p = page(HuanzheSimpleWebFragment.class, M + "x");
        // Offline, even a bound code fails: the page shows wx_login_failed and no session is
        // saved.
        setOnline(false);
        answer("bound-code");
        assertTrue(await(() -> p.getChildFragmentManager().findFragmentByTag(WXD) == null));
        assertEquals(str(R.string.wx_login_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(SP.getInstance().isLogin());
    }

    @Test
    public void oldUrlsAreRewrittenAndLoginAndDoctorOrderUrlsRouted() {
        // Old video/article URLs are rewritten to video/kparticle, both on load and when followed.
        HuanzheSimpleWebFragment p = page(HuanzheSimpleWebFragment.class, M + "video/article/a1.html");
        assertEquals(M + "video/kparticle/a1.html", web(p).getLastLoadedUrl());
        assertTrue(follow(p, M + "ask/q2.html"));
        assertEquals(M + "askkp/q2.html", web(p).getLastLoadedUrl());
        assertEquals(H, web(p).getLastAdditionalHttpHeaders());
        assertTrue(follow(p, M + "video/article/a2.html"));
        assertEquals(M + "video/kparticle/a2.html", web(p).getLastLoadedUrl());
        // Only a page directly under ask/ is rewritten; the deeper ask/q2/x.html loads in place.
        assertFalse(follow(p, M + "ask/q2/x.html"));
        // An order link opens a simple page through AtOnceUrl and has no LOAD.
        assertTrue(follow(p, M + "customer/doctororder?id=1"));
        Bundle order = opened(HuanzheSimpleWebFragment.class);
        assertEquals(M + "customer/doctororder?id=1", order.getString("AtOnceUrl"));
        assertNull(order.getString(LOAD));
        // A login link opens the login page and closes the current one.
        assertTrue(follow(p, M + "customer/login?x=1"));
        assertEquals(M + "customer/login?x=1", opened(UCLoginFragment.class).getString(LOAD));
        assertTrue(p.getActivity().isFinishing());
        // A page whose URL has return=1 checks only for the login URL.
        HuanzheSimpleWebFragment r = page(HuanzheSimpleWebFragment.class, M + "pay?return=1");
        assertFalse(follow(r, M + "customer/doctororder"));
        assertFalse(follow(r, M + "ask/q2.html"));
        assertTrue(follow(r, M + "customer/login"));
    }

    @Test
    public void httpErrorsStatusBarAndNetworkErrorFollowThePage() {
        HuanzheSimpleWebFragment p = page(HuanzheSimpleWebFragment.class, M + "yyk/docindex/12/");
        WebView v = p.getWebView();
        WebViewClient client = web(p).getWebViewClient();
        // Any progress report sets the status bar to colorPrimary.
        web(p).getWebChromeClient().onProgressChanged(v, 50);
        assertEquals(app.getColor(R.color.colorPrimary), p.getActivity().getWindow().getStatusBarColor());
        web(p).setCanGoBack(true);
        // An HTTP error answer with status 200, followed by the page finishing, shows no toast and
        // makes the status bar white.
        client.onReceivedHttpError(v, req(M + "y"), new WebResourceResponse("text/html", "utf-8", 200, "x", null, null));
        client.onPageFinished(v, M + "y");
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(Color.WHITE, p.getActivity().getWindow().getStatusBarColor());
        // A 404 for the page that then finishes shows dialog_text_m7 and goes back once, since the
        // view can go back.
        client.onReceivedHttpError(v, req(M + "x"), new WebResourceResponse("text/html", "utf-8", 404, "x", null, null));
        client.onPageFinished(v, M + "x");
        assertEquals(str(R.string.dialog_text_m7), ShadowToast.getTextOfLatestToast());
        assertEquals(1, web(p).getGoBackInvocations());
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "offline"; }
        };
        // Online, a network error shows no error view. Offline, it shows the error view, and its
        // reload button reloads the page once and removes the view.
        client.onReceivedError(v, req(M + "z"), error);
        assertNull(p.getView().findViewById(R.id.network_error_action_reload));
        setOnline(false);
        client.onReceivedError(v, req(M + "z"), error);
        p.getView().findViewById(R.id.network_error_action_reload).performClick();
        assertEquals(1, web(p).getReloadInvocations());
        assertNull(p.getView().findViewById(R.id.network_error_action_reload));
    }

    @Test
    public void backClosesOrderPagesAndEveryOncePageAndNaviBarPagesShowTheToolbar() {
        // An fworder page closes on back even when it has history to go back to.
        HuanzheSimpleWebFragment f = page(HuanzheSimpleWebFragment.class, M + "fworder/1");
        web(f).setCanGoBack(true);
        f.getActivity().onBackPressed();
        assertTrue(f.getActivity().isFinishing());
        assertEquals(0, web(f).getGoBackInvocations());
        HuanzheSimpleWebFragment o1 = page(HuanzheSimpleWebFragment.class, M + "customer/order/1");
        HuanzheSimpleWebFragment o2 = page(HuanzheSimpleWebFragment.class, M + "customer/order/2");
        HuanzheSimpleWebFragment other = page(HuanzheSimpleWebFragment.class, M + "x");
        // a page with no address yet, as in its first load
        HuanzheSimpleWebFragment blank = hosted(host(HuanzheSimpleWebFragment.class, null));
        // Back on one customer/order page closes every open order page and leaves the other pages
        // open.
        web(o1).setCanGoBack(true);
        o1.getActivity().onBackPressed();
        idle();
        assertTrue(o1.getActivity().isFinishing() && o2.getActivity().isFinishing());
        assertFalse(other.getActivity().isFinishing() || blank.getActivity().isFinishing());
        // A page with no URL yet loads links in place, and back closes it.
        assertFalse(follow(blank, M + "detail/1"));
        blank.getActivity().onBackPressed();
        assertTrue(blank.getActivity().isFinishing());
        Bundle nav = args(LOAD, M + "a");
        nav.putBoolean("HasNaviBar", true);
        // A once page shows the toolbar only when HasNaviBar is set. Back on one once page closes
        // both of them.
        BaseActivity<?> once1 = host(HuanzheOnceWebFragment.class, nav);
        BaseActivity<?> once2 = host(HuanzheOnceWebFragment.class, args(LOAD, M + "b"));
        assertTrue(once1.getSupportActionBar().isShowing());
        assertFalse(once2.getSupportActionBar().isShowing());
        once2.onBackPressed();
        idle();
        assertTrue(once1.isFinishing() && once2.isFinishing());
        BaseActivity<?> navi = host(HuanzheNaviBarWebFragment.class, nav);
        HuanzheNaviBarWebFragment n = hosted(navi);
        // The navi-bar page takes the web page's title as its toolbar title.
        web(n).getWebChromeClient().onReceivedTitle(n.getWebView(), "T");
        assertTrue(navi.getSupportActionBar().isShowing());
        assertEquals("T", navi.getSupportActionBar().getTitle());
    }

    @Test
    public void loginAndBindPhoneSendTheCancelNoticeOnlyWhenLeftUndone() {
        List<String> events = recordEvents();
        UCLoginFragment login = page(UCLoginFragment.class, M + "customer/login");
        // The LoginBindPhone event closes the login page and is the only event so far.
        app.sendEvent("LoginBindPhone", null);
        idle();
        assertTrue(login.getActivity().isFinishing());
        assertEquals(Arrays.asList("LoginBindPhone"), events);
        // Each way of leaving a login or bind page undone, by back or by finishWithResult(null),
        // sends one LoginFinish, so four of them follow.
        page(UCLoginFragment.class, M + "customer/login").getActivity().onBackPressed();
        page(UCLoginFragment.class, M + "customer/login").finishWithResult(null);
        page(UCBindPhoneFragment.class, M + "customer/bindphone").getActivity().onBackPressed();
        page(UCBindPhoneFragment.class, M + "customer/bindphone").finishWithResult(null);
        idle();
        assertEquals(Arrays.asList("LoginBindPhone", "LoginFinish", "LoginFinish", "LoginFinish", "LoginFinish"), events);
        UCBindPhoneFragment bind = page(UCBindPhoneFragment.class, M + "customer/bindphone");
        // A LoginSuccess event closes an open bind page.
        app.sendEvent("LoginSuccess", null);
        idle();
        assertTrue(bind.getActivity().isFinishing());
    }
}
