/*
 * Checks status rules by calling the code directly rather than through the screens: the one-day
 * edge of the recent-file filters, which statuses mode 5 lists, what deleteFile reports, and the
 * one-second guard on shareFile. The filters get an explicit current time, so each boundary can be
 * hit to the millisecond.
 */
package cylavan.status.downloadr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

import cylavan.status.downloadr.storage.StatusUtils;

public class RulesTest extends AppTest {

    @Test
    public void recentFiltersKeepExactlyTheLastDayAndNewerTimes() throws Exception {
        File status = file(statuses, "edge.jpg", 0);
        long modified = status.lastModified();
        // 86400000 ms is one day, so with now set a day after the file's time, the cutoff lands
        // exactly on lastModified and both filters keep the file. One millisecond later, in the
        // asserts below, it falls outside.
        for (FileFilter filter : new FileFilter[]{
                new ImageStatusFragment.ImageRecentFileFilter(modified + 86400000L),
                new VideoStatusFragment.VideoRecentFileFilter(modified + 86400000L)}) {
            assertTrue(filter.accept(status));
        }
        assertFalse(new ImageStatusFragment.ImageRecentFileFilter(modified + 86400001L).accept(status));
        assertFalse(new VideoStatusFragment.VideoRecentFileFilter(modified + 86400001L).accept(status));
        // A current time before the file's own time still accepts it, so the filters set no upper
        // bound.
        assertTrue(new ImageStatusFragment.ImageRecentFileFilter(modified - 1000L).accept(status));
    }

    @Test
    public void modeFiveListsTheRecentStatusesNotYetSaved() throws Exception {
        file(statuses, "new.jpg", 1);
        file(statuses, "kept.mp4", 2);
        file(saved, "kept.mp4", 2);
        file(saved, "other.jpg", 1);
        // new.jpg is the only recent status with no same-named file in saved. kept.mp4 is dropped
        // because it is saved, and other.jpg exists only in saved. The :1 is the type that names
        // appends.
        assertEquals(List.of("new.jpg:1"), SavedTest.names(StatusListFragment.collectStatuses(5, new ArrayList<>())));
        assertEquals(List.of("new.jpg:1"), SavedTest.names(SavedStories.loadStories(5, new ArrayList<>())));
    }

    @Test
    public void deleteFileRemovesAFileAndCountsAMissingPathAsDeleted() throws Exception {
        File kept = file(saved, "kept.jpg", 1);
        assertTrue(StatusUtils.deleteFile(kept.getAbsolutePath()));
        assertFalse(kept.exists());
        assertTrue(StatusUtils.deleteFile(new File(saved, "never.jpg").getAbsolutePath()));
    }

    @Test
    public void shareGuardIgnoresRepeatsForOneSecondOnly() throws Exception {
        String path = file(saved, "kept.jpg", 1).getAbsolutePath();
        HomeActivity home = startHome();

        StatusUtils.shareFile(home, path);
        assertNotNull(shadowOf(home).getNextStartedActivity());
        idle(999);
        StatusUtils.shareFile(home, path);
        assertNull(shadowOf(home).getNextStartedActivity());
        // The call ignored at 999 ms does not restart the window: one more millisecond, 1000 ms
        // after the first share, lets the third call through.
        idle(1);
        StatusUtils.shareFile(home, path);
        assertNotNull(shadowOf(home).getNextStartedActivity());
    }
}
