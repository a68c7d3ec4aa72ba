/*
 * Lists recent image statuses that have not been saved yet, in a two-column grid. In mode 5,
 * collectStatuses reads the folder from getWhatsAppStatusDirectory and keeps files changed in the
 * last 24 hours whose names are not already in Pictures/Status Downloader. It sorts them newest
 * first and wraps each image as a type-1 StatusFileModel. onCreateView fills the statuses list on
 * the main thread and builds a StatusAdapter on it. A swipe runs refreshStatuses, which reloads
 * the same way and then starts ImageLoadTask; that task loads again on a worker thread, marks
 * saved entries and copies its result into statuses in place.
 */
package cylavan.status.downloadr;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.FileFilter;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cylavan.status.downloadr.storage.ActionCallback;
import cylavan.status.downloadr.storage.StatusUtils;

public class ImageStatusFragment extends StatusFragment implements ActionCallback {
    public static String modeArgKey = "status_a";
    /**
     * Static, so every instance shares it. collectStatuses sets it only in mode 5; other modes
     * read whatever value it last held.
     */
    static File statusDirectory;
    private int mode;

    private SwipeRefreshLayout swipeRefresh;
    private StatusAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * The adapter is built on this object, and every reload clears and refills it in place, which
     * is how new results reach the adapter.
     */
    ArrayList<StatusFileModel> statuses = new ArrayList<>();

    /**
     * Clears, fills and returns the given list, or returns null if resolving the status directory
     * throws. The clear comes first, so a caller passing its display list loses the old items even
     * when nothing new is found.
     */
    public static ArrayList<StatusFileModel> collectStatuses(int mode, ArrayList<StatusFileModel> statuses) {
        statuses.clear();
        if (mode == 5) {
            try {
                statusDirectory = getWhatsAppStatusDirectory();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        if (statusDirectory.exists() && statusDirectory.isDirectory()) {
            ArrayList<File> fileList = new ArrayList<>();
            // Only mode 5 adds files, so in any other mode the returned list is empty.
            if (mode == 5) {
                // This is copied into an ArrayList because the list from Arrays.asList is
                // fixed-size, and the removeAll below would throw UnsupportedOperationException on
                // it once it has a match to remove.
                List<File> files = new ArrayList<>(Arrays.asList(StatusUtils.listFiles(statusDirectory, new ImageRecentFileFilter(System.currentTimeMillis()))));
                File[] savedFiles = StatusUtils.listFiles(ImageStatusFragment.getStatusDirectory(), null);
                //remove files which are already downloaded
                ArrayList<File> filesToRemove = new ArrayList<>();
                // Files are matched by name only, so a recent "A.jpg" is dropped whenever the
                // saved folder holds any file named "A.jpg".
                for (File file : files){
                    for(File savedFile : savedFiles){
                        if(file.getName().equals(savedFile.getName())) {
                            filesToRemove.add(file);
                        }
                    }
                }
                // Removal waits until the loops end, because removing from files while iterating
                // over it would throw ConcurrentModificationException.
                files.removeAll(filesToRemove);
                fileList.addAll(files);
            }
            Collections.sort(fileList, org.apache.commons.io.comparator.LastModifiedFileComparator.LASTMODIFIED_REVERSE);
            for (File file : fileList) {
                StatusFileModel statusFileModel;
                // Each file that maps to an image MIME type becomes type 1 with its absolute path
                // and name. Videos and files with unknown extensions are skipped.
                if (ImageStatusFragment.isImage(file.getAbsolutePath())) {
                    statusFileModel = new StatusFileModel(1, file.getAbsolutePath(), file.getName());
                } else {
                    continue;
                }
                statuses.add(statusFileModel);
            }
        }
        return statuses;
    }

    /**
     * Judges by extension through URLConnection's table without reading the file: "x.png" gives
     * "image/png" and true, while an unknown extension gives null and false.
     */
    public static boolean isImage(String path) {

        String mimeType = URLConnection.guessContentTypeFromName(path);
        return mimeType != null && mimeType.startsWith("image");


    }

    public static ImageStatusFragment newInstance(int mode) {
        Bundle bundle = new Bundle();
        bundle.putInt(modeArgKey, mode);

        ImageStatusFragment fragment = new ImageStatusFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * It first loads on the main thread, attaches a fresh adapter and stops the spinner. It then
     * starts ImageLoadTask, which repeats the load in the background and stops the spinner again
     * when it finishes.
     */
    private void refreshStatuses() {
       this.swipeRefresh.setRefreshing(true);
       this.adapter = new StatusAdapter( this.getContext(), collectStatuses(mode, statuses), this.mode);
       this.recyclerView.setLayoutManager(new GridLayoutManager( this.getActivity(), 2));
       this.recyclerView.setAdapter(this.adapter);
     this.adapter.refresh();
     this.swipeRefresh.setRefreshing(false);
     new ImageLoadTask().execute();
    }

    /**
     * Returns null only when the folder was absent and mkdirs failed. An existing path is returned
     * as is, even if it is a regular file.
     */
    public static File getStatusDirectory() {
        File file = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" +
                File.separator + "Status Downloader" + File.separator);

        if (!file.exists() && !file.isDirectory()) {
            if (file.mkdirs()) {
                return file;
            } else {
                return null;
            }
        } else {
            return file;
        }
    }
    /**
     * Only builds the path; collectStatuses checks afterwards that it exists and is a directory.
     */
    public static File getWhatsAppStatusDirectory() {
        return new File(Environment.getExternalStorageDirectory() + File.separator
                + "WhatsApp" + File.separator + "Media" + File.separator + ".Statuses");
    }


    /**
     * The mode defaults to 5 when absent. The first load runs on the main thread, and no
     * background load runs until the first swipe.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.app_status_fragment_stat, container, false);

        this.mode = this.getArguments().getInt(modeArgKey, 5);
        this.recyclerView = v.findViewById(R.id.recyclerViewStatus);
        this.swipeRefresh = v.findViewById(R.id.swipeToRefresh);
        this.adapter = new StatusAdapter( this.getContext(), collectStatuses(mode, statuses), this.mode);
        this.recyclerView.setLayoutManager(new GridLayoutManager( this.getActivity(), 2));
        this.recyclerView.setAdapter(this.adapter);
        this.swipeRefresh.setOnRefreshListener(new ImageRefreshListener());
        v.findViewById(R.id.txtBtnOpenWhatsApp).setBackgroundResource(StatusUtils.getSelectableBackground(this.getActivity()));
        v.findViewById(R.id.txtBtnOpenWhatsApp).setOnClickListener(new ImageOpenWhatsAppListener());
        return v;
    }
    /**
     * Empty, so ActionCallback notifications leave this list as it is.
     */
    @Override
    public void onAction() {
    }
    class ImageRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            ImageStatusFragment.this.refreshStatuses();
        }
    }

