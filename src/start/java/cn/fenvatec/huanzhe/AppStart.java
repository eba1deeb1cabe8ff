package cn.fenvatec.huanzhe;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;

import backend.HospitalBackend;
import cn.fenvatec.huanzhe.main.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import unnamed.DownloadHelper;

/**
 * The start: launches the app the way Android does under Robolectric, its host. The Application comes from the
 * manifest, then the launcher activity; the backend stand-in runs on loopback and the app's setting points at it.
 * The host drives the main looper's clock, opens each activity the app starts, and saves a PNG of each screen under
 * target/screens, each showing dialog over it. A person's taps are given as -Dtaps=<view id>,... (e.g.
 * onBtnAgree,tab_doctor,tab_uc). The app's process is a process of its own, as on Android: when the app kills it,
 * the run ends.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    private final Deque<Activity> stack = new ArrayDeque<>();
    private int screen;
    private Bitmap frame;

    @Test
    public void start() throws Exception {
        HospitalBackend backend = new HospitalBackend("YOUR_SIGN_KEY");
        System.setProperty(DownloadHelper.BACKEND_SETTING, backend.start());
        // As on Android, the app's process is named after its package (its /proc/<pid>/cmdline), and waits.
        Process appProcess = new ProcessBuilder("bash", "-c", "exec -a cn.yl.beijing.xijingip cat").start();
        ShadowProcess.setPid((int) appProcess.pid());
        try {
            stack.push(Robolectric.buildActivity(WelcomeActivity.class).setup().get());
            settle("launch");
            for (String tap : System.getProperty("taps", "").split(",")) {
                if (tap.isEmpty()) continue;
                int id = stack.peek().getResources().getIdentifier(tap, "id", stack.peek().getPackageName());
                View view = findInDialogOrActivity(id);
                if (view == null) {
                    System.out.println("no view " + tap + " on screen");
                    continue;
                }
                view.performClick();
                settle(tap);
                if (!appProcess.isAlive()) {
                    System.out.println("the app ended its process");
                    break;
                }
            }
        } finally {
            appProcess.destroy();
            backend.stop();
        }
    }

    /** The dialogs showing over the top activity, oldest first. */
    private List<Dialog> dialogs() {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (dialog.isShowing() && context == stack.peek() && !showing.contains(dialog)) showing.add(dialog);
        }
        return showing;
    }

    private View findInDialogOrActivity(int id) {
        List<Dialog> showing = dialogs();
        for (int i = showing.size() - 1; i >= 0; i--) {
            View view = showing.get(i).findViewById(id);
            if (view != null) return view;
        }
        return stack.peek().findViewById(id);
    }

    /**
     * Runs the clock for three seconds (answers from the backend included), drawing a frame every 100 ms, opens
     * what the app started, closes what it finished, and saves the screen on top.
     */
    private void settle(String step) throws Exception {
        for (int i = 0; i < 30; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            Intent next = Shadows.shadowOf(stack.peek().getApplication()).getNextStartedActivity();
            while (next != null) {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                stack.push(Robolectric.buildActivity(cls, next).setup().get());
                next = Shadows.shadowOf(stack.peek().getApplication()).getNextStartedActivity();
            }
            while (stack.size() > 1 && stack.peek().isFinishing()) {
                Robolectric.buildActivity(stack.pop().getClass()).get();
            }
            draw();
        }
        save(step);
    }

    /** Draws the top activity over those it lets show through (a translucent window), then its dialogs. */
    private void draw() {
        List<Activity> shown = new ArrayList<>();
        for (Activity activity : stack) {
            shown.add(0, activity);
            TypedArray theme = activity.obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent});
            boolean translucent = theme.getBoolean(0, false);
            theme.recycle();
            if (!translucent) break;
        }
        View decor = stack.peek().getWindow().getDecorView();
        frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        for (Activity activity : shown) {
            activity.getWindow().getDecorView().draw(canvas);
        }
        for (Dialog dialog : dialogs()) {
            View dv = dialog.getWindow().getDecorView();
            boolean bottom = (dialog.getWindow().getAttributes().gravity & Gravity.BOTTOM) == Gravity.BOTTOM;
            canvas.drawColor(0x66000000);
            canvas.translate((decor.getWidth() - dv.getWidth()) / 2f,
                    bottom ? decor.getHeight() - dv.getHeight() : (decor.getHeight() - dv.getHeight()) / 2f);
            dv.draw(canvas);
            canvas.setMatrix(null);
        }
    }

    private void save(String step) throws Exception {
        File file = new File("target/screens", String.format("%02d-%s-%s.png", ++screen, step,
                stack.peek().getClass().getSimpleName()));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file.getAbsolutePath());
    }
}
