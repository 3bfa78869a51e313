/*
 * Drives and inspects Robolectric activities for host runs. followNext takes the next start
 * request recorded by the shadow application, loads the class its component names, and builds that
 * activity through its full lifecycle with the same intent, so repeated calls walk a chain of
 * screens until none is pending. texts walks the window's view tree depth first and collects
 * non-empty TextView texts, skipping hidden subtrees. png lays out the decor view at its own size,
 * or 480x800 before the window has a size, draws it into an ARGB bitmap and writes that as a PNG.
 */
package com.elvibex.vcs.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host helpers: follow the activities the app starts, list what a screen shows and draw it to a PNG.
 */
public class Screen {

    /** Starts the next activity the app asked for, with its intent, or returns null when none. */
    public static Activity followNext() {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call consumes
        // one start request.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // An implicit intent, such as a chooser with only an action, has no component and ends the
        // walk just as an empty queue does.
        if (next == null || next.getComponent() == null) {
            return null;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            // setup() runs create, start, post-create, resume and makes the activity visible, so
            // its views are ready to read.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, next).setup();
            return controller.get();
        } catch (ClassNotFoundException e) {
            // A class named by the app's intent but absent from the test classpath is a setup
            // error, rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** The texts of the visible text views of the activity's window, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Both INVISIBLE and GONE stop the recursion, so children of a hidden group are never
        // listed even if they are visible themselves.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and EditTexts extend TextView, so their labels and typed text are listed too.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        // Pre-order: a view's own text is added before its children's texts.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void png(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // Before the first layout pass the decor size is 0, which would give an empty bitmap; the
        // 480x800 fallback keeps the picture drawable.
        int width = decor.getWidth() > 0 ? decor.getWidth() : 480;
        int height = decor.getHeight() > 0 ? decor.getHeight() : 800;
        // Measuring with EXACTLY and then laying out gives every child a size, without which draw
        // paints nothing.
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The file's path needs a parent directory, since getParentFile is null for a bare name.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so Android ignores the quality argument for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
