/*
 * Base class for the Robolectric tests. Each test gets a temporary folder as external storage,
 * with the status and saved folders already made. Helpers plant dated files, start the home
 * screen, find fragments and drive the lists. A test plants files with file(), calls startHome,
 * acts, and then calls idle so that work posted to the main looper finishes before it asserts.
 */
package cylavan.status.downloadr;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Shared set-up: the device's external storage is a fresh folder with the statuses and saved
 * folders, storage permission is granted, and AsyncTask work runs at once on the calling thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Milliseconds in an hour: 60 × 60 × 1000.
     */
    static final long HOUR = 3600_000L;

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    Application app;
    File statuses;
    File saved;

    @Before
    public void setUpDevice() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
        // Tests plant status files in this folder and saved files in the next; the clear test
        // checks that the saved one ends up empty.
        statuses = new File(storage.getRoot(), "WhatsApp/Media/.Statuses");
        saved = new File(storage.getRoot(), "Pictures/Status Downloader");
        statuses.mkdirs();
        saved.mkdirs();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Runnable::run makes AsyncTask background work run inline on the calling thread; results
        // still post to the main looper, which is why the tests call idle after acting.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Runs out the app's delayed work, such as the share guard's reset, before the next test. */
    @After
    public void runClock() {
        idle(2000);
    }

    static void idle(long millis) {
        // Runs the paused main looper's due messages and moves its clock forward by the given
        // time; idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static File file(File dir, String name, long hoursAgo) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), name.getBytes());
        // Ages the file by whole hours, e.g. hoursAgo 3 sets it 10,800,000 ms back, so tests
        // control which file is newer.
        file.setLastModified(System.currentTimeMillis() - hoursAgo * HOUR);
        return file;
    }

    HomeActivity startHome() {
        // setup() runs create, start, post-create, resume and visible, so with permission granted
        // the pager and its fragments exist on return.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle(0);
        return home;
    }

    static <T> T fragment(FragmentActivity activity, Class<T> type) {
        // Returns the first match only; because the offscreen limit is 3, all three home pages are
        // among these fragments.
        for (Object fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Pulls the list down: calls the refresh listener the app set on its SwipeRefreshLayout. */
    static void swipe(View root) throws Exception {
        // Reads a private library field by name, so a rename in SwipeRefreshLayout makes this
        // throw NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(root.findViewById(R.id.swipeToRefresh))).onRefresh();
    }

    /** Clicks the view with the given id in the list row at the given position. */
    static void clickInRow(View list, int position, int viewId) {
        RecyclerView recyclerView = list.findViewById(R.id.recyclerViewStatus);
        // findViewByPosition returns null for a row that is not laid out, and then this chain
        // throws.
        recyclerView.getLayoutManager().findViewByPosition(position).findViewById(viewId).performClick();
    }
}
