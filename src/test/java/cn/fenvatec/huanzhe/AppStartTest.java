package cn.fenvatec.huanzhe;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import cn.fenvatec.huanzhe.base.SP;
import cn.fenvatec.huanzhe.main.MainActivity;
import cn.fenvatec.huanzhe.main.WelcomeActivity;

import com.scliang.core.im.TextMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import unnamed.DownloadHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 1: the Application the manifest creates sets the app up. */
public class AppStartTest extends AppTestSupport {

    @Test
    public void applicationSetsUpChannelsPreferencesApiClientAndImListener() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("zhuoyuHuanzhe"));
        assertNotNull(nm.getNotificationChannel("zhuoyuHuanzhe.Silent"));
        assertNotNull(SP.getInstance().preferences);
        assertEquals("https://dapi.hospital.example/", DownloadHelper.getInstance().getBaseUrl());
        // A release build stores no environment.
        assertNull(SP.getInstance().getEnvironment());
        // The app's IM listener hears what the IM service delivers.
        SP.getInstance().saveLogin("token-zhang");
        recordEvents();
        agreed();
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(await(() -> "1001".equals(RongIMClient.getInstance().getCurrentUserId())));
        Message message = Message.obtain("1001", Conversation.ConversationType.SYSTEM, new TextMessage("on"));
        message.setSenderUserId("im_enable");
        RongIMClient.getInstance().deliver(message);
        assertTrue(await(() -> Recorder.EVENTS.contains("UpdateConsDetailState")));
    }

    @Test
    public void debugBuildWithoutEnvironmentStoresOne() {
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        app.onCreate();
        assertEquals("test", SP.getInstance().getEnvironment());
        SP.getInstance().setUrlTypeSandbox();
        app.onCreate();
        assertEquals("sandbox", SP.getInstance().getEnvironment());
    }
}
