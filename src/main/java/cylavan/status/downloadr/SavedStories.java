/*
 * Shows the status files of one folder in a two-column grid with swipe-to-refresh and ads.
 * onCreate fills the stories list on the main thread through loadStories, hands it to a
 * SavedAdapter, and wires refresh and the open button. Each swipe clears the list and runs
 * LoadStoriesTask, which fills its own list from StatusUtils.loadStatusFiles and swaps it into
 * stories on the main thread. loadStories reads the directory from
 * StatusUtils.getWhatsAppStatusesDir for type 5, keeping recent files not already in the saved
 * folder, or the getStatusDirectory folder for any other type, keeping image and video files
 * newest first.
 */
package cylavan.status.downloadr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.io.File;
import java.io.FileFilter;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cylavan.status.downloadr.storage.StatusUtils;

public class SavedStories extends Activity {
    Context context;

    /**
     * The adapter holds this same list, so refresh and LoadStoriesTask change it in place and then
     * notify the adapter; assigning a new list would cut the adapter off.
     */
    ArrayList<SavedFileModel> stories = new ArrayList<>();

    /**
     * Passed to loadStories, the adapter and LoadStoriesTask; as 6 is not 5, this screen lists the
     * folder from getStatusDirectory.
     */
    private int statusType = 6;

    private SavedAdapter adapter;

    private LinearLayout emptyView;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Static and shared by every caller of loadStories, which overwrites it on each call.
     */
    static File storageDir;

    Dialog loadingDialog;
    private InterstitialAd interstitialAd;


    /**
     * Empties models and refills it in place, returning the same list. Images become type 1 and
     * videos type 2; any other file is dropped. A missing or non-directory folder leaves the list
     * empty.
     */
    public static ArrayList<SavedFileModel> loadStories(int statusType, ArrayList<SavedFileModel> models) {
        // Get all the files from a directory.
        models.clear();
        storageDir = statusType == 5 ? StatusUtils.getWhatsAppStatusesDir() : getStatusDirectory();

        if (storageDir != null && storageDir.exists() && storageDir.isDirectory()) {

            List<File> fileList;
            ArrayList<File> allFiles = new ArrayList<>();
            if (statusType == 5) {
                // Copied into an ArrayList because the fixed-size list from Arrays.asList does not
                // support the removeAll below.
                fileList = new ArrayList<>(Arrays.asList(StatusUtils.listFiles(storageDir, new RecentFileFilter(System.currentTimeMillis()))));

                File folder = getStatusDirectory();
                File[] savedFiles = StatusUtils.listFiles(folder, null);
                List<File> filesToRemove = new ArrayList<File>();

                // A status is dropped when any file in the saved folder has the same name: status
                // a.jpg and saved a.jpg removes a.jpg, whatever the contents.
                for (File file : fileList) {
                    for (File savedFile : savedFiles) {
                        if (file.getName().equals(savedFile.getName())) {
                            filesToRemove.add(file);
                        }
                    }
                }

                fileList.removeAll(filesToRemove);

            } else {

                // No filter here, so every entry of the folder is considered; the type checks
                // below filter it.
                fileList = Arrays.asList(StatusUtils.listFiles(storageDir, null));

            }

            allFiles.addAll(fileList);
            // Orders newest first by last-modified time.
            Collections.sort(allFiles, org.apache.commons.io.comparator.LastModifiedFileComparator.LASTMODIFIED_REVERSE);

            for (File file : allFiles) {
                SavedFileModel model;
                // The type is guessed from the name alone: photo.jpg gives image/jpeg and becomes
                // type 1, notes.txt gives text/plain and is skipped, and a name with no known
                // extension gives null and is skipped.
                if (isImageFile(file.getAbsolutePath())) {
                    model = new SavedFileModel(1, file.getAbsolutePath(), file.getName());

                } else if (isVideoFile(file.getAbsolutePath())) {

                    model = new SavedFileModel(2, file.getAbsolutePath(), file.getName());
                } else {
                    continue;
                }

                models.add(model);
            }

        }

        return models;
    }

    /**
     * Judged by the extension only; file contents are never read, and a null guess counts as not
     * an image.
     */
    public static boolean isImageFile(String filePath) {
        String mimeType = URLConnection.guessContentTypeFromName(filePath);
        return mimeType != null && mimeType.startsWith("image");
    }

    public static boolean isVideoFile(String filePath) {
        String mimeType = URLConnection.guessContentTypeFromName(filePath);
        return mimeType != null && mimeType.startsWith("video");
    }

    @SuppressLint("WrongConstant")
    private void refresh() {

        // The empty view stays hidden while loading; onPostExecute decides whether to show it.
        emptyView.setVisibility(View.GONE);
        refreshLayout.setRefreshing(true);
        // Clearing and notifying at once empties the grid, so old items are not shown while the
        // task runs.
        stories.clear();
        adapter.notifyDataSetChanged();
        // Each refresh needs a new task object, since an AsyncTask instance can execute only once.
        new LoadStoriesTask().execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.saved_stories);

        context = this;