    class ImageOpenWhatsAppListener implements View.OnClickListener {
        public void onClick(View v) {
            StatusUtils.openWhatsApp(ImageStatusFragment.this.getActivity());
        }
    }
    /**
     * Any exception is printed and swallowed, so onPostExecute still runs and shows whatever was
     * loaded before the failure, possibly nothing.
     */
    @SuppressLint({"StaticFieldLeak"})
    class ImageLoadTask extends AsyncTask<Void, Void, Void> {
        // Filled off the main thread; the adapter's list takes it over in onPostExecute.
        private final ArrayList<StatusFileModel> loaded = new ArrayList<>();

        protected Void doInBackground(Void... voids) {

            try {
                collectStatuses(mode, loaded);
                if (mode == 5) {
                    // Marks an entry saved when StatusUtils.statusFileExists reports its file
                    // name.
                    for (StatusFileModel status : loaded) {
                        if (StatusUtils.statusFileExists(new File(status.filePath).getName())) {
                            status.saved = true;
                        }
                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            statuses.clear();
            statuses.addAll(loaded);
            adapter.refresh();
            swipeRefresh.setRefreshing(false);
        }
    }

    static class ImageRecentFileFilter implements FileFilter {
        private final long cutoffMillis;

        ImageRecentFileFilter(long cutoffMillis) {
            this.cutoffMillis = cutoffMillis;

        }

        public boolean accept(File file) {
            // With a cutoff of 100,000,000, a file modified at 20,000,000 differs by 80,000,000
            // and is kept, while one modified at 10,000,000 differs by 90,000,000 and is rejected.
            // A timestamp after the cutoff gives a negative difference and is kept.
            return (this.cutoffMillis - file.lastModified()) <= 86400000;

        }
    }
}
