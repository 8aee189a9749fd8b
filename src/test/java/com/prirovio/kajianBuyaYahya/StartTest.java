/*
 * Launches every launcher activity that the app's manifest declares, the way the system would, and
 * checks that its title appears on screen. For each one it builds the activity with a MAIN intent
 * between Host.prepare and Host.run, then lays out the window at a fixed 480 by 800. describe then
 * collects the visible texts and buttons. The test prints them and writes a PNG of the drawn
 * window.
 */
package com.prirovio.kajianBuyaYahya;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: launches each launcher activity of the manifest as Android does, prints what
 * its screen shows and writes a picture of it to target/NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void startsEachLauncherActivity() throws Exception {
        // Limited to this package so only the app's own launcher activities are found.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // An empty list would let the loop check nothing, so at least one launcher activity is
        // required.
        assertFalse(launchers.isEmpty());
        for (ResolveInfo info : launchers) {
            Host.prepare();
            Intent intent = new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name);
            // The class is loaded by its manifest name and must be an Activity, or asSubclass
            // throws.
            Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
            Host.run();
            View root = activity.getWindow().getDecorView();
            // Measured and laid out by hand with exact specs so the view tree matches the 480 by
            // 800 bitmap it is drawn into.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            List<String> shown = new ArrayList<>();
            describe(root, shown);
            System.out.println("== " + info.activityInfo.name + " (" + activity.getTitle() + ")");
            for (String line : shown)
                System.out.println("   " + line);
            // The title must appear verbatim as the text of some visible TextView.
            assertTrue(shown.contains("text: " + activity.getTitle()));
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Named by the simple class name, e.g. com.prirovio.kajianBuyaYahya.Audio281642 gives
            // target/Audio281642.png; the target folder must already exist for FileOutputStream to
            // open it.
            String name = info.activityInfo.name.substring(info.activityInfo.name.lastIndexOf('.') + 1);
            try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    /** Lists the shown texts and buttons, in layout order. */
    private static void describe(View view, List<String> shown) {
        // Returning here skips the whole subtree, so children of a hidden group are never listed
        // even when they are visible themselves.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // TextViews with empty text are left out; ImageButtons are listed by the resource entry
        // name of their id, marked when disabled, and only when they have an id.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            shown.add("text: " + ((TextView) view).getText());
        else if (view instanceof ImageButton && view.getId() != View.NO_ID)
            shown.add("button: " + view.getResources().getResourceEntryName(view.getId()) + (view.isEnabled() ? "" : " (disabled)"));
        // Children are visited in index order, which is the order the list keeps.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                describe(((ViewGroup) view).getChildAt(i), shown);
    }
}
