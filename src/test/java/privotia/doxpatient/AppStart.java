/*
 * Launches the app under Robolectric as the launcher would and captures its first two screens. The
 * first is the activity the package manager resolves for MAIN/LAUNCHER. The second is the activity
 * that one starts within two seconds of main-looper time. screenshot draws an activity's decor
 * view into a bitmap and writes it as a PNG named after the step.
 */
package privotia.doxpatient;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way Android does, with the stand-in server on a loopback port: the
 * launcher activity from the manifest, then each screen it opens. Writes a PNG of each screen
 * under target/screens/. Run with: mvn -B test -Dtest=AppStart
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestCase {

    @Test
    public void start() throws Exception {
        // setPackage limits the lookup to this app, so resolveActivity finds its own launcher
        // entry from the manifest.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        ResolveInfo info = app().getPackageManager().resolveActivity(launcher, 0);
        launcher.setClassName(app(), info.activityInfo.name);
        Activity splash = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
        screenshot(splash, "1-splash");
        // idleFor advances the looper clock, so tasks posted with delays of up to 2000 ms run
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The started intent is passed on, so the next activity receives its extras.
        Activity login = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        screenshot(login, "2-login");
    }

    static void screenshot(Activity activity, String name) throws Exception {
        // Pending main-looper work runs first, so layout is finished before drawing.
        shadowOf(Looper.getMainLooper()).idle();
        View v = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; NATIVE graphics mode makes draw produce
        // real pixels.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + activity.getClass().getSimpleName() + ": " + file.getAbsolutePath());
    }
}