        // Ads are set up only when a network is active, and only one second after creation, so the
        // first frame is not blocked; a screen closed by then gets none.
        if (isNetworkAvailable()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing() || isDestroyed()) return;
                    showInterstitialAd();
                    // The banner joins banner_container before loadAd, so it fills that slot once
                    // loaded.
                    AdView bannerAd = new AdView(SavedStories.this, AdUnitIds.bannerAdId, AdSize.BANNER_HEIGHT_50);
                    LinearLayout adContainer = findViewById(R.id.banner_container);
                    adContainer.addView(bannerAd);
                    bannerAd.loadAd();
                }
            }, 1000);
        }

        final RecyclerView recyclerView = findViewById(R.id.recyclerViewStatus);
        emptyView = findViewById(R.id.layoutEmpty);
        refreshLayout = findViewById(R.id.swipeToRefresh);

        // This first fill runs on the main thread before the adapter exists, and it leaves the
        // empty view as the layout set it; later fills go through LoadStoriesTask.
        loadStories(statusType, stories);
        adapter = new SavedAdapter(this, stories, statusType);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.setAdapter(adapter);

        refreshLayout.setOnRefreshListener(new RefreshListener());

        findViewById(R.id.txtBtnOpenWhatsApp).setBackgroundResource(StatusUtils.getSelectableBackground(context));
        findViewById(R.id.txtBtnOpenWhatsApp).setOnClickListener(new OpenWhatsAppListener());


    }

    class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {

        public void onRefresh() {
            refresh();
        }
    }

    class OpenWhatsAppListener implements  View.OnClickListener{
        @Override
        public void onClick(View v) {
            StatusUtils.openWhatsApp(context);
        }

    }

    /**
     * Loads off the main thread into its own list, which the stories list the adapter holds takes
     * over in onPostExecute. Exceptions are only logged, so onPostExecute still runs and the
     * spinner always stops.
     */
    @SuppressLint("StaticFieldLeak")
    class LoadStoriesTask extends AsyncTask<Void, Void, Void> {
        private final ArrayList<SavedFileModel> loaded = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... voids) {

            try {
                StatusUtils.loadStatusFiles(statusType, loaded);
                // Sets the saved flag only for type 5, matching each file name against
                // StatusUtils.statusFileExists.
                if (statusType == 5) {
                    for (SavedFileModel model : loaded) {
                        File file = new File(model.filePath);
                        if (StatusUtils.statusFileExists(file.getName())) {
                            model.saved = true;

                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // clear plus addAll keeps the adapter's list object while replacing its contents.
            stories.clear();
            stories.addAll(loaded);
            // Shown only when the finished load found nothing.
            emptyView.setVisibility(stories.isEmpty() ? View.VISIBLE : View.GONE);
            adapter.notifyDataSetChanged();
            // Stops the spinner started in refresh.
            refreshLayout.setRefreshing(false);
        }

    }

    /**
     * Returns the Status Downloader folder under Pictures on external storage, creating it when
     * nothing exists at that path. It returns null only when mkdirs fails. Anything already at the
     * path is returned as it is, and the isDirectory check in loadStories screens out a plain
     * file.
     */
    public static File getStatusDirectory() {
        final File folder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Status Downloader" + File.separator);
        boolean success = true;
        if (!folder.exists() && !folder.isDirectory()) {
            success = folder.mkdirs();
        }
        if (success) {
            return folder;
        }
        return null;
    }

    /**
     * Puts up a transparent full-screen loading dialog, then loads the interstitial for
     * interstitialAdId2. On error the dialog just closes. On load it waits 500 ms, closes the
     * dialog and shows the ad, or loads again if the ad is no longer ready.
     */
    public void showInterstitialAd() {
        loadingDialog = new Dialog(this);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        loadingDialog.setContentView(R.layout.ad_loader);
        loadingDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        loadingDialog.show();


        interstitialAd = new InterstitialAd(this, AdUnitIds.interstitialAdId2);
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Interstitial ad failed to load
                loadingDialog.dismiss();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                        if (interstitialAd.isAdLoaded()) {
                            interstitialAd.show();
                        } else {
                            interstitialAd.loadAd();
                        }
                    }
                }, 500);

            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });

        interstitialAd.loadAd();
    }

    // Accepts files modified within the last 24 hours before the reference time.
    static class RecentFileFilter implements FileFilter {

        /**
         * Fixed at construction, so every file in one listing is measured against the same
         * instant.
         */
        private final long referenceTime;

        RecentFileFilter(long referenceTime) {
            this.referenceTime = referenceTime;
        }

        @Override
        public boolean accept(File pathname) {
            // The window is 86,400,000 ms, which fits in an int. With referenceTime 100,000,000, a
            // file modified at 13,600,000 is exactly 24 hours old and passes, while one at
            // 13,599,999 fails. A lastModified after referenceTime gives a negative difference and
            // passes.
            if (referenceTime - pathname.lastModified() <= (24 * 60 * 60 * 1000)) {
                return true;
            }
            return false;
        }
    }

    /**
     * Only a connected or connecting network counts; with no active network getActiveNetworkInfo
     * gives null and the result is false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

}
