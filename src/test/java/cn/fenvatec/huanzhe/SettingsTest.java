/*
 * Robolectric checks of the settings screen (UCSettingFragment) and what hangs off it: the help
 * panel, the version check and update download, logoff and logout, the developer tool's log lists
 * and environment switch, and the provider that answers the login state. Most tests host a
 * fragment with host, click its views and drain the main looper with idle, so that posted work
 * runs before the assertions. They then read the started intents in order with nextStarted and
 * reduce each one to a short name with page. Login state lives in the SP singleton, so a test that
 * needs a session calls saveLogin before it hosts the page. Background work such as HTTP calls and
 * downloads is waited for with await, and a local HttpServer stands in for the backend where the
 * answer matters.
 */
package cn.fenvatec.huanzhe;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.*;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.*;

import androidx.fragment.app.DialogFragment;

import cn.fenvatec.huanzhe.base.SP;
import cn.fenvatec.huanzhe.develop.*;
import cn.fenvatec.huanzhe.main.*;
import cn.fenvatec.huanzhe.uc.UCSettingFragment;
import cn.yl.beijing.xijingip.R;

import com.scliang.core.base.BaseActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;

import io.rong.imlib.RongIMClient;
import unnamed.*;

import static org.junit.Assert.*;

/** Settings, help panel, version update, logoff, session, dev tool, login provider. */
public class SettingsTest extends AppTestSupport {

    /**
     * Runs before each test, because the environment switch schedules a process kill and the pid
     * has to be set again for every test.
     */
    @Before
    public void harmlessKill() {
        // restartProcess's "kill -9 <myPid>" must never hit pid 0 (the test's process group).
        ShadowProcess.setPid(Integer.MAX_VALUE);
    }

