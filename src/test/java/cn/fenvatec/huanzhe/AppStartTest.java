/*
 * Checks that the Application created from the manifest registers both notification channels,
 * prepares the preferences and sets the API base url, and that onCreate on a debuggable build
 * stores an environment.
 */
package cn.fenvatec.huanzhe;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import cn.fenvatec.huanzhe.base.SP;

import org.junit.Test;

import unnamed.DownloadHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The Application the manifest creates sets the app up. */
public class AppStartTest extends AppTestSupport {

    @Test
    public void applicationSetsUpChannelsPreferencesAndApiClient() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("zhuoyuHuanzhe"));
        assertNotNull(nm.getNotificationChannel("zhuoyuHuanzhe.Silent"));
        assertNotNull(SP.getInstance().preferences);
        assertEquals("https://dapi.hospital.example/", DownloadHelper.getInstance().getBaseUrl());
        // A release build stores no environment.
        assertNull(SP.getInstance().getEnvironment());
    }

    @Test
    public void debugBuildWithoutEnvironmentStoresOne() {
        // Setting FLAG_DEBUGGABLE and calling onCreate again runs setup as a debug build; with no
        // environment stored, it stores test.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        app.onCreate();
        assertEquals("test", SP.getInstance().getEnvironment());
        // Once sandbox is chosen, a further onCreate keeps it rather than resetting it to test.
        SP.getInstance().setUrlTypeSandbox();
        app.onCreate();
        assertEquals("sandbox", SP.getInstance().getEnvironment());
    }
}
