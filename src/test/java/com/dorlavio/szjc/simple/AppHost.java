/*
 * Runs the app's Activities under Robolectric, keeping them as a back stack. The top is the
 * resumed Activity, and starting another pauses it, builds the new one and then stops it.
 * Activities that call finish are destroyed, and the one below them is restarted and resumed.
 * follow turns each Activity the app starts into the new top. idle and waitFor advance the main
 * looper in half-second steps and tidy finished Activities each time. The static helpers read
 * visible texts and draw a window to PNG, and close tears everything down at the end of a run.
 */
package com.dorlavio.szjc.simple;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part of a run under Robolectric: starts the manifest's launcher Activity, then the
 * Activities the app itself starts, one over the other like a task's back stack.
 */
public final class AppHost {
    public static final String PHONE = "w360dp-h760dp-normal-port-xhdpi";
    public static final String TABLET = "w1280dp-h800dp-xlarge-land-mdpi";

    /**
     * Controllers in start order; the last one is the top, and closeFinished and close always
     * remove from the end.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    /** Starts the launcher Activity named in the manifest. */
    public Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Creates, starts and resumes the Activity of intent on top of the current one. */
    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // The current top is paused before the new Activity is set up, then stopped after, in
            // the order a real task uses.
            if (!stack.isEmpty()) top().pause();
            ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).setup();
            if (!stack.isEmpty()) {
                ActivityController<? extends Activity> below = top();
                // An Activity that finished while starting the next one is destroyed and dropped
                // instead of being kept below.
                if (below.get().isFinishing()) {
                    below.stop().destroy();
                    stack.remove(below);
                } else {
                    below.stop();
                }
            }
            stack.add(c);
            // Lets the new Activity's posted work run, and closes anything that finished while
            // starting.
            idle();
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper, waiting up to timeoutMs for background work, until the app starts an
     * Activity; that Activity is then started (finished ones are closed first). Returns it, or null.
     */
    public Activity follow(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            idle();
            // Reading the next started intent also removes it, so each intent is followed once.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) return start(next);
            // Finished Activities are closed between polls, so a closing screen exposes the one
            // below while the wait goes on.
            closeFinished();
            // A short sleep gives background threads time before the looper is run again.
            sleep(50);
        }
        return null;
    }

    /** Runs the main looper, including 0.5 s of delayed messages, and closes finished Activities. */
    public void idle() {
        // The paused main looper's clock moves on 500 ms, so messages delayed by up to half a
        // second also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        closeFinished();
    }

    /** Waits (running the main looper) until condition holds or timeoutMs passes. */
    public boolean waitFor(java.util.function.BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is checked before any idling, so one that already holds returns true at
        // once.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            idle();
            sleep(50);
        }
        return true;
    }

    /** Lets work in flight settle for a second, then closes every Activity still open, top first. */
    public void close() {
        // The condition never holds, so this always runs the looper for the full second.
        waitFor(() -> false, 1000);
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
            c.pause().stop().destroy();
        }
    }

    public Activity current() {
        return stack.isEmpty() ? null : top().get();
    }

    private ActivityController<? extends Activity> top() {
        return stack.get(stack.size() - 1);
    }

    private void closeFinished() {
        // Loops because the Activity exposed below may itself be finishing.
        while (!stack.isEmpty() && top().get().isFinishing()) {
            ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
            done.pause().stop().destroy();
            // The exposed Activity is restarted and resumed, as when the user comes back to it.
            if (!stack.isEmpty()) top().restart().resume();
        }
    }

    /** The texts on screen in the Activity's window and in a dialog showing over it. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A hidden view hides its whole subtree, so nothing below it is collected.
        if (!view.isShown()) return;
        // A text is taken only if part of its view is within the window, and only after trimming,
        // with blank ones skipped.
        if (view instanceof TextView && view.getGlobalVisibleRect(new Rect())) {
            CharSequence t = ((TextView) view).getText();
            if (t != null && t.toString().trim().length() > 0) out.add(t.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** Draws the Activity's window into a PNG file. */
    public static void savePng(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, so a window not yet laid out is
        // drawn at least 1 by 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so callers can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
