/*
 * Runs SplashActivity online against the local BackendServer, and offline with no active network.
 * The online case routes the app's plain HTTP through the server as a proxy, so its registration
 * and ad-id requests land on localhost. It then checks when the move to HomeActivity happens, the
 * ad ids taken from the served file, and the launch counter kept under YOUR_APP_ID.
 */
package cylavan.status.downloadr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import backend.BackendServer;

public class SplashActivityTest extends AppTest {

    @Test
    public void onlineSplashRegistersWhileCountIsAtMostOneTakesTheServedIdsAndOpensHome() throws Exception {
        Path ids = storage.newFile("ads_id.json").toPath();
        Files.writeString(ids, "{\"Ads_id\":[{\"fb_big1\":\"big-1\",\"fb_big2\":\"big-2\",\"fb_native\":\"native-3\",\"fb_banner\":\"banner-4\"}]}");
        // Port 0 lets the system choose a free port, which is read back from the server's address
        // for the proxy settings. The finally block clears those settings and stops the server, so
        // later tests connect directly.
        HttpServer server = BackendServer.start(0, ids);
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
            PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("YOUR_APP_ID", 1).commit();

            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            idle(1900);
            // Nothing has started at 1900 ms and HomeActivity has started at 2000 ms, so the
            // hand-off waits two seconds.
            assertNull(shadowOf(splash).getNextStartedActivity());
            idle(100);
            Intent home = shadowOf(splash).getNextStartedActivity();
            assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
            assertTrue(splash.isFinishing());
            assertEquals("big-1", AdUnitIds.interstitialAdId1);
            assertEquals("big-2", AdUnitIds.interstitialAdId2);
            assertEquals("native-3", AdUnitIds.nativeAdId);
            assertEquals("banner-4", AdUnitIds.bannerAdId);
            // The count goes from 1 to 2, so the second splash below starts at 2 and must not
            // register again. The file beside the ids therefore holds a single line, written by
            // the first launch.
            assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("YOUR_APP_ID", 0));

            Robolectric.buildActivity(SplashActivity.class).setup();
            idle(2000);
            List<String> registrations = Files.readAllLines(ids.resolveSibling("registrations.txt"));
            // app_id carries the literal key YOUR_APP_ID, not the stored count.
            assertEquals(List.of("regID=device-7 app_id=YOUR_APP_ID"), registrations);
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
        }
    }

    @Test
    public void offlineSplashShowsNoConnectionDialogWhoseCloseFinishesIt() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the splash shows the no-connection dialog instead of
        // reaching the server, and the dialog's negative button finishes the activity.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No internet Connection", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertTrue(splash.isFinishing());
    }
}
