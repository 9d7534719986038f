/*
 * Drives the app as a program rather than a test suite: main runs only the start test through
 * JUnitCore. That test sets up MainActivity and, if a link was given, submits it and waits for the
 * worker's outcome. It then renders the window's decor view into a PNG and prints the visible
 * texts, the latest toast, and any still-showing alert dialog with its list choices. find and
 * printTexts both walk the view tree depth-first, parent before children.
 */
package com.ixdelio.ytdownloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app in Robolectric from its manifest (SnaplyApp, then MainActivity), writes
 * target/screen.png and prints the texts on the screen. With -Dlink=URL it types the link, taps
 * download and prints what the screen then shows.
 * Run: mvn -q test-compile exec:java [-Dlink=URL]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    /**
     * Failure traces print first; the exit status is 0 only when the test passed, so a calling
     * script can check it.
     */
    public static void main(String[] args) {
        Result r = new JUnitCore().run(Request.method(AppLauncher.class, "start"));
        for (Failure f : r.getFailures()) System.out.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        String link = System.getProperty("link");
        if (link != null && !link.isEmpty()) {
            // The field is the first EditText in the tree, and the button clicked is taken as the
            // second child of the field's parent, so the click depends on that layout order.
            EditText field = find(root, EditText.class);
            field.setText(link);
            ((ViewGroup) field.getParent()).getChildAt(1).performClick();
            // The extraction runs on a worker thread: let it post a dialog or a toast other than
            // the loading one, for up to 30 s.
            String loading = a.getString(R.string.loading_video);
            // The loading toast is excluded from the wait condition, so only a dialog or a later
            // toast ends the wait.
            Loopback.await(() -> ShadowDialog.getLatestDialog() != null || (ShadowToast.getLatestToast() != null
                    && !loading.equals(ShadowToast.getTextOfLatestToast())), 30000);
        }
        // Runs the main-thread work still queued, such as showing the dialog or toast and layout,
        // so the screenshot and text dump reflect it.
        shadowOf(Looper.getMainLooper()).idle();
        File png = new File("target/screen.png");
        // Math.max(1, ...) keeps createBitmap from getting a zero size, which it rejects, when the
        // root has not been laid out.
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream(png)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Screen: " + png.getAbsolutePath());
        printTexts(root);
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        Dialog d = ShadowDialog.getLatestDialog();
        // A latest dialog that has already been dismissed is skipped, as is any dialog that is not
        // an AlertDialog.
        if (d instanceof AlertDialog && d.isShowing()) {
            System.out.println("Dialog:");
            printTexts(d.getWindow().getDecorView());
            ListView list = ((AlertDialog) d).getListView();
            if (list != null) {
                // Each adapter item prints through its toString.
                for (int i = 0; i < list.getAdapter().getCount(); i++) System.out.println("  choice: " + list.getAdapter().getItem(i));
            }
        }
    }

    /**
     * Returns the first view of the requested type in pre-order, the root included, or null when
     * the tree has none.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static void printTexts(View v) {
        // A view that is not VISIBLE ends the walk for its whole subtree, so a hidden container
        // contributes nothing; empty TextViews print nothing either.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
        }
    }
}
