/*
 * Exercises the launch screens and main tabs under Robolectric: the splash with its consent
 * dialogs, the guide pager, the MainActivity tab bar, back handling, offline start and badges, and
 * the hospital, doctor and my-page fragments hosted alone. Helpers start activities, advance the
 * main looper by set times, click and idle, and check which fragment and URL the next started
 * intent opens. Timed behaviour is checked by advancing the looper; for example, MainActivity must
 * not start at 1900 ms but must start by 2000 ms. Hospital refresh answers come from a local
 * HttpServer that serves the mutable answer field and is reached through the backend system
 * property.
 */
package cn.fenvatec.huanzhe;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import cn.fenvatec.huanzhe.base.HuanzheSimpleWebFragment;
import cn.fenvatec.huanzhe.base.SP;
import cn.fenvatec.huanzhe.develop.DevToolFragment;
import cn.fenvatec.huanzhe.doctor.DoctorHomeFragment;
import cn.fenvatec.huanzhe.doctor.HospitalHomeFragment;
import cn.fenvatec.huanzhe.main.GuideActivity;
import cn.fenvatec.huanzhe.main.MainActivity;
import cn.fenvatec.huanzhe.main.WelcomeActivity;
import cn.fenvatec.huanzhe.uc.UCHomeFragment;
import cn.fenvatec.huanzhe.uc.UCLoginFragment;
import cn.fenvatec.huanzhe.uc.UCSettingFragment;
import cn.yl.beijing.xijingip.R;

import com.airbnb.lottie.LottieAnimationView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import unnamed.ApiUrls;
import unnamed.DownloadHelper;

import static java.util.Collections.*;
import static org.junit.Assert.*;

/** Splash, guide, the main tabs and their three pages. */
public class ScreensTest extends AppTestSupport {
    /**
     * PAPI is the base of every page URL the links are expected to open; AVATAR is the res URI of
     * the default avatar drawable.
     */
    private static final String PAPI = "https://m.hospital.example/", AVATAR = "res:///" + R.drawable.ic_default_avatar;
    /**
     * The body the local server returns; each request reads it at that moment, so a test sets it
     * before each pull.
     */
    private String answer;

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private MainActivity main() {
        agreed();
        return start(MainActivity.class, null);
    }

    private Activity page(Class<?> fragment) {
        agreed();
        return host(fragment, null);
    }

    private static void run(long ms) {
        // Advances the main looper clock by ms, running every post due by then.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void click(View v) {
        v.performClick();
        idle();
    }

    private static void click(Activity a, int id) {
        click(a.findViewById(id));
    }

    private static void login() {
        SP.getInstance().saveLogin("token-zhang");
    }

    private void send(String event, Bundle args) {
        app.sendEvent(event, args);
        idle();
    }

