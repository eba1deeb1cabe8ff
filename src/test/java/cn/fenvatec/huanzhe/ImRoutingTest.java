/*
 * Checks the IM side of the app under Robolectric. start() runs a first launch through the consent
 * dialog into MainActivity; after that, a login or a status-check event connects the IM client and
 * stores its user id. Messages delivered through the client post notifications only while
 * MainActivity is stopped and notifications are enabled, and each notification's tap intent
 * carries a deep link. route() feeds such links or plain intents to BrowserRouteActivity and
 * returns what it started, after draining earlier starts so stale intents can't match. The router
 * tests cover consent, path, query, options extra and onNewIntent.
 */
package cn.fenvatec.huanzhe;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import cn.fenvatec.huanzhe.base.SP;
import cn.fenvatec.huanzhe.main.BrowserRouteActivity;
import cn.fenvatec.huanzhe.main.MainActivity;
import cn.fenvatec.huanzhe.main.WelcomeActivity;
import cn.yl.beijing.xijingip.R;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.scliang.core.im.PatientInfoMessage;
import com.scliang.core.im.TextMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus;
import io.rong.imlib.model.Conversation.ConversationType;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import unnamed.DownloadHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The IM connection, its messages as notifications, and the deep-link router. */
public class ImRoutingTest extends AppTestSupport {

    /** A first run: Agree on WelcomeActivity sets up the SDKs; MainActivity starts before WelcomeActivity stops. */
    private ActivityController<MainActivity> start() {
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        // Agreeing in the consent dialog is the step that sets up the SDKs the tests rely on.
        dialogView(welcome.get(), "protoDialog", R.id.onBtnAgree).performClick();
        // Pause, then MainActivity setup, then stop follows the lifecycle order the system uses
        // when one activity replaces another.
        welcome.pause();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        welcome.stop();
        return main;
    }

    private static RongIMClient im() {
        return RongIMClient.getInstance();
    }

    private static Message message(String target, ConversationType type, MessageContent content, String sender) {
        Message m = Message.obtain(target, type, content);
        // The sender is set apart from obtain; tests vary it between user ids and the system
        // senders im_enable and im_disable.
        m.setSenderUserId(sender);
        return m;
    }