    /**
     * Clicks and then drains the main looper, so handlers the click posted have run. The view is
     * returned so the caller can check what the click did to it; exit_action, for example, hides
     * itself.
     */
    private static View click(BaseActivity<?> a, int id) {
        View v = a.findViewById(id);
        v.performClick();
        idle();
        return v;
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /**
     * Gives an intent's target as a short name. It uses the FragmentClass extra if there is one,
     * else the component's class. The greedy ".*\\." strips everything up to the last dot, so
     * "cn.fenvatec.huanzhe.develop.DevToolFragment" becomes "DevToolFragment". When FragmentArgs
     * is present, a space and its LoadUrl are added; args without that key give "... null".
     */
    private static String page(Intent i) {
        String page = i.getStringExtra("FragmentClass");
        Bundle args = i.getBundleExtra("FragmentArgs");
        return (page == null ? i.getComponent().getClassName() : page).replaceAll(".*\\.", "")
                + (args == null ? "" : " " + args.getString("BaseWebFragment.LoadUrl"));
    }

    /**
     * The app's log folder inside its internal files dir. logs writes to it, logText reads it, and
     * the dev tool lists it.
     */
    private File logDir() {
        return new File(app.getFilesDir(), "logs");
    }

    /**
     * Joins the content of every log file, read as UTF-8. listFiles has no fixed order, so callers
     * only look for a substring with contains. An IOException ends the loop and returns what was
     * read up to then.
     */
    private String logText() {
        StringBuilder sb = new StringBuilder();
        try {
            for (File f : logDir().listFiles()) sb.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
        return sb.toString();
    }

    /**
     * Writes one real entry through BuildEnv.log, so that today's file exists and is not empty. It
     * then adds an empty "<day>.log" file for each older day. createNewFile leaves a file that
     * already exists as it is.
     */
    private void logs(String... olderDays) throws IOException {
        BuildEnv.log("SettingsTest", "log");
        for (String day : olderDays) new File(logDir(), day + ".log").createNewFile();
    }

    /**
     * Marks the app as debuggable. Settings and the dev tool check this flag to show the build
     * time and the developer entries; without it they behave as a release build.
     */
    private void debuggable() {
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    }

    /**
     * The entries and urls arrays pair by index. Each of the four clicks must open a
     * HuanzheSimpleWebFragment with the matching URL, in this order.
     */
    @Test
    public void settingsEntriesOpenTheirPages() {
        SP.getInstance().saveLogin("token-zhang");
        BaseActivity<?> a = host(UCSettingFragment.class, null);
        assertEquals("设置", a.getSupportActionBar().getTitle());
        int[] entries = {R.id.terms_click, R.id.setting_proto, R.id.about_click, R.id.setup_pwd_click};
        String[] urls = {ApiUrls.protocolUrl, ApiUrls.privacyUrl, ApiUrls.aboutUrl, ApiUrls.resetPasswordUrl};
        for (int i = 0; i < 4; i++) {
            click(a, entries[i]);
            assertEquals("HuanzheSimpleWebFragment " + urls[i], page(nextStarted()));
        }
        // A long press on the about row opens the guide for viewing only, unlike the plain click
        // traced above, which opened the about web page.
        a.findViewById(R.id.about_click).performLongClick();
        Intent guide = nextStarted();
        assertEquals("GuideActivity", page(guide));
        assertTrue(guide.getBooleanExtra("OnlyShow", false));
        assertEquals("1.0.0", text(a.findViewById(R.id.version_text)));
        assertEquals(View.GONE, a.findViewById(R.id.dev_action).getVisibility());
        // click returns the exit row itself, which must hide once it is tapped.
        assertEquals(View.GONE, click(a, R.id.exit_action).getVisibility());
        // An app-wide LogoffSuccess event is enough to close an open settings screen.
        app.sendEvent("LogoffSuccess", null);
        idle();
        assertTrue(a.isFinishing());
    }

    /**
     * The password, logoff and exit rows share one visibility, driven by login state.
     */
    private static void accountEntries(BaseActivity<?> a, int visibility) {
        for (int id : new int[]{R.id.setup_pwd, R.id.logoff, R.id.exit_action}) {
            assertEquals(visibility, a.findViewById(id).getVisibility());
        }
    }

    /**
     * The rows follow loginSuccess and logout events on the same screen without a rebuild.
     */
    @Test
    public void accountEntriesFollowLoginAndDevEntryShowsOffRelease() {
        BaseActivity<?> a = host(UCSettingFragment.class, null);
        accountEntries(a, View.GONE);
        YLHuanzheApplication.loginSuccess("token-li");
        idle();
        accountEntries(a, View.VISIBLE);
        YLHuanzheApplication.logout();
        idle();
        accountEntries(a, View.GONE);
        // The flag is set before d is hosted, so d is built in debug mode. It shows the build time
        // on a second line and the developer entry that opens DevToolFragment.
        debuggable();
        BaseActivity<?> d = host(UCSettingFragment.class, null);
        assertEquals("1.0.0\n(2022.02.08 17:41)", text(d.findViewById(R.id.version_text)));
        assertEquals(View.VISIBLE, click(d, R.id.dev_action).getVisibility());
        assertEquals("DevToolFragment", page(nextStarted()));
    }

    /**
     * The caller must open the panel first. It is found by its "PushDialog" tag, must sit at the
     * bottom of the window, and its content is the child fragment in push_dialog_content.
     */
    private static View helpPanel(BaseActivity<?> a) {
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("PushDialog");
        assertEquals(Gravity.BOTTOM, dialog.getDialog().getWindow().getAttributes().gravity);
        return dialog.getChildFragmentManager().findFragmentById(R.id.push_dialog_content).requireView();
    }

    /**
     * Tapping the number starts ACTION_DIAL with a tel: URI built from the number's text and
     * closes the panel. Cancel closes the panel and starts nothing.
     */
    @Test
    public void helpPanelShowsTheNumberCallsAndCloses() {
        BaseActivity<?> a = host(UCSettingFragment.class, null);
        click(a, R.id.service_click);
        View call = helpPanel(a).findViewById(R.id.call);
        assertEquals("400 000 0000", text(call));
        call.performClick();
        idle();
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400 000 0000", dial.getDataString());
        assertNull(a.getSupportFragmentManager().findFragmentByTag("PushDialog"));
        click(a, R.id.service_click);
        helpPanel(a).findViewById(com.scliang.core.im.R.id.cancel).performClick();
        idle();
        assertNull(a.getSupportFragmentManager().findFragmentByTag("PushDialog"));
        // A null from nextStarted means that no activity was started after the cancel.
        assertNull(nextStarted());
    }

    @Test
    public void versionEntryOpensUpdateWhichDownloadsWithProgress() {
        BaseActivity<?> a = host(UCSettingFragment.class, null);
        click(a, R.id.version_click);
        Intent[] next = new Intent[1];
        // The version check answers off the main thread, so the test waits until an intent has
        // been started. The one-slot array lets the lambda store that intent.
        assertTrue(await(() -> (next[0] = nextStarted()) != null));
        assertEquals("NewVersionUpdateActivity", page(next[0]));
        // The update activity is built from the intent the check produced, so it gets the same
        // version name and URL extras.
        NewVersionUpdateActivity update = Robolectric.buildActivity(NewVersionUpdateActivity.class, next[0]).setup().get();
        // no toolbar behind the dialog
        assertFalse(((ViewGroup) update.findViewById(android.R.id.content)).getChildAt(0).isShown());
        View v = update.updateDialog.requireView();
        assertEquals("发现新版本 1.0.1", text(v.findViewById(R.id.new_version_name)));
        assertEquals("修复已知问题\n提升稳定性", text(v.findViewById(R.id.new_version_desc)));
        // The download runs in the background. Its progress text ends as "下载完成" ("download
        // complete"), and the saved file is 96 * 1024 = 98304 bytes.
        v.findViewById(R.id.new_version_update_action).performClick();
        assertTrue(await(() -> "下载完成".equals(text(v.findViewById(R.id.new_version_progress_text)))));
        assertEquals(96 * 1024, new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "fenvatec_1.0.1_release.apk").length());
        // an answer that isn't 2xx is a failed download: no file and no completion
        View gone = Robolectric.buildActivity(NewVersionUpdateActivity.class, new Intent(next[0]).putExtra("VersionName", "9.9")
                .putExtra("Url", "https://dapi.hospital.example/download/gone.apk")).setup().get().updateDialog.requireView();
        gone.findViewById(R.id.new_version_update_action).performClick();
        // The failure shows only in the log, as "HTTP 404". The completion text must not appear
        // and no file may be written.
        assertTrue(await(() -> logText().contains("HTTP 404")));
        idle();
        assertNotEquals("下载完成", text(gone.findViewById(R.id.new_version_progress_text)));
        assertFalse(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "fenvatec_9.9_release.apk").exists());
        // A third instance checks the cancel button, which finishes the activity.
        NewVersionUpdateActivity c = Robolectric.buildActivity(NewVersionUpdateActivity.class, next[0]).setup().get();
        c.updateDialog.requireView().findViewById(R.id.new_version_cancel_action).performClick();
        assertTrue(c.isFinishing());
    }

