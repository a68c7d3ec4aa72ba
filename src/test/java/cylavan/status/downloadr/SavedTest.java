/*
 * Drives the saved-files list through the saved tab of HomeActivity and the SavedStories activity,
 * and checks listing, sharing, deleting and reloading against real files in the saved folder.
 * Models are compared as name:type strings from names, which RulesTest also uses. In the expected
 * lists, images have type 1 and videos type 2. The order follows the third argument given to file,
 * smallest first.
 */
package cylavan.status.downloadr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.AdView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SavedTest extends AppTest {

    /**
     * Joins each model's fileName and fileType with a colon, so one string checks both inclusion
     * and type; for example, clip.mp4 becomes clip.mp4:2.
     */
    static List<String> names(List<SavedFileModel> models) {
        List<String> names = new ArrayList<>();
        for (SavedFileModel model : models) {
            names.add(model.fileName + ":" + model.fileType);
        }
        return names;
    }

    @Test
    public void savedTabListsSharesDeletesAndReloads() throws Exception {
        file(saved, "photo.jpg", 3);
        file(saved, "clip.mp4", 1);
        file(saved, "notes.txt", 2);
        file(saved, "old.mp4", 4);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        idle(0);
        StatusListFragment savedTab = fragment(home, StatusListFragment.class);
        // notes.txt is left out as neither image nor video, which leaves three files ordered clip
        // (1), photo (3), old (4).
        assertEquals(List.of("clip.mp4:2", "photo.jpg:1", "old.mp4:2"), names(savedTab.statuses));

        clickInRow(savedTab.getView(), 0, R.id.imgDownloadShare);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("video/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // Row 1 is photo.jpg, a different path, yet sharing it straight after row 0 starts
        // nothing, so the one-second guard is not kept per file.
        clickInRow(savedTab.getView(), 1, R.id.imgDownloadShare);
        assertNull(shadowOf(home).getNextStartedActivity());

        clickInRow(savedTab.getView(), 0, R.id.imgDelete);
        idle(0);
        assertFalse(new File(saved, "clip.mp4").exists());
        assertEquals("Status deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("photo.jpg:1", "old.mp4:2"), names(savedTab.statuses));
        // After the delete, row 0 shows photo.jpg with no drawable in txtVideoImage, while row 1
        // (old.mp4) has one, so a rebound row that held a video has its mark cleared.
        RecyclerView.LayoutManager rows = ((RecyclerView) savedTab.getView().findViewById(R.id.recyclerViewStatus)).getLayoutManager();
        assertNull(((ImageView) rows.findViewByPosition(0).findViewById(R.id.txtVideoImage)).getDrawable());
        assertNotNull(((ImageView) rows.findViewByPosition(1).findViewById(R.id.txtVideoImage)).getDrawable());

        file(saved, "new.png", 0);
        ((TabLayout) home.findViewById(R.id.pages_tabs)).getTabAt(2).select();
        idle(0);
        assertEquals(List.of("new.png:1", "photo.jpg:1", "old.mp4:2"), names(savedTab.statuses));
        file(saved, "newest.mp4", -1);
        controller.pause().resume();
        idle(0);
        assertEquals(List.of("newest.mp4:2", "new.png:1", "photo.jpg:1", "old.mp4:2"), names(savedTab.statuses));
    }

    @Test
    public void savedStoriesListsInTwoColumnsReloadsOpensWhatsAppAndRunsTheAds() throws Exception {
        file(saved, "one.jpg", 2);
        file(saved, "two.mp4", 1);
        Robolectric.buildActivity(SavedStories.class).setup().get().finish();
        SavedStories stories = Robolectric.buildActivity(SavedStories.class).setup().get();

        assertEquals(List.of("two.mp4:2", "one.jpg:1"), names(stories.stories));
        RecyclerView list = stories.findViewById(R.id.recyclerViewStatus);
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        file(saved, "three.png", 0);
        swipe(stories.getWindow().getDecorView());
        idle(0);
        assertEquals(List.of("three.png:1", "two.mp4:2", "one.jpg:1"), names(stories.stories));

        stories.findViewById(R.id.txtBtnOpenWhatsApp).performClick();
        assertEquals("Install WhatsApp first", ShadowToast.getTextOfLatestToast());

        // After 1000 ms, one ad loader has been shown and the banner holds an AdView, while the
        // list still has height and rows, so the banner does not take the list's space.
        idle(1000);
        assertEquals(1, DetailsTest.adLoadersShown());
        ViewGroup banner = stories.findViewById(R.id.banner_container);
        assertEquals(AdView.class, banner.getChildAt(0).getClass());
        assertTrue(list.getHeight() > 0);
        assertTrue(list.getChildCount() > 0);
        // Row 0 is three.png, the newest, so deleting it leaves the two files that were listed at
        // the start.
        clickInRow(stories.getWindow().getDecorView(), 0, R.id.imgDelete);
        idle(0);
        assertFalse(new File(saved, "three.png").exists());
        assertEquals(List.of("two.mp4:2", "one.jpg:1"), names(stories.stories));
    }
}