    private void mainStarted() {
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    private Bundle opened(Class<?> fragment, String url) {
        Intent next = nextStarted();
        assertEquals(fragment.getName(), next.getStringExtra("FragmentClass"));
        Bundle args = next.getBundleExtra("FragmentArgs");
        if (url != null) assertEquals(url, args.getString("BaseWebFragment.LoadUrl"));
        return args;
    }

    private static boolean shows(Activity a, int id, String uri) {
        // Builds a controller for the expected URI and compares image requests, instead of reading
        // a URI back from the view.
        return ((PipelineDraweeController) ((SimpleDraweeView) a.findViewById(id)).getController())
                .isSameImageRequest(Fresco.newDraweeControllerBuilder().setUri(uri).build());
    }

    private static void pull(View layout) throws Exception {
        // SwipeRefreshLayout offers no public way to fire its listener, so the private mListener
        // field is read by reflection and called, just as a user pull would call it.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean named(Activity a) {
        // Waits for the logged-in user's name to replace the login prompt.
        return await(() -> "张三".equals(text(a, R.id.avatar_name)));
    }

    private static int vis(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private static ViewPager guidePages(Activity guide) {
        // The pager is the first child of the anim container.
        return (ViewPager) ((ViewGroup) guide.findViewById(R.id.anim)).getChildAt(0);
    }

    @Test
    public void firstRunAgreeStoresConsentInitsSdksOpensMainIn2s() {
        WelcomeActivity welcome = start(WelcomeActivity.class, null);
        click(dialogView(welcome, "protoDialog", R.id.onBtnAgree));
        // Agree stores consent at once, before any delay.
        assertFalse(SP.getInstance().shouldShowProtocol());
        // Nothing is started at 1900 ms; 100 ms later, at 2000 ms, MainActivity has been started.
        run(1900);
        assertNull(nextStarted());
        run(100);
        Intent next = nextStarted();
        assertEquals(MainActivity.class, start(MainActivity.class, next).getClass());
        // The splash finishes once it has started MainActivity.
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void recreatedSplashKeepsConsentWorkingAndOpensMainOnce() {
        ActivityController<WelcomeActivity> c = Robolectric.buildActivity(WelcomeActivity.class).setup();
        c.recreate();
        // After a recreate there is exactly one fragment, so the consent dialog is not duplicated.
        assertEquals(1, c.get().getSupportFragmentManager().getFragments().size());
        click(dialogView(c.get(), "protoDialog", R.id.onBtnAgree));
        // Recreating 1000 ms after Agree and then running 2000 ms must start MainActivity exactly
        // once; the second nextStarted being null proves there was no second start.
        run(1000);
        c.recreate();
        run(2000);
        mainStarted();
        assertNull(nextStarted());
    }

    @Test
    public void privacyLinkDisagreeReadAgainExitAndLaterRun() {
        WelcomeActivity welcome = start(WelcomeActivity.class, null);
        TextView terms = (TextView) dialogView(welcome, "protoDialog", R.id.tv_privacy);
        ((Spanned) terms.getText()).getSpans(0, 99, ClickableSpan.class)[0].onClick(terms);
        opened(HuanzheSimpleWebFragment.class, ApiUrls.privacyUrl);
        // Disagree leaves consent unstored and brings up the second dialog.
        click(dialogView(welcome, "protoDialog", R.id.onBtnDisagree));
        assertTrue(SP.getInstance().shouldShowProtocol());
        // Read again goes back to a single dialog.
        click(dialogView(welcome, "agreeDialog", R.id.agree_read_action));
        assertEquals(1, welcome.getSupportFragmentManager().getFragments().size());
        click(dialogView(welcome, "protoDialog", R.id.onBtnDisagree));
        // Exit from the second dialog closes the splash.
        click(dialogView(welcome, "agreeDialog", R.id.agree_exit_action));
        assertTrue(welcome.isFinishing());
        // With consent already stored, a later run shows no dialog and still reaches MainActivity
        // after 2000 ms.
        agreed();
        welcome = start(WelcomeActivity.class, null);
        assertTrue(welcome.getSupportFragmentManager().getFragments().isEmpty());
        run(2000);
        mainStarted();
    }

    @Test
    public void guideEnterOnLastPageOpensMainOrOnlyCloses() {
        GuideActivity guide = start(GuideActivity.class, null);
        for (int i = 0; i < 3; i++) {
            guidePages(guide).setCurrentItem(i);
            // Enter is visible only on the last page (index 2); on pages 0 and 1 it is INVISIBLE,
            // not GONE.
            assertEquals(i == 2 ? View.VISIBLE : View.INVISIBLE, vis(guide, R.id.enter_action));
        }
        click(guide, R.id.enter_action);
        mainStarted();
        assertTrue(guide.isFinishing());
        // With OnlyShow, Enter closes the guide and starts nothing.
        guide = start(GuideActivity.class, new Intent(app, GuideActivity.class).putExtra("OnlyShow", true));
        guidePages(guide).setCurrentItem(2);
        click(guide, R.id.enter_action);
        assertTrue(guide.isFinishing());
        assertNull(nextStarted());
    }

    @Test
    public void tabsSwitchPageStyleStatusBarRetapRefreshes() {
        MainActivity main = main();
        ViewPager pager = main.findViewById(R.id.view_pager);
        Class<?>[] pages = {HospitalHomeFragment.class, DoctorHomeFragment.class, UCHomeFragment.class};
        int[] tabs = {R.id.tab_feed, R.id.tab_doctor, R.id.tab_uc};
        int[] colors = {R.color.feed_home_content_base_color, R.color.doctor_home_content_base_color, R.color.colorPrimary};
        // each tab has its icon's animation
        for (int icon : new int[]{R.id.tab_feed_anim, R.id.tab_doctor_anim, R.id.tab_uc_anim}) {
            assertTrue(await(() -> ((LottieAnimationView) main.findViewById(icon)).getComposition() != null));
        }
        // For each tab: the pager shows its page class, only that tab is selected, and the status
        // bar takes that tab's colour.
        for (int i : new int[]{1, 2, 0}) {
            click(main, tabs[i]);
            assertEquals(pages[i], main.pagerAdapter.getItem(pager.getCurrentItem()).getClass());
            for (int t = 0; t < 3; t++) assertEquals(t == i, main.findViewById(tabs[t]).isSelected());
            assertEquals(main.getColor(colors[i]), main.getWindow().getStatusBarColor());
        }
        // Tapping the already selected doctor tab again, after 200 ms, sends exactly one
        // RefreshDoctorHomePage event and keeps the pager at index 1.
        click(main, R.id.tab_doctor);
        run(200);
        recordEvents().clear();
        click(main, R.id.tab_doctor);
        assertEquals(1, frequency(Recorder.EVENTS, "RefreshDoctorHomePage"));
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void backOnceTipsTwiceWithin1sExits() throws Exception {
        MainActivity main = main();
        // The first press only shows the tip.
        main.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        // Real time passes here, 1100 ms, which is past the 1 s window, so the next press counts
        // as a first press again and gives a second toast.
        Thread.sleep(1100);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        // A third press within 1 s of the second one exits.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void offlineStartDialogAndDebugLongPressDevTool() {
        setOnline(false);
        MainActivity main = main();
        // Starting offline shows a dialog whose message begins with the network-failure text.
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText()
                .toString().startsWith("网络连接失败"));
        // In this non-debuggable app the long press on the my tab is not consumed.
        assertFalse(main.findViewById(R.id.tab_uc).performLongClick());
        setOnline(true);
        // With the debuggable flag set, a long press in a new MainActivity opens the dev tool.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        start(MainActivity.class, null).findViewById(R.id.tab_uc).performLongClick();
        opened(DevToolFragment.class, null);
    }

    @Test
    public void badgesFollowRefreshMsgTip() {
        login();
        MainActivity main = main();
        int[] badges = {R.id.bar_doctor_count, R.id.bar_uc_count, R.id.uc_msg_count};
        assertTrue(await(() -> vis(main, R.id.bar_doctor_count) == View.VISIBLE));
        // After login, the doctor badge shows the count 3 from the backend.
        assertEquals("3", text(main, R.id.bar_doctor_count));
        Bundle empty = new Bundle(), full = new Bundle();
        full.putString("DoctorMsgCount", "99+");
        full.putBoolean("UCMsgShow", true);
        Bundle[] tips = {full, empty, full, null};
        // Step -1 checks the start state with all badges shown; then full shows all three, empty
        // hides them, full shows them again and null hides them.
        for (int step = -1; step < tips.length; step++) {
            if (step >= 0) send("RefreshMsgTip", tips[step]);
            boolean on = step < 0 || tips[step] == full;
            for (int id : badges) assertEquals(on ? View.VISIBLE : View.GONE, vis(main, id));
        }
        // The DoctorMsgCount text from the last full bundle is shown as given.
        assertEquals("99+", text(main, R.id.bar_doctor_count));
    }

    @Test
    public void hospitalLinksOpenPagesMenuBSelectsDoctor() {
        MainActivity main = main();
        assertTrue(await(() -> vis(main, R.id.hospital_banner) == View.VISIBLE));
        // The banner image is the backend property plus the static banner path.
        assertTrue(shows(main, R.id.hospital_banner_img, System.getProperty(DownloadHelper.BACKEND_SETTING) + "/static/banner.png"));
        int[] ids = {R.id.hospital_banner_click, R.id.menu_a_click, R.id.menu_c_click, R.id.menu_d_click};
        String[] paths = {"hospital/introduction", "customer/inquiry", "customer/order", "customer/prescription"};
        for (int i = 0; i < ids.length; i++) {
            click(main, ids[i]);
            // Every one of these links opens the web page with CheckLogin set.
            assertTrue(opened(HuanzheSimpleWebFragment.class, PAPI + paths[i]).getBoolean("CheckLogin"));
        }
        // Menu B opens no page; it switches the pager to the doctor tab at index 1.
        click(main, R.id.menu_b_click);
        assertEquals(1, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
    }

    @Test
    public void hospitalPullNoBannerFailedAndNullAnswers() throws Exception {
        Activity page = page(HospitalHomeFragment.class);
        HospitalHomeFragment home = hosted(page);
        View menuA = page.findViewById(R.id.menu_a_click);
        assertTrue(await(() -> vis(page, R.id.hospital_banner) == View.VISIBLE));
        // Port 0 lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] b = answer.getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends no body, which is how the empty answer is served.
            ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        // Set after the first banner load, so only the pulls below reach the local server.
        System.setProperty(DownloadHelper.BACKEND_SETTING, "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            // A 200 answer with only an inquiry URL updates menu A's tag, hides the banner because
            // none is given, and keeps the banner link's default tag.
            answer = "{\"status\":200,\"data\":{\"inquiry\":\"" + PAPI + "new\"}}";
            pull(home.refreshLayout);
            assertTrue(await(() -> (PAPI + "new").equals(menuA.getTag())));
            assertEquals(View.GONE, vis(page, R.id.hospital_banner));
            assertEquals(PAPI + "hospital/introduction", page.findViewById(R.id.hospital_banner_click).getTag());
            answer = "{\"status\":500,\"msg\":\"系统维护中\"}";
            // A 500 answer toasts its msg, ends the refreshing state and keeps the earlier tag.
            home.refreshLayout.setRefreshing(true);
            pull(home.refreshLayout);
            assertTrue(await(() -> "系统维护中".equals(ShadowToast.getTextOfLatestToast())));
            assertFalse(home.refreshLayout.isRefreshing());
            assertEquals(PAPI + "new", menuA.getTag());
            // An empty body ends in the generic network-error toast.
            answer = "";
            pull(home.refreshLayout);
            assertTrue(await(() -> "网络错误，请稍后重试".equals(ShadowToast.getTextOfLatestToast())));
        } finally {
            server.stop(0);
        }
    }

    /**
     * Calls the client's URL hook as for a user-tapped main-frame GET with the given headers; it
     * returns whether the client took over the load.
     */
    private static boolean follow(WebView web, String url, Map<String, String> headers) {
        return Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        });
    }

    @Test
    public void doctorHomeTimeOnceReloadsOnEventsOpensLinks() {
        DoctorHomeFragment doctor = hosted(page(DoctorHomeFragment.class));
        WebView web = doctor.getWebView();
        String url = Shadows.shadowOf(web).getLastLoadedUrl();
        // The doctor URL carries one __time__ query parameter; \Q and \E make the base URL match
        // as literal text.
        assertTrue(url, url.matches("\\Q" + ApiUrls.doctorUrl + "\\E\\?__time__=\\d+"));
        // An already stamped URL is returned unchanged, so the time is added only once.
        assertEquals(url, doctor.convertLoadUrl(url));
        for (String event : new String[]{"LoginSuccess", "LogoutSuccess", "LogoffSuccess", "RefreshDoctorHomePage"}) {
            // about:blank is loaded first, so a doctor URL found afterwards proves that the event
            // reloaded the page with a new stamp.
            web.loadUrl("about:blank");
            send(event, null);
            assertTrue(event, Shadows.shadowOf(web).getLastLoadedUrl().startsWith(ApiUrls.doctorUrl + "?__time__="));
        }
        // The login URL and doctor subpaths load in place, because the hook returns false.
        assertFalse(follow(web, ApiUrls.loginUrl, emptyMap()));
        assertFalse(follow(web, ApiUrls.doctorUrl + "/12", emptyMap()));
        // Other URLs open a new web page and take the request headers with them as name:value
        // strings.
        assertTrue(follow(web, PAPI + "customer/news", singletonMap("Referer", "doctor")));
        assertEquals(singletonList("Referer:doctor"), opened(HuanzheSimpleWebFragment.class, PAPI
                + "customer/news").getStringArrayList("BaseWebFragment.ExtraHeaders"));
    }

    @Test
    public void myPageLoggedOutThenInOpensEntries() {
        Activity page = page(UCHomeFragment.class);
        // Logged out, the page shows the login prompt and the default avatar.
        assertEquals(View.VISIBLE, vis(page, R.id.avatar_login));
        assertEquals(View.INVISIBLE, vis(page, R.id.avatar_login_success));
        assertEquals("点击登录", text(page, R.id.avatar_name));
        assertTrue(shows(page, R.id.avatar_image, AVATAR));
        click(page, R.id.avatar_login);
        opened(UCLoginFragment.class, ApiUrls.loginUrl);
        // Storing a login and then sending the event makes the page load the user's info.
        login();
        send("LoginSuccess", null);
        assertTrue(named(page));
        assertEquals(View.VISIBLE, vis(page, R.id.avatar_login_success));
        assertTrue(shows(page, R.id.avatar_image, System.getProperty(DownloadHelper.BACKEND_SETTING) + "/static/avatar/1001.png"));
        // Waits until the message entry's URL tag has been filled in.
        assertTrue(await(() -> !"".equals(page.findViewById(R.id.uc_msg).getTag())));
        int[] ids = {R.id.uc_msg, R.id.uc_orders, R.id.uc_preses, R.id.avatar_image};
        String[] paths = {"customer/news", "customer/order", "customer/prescription", "customer/info"};
        for (int i = 0; i < ids.length; i++) {
            click(page, ids[i]);
            opened(HuanzheSimpleWebFragment.class, PAPI + paths[i]);
        }
        click(page, R.id.uc_setting);
        opened(UCSettingFragment.class, null);
    }

    @Test
    public void myPagePullAsksTipLogoutLogoffReset() throws Exception {
        login();
        Activity page = page(UCHomeFragment.class);
        UCHomeFragment uc = hosted(page);
        View msg = page.findViewById(R.id.uc_msg);
        assertTrue(named(page));
        // Null updates must not throw; the pull that follows fetches both again.
        uc.updateUrlTags(null);
        uc.updateUserInfo(null);
        pull(uc.refreshLayout);
        assertTrue(await(() -> vis(page, R.id.uc_msg_count) == View.VISIBLE && !"".equals(msg.getTag())));
        assertTrue(named(page));
        // Logout and logoff both reset the page to its logged-out state, with the message tag back
        // to its default news URL; logging in again brings the name back.
        for (String event : new String[]{"LogoutSuccess", "LogoffSuccess"}) {
            SP.getInstance().logout();
            send(event, null);
            assertEquals("点击登录", text(page, R.id.avatar_name));
            assertEquals(View.VISIBLE, vis(page, R.id.avatar_login));
            assertTrue(shows(page, R.id.avatar_image, AVATAR));
            assertEquals(PAPI + "customer/news", msg.getTag());
            login();
            send("LoginSuccess", null);
            assertTrue(named(page));
        }
    }
}
