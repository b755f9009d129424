/*
 * Starts the app as Host sets it up, with service version 13 and a microphone tone. It waits for
 * the screen to settle, prints each visible non-empty text with its selected and disabled marks,
 * and writes a PNG of the decor view. Native graphics mode makes the drawing produce real pixels.
 */
package com.lanvobex.jabrasupreme;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvobex.jabrasupreme.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a phone would (the README's start command): the host's part, then the main
 * screen, whose texts are printed and whose picture is saved to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host.setUp(13, 3276);
        MainActivity activity = Host.startMain();
        // 1.5 seconds lets the meter read some of the real-time tone before Host.run delivers its
        // updates to the screen.
        Host.sleep(1500);
        Host.run();
        View root = activity.getWindow().getDecorView();
        System.out.println("Main screen shows:");
        print(root);
        // The bitmap takes the laid-out size of the decor view. FileOutputStream throws when the
        // target directory does not exist.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        FileOutputStream out = new FileOutputStream("target/start.png");
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: target/start.png");
        Host.tearDown();
    }

    static void print(View view) {
        // The visibility check comes before the recursion, so a hidden view's whole subtree is
        // skipped.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText()
                    + (view.isSelected() ? " (selected)" : "") + (view.isEnabled() ? "" : " (disabled)"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
