/*
 * Tests the two details screens opened from the home lists: paging with the left and right tap
 * areas, downloading and sharing the item on screen, setting up video, and the ad loader dialog.
 * Each test plants files, starts home, resets the relevant open counter and opens a screen by
 * tapping a row thumbnail. It then builds the activity the tap asked for and runs the clock past
 * the loader.
 */
package cylavan.status.downloadr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

public class DetailsTest extends AppTest {

    static Fragment page(Activity details) {
        ViewPager pager = details.findViewById(R.id.pagerStatus);
        // Gives back the fragment the adapter already holds for the page on screen, so its views
        // can be inspected.
        return (Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, pager.getCurrentItem());
    }

    static int currentPage(Activity details) {
        return ((ViewPager) details.findViewById(R.id.pagerStatus)).getCurrentItem();
    }

    /** The ad loaders shown so far: plain dialogs, apart from the app's other dialogs. */
    static int adLoadersShown() {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Class equality rather than instanceof, so subclasses such as AlertDialog are
            // skipped; every loader counted must also have been dismissed by now.
            if (dialog.getClass() == Dialog.class) {
                assertTrue(shadowOf(dialog).hasBeenDismissed());
                count++;
            }
        }
        return count;
    }

    /** Taps the thumbnail in the given row of the given list and opens the screen it asks for. */
    static <T extends Activity> T openFromRow(HomeActivity home, Fragment list, int position, Class<T> type) {
        clickInRow(list.getView(), position, R.id.imgStatus);
        // Robolectric records the started intent instead of launching it, so the test builds the
        // screen by hand from that intent.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void statusDetailsPagesDownloadsStartsVideosAndShowsTheAdLoader() throws Exception {
        file(statuses, "photo.jpg", 3);
        File video = file(statuses, "movie.mp4", 2);
        file(statuses, "last.mp4", 1);
        HomeActivity home = startHome();
        // Reset so that this opening counts from zero, which decides whether the loader appears.
        HomeActivity.statusDetailsOpenCount = 0;

        // The assertions below show that row 1 opens page 1 playing movie.mp4, which fits the two
        // videos being listed newest first: last.mp4 at 1 h, then movie.mp4 at 2 h.
        StatusDetails details = openFromRow(home, fragment(home, VideoStatusFragment.class), 1, StatusDetails.class);
        // One second of clock lets the loader appear and close before it is counted.
        idle(1000);
        assertEquals(1, adLoadersShown());
        assertEquals(1, currentPage(details));
        VideoView player = page(details).getView().findViewById(R.id.video_view);
        assertEquals(Uri.fromFile(video).toString(), shadowOf(player).getVideoURIString());

        details.findViewById(R.id.btn_download).performClick();
        idle(1500);
        assertEquals("Status saved", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(saved, "movie.mp4").exists());
        // A second tap on the same item finds the saved copy and gives a different toast.
        details.findViewById(R.id.btn_download).performClick();
        assertEquals("Already downloaded", ShadowToast.getTextOfLatestToast());

        page(details).getView().findViewById(R.id.clickLeft).performClick();
        assertEquals(0, currentPage(details));
        // From page 0 a left tap stays on 0; the pager does not wrap round.
        page(details).getView().findViewById(R.id.clickLeft).performClick();
        assertEquals(0, currentPage(details));
        page(details).getView().findViewById(R.id.clickRight).performClick();
        assertEquals(1, currentPage(details));
    }

    @Test
    public void savedDetailsPagesAndSharesTheItemOnScreen() throws Exception {
        file(saved, "first.jpg", 2);
        File video = file(saved, "second.mp4", 1);
        HomeActivity home = startHome();
        HomeActivity.savedDetailsOpenCount = 0;

        // Row 0 of the saved list is second.mp4, the newer file (1 h against 2 h), and the screen
        // opens with it playing.
        SavedDetails details = openFromRow(home, fragment(home, StatusListFragment.class), 0, SavedDetails.class);
        idle(1000);
        assertEquals(1, adLoadersShown());
        VideoView player = page(details).getView().findViewById(R.id.video_view);
        assertEquals(Uri.fromFile(video).toString(), shadowOf(player).getVideoURIString());
        page(details).getView().findViewById(R.id.clickRight).performClick();
        assertEquals(1, currentPage(details));
        // Fires the prepare callback by hand if one was set; after paging away from the video, it
        // must not start playing.
        MediaPlayer.OnPreparedListener prepared = shadowOf(player).getOnPreparedListener();
        if (prepared != null) prepared.onPrepared(null);
        assertFalse(player.isPlaying());
        // Page 1 is the last of two, so a right tap leaves the pager there.
        page(details).getView().findViewById(R.id.clickRight).performClick();
        assertEquals(1, currentPage(details));

        details.findViewById(R.id.btn_share).performClick();
        // The share goes out through a chooser, and the item's own intent sits inside
        // EXTRA_INTENT.
        Intent share = shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
        assertEquals(Uri.fromFile(new File(saved, "first.jpg")), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // An empty list under model_saved makes the screen show a toast and finish during setup.
        Intent none = new Intent(app, SavedDetails.class).putExtra("model_saved", new ArrayList<SavedFileModel>());
        assertTrue(Robolectric.buildActivity(SavedDetails.class, none).setup().get().isFinishing());
        assertEquals("Something went wrong try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachDetailsScreenShowsTheAdLoaderOnTheFirstOfEveryFiveOpenings() throws Exception {
        file(statuses, "photo.jpg", 1);
        file(saved, "kept.jpg", 1);
        HomeActivity home = startHome();
        HomeActivity.statusDetailsOpenCount = 0;
        HomeActivity.savedDetailsOpenCount = 0;

        // Six StatusDetails openings: the loader appears on the 1st and the 6th, the first of each
        // run of five, so two in all.
        for (int opening = 1; opening <= 6; opening++) {
            openFromRow(home, fragment(home, ImageStatusFragment.class), 0, StatusDetails.class);
            idle(1000);
        }
        assertEquals(2, adLoadersShown());
        // SavedDetails keeps its own counter, so its first opening adds one more loader, making
        // three.
        openFromRow(home, fragment(home, StatusListFragment.class), 0, SavedDetails.class);
        idle(1000);
        assertEquals(3, adLoadersShown());
    }
}
