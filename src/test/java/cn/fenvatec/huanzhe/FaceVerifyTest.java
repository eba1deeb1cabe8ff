/*
 * Drives the face-verification flow under Robolectric. A page script action starts the protocol
 * screen, which launches the liveness capture and, on an OK result, the identity-check activity,
 * whose outcome reaches a hosted listener fragment as a result event. Before each test, openPage
 * stores a login, hosts the web page and clears the shared static result list, so results from
 * earlier tests can't leak. result() then expects exactly one queued bundle and removes it. The
 * tests vary the name encoding, the secType extra, the API key and the network state to check
 * which outcomes post a result and how the error layout switches.
 */
package cn.fenvatec.huanzhe;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.fenvatec.huanzhe.base.HuanzheSimpleWebFragment;
import cn.fenvatec.huanzhe.base.SP;
import cn.fenvatec.huanzhe.bdface.CollectVerifyActivity;
import cn.fenvatec.huanzhe.bdface.FaceProtoActivity;
import cn.yl.beijing.xijingip.R;

import com.baidu.idl.face.platform.ui.FaceLivenessActivity;
import com.baidu.idl.face.platform.ui.uimodule.Config;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import unnamed.BaseFragment;
import unnamed.HuanzheApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Face verification from the page's script through the capture and the identity check back to the page. */
public class FaceVerifyTest extends AppTestSupport {
    /**
     * ID is the identity number passed into every verification here; PASS is the key of the
     * boolean pass flag in a result bundle.
     */
    static final String ID = "11010519491231002X", PASS = "com.yl.face.issucess";
    private HuanzheSimpleWebFragment page;

    /** Every face result the app sends. */
    public static class Results extends BaseFragment<HuanzheApi> {
        /**
         * Static and shared by all tests, so openPage clears it before hosting the listener.
         */
        static final List<Bundle> GOT = new ArrayList<>();

        @Override
        public void onReceiveEvent(String action, Bundle args) {
            // Only the face result action is kept; any other event this fragment receives is
            // ignored.
            if ("com.yl.face.result".equals(action)) GOT.add(args);
        }
    }

    @Before
    public void openPage() {
        agreed();
        SP.getInstance().saveLogin("token-zhang");
        Bundle args = new Bundle();
        args.putString("BaseWebFragment.LoadUrl", "https://papi.hospital.example/customer/face");
        page = hosted(host(HuanzheSimpleWebFragment.class, args));
        // Cleared before the listener is hosted, so each test counts only the results it caused.
        Results.GOT.clear();
        host(Results.class, null);
        Robolectric.buildActivity(FaceLivenessActivity.class).setup();
    }

    /**
     * Builds and runs the identity-check activity directly, without the page and capture, from the
     * name, id and secType extras it reads.
     */
    private CollectVerifyActivity verify(String name, String id, int secType) {
        Intent intent = new Intent(app, CollectVerifyActivity.class).putExtra("username", name)
                .putExtra("idNumber", id).putExtra("secType", secType);
        return Robolectric.buildActivity(CollectVerifyActivity.class, intent).setup().get();
    }

    private static Bundle result() {
        // Queued main-thread work runs first; then exactly one result must be present, so two
        // posted results fail the test instead of being silently consumed.
        idle();
        assertEquals(1, Results.GOT.size());
        // Removing the bundle leaves the list empty, so the next call or isEmpty check starts
        // clean.
        return Results.GOT.remove(0);
    }

    /**
     * With shown true, the retry and return-home buttons are visible and the in-progress text is
     * gone; with false it is the reverse. One call checks that all three views agree.
     */
    private static void assertErrorLayout(Activity a, boolean shown) {
        assertEquals(shown ? View.VISIBLE : View.GONE, a.findViewById(R.id.btn_retry).getVisibility());
        assertEquals(shown ? View.VISIBLE : View.GONE, a.findViewById(R.id.btn_return_home).getVisibility());
        assertEquals(shown ? View.GONE : View.VISIBLE, a.findViewById(R.id.text_verify_ing).getVisibility());
    }

