/*
 * Captures the app's first two screens as PNGs: the launcher activity is built from the package's
 * launch intent and drawn into a bitmap with native graphics, and whatever it starts becomes the
 * next screen.
 */
package com.selredor.temp_free;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (not a test; run with `mvn -q test -Dtest=Launch`): starts the manifest's launcher
 * activity under Robolectric with the real manifest and resources, the phone giving only a
 * battery, then the screen that a first start opens, and saves a PNG of each under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A sticky broadcast stays available to receivers registered later, so the screens find a
        // 23.1 °C reading (231 tenths) at level 80 of 100 when they start.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 231)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // At most two screens are saved. The loop also ends when there is no launch intent or a
        // screen starts no activity, since getNextStartedActivity then returns null.
        for (int screen = 0; intent != null && screen < 2; screen++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // Passing the intent gives the activity its extras, and setup() takes it through
            // resume to visible, so the decor view is laid out and has a size for the bitmap.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            View view = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            File png = new File("target", type.getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen " + type.getSimpleName() + " saved as " + png.getAbsolutePath());
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }
}
