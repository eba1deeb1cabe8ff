package cn.fenvatec.huanzhe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import backend.HospitalBackend;
import cn.fenvatec.huanzhe.base.SP;

import com.scliang.core.base.BaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import unnamed.BaseFragment;
import unnamed.DownloadHelper;
import unnamed.HuanzheApi;
import unnamed.SdkInitializer;

/**
 * What every test shares: the app as the manifest creates it, the backend stand-in on loopback with the app's
 * setting pointing at it, a clock to run, and a page that records the app's events.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    protected HospitalBackend backend;
    protected YLHuanzheApplication app;
    private NetworkInfo network;

    @Before
    public void startApp() {
        backend = new HospitalBackend("YOUR_SIGN_KEY");
        System.setProperty(DownloadHelper.BACKEND_SETTING, backend.start());
        app = (YLHuanzheApplication) RuntimeEnvironment.getApplication();
        Recorder.EVENTS.clear();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Runs the main looper, with time passing, until done holds (network answers arrive on it) or 5 s pass. */
    protected static boolean await(BooleanSupplier done) {
        for (int i = 0; i < 250; i++) {
            if (done.getAsBoolean()) return true;
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return done.getAsBoolean();
    }

    protected void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (network == null) network = cm.getActiveNetworkInfo();
        Shadows.shadowOf(cm).setActiveNetworkInfo(online ? network : null);
    }

    protected static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The state after the privacy terms were agreed on an earlier run: consent stored, SDKs up. */
    protected void agreed() {
        SP.getInstance().setPrivacyAgreed();
        SdkInitializer.getInstance().init(app, true);
    }

    protected Intent nextStarted() {
        return Shadows.shadowOf(app).getNextStartedActivity();
    }

    /** host's controller, before setup. */
    protected static ActivityController<BaseActivity> hosting(Class<?> fragment, Bundle args) {
        return Robolectric.buildActivity(BaseActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                BaseActivity.class).putExtra("FragmentClass", fragment.getName()).putExtra("FragmentArgs", args));
    }

    /** Opens a fragment the way BaseActivity.startFragment does, and returns its host. */
    protected static BaseActivity<?> host(Class<?> fragment, Bundle args) {
        return hosting(fragment, args).setup().get();
    }

    protected static View dialogView(FragmentActivity a, String tag, int id) {
        return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).requireView().findViewById(id);
    }

    protected static <T> T hosted(Activity activity) {
        return (T) ((BaseActivity<?>) activity).getSupportFragmentManager().findFragmentById(cn.yl.beijing.xijingip.R.id.root_container);
    }

    /** A page that records every event of the app's event bus. */
    public static class Recorder extends BaseFragment<HuanzheApi> {
        static final List<String> EVENTS = new ArrayList<>();

        @Override
        public void onReceiveEvent(String action, Bundle args) {
            EVENTS.add(action);
        }
    }

    protected static List<String> recordEvents() {
        host(Recorder.class, null);
        return Recorder.EVENTS;
    }
}