    @Test
    public void pageScriptCaptureAndPassReportTheOrder() {
        // The script's JSON carries name, order number, card id and url; only name and card id are
        // checked on the intent that follows.
        page.onJsAction("gofacerecognition", "{\"name\":\"张三\",\"order_no\":\"F1\",\"cardId\":\"" + ID + "\",\"url\":\"u\"}");
        Intent proto = nextStarted();
        assertEquals("张三", proto.getStringExtra("com.yl.face.username"));
        assertEquals(ID, proto.getStringExtra("com.yl.face.idnumber"));
        FaceProtoActivity protoActivity = Robolectric.buildActivity(FaceProtoActivity.class, proto).setup().get();
        // The protocol screen starts the capture for a result; that intent is reused both to build
        // the capture activity and to feed back RESULT_OK.
        Intent capture = Shadows.shadowOf(protoActivity).getNextStartedActivityForResult().intent;
        Robolectric.buildActivity(FaceLivenessActivity.class, capture).setup();
        // An OK result from the capture is what makes the protocol screen start the identity check
        // next.
        Shadows.shadowOf(protoActivity).receiveResult(capture, Activity.RESULT_OK, null);
        Intent next = nextStarted();
        assertEquals(CollectVerifyActivity.class.getName(), next.getComponent().getClassName());
        // A default of -1 makes a missing extra fail; the page-started flow must pass secType 0.
        assertEquals(0, next.getIntExtra("secType", -1));
        CollectVerifyActivity verify = Robolectric.buildActivity(CollectVerifyActivity.class, next).setup().get();
        // On a pass the check closes itself and toasts success; await allows for the asynchronous
        // request.
        assertTrue(await(verify::isFinishing));
        assertEquals("人证认证成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nameIsDecodedAndTheImageFollowsSecType() {
        // the name arrives URL-encoded; secType 1 takes the security image
        verify("%E5%BC%A0%E4%B8%89", ID, 1);
        // secType 1 yields a single result with the pass flag true.
        assertTrue(result().getBoolean(PASS));
        // another secType has no image: nothing is sent and the screen stays
        CollectVerifyActivity other = verify("张三", ID, 2);
        idle();
        assertTrue(Results.GOT.isEmpty());
        assertFalse(other.isFinishing());
        // a token error other than the network's changes nothing on screen
        String key = Config.apiKey;
        // The key is blanked only while the activity is built and is restored at once, so later
        // code sees the original key again.
        Config.apiKey = "";
        CollectVerifyActivity noKey = verify("张三", ID, 0);
        Config.apiKey = key;
        idle();
        assertTrue(Results.GOT.isEmpty());
        // The error layout stays hidden, because only network errors switch it.
        assertErrorLayout(noKey, false);
    }

    @Test
    public void networkErrorsShowRetryAndReturnHome() {
        // Offline from the start, so the check fails as a network error before any result is
        // posted.
        setOnline(false);
        CollectVerifyActivity home = verify("张三", ID, 0);
        idle();
        assertErrorLayout(home, true);
        // Return home closes the screen.
        home.findViewById(R.id.btn_return_home).performClick();
        assertTrue(home.isFinishing());
        CollectVerifyActivity retry = verify("张三", ID, 0);
        idle();
        assertErrorLayout(retry, true);
        assertTrue(Results.GOT.isEmpty());
        setOnline(true);
        // After going online, retry hides the error layout and reruns the check, which posts one
        // passing result and closes the screen.
        retry.findViewById(R.id.btn_retry).performClick();
        assertErrorLayout(retry, false);
        assertTrue(result().getBoolean(PASS));
        assertTrue(retry.isFinishing());
        // the token comes, then the network goes before the verification
        Intent intent = new Intent(app, CollectVerifyActivity.class).putExtra("username", "张三").putExtra("idNumber", ID);
        // Only create() runs, with no secType extra, so going offline can fall after the token
        // step and before the verification.
        CollectVerifyActivity lost = Robolectric.buildActivity(CollectVerifyActivity.class, intent).create().get();
        setOnline(false);
        Bundle failed = result();
        // The default of true means a missing flag can't be mistaken for a failure.
        assertFalse(failed.getBoolean(PASS, true));
        // A failed result carries an error message, and this network failure also shows the error
        // layout.
        assertNotNull(failed.getString("com.yl.face.errormessage"));
        assertErrorLayout(lost, true);
    }
}
