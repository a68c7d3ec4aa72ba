/*
 * Runs the app's main screen: three tabs (images, videos, saved) over a ViewPager whose pages are
 * fragments implementing ActionCallback. onCreate adds the tabs and then wires the pager only if
 * storage permission is already held. Otherwise the grant arrives through
 * onRequestPermissionsResult, which runs the same setupPager. setupPager builds the adapter from
 * the tab count, links swipes and tab taps in both directions and builds the tab labels. A tab
 * change or a finished folder clear refreshes the visible page through onAction. The options menu
 * shares the app, opens its store listing, or clears the saved folder on a background task after
 * the user confirms.
 */
package cylavan.status.downloadr;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import cylavan.status.downloadr.storage.ActionCallback;
import cylavan.status.downloadr.storage.AppPreferences;
import cylavan.status.downloadr.storage.StatusUtils;

public class HomeActivity extends BaseActivity {

    /**
     * Static counters of details-screen openings, shared across the whole process; the tests set
     * them back to zero before counting ad loaders.
     */
    public static int savedDetailsOpenCount;
    public static int statusDetailsOpenCount;


    private ViewPager mPager;

    /**
     * Created in onCreate before checkStoragePermission runs, because that method reads and writes
     * a flag through it.
     */
    private AppPreferences appPreferences;

    private TabLayout tabLayout;

    /**
     * Stays null until setupPager runs; both TabSelectionListener and ClearTask call
     * instantiateItem on it.
     */
    TabsPagerAdapter pagerAdapter;


