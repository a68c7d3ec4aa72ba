/*
 * Tests the home screen: its title, three tabs and visible pager, a tab tap moving the pager and
 * restyling labels, the three storage-permission paths, and the menu's share, rate and clear
 * actions. Each test starts HomeActivity through startHome, with storage granted by AppTest unless
 * the test denies it first.
 */
package cylavan.status.downloadr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class HomeActivityTest extends AppTest {

    @Test
    public void homeShowsTitleTabsAndPagerAndAChosenTabMovesThePager() {
        HomeActivity home = startHome();

        assertEquals("Status Downloader", ((Toolbar) home.findViewById(R.id.toolbar)).getTitle());
        TabLayout tabs = home.findViewById(R.id.pages_tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Image", tabs.getTabAt(0).getText());
        assertEquals("Video", tabs.getTabAt(1).getText());
        assertEquals("Saved", tabs.getTabAt(2).getText());
        ViewPager pager = home.findViewById(R.id.pagerHome);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(3, pager.getAdapter().getCount());

        tabs.getTabAt(1).select();
        assertEquals(1, pager.getCurrentItem());
        // The chosen tab's label turns bold, and tab 0's label goes back to the unselected colour
        // through the tab listener.
        assertEquals(Typeface.BOLD, ((TextView) tabs.getTabAt(1).getCustomView()).getTypeface().getStyle());
        assertEquals(app.getColor(R.color.tab_unselected), ((TextView) tabs.getTabAt(0).getCustomView()).getCurrentTextColor());
    }

    @Test
    public void withoutStorageTheFirstLaunchAsksALaterOneSendsToSettingsOrAsksAgainWithARationale() {
        // Denied before launch with no rationale and no saved flag, so onCreate requests the
        // permission directly.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        HomeActivity first = startHome();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(first).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric records the permission request as a started activity carrying this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(first).getNextStartedActivity().getAction());
        assertEquals(View.GONE, first.findViewById(R.id.pagerHome).getVisibility());

        // The first launch saved the flag in the shared preferences, so this launch takes the
        // Settings dialog route.
        HomeActivity later = startHome();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Need Storage Permission", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent settings = shadowOf(later).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", app.getPackageName(), null), settings.getData());

        // With a rationale, the explaining dialog appears and its Grant button requests the
        // permission.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        HomeActivity withRationale = startHome();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(withRationale).getNextStartedActivity().getAction());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Delivers the grant by hand to the first activity, whose pager was never built, to check
        // that the grant builds it.
        first.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(View.VISIBLE, first.findViewById(R.id.pagerHome).getVisibility());
        assertEquals(3, ((ViewPager) first.findViewById(R.id.pagerHome)).getAdapter().getCount());
    }

    @Test
    public void menuSharesAndRatesTheAppAndClearsTheSavedFolder() throws Exception {
        file(saved, "kept.jpg", 1);
        file(saved, "clip.mp4", 2);
        HomeActivity home = startHome();

        shadowOf(home).clickMenuItem(R.id.menu_share_app);
        Intent share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Status Downloader"));

        shadowOf(home).clickMenuItem(R.id.menu_rate_app);
        Intent rate = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The package id in the listing URI comes from getPackageName.
        assertEquals(Uri.parse("market://details?id=cylavan.status.downloadr"), rate.getData());

        ((TabLayout) home.findViewById(R.id.pages_tabs)).getTabAt(2).select();
        idle(0);
        StatusListFragment savedTab = fragment(home, StatusListFragment.class);
        assertEquals(2, savedTab.statuses.size());
        shadowOf(home).clickMenuItem(R.id.menu_clear_downloads);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(0, saved.list().length);
        assertEquals("Successfully cleared", ShadowToast.getTextOfLatestToast());
        // The saved tab was the current page, so ClearTask's refresh emptied its list and showed
        // the empty layout.
        assertTrue(savedTab.statuses.isEmpty());
        assertEquals(View.VISIBLE, savedTab.getView().findViewById(R.id.layoutEmpty).getVisibility());
    }
}
