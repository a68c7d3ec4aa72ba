/*
 * Follows the app's own navigation from its launcher entry: each round builds the activity that an
 * intent names and runs the clock until that activity starts another one or finishes. The last
 * screen reached is the one printed and drawn.
 */
package cylavan.status.downloadr;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Random;

/**
 * The start: does the host's part. External storage is the folder given by -Dstorage, the device
 * gets an ANDROID_ID, storage permission is granted, the manifest's launcher activity starts, the
 * clock runs, and each activity the app starts is started in turn. Prints the activity showing and
 * saves a screenshot of it to -Dscreenshot (target/screen.png). Left out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The storage property is required; if it is unset, Paths.get receives null and throws.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("storage")).toAbsolutePath());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, Long.toHexString(new Random().nextLong()));
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity showing = null;
        // Ends once nothing more was started or the intent names no component, as with an implicit
        // intent or a chooser.
        while (intent != null && intent.getComponent() != null) {
            // The named class must be an Activity on the test classpath; otherwise asSubclass
            // throws ClassCastException.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            showing = Robolectric.buildActivity(type, intent).setup().get();
            intent = null;
            // At most 100 rounds of 100 ms, about ten seconds per activity; the real sleep gives
            // background threads time while the looper runs posted work.
            for (int i = 0; i < 100 && intent == null && !showing.isFinishing(); i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                intent = shadowOf(showing).getNextStartedActivity();
            }
        }
        // showing is still null here only if the package has no launcher intent, and then this
        // line throws.
        System.out.println("Showing: " + showing.getClass().getName());

        View screen = showing.getWindow().getDecorView();
        // setup() has laid out the decor view, so its size is the screen's, and native graphics
        // mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("screenshot", "target/screen.png"))) {
            // PNG is lossless and ignores the quality argument, but compress still requires one.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
