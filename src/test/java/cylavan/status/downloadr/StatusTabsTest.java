/*
 * Checks the image and video status tabs of HomeActivity: which files from the statuses folder
 * they list and in what order, their grid and play mark, the save button and the open-WhatsApp
 * button. It also checks that every list still opens when the saved folder cannot be created.
 * Expected orders follow the third argument given to file, smallest first.
 */
package cylavan.status.downloadr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class StatusTabsTest extends AppTest {

    /**
     * Compares file names only, unlike SavedTest.names, which also appends the type.
     */
    static List<String> names(List<StatusFileModel> models) {
        List<String> names = new ArrayList<>();
        for (StatusFileModel model : models) {
            names.add(model.fileName);
        }
        return names;
    }

    @Test
    public void imageTabListsRecentUnsavedImagesNewestFirstInTwoColumns() throws Exception {
        file(statuses, "older.png", 5);
        file(statuses, "newer.jpg", 1);
        file(statuses, "stale.jpg", 25);
        file(statuses, "clip.mp4", 2);
        file(statuses, "notes.txt", 1);
        file(statuses, "kept.jpg", 3);
        file(saved, "kept.jpg", 3);
        HomeActivity home = startHome();

        ImageStatusFragment images = fragment(home, ImageStatusFragment.class);
        // Of six files only two remain: stale.jpg (25) is outside the recent window, clip.mp4 is a
        // video, notes.txt is neither type, and kept.jpg already has a copy in saved.
        assertEquals(List.of("newer.jpg", "older.png"), names(images.statuses));
        RecyclerView list = images.getView().findViewById(R.id.recyclerViewStatus);
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());

        file(statuses, "fresh.gif", 0);
        swipe(images.getView());
        // A swipe alone reloads the list, and .gif counts as an image.
        assertEquals(List.of("fresh.gif", "newer.jpg", "older.png"), names(images.statuses));
    }

    @Test
    public void videoTabListsRecentVideosWithThePlayMark() throws Exception {
        file(statuses, "first.mp4", 4);
        file(statuses, "second.mov", 2);
        file(statuses, "photo.jpg", 1);
        file(statuses, "old.mp4", 30);
        HomeActivity home = startHome();

        VideoStatusFragment videos = fragment(home, VideoStatusFragment.class);
        // .mov counts as a video and old.mp4 (30) is too old, so second.mov (2) comes before
        // first.mp4 (4).
        assertEquals(List.of("second.mov", "first.mp4"), names(videos.statuses));
        RecyclerView list = videos.getView().findViewById(R.id.recyclerViewStatus);
        ImageView mark = list.getLayoutManager().findViewByPosition(0).findViewById(R.id.txtVideoImage);
        assertEquals(R.drawable.playbutton, shadowOf(mark.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theListsOpenWhenTheSavedFolderCannotBeMade() throws Exception {
        file(statuses, "photo.jpg", 1);
        file(statuses, "clip.mp4", 1);
        // Deleting saved and its parent, then putting a plain file at the parent's path, makes the
        // saved folder impossible to create, because no directory can be made under a file.
        // saved.delete must run first, since File.delete does not remove a non-empty directory.
        saved.delete();
        saved.getParentFile().delete();
        Files.createFile(saved.getParentFile().toPath());
        HomeActivity home = startHome();

        // The tabs still filter by type, and both saved lists come back empty rather than failing.
        assertEquals(List.of("photo.jpg"), names(fragment(home, ImageStatusFragment.class).statuses));
        assertEquals(List.of("clip.mp4"), names(fragment(home, VideoStatusFragment.class).statuses));
        assertTrue(fragment(home, StatusListFragment.class).statuses.isEmpty());
        assertTrue(Robolectric.buildActivity(SavedStories.class).setup().get().stories.isEmpty());
    }

    @Test
    public void saveButtonCopiesTheStatusAndDropsTheRow() throws Exception {
        File status = file(statuses, "sunset.jpg", 1);
        file(statuses, "beach.jpg", 2);
        HomeActivity home = startHome();
        ImageStatusFragment images = fragment(home, ImageStatusFragment.class);

        // Row 0 is sunset.jpg, newer than beach.jpg (1 against 2). After 1500 ms its copy in saved
        // has the same length, and its row is gone.
        clickInRow(images.getView(), 0, R.id.imgDownloadShare);
        idle(1500);
        File copy = new File(saved, "sunset.jpg");
        assertTrue(copy.exists());
        assertEquals(status.length(), copy.length());
        assertEquals("Status saved", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("beach.jpg"), names(images.statuses));
    }

    @Test
    public void openWhatsAppStartsItOrAsksToInstallIt() {
        HomeActivity home = startHome();
        ImageStatusFragment images = fragment(home, ImageStatusFragment.class);

        images.getView().findViewById(R.id.txtBtnOpenWhatsApp).performClick();
        assertEquals("Install WhatsApp first", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(home).getNextStartedActivity());

        // Registering com.whatsapp in the shadow package manager with a MAIN and LAUNCHER filter
        // makes it a launchable package, so the same click now starts an activity there instead of
        // showing the toast.
        ComponentName whatsApp = new ComponentName("com.whatsapp", "com.whatsapp.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(whatsApp);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(whatsApp, launcher);
        images.getView().findViewById(R.id.txtBtnOpenWhatsApp).performClick();
        assertEquals("com.whatsapp", shadowOf(home).getNextStartedActivity().getComponent().getPackageName());
    }
}