    /**
     * Notes how many answers the server had given, starts a check, and waits until it has given
     * one more. It then idles ten times, 20 ms apart, so the app's handling of the response can
     * post back to the main thread. It returns the intent that was started, or null.
     */
    private Intent checkVersion(BaseActivity<?> a, AtomicInteger served) throws InterruptedException {
        int before = served.get();
        SP.getInstance().checkVersion(a);
        assertTrue(await(() -> served.get() > before));
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            idle();
        }
        return nextStarted();
    }

    /**
     * The local server sends answer[0] with status 200, or an empty 500 when answer[0] is empty.
     * served counts the finished answers, so checkVersion knows a round trip happened.
     */
    @Test
    public void onlyCodesAbove10000OpenTheUpdateAndForcedOnesStay() throws Exception {
        String[] answer = {""};
        AtomicInteger served = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = answer[0].getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(body.length > 0 ? 200 : 500, body.length);
            ex.getResponseBody().write(body);
            ex.close();
            served.incrementAndGet();
        });
        server.start();
        System.setProperty(DownloadHelper.BACKEND_SETTING, "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            BaseActivity<?> a = host(Recorder.class, null);
            String update = "{\"status\":200,\"data\":[{\"name\":\"app_update\",\"version_code\":";
            answer[0] = update + "\"10000\"}]}";
            // A version_code of exactly 10000 opens no update.
            assertNull(checkVersion(a, served));
            answer[0] = "";
            // A 500 answer opens no update either.
            assertNull(checkVersion(a, served));
            // 10001 opens the update, and "update":2 marks it as forced: the dialog cannot be
            // cancelled and its cancel button is hidden.
            answer[0] = update + "\"10001\",\"update\":2}]}";
            Intent forced = checkVersion(a, served);
            assertTrue(forced.getBooleanExtra("FroceUpdate", false));
            NewVersionDialog dialog = Robolectric.buildActivity(NewVersionUpdateActivity.class, forced).setup().get().updateDialog;
            assertFalse(dialog.isCancelable());
            assertEquals(View.GONE, dialog.requireView().findViewById(R.id.new_version_cancel_action).getVisibility());
        } finally {
            // The server is stopped even when an assertion fails, so its thread does not outlive
            // the test.
            server.stop(0);
        }
    }

    /**
     * Each call clicks the logoff row again and returns the view of a new dialog. The dialog is a
     * child of the hosted settings fragment, tagged "UCLogoffDialog".
     */
    private static View logoffDialog(BaseActivity<?> a) {
        click(a, R.id.logoff_click);
        UCSettingFragment settings = hosted(a);
        return ((DialogFragment) settings.getChildFragmentManager().findFragmentByTag("UCLogoffDialog")).requireView();
    }

    @Test
    public void confirmedLogoffClearsTheSessionAndGoesHome() {
        SP.getInstance().saveLogin("token-zhang");
        // Recording starts before hosting, so both the logout and the logoff events are captured.
        recordEvents();
        BaseActivity<?> a = host(UCSettingFragment.class, null);
        logoffDialog(a).findViewById(R.id.logoff_confirm_action).performClick();
        // Logoff goes through the backend, so the test waits for the session to clear. It then
        // expects both events, the settings screen closed and MainActivity opened on its Home tab.
        assertTrue(await(() -> !SP.getInstance().isLogin()));
        idle();
        assertTrue(Recorder.EVENTS.containsAll(Arrays.asList("LogoutSuccess", "LogoffSuccess")));
        assertTrue(a.isFinishing());
        Intent home = nextStarted();
        assertEquals("MainActivity", page(home));
        assertEquals("Home", home.getStringExtra("SelectTabTip"));
    }

    @Test
    public void logoffCancelChangesNothingAndAFailureSaysSo() {
        // The backend rejects this token. Cancel must change nothing, and a confirmed logoff must
        // only show the backend's "未登录" ("not logged in") message, keeping both the session and
        // the screen.
        SP.getInstance().saveLogin("token-unknown");
        BaseActivity<?> a = host(UCSettingFragment.class, null);
        logoffDialog(a).findViewById(R.id.logoff_cancel_action).performClick();
        idle();
        logoffDialog(a).findViewById(R.id.logoff_confirm_action).performClick();
        assertTrue(await(() -> "未登录".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(SP.getInstance().isLogin());
        assertFalse(a.isFinishing());
    }

    @Test
    public void logoutClearsTheSession() throws Exception {
        SP.getInstance().saveLogin("token-zhang");
        agreed();
        recordEvents();
        // Starting Welcome and Main with a saved token logs in to the IM client as user 1001 and
        // sets the customersalt cookie. The assertions below check that logout undoes all of it.
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(await(() -> "1001".equals(RongIMClient.getInstance().getCurrentUserId())));
        assertTrue(CookieManager.getInstance().getCookie(ApiUrls.getPapiBaseUrl()).contains("customersalt=token-zhang"));
        // The socket is bound but never accepts, so the download is still waiting when logout
        // runs. The test expects the log to report it as failed; try-with-resources then closes
        // the socket.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty(DownloadHelper.BACKEND_SETTING, "http://127.0.0.1:" + silent.getLocalPort());
            DownloadHelper.getInstance().download("a.apk", "https://dapi.hospital.example/download/a.apk", p -> { });
            YLHuanzheApplication.logout();
            assertTrue(await(() -> logText().contains("download failed")));
        }
        idle();
        assertFalse(SP.getInstance().isLogin());
        assertEquals("", SP.getInstance().getUserAuthInfo());
        assertNull(CookieManager.getInstance().getCookie(ApiUrls.getPapiBaseUrl()));
        assertNull(RongIMClient.getInstance().getCurrentUserId());
        assertTrue(Recorder.EVENTS.contains("LogoutSuccess"));
    }

    @Test
    public void devToolListsTheNewestLogsWhichOpen() throws Exception {
        debuggable();
        // Six older days plus today's file make seven. The tool lists the newest five, newest
        // first: today, 20200106, 20200105, 20200104 and 20200103, so the fifth row is
        // 20200103.log.
        logs("20200101", "20200102", "20200103", "20200104", "20200105", "20200106");
        BaseActivity<?> a = host(DevToolFragment.class, null);
        LinearLayout list = a.findViewById(R.id.log_container);
        assertTrue(await(() -> list.getChildCount() == 5));
        File today = new File(logDir(), text(list.getChildAt(0)));
        assertTrue(today.length() > 0);
        assertEquals("20200103.log", text(list.getChildAt(4)));
        list.getChildAt(0).performClick();
        Intent detail = nextStarted();
        assertEquals("DevLogDetailFragment file://" + today.getAbsolutePath(), page(detail));
        BaseActivity<?> d = host(DevLogDetailFragment.class, detail.getBundleExtra("FragmentArgs"));
        assertEquals(today.getName(), d.getSupportActionBar().getTitle());
        // The log action opens the full list, which shows all seven files.
        click(a, R.id.log_action);
        assertEquals("DevLogListFragment", page(nextStarted()));
        LinearLayout allList = host(DevLogListFragment.class, null).findViewById(R.id.log_container);
        assertTrue(await(() -> allList.getChildCount() == 7));
        assertTrue(await(() -> logText().contains("LogReport")));
    }

    @Test
    public void eachEnvironmentIsStoredAndRestartsAndReleaseHidesTheTool() {
        // Hosted before debuggable is set, so it is a release build: the environment picker and
        // both log views are hidden.
        BaseActivity<?> release = host(DevToolFragment.class, null);
        for (int id : new int[]{R.id.app_url_type, R.id.log_action, R.id.log_container}) {
            assertEquals(View.GONE, release.findViewById(id).getVisibility());
        }
        debuggable();
        int[] ids = {R.id.app_url_type_develop, R.id.app_url_type_test, R.id.app_url_type_sandbox, R.id.app_url_type_release};
        String[] names = {"develop", "test", "sandbox", "release"};
        String[] hosts = {"dev.", "test.", "sandbox.", ""};
        SP.getInstance().setUrlTypeRelease();
        for (int i = 0, stored = 3; i < 4; stored = i++) {
            BaseActivity<?> a = host(DevToolFragment.class, null);
            for (int j = 0; j < 4; j++) {
                assertEquals(j == stored, ((RadioButton) a.findViewById(ids[j])).isChecked());
            }
            a.findViewById(ids[i]).performClick();
            assertEquals(names[i], SP.getInstance().getEnvironment());
            assertEquals("https://" + hosts[i] + "m.hospital.example/", ApiUrls.getPapiBaseUrl());
            // Every activity finishes; the kill waits 500 ms ahead, where the clock is never run.
            assertTrue(a.isFinishing() && release.isFinishing());
            assertEquals(SystemClock.uptimeMillis() + 500,
                    Shadows.shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis());
        }
    }

    @Test
    public void fewLogsAllShowAndOnlyGrantedStorageReloads() throws Exception {
        debuggable();
        // Two older days plus today's file make three, fewer than five, so every file is shown.
        logs("20200101", "20200102");
        BaseActivity<?> a = host(DevToolFragment.class, null);
        LinearLayout list = a.findViewById(R.id.log_container);
        assertTrue(await(() -> list.getChildCount() == 3));
        logs("20990101", "20200103", "20200104", "20200105");
        DevToolFragment tool = hosted(a);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Request code 1 with storage denied leaves the list as it was, although four more files
        // now exist.
        tool.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(3, list.getChildCount());
        // Once storage is granted the list reloads and shows the five newest. 20990101.log sorts
        // ahead of today's file, so it is the first row.
        tool.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(await(() -> list.getChildCount() == 5 && "20990101.log".equals(text(list.getChildAt(0)))));
    }

    @Test
    public void providerAnswersTheLoginStateForIsLoginOnly() {
        ContentResolver resolver = app.getContentResolver();
        // The provider answers through getType with "true" or "false" for the exact isLogin path.
        // A subpath or any other path gets null.
        String base = "content://cn.yl.beijing.xijingip.SharedPreferences/";
        assertEquals("false", resolver.getType(Uri.parse(base + "isLogin")));
        SP.getInstance().saveLogin("token-zhang");
        assertEquals("true", resolver.getType(Uri.parse(base + "isLogin")));
        assertNull(resolver.getType(Uri.parse(base + "isLogin/1")));
        assertNull(resolver.getType(Uri.parse(base + "token")));
    }
}