    /** Delivers a message; returns the tap intent of the notification it posts (title and text checked), or null. */
    private Intent notified(Message m, String title, String text) {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Cleared first, so all.get(0) is the notification for this message alone.
        nm.cancelAll();
        im().deliver(m);
        idle();
        List<Notification> all = Shadows.shadowOf(nm).getAllNotifications();
        // A null title means no notification is expected, and the empty check proves that none was
        // posted.
        if (title == null) {
            assertTrue(all.isEmpty());
            return null;
        }
        Notification n = all.get(0);
        assertEquals(title, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(text, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The saved intent of the content PendingIntent is what a tap would launch.
        return Shadows.shadowOf(n.contentIntent).getSavedIntent();
    }

    /** Runs the router on the intent: it closes with no animation; returns what it opened. */
    private Intent route(Intent intent) {
        while (nextStarted() != null) ;
        BrowserRouteActivity router = Robolectric.buildActivity(BrowserRouteActivity.class, intent).setup().get();
        // The router must finish itself and set no enter animation (resource id 0).
        assertTrue(router.isFinishing());
        assertEquals(0, Shadows.shadowOf(router).getPendingTransitionEnterAnimationResourceId());
        return nextStarted();
    }

    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    private static void assertOpens(Intent next, Class<?> cls, String type, String target) {
        assertEquals(cls.getName(), next.getComponent().getClassName());
        // A null expected value asserts that the extra is absent.
        assertEquals(type, next.getStringExtra("PushType"));
        assertEquals(target, next.getStringExtra("PushTargetId"));
    }

    @Test
    public void imConnectsAfterLoginAndABackgroundMessageNotifiesAndRoutes() {
        ActivityController<MainActivity> main = start();
        // The login triggers the IM connection.
        YLHuanzheApplication.loginSuccess("token-zhang");
        // the connection reaches onAccountStateChanged, which stores the IM user
        assertTrue(await(() -> "1001".equals(SP.getInstance().getUserId())));
        // Pausing and stopping main puts the app in the background, so the next message posts a
        // notification.
        main.pause().stop();
        Intent tap = notified(message("1002", ConversationType.PRIVATE, new TextMessage("您好"), "1002"), "互联网医院", "您好");
        // A private message maps to the push/im path, with its target id as a query parameter.
        assertEquals("yl://thuanzhe/push/im?targetId=1002", tap.getDataString());
        // The router turns the link back into MainActivity with type IM and the same target.
        assertOpens(route(tap), MainActivity.class, "IM", "1002");
    }

    @Test
    public void connectionFollowsTokenEventsDestroyAndLogout() {
        // DownloadHelper is initialised here so its requests appear in the log under its own tag,
        // which lets the test see which endpoints were called.
        DownloadHelper.getInstance().init(app, 15, "https://dapi.hospital.example/", "YOUR_SIGN_KEY",
                app::replaceBaseUrl, null, 500L, true);
        ActivityController<MainActivity> main = start();
        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("DownloadHelper");
        // At startup with nobody logged in, the index endpoint is requested but no IM token.
        assertTrue(await(() -> log.stream().anyMatch(l -> l.msg.contains("/huanzhe/index"))));
        assertFalse(log.stream().anyMatch(l -> l.msg.contains("getToken")));
        // Once a login is stored, the status-check event connects and stores the IM user for that
        // login.
        SP.getInstance().saveLogin("token-li");
        app.sendEvent("CheckIMConnectionStatus", null);
        assertTrue(await(() -> "1002".equals(SP.getInstance().getUserId())));
        assertEquals(ConnectionStatus.CONNECTED, im().getCurrentConnectionStatus());
        // Destroying MainActivity disconnects the client but does not sign out.
        main.pause().stop().destroy();
        idle();
        assertEquals(ConnectionStatus.DISCONNECTED, im().getCurrentConnectionStatus());
        // Logout signs out of IM and resets the stored user id to empty.
        YLHuanzheApplication.logout();
        idle();
        assertEquals(ConnectionStatus.SIGN_OUT, im().getCurrentConnectionStatus());
        assertEquals("", SP.getInstance().getUserId());
    }

    @Test
    public void notificationFollowsKindPushAndBackground() {
        // Events are recorded from before start, so the enable notice sent while in the foreground
        // is captured.
        List<String> events = recordEvents();
        SP.getInstance().saveLogin("token-zhang");
        ActivityController<MainActivity> main = start();
        // The login was stored before start, so the connection comes up without a login event.
        assertTrue(await(() -> im().getCurrentConnectionStatus() == ConnectionStatus.CONNECTED));
        // in the foreground: no notification, but the enable notice is sent on
        assertNull(notified(message("1001", ConversationType.SYSTEM, new TextMessage("on"), "im_enable"), null, null));
        assertTrue(events.contains("UpdateConsDetailState"));
        events.clear();
        // From here on the app is in the background.
        main.pause().stop();
        Intent tap = notified(message("youlaiwenzhen_1002", ConversationType.SYSTEM, new TextMessage("off"), "im_disable"),
                "互联网医院", "off");
        // System messages route through push/sys and keep the full target id.
        assertEquals("yl://thuanzhe/push/sys?targetId=youlaiwenzhen_1002", tap.getDataString());
        // The disable notice is passed on as the same consultation-state event, even in the
        // background.
        assertTrue(events.contains("UpdateConsDetailState"));
        // A group patient-info message is titled by its kind with empty text, and its link is the
        // default path with no target.
        tap = notified(message("g1", ConversationType.GROUP, new PatientInfoMessage(), "1002"), "患者信息", "");
        assertEquals("yl://thuanzhe/push/default", tap.getDataString());
        // With notifications disabled, nothing is posted even in the background.
        Shadows.shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertNull(notified(message("1002", ConversationType.PRIVATE, new TextMessage("x"), "1002"), null, null));
    }

    @Test
    public void aColdStartFromASystemPushOpensMainWithTheTargetOfItsOptions() {
        // consent stored; only the Application has run
        SP.getInstance().setPrivacyAgreed();
        // Only the Application runs again, after Fresco is shut down, to start like a fresh
        // process.
        Fresco.shutDown();
        app.onCreate();
        // The link has no targetId, so the target must come from rc.fromUserId in the options
        // JSON.
        Intent next = route(link("yl://thuanzhe/push/sys").putExtra("options", "{\"rc\":{\"fromUserId\":\"youlaiwenzhen_1001\"}}"));
        assertOpens(next, MainActivity.class, "SYS", "youlaiwenzhen_1001");
        // MainActivity must be able to set up from the routed intent.
        Robolectric.buildActivity(MainActivity.class, next).setup();
    }

    @Test
    public void routerBranches() {
        // before the privacy terms are agreed a push opens nothing
        assertNull(route(link("yl://thuanzhe/push/im?targetId=1002")));
        agreed();
        // Once consent is given, links with no target fall back to WelcomeActivity without push
        // extras.
        for (String path : new String[]{"welcome", "push/default", "push/im", "push/sys"}) {
            assertOpens(route(link("yl://thuanzhe/" + path)), WelcomeActivity.class, null, null);
        }
        // Options that fail to parse also fall back to WelcomeActivity.
        assertOpens(route(link("yl://thuanzhe/push/sys").putExtra("options", "{bad")), WelcomeActivity.class, null, null);
        // The targetId and pushData query parameters become the PushTargetId and PushData extras.
        Intent sys = route(link("yl://thuanzhe/push/sys?targetId=t1&pushData=d1"));
        assertOpens(sys, MainActivity.class, "SYS", "t1");
        assertEquals("d1", sys.getStringExtra("PushData"));
        // Each of these (no scheme, no host, an empty intent, an unknown path) starts nothing, yet
        // route still checks that the router closed.
        for (Intent closeOnly : new Intent[]{link("thuanzhe/push/im"), link("yl:/push/im"), new Intent(), link("yl://thuanzhe/x")}) {
            assertNull(route(closeOnly));
        }
        // A router that is already running handles a new intent through onNewIntent; route() isn't
        // used because no new activity is built.
        ActivityController<BrowserRouteActivity> router = Robolectric.buildActivity(BrowserRouteActivity.class).setup();
        router.newIntent(link("yl://thuanzhe/push/im?targetId=1002"));
        assertOpens(nextStarted(), MainActivity.class, "IM", "1002");
    }
}