    /**
     * Returns true only when storage access is already granted or the device runs below API 23.
     * Otherwise it starts a request or shows a dialog and returns false, so the caller skips
     * building the pager for this onCreate.
     */
    private boolean checkStoragePermission(final Activity activity) {
        // Stays true on the granted or pre-23 path; every other path ends by setting it to false.
        boolean flag = true;

        // Below API 23 permissions are granted at install, so the runtime check applies only from
        // 23 on.
        if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True when the user refused before without asking not to be asked again; the dialog
            // explains first and requests only if Grant is pressed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
                alertBuilder.setTitle("Need Storage Permission");
                alertBuilder.setMessage("This app needs storage permission.");
                alertBuilder.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Request code 100 is the value onRequestPermissionsResult matches before
                        // it builds the pager.
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                    }
                });

                alertBuilder.setNegativeButton("Cancel", new CancelListener());
                alertBuilder.show();
            } else {
                // Before the very first request the rationale check is also false. The saved flag
                // tells a first ask, which requests directly, apart from a later refusal with no
                // rationale, which sends the user to Settings.
                if (!appPreferences.readFlag(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                } else {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
                    alertBuilder.setTitle("Need Storage Permission");
                    alertBuilder.setMessage("This app needs storage permission.");
                    alertBuilder.setPositiveButton("Grant", new OpenSettingsListener());

                    alertBuilder.setNegativeButton("Cancel", new DenyListener());
                    alertBuilder.show();
                }
            }
            // Saved on every non-granted call, so any later call without a rationale takes the
            // Settings branch.
            appPreferences.saveBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);

            flag = false;
        }

        return flag;
    }

    private void clearSavedStatus() {
        new ClearTask().execute();
    }

    @SuppressLint("WrongConstant")
    private void setupPager() {
        // The page count is taken from the tab count, so the three tabs must be added before this
        // runs.
        pagerAdapter = new TabsPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());

        mPager.setAdapter(pagerAdapter);
        // Pager swipes move the tab highlight; TabSelectionListener drives the opposite direction.
        mPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // With three pages, a limit of 3 keeps every page's fragment alive while switching tabs.
        mPager.setOffscreenPageLimit(3);
        mPager.setVisibility(View.VISIBLE);
        // Must come after the adapter is set, because onTabSelected calls
        // pagerAdapter.instantiateItem.
        setupTabs();

        // Writes the flag only on the first completed pager setup; later setups find it set and
        // skip the write.
        if (!appPreferences.isHowToShown()) {
            appPreferences.markHowToShown();
        }
    }

    private void rateApp() {
        // The market: scheme asks the device's store app for this package's listing; if no app
        // handles that scheme, startActivity throws ActivityNotFoundException.
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + getPackageName()));
        startActivity(intent);
    }

    private void shareApp() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "WhatsApp Status Downloader");
        // The chooser wraps this intent in its EXTRA_INTENT, where the tests read back the type
        // and text.
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Want to download all your friends WhatsApp status?\n\nDownload this app now.\n\n" + getString(R.string.app_name) + "\n" + "\n");
        startActivity(Intent.createChooser(shareIntent, "choose one"));
    }

    /**
     * Cancel only closes the dialog; the pager stays unbuilt until a grant arrives or a later
     * onCreate finds the permission held.
     */
    class CancelListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    }

    /**
     * Closing the Settings-route dialog leaves this activity without a pager.
     */
    class DenyListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    }

    /**
     * Confirming starts ClearTask on a background thread.
     */
    class ConfirmClearListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            clearSavedStatus();
        }
    }

    /**
     * Declining the clear closes the dialog and leaves the saved folder untouched.
     */
    class DismissListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    /**
     * Sends the user to this app's details screen in Settings, where storage can be granted by
     * hand.
     */
    class OpenSettingsListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
            // Settings sends no result back, and onResume rebuilds nothing, so a permission
            // granted there takes effect on a later onCreate.
            showToast("Go to Permissions to Grant Storage");
        }
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute runs back on the main thread, where
     * the toast and the page refresh must happen.
     */
    class ClearTask extends AsyncTask<Void, Void, Boolean> {
        ClearTask() {
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Runs off the main thread; the result picks the toast shown in onPostExecute.
            return StatusUtils.clearStatusFolder();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            String msg;

            if (result) {
                msg = "Successfully cleared";
            } else {
                msg = "Failed to cleared";
            }

            showToast(msg);

            if (mPager.getCurrentItem() >= 0) {
                // instantiateItem hands back the fragment already held for this position or
                // creates one. Every page fragment must implement ActionCallback or this cast
                // throws. The visible page is refreshed after the clear.
                ActionCallback actionCallback = (ActionCallback) pagerAdapter.instantiateItem(mPager, mPager.getCurrentItem());

                if (actionCallback != null) {
                    actionCallback.onAction();
                }
            }
        }
    }

    class TabSelectionListener implements TabLayout.OnTabSelectedListener {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // The page-change listener then finds this tab already selected, so the two listeners
            // do not set each other off again.
            mPager.setCurrentItem(tab.getPosition());
            // Only custom views set by setupTabs are TextViews; a tab without one would fail here.
            TextView textView = (TextView) tab.getCustomView();
            textView.setTypeface(null, Typeface.BOLD);
            textView.setTextColor(getColorCompat(R.color.white));

            // Reselecting a tab does not refresh it; only a change of tab reloads the page.
            ActionCallback actionCallback = (ActionCallback) pagerAdapter.instantiateItem(mPager, tab.getPosition());

            if (actionCallback != null) {
                actionCallback.onAction();
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            // Undoes the styling applied in onTabSelected, or in setupTabs for tab 0.
            TextView textView = (TextView) tab.getCustomView();
            textView.setTypeface(null, Typeface.NORMAL);
            textView.setTextColor(getColorCompat(R.color.tab_unselected));
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    }

    private void setupTabs() {
        // Gives every tab its own TextView label so that the selection listener can restyle it.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);

            if (tab != null) {
                // The view must be set on the tab before its layout params are read below, since
                // they exist only once the view is attached.
                TextView textView = new TextView(this);
                tab.setCustomView(textView);
                textView.setTextColor(getColorCompat(R.color.tab_unselected));

                textView.getLayoutParams().width = FrameLayout.LayoutParams.WRAP_CONTENT;
                textView.getLayoutParams().height = FrameLayout.LayoutParams.WRAP_CONTENT;
                // Copies the label set in onCreate; once a tab has a custom view, TabLayout shows
                // that view instead of its own text.
                textView.setText(tab.getText());

                // Tab 0 is styled as selected up front to match the pager's first page.
                if (i == 0) {
                    textView.setTypeface(null, Typeface.BOLD);
                    textView.setTextColor(getColorCompat(R.color.white));
                }
            }
        }

        // Set only after every tab has its label, because onTabSelected casts each tab's custom
        // view to TextView.
        tabLayout.setOnTabSelectedListener(new TabSelectionListener());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout provides the toolbar, pagerHome and pages_tabs; the tests show the pager
        // starting GONE until setupPager makes it visible.
        setContentView(R.layout.status_main);
        setupToolbar("Status Downloader");
        appPreferences = new AppPreferences(this);

        mPager = findViewById(R.id.pagerHome);

        tabLayout = findViewById(R.id.pages_tabs);

        // Tab order fixes page order: positions 0, 1 and 2 match the branches in the adapter's
        // getItem.
        tabLayout.addTab(tabLayout.newTab().setText("Image"));
        tabLayout.addTab(tabLayout.newTab().setText("Video"));

        tabLayout.addTab(tabLayout.newTab().setText("Saved"));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        // The pager and tabs are wired only when permission is already held; on a first launch
        // this screen shows tabs with no pager behind them until the request is granted.
        if (checkStoragePermission(HomeActivity.this)) {
            setupPager();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both request calls in checkStoragePermission use code 100; a denial, or the empty result
        // of an interrupted request, leaves the pager unbuilt.
        if (requestCode == 100 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setupPager();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        // The item ids compared in onOptionsItemSelected come from this menu resource.
        menuInflater.inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.menu_share_app) {
            shareApp();
        } else if (menuItem.getItemId() == R.id.menu_rate_app) {
            rateApp();
        } else if (menuItem.getItemId() == R.id.menu_clear_downloads) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

            alertBuilder.setTitle("Clear");
            alertBuilder.setMessage("Are you sure you want to clear all saved status?");

            alertBuilder.setPositiveButton("YES", new ConfirmClearListener());

            alertBuilder.setNegativeButton("NO", new DismissListener());

            alertBuilder.show();
        }
        // Every item falls through to the superclass result, including ones handled above.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    
    /**
     * Position 0 maps to images, 1 to videos, and every later position to the saved list.
     */
    private class TabsPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Fixed at construction to the tab count, so it is three for this screen.
         */
        int pageCount;

        public TabsPagerAdapter(FragmentManager fm, int pageCount) {
            super(fm);
            this.pageCount = pageCount;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentStatePagerAdapter may drop off-screen fragments and call this again to
            // rebuild them.
            if (position == 0) {
                return ImageStatusFragment.newInstance(5);
            } else if (position == 1) {
                return VideoStatusFragment.newInstance(5);
            } else {
                return StatusListFragment.newInstance(6);
            }
        }

    }
}
