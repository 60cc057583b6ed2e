/*
 * The launcher activity is found by resolving the launcher intent through the package manager, not
 * by naming a class, so the test follows the manifest. The activity is then built with that intent
 * and the main looper is idled. The visible texts are printed through printTexts, and the decor
 * view is drawn at its laid-out size and saved as a PNG.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): Robolectric, as the host, creates the Application and the launcher activity
 * that the manifest declares, prints the texts the screen shows and writes a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.quaririx.eid.al.fitr.takbeer.mecca.offline");
        // Takes the first match, and throws IndexOutOfBoundsException if the manifest declares no
        // launcher activity for the package.
        String launcher = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0).activityInfo.name;
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher).asSubclass(Activity.class), launch).setup().get();
        // Runs the tasks posted to the main looper during setup, so views filled in by them show
        // up in the text dump and the screenshot.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // createBitmap throws if the decor view was not laid out and its width or height is 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path can be set with -Dscreenshot. The default is relative to the working directory,
        // and its folder must already exist because FileOutputStream does not create it.
        String png = System.getProperty("screenshot", "target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }

    private static void printTexts(View view) {
        // Returns before visiting any children, so a view that is invisible or gone hides its
        // whole subtree from the dump.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Skips text views with empty text.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
