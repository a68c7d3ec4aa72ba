/*
 * Loads status files into a two-column grid backed by a SavedAdapter. In mode 5 the files come
 * from StatusUtils.getWhatsAppStatusesDir, limited to the last 24 hours and minus names already in
 * Pictures/Status Downloader; other modes read that Pictures folder itself. onCreateView fills the
 * statuses list on the main thread with collectStatuses. After that, onResume, a swipe and
 * onAction all reload through refreshStatuses. refreshStatuses empties the list and starts
 * ListLoadTask, which fills a private list in the background with StatusUtils.loadStatusFiles.
 * onPostExecute then copies that list into statuses on the main thread, updates the empty view and
 * stops the spinner.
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

/**
 * Shows the files of the Status Downloader folder (in mode 5, the recent statuses) in a
 * two-column grid, images as type 1 and videos as type 2.
 */
public class StatusListFragment extends StatusFragment implements ActionCallback {
    /**
     * The mode is stored under this key in the fragment arguments; ImageStatusFragment and
     * VideoStatusFragment use the same string.
     */
    public static String modeArgKey = "status_a";
    /**
     * Static and shared by all instances; each collectStatuses call overwrites it before reading
     * it.
     */
    static File statusDirectory;
    private int mode;

    private SwipeRefreshLayout swipeRefresh;
    private SavedAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * The SavedAdapter is built on this object, and every reload clears and refills it in place,
     * so the adapter keeps seeing current data.
     */
    ArrayList<SavedFileModel> statuses = new ArrayList<>();
    private View emptyView;

    /**
     * Clears, fills and returns the given list. It comes back empty when the chosen directory is
     * null, missing or not a directory; null here means the saved folder could not be created.
     */
    public static ArrayList<SavedFileModel> collectStatuses(int mode, ArrayList<SavedFileModel> statuses) {
        statuses.clear();
        // Mode 5 reads the statuses directory from StatusUtils; any other mode lists this
        // fragment's own saved folder.
        statusDirectory = mode == 5 ? StatusUtils.getWhatsAppStatusesDir() : getStatusDirectory();
        if (statusDirectory != null && statusDirectory.exists() && statusDirectory.isDirectory()) {
            ArrayList<File> fileList = new ArrayList<>();
            List<File> files;
            if (mode == 5) {
                // A mutable copy is needed because removeAll below would throw
                // UnsupportedOperationException on the fixed-size list from Arrays.asList once it
                // has a match to remove.
                files = new ArrayList<>(Arrays.asList(StatusUtils.listFiles(statusDirectory, new ListRecentFileFilter(System.currentTimeMillis()))));
                File[] savedFiles = StatusUtils.listFiles(StatusListFragment.getStatusDirectory(), null);
                //remove files which are already downloaded
                ArrayList<File> filesToRemove = new ArrayList<>();
                // Files are matched by name only: a recent "B.png" is dropped when the saved
                // folder holds a file named "B.png".
                for (File file : files){
                    for(File savedFile : savedFiles){
                        if(file.getName().equals(savedFile.getName())) {
                            filesToRemove.add(file);
                        }
                    }
                }
                // Removal waits until the loops end, to avoid ConcurrentModificationException.
                files.removeAll(filesToRemove);
            } else {
                // A fixed-size list is enough here, because this branch only reads it.
                files = Arrays.asList(StatusUtils.listFiles(statusDirectory, null));
            }
            fileList.addAll(files);
            // Sorts newest first, by descending last-modified time.
            Collections.sort(fileList, org.apache.commons.io.comparator.LastModifiedFileComparator.LASTMODIFIED_REVERSE);
            for (File file : fileList) {
                SavedFileModel savedFileModel;
                // Files are classified by extension alone: image types become 1, video types
                // become 2, and anything else, such as a .txt or extensionless file, is skipped.
                if (StatusListFragment.isImage(file.getAbsolutePath())) {
                    savedFileModel = new SavedFileModel(1, file.getAbsolutePath(), file.getName());
                } else if (StatusListFragment.isVideo(file.getAbsolutePath())) {
                    savedFileModel = new SavedFileModel(2, file.getAbsolutePath(), file.getName());
                } else {
                    continue;
                }
                statuses.add(savedFileModel);
            }
        }
        return statuses;
    }
    /**
     * Uses URLConnection's extension table, not the file contents: "x.jpg" gives "image/jpeg" and
     * true, and an unknown extension gives null and false.
     */
    public static boolean isImage(String path) {

        String mimeType = URLConnection.guessContentTypeFromName(path);
        return mimeType != null && mimeType.startsWith("image");


    }

    /**
     * Carries the mode in the arguments bundle, so it is still there when the system recreates the
     * fragment.
     */
    public static StatusListFragment newInstance(int mode) {
        Bundle bundle = new Bundle();
        bundle.putInt(modeArgKey, mode);

        StatusListFragment fragment = new StatusListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Works like isImage but tests for the "video" prefix; a null guess returns false.
     */
    public static boolean isVideo(String path) {

        String mimeType = URLConnection.guessContentTypeFromName(path);
        return mimeType != null && mimeType.startsWith("video");


    }
    @SuppressLint("WrongConstant")
    private void refreshStatuses() {
        // The list and adapter are emptied before the background load so stale items are not
        // shown. The spinner started here is stopped in onPostExecute, which also shows the empty
        // view when nothing was found.
        emptyView.setVisibility(View.GONE);
        this.swipeRefresh.setRefreshing(true);
        this.statuses.clear();
        this.adapter.refresh();
        new ListLoadTask().execute();
    }

     /**
      * Runs after every resume, including the first one after onCreateView, so the load made there
      * is always followed by a background reload.
      */
     public void onResume() {
        super.onResume();
        this.refreshStatuses();
    }

    /**
     * Creates Pictures/Status Downloader under external storage when it is absent. Returns null
     * only if it was absent and mkdirs failed.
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
     * The mode defaults to 5. The grid is first shown with the list loaded here, then onResume
     * starts the background reload that sets saved flags and the empty view.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_status, container, false);

        this.mode = this.getArguments().getInt(modeArgKey, 5);
        this.setHasOptionsMenu(true);
        this.recyclerView = v.findViewById(R.id.recyclerViewStatus);
        this.emptyView = v.findViewById(R.id.layoutEmpty);
        this.swipeRefresh = v.findViewById(R.id.swipeToRefresh);

        collectStatuses(this.mode, this.statuses);

        this.adapter = new SavedAdapter(this.getContext(), this.statuses, this.mode);
        this.recyclerView.setLayoutManager(new GridLayoutManager(this.getActivity(), 2));
        this.recyclerView.setAdapter(this.adapter);
        this.swipeRefresh.setOnRefreshListener(new ListRefreshListener());

        v.findViewById(R.id.txtBtnOpenWhatsApp).setBackgroundResource(StatusUtils.getSelectableBackground(this.getActivity()));
        v.findViewById(R.id.txtBtnOpenWhatsApp).setOnClickListener(new ListOpenWhatsAppListener());
        return v;
    }

    /**
     * Unlike in the image and video fragments, an ActionCallback notification reloads this list.
     */
    @Override
    public void onAction() {
        this.refreshStatuses();
    }

    class ListRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            StatusListFragment.this.refreshStatuses();
        }
    }

    class ListOpenWhatsAppListener implements View.OnClickListener {
        public void onClick(View v) {
            StatusUtils.openWhatsApp(StatusListFragment.this.getActivity());
        }
    }
    /**
     * Exceptions are printed and swallowed, so onPostExecute still runs with whatever had been
     * loaded.
     */
    @SuppressLint({"StaticFieldLeak"})
    class ListLoadTask extends AsyncTask<Void, Void, Void> {
        // Filled off the main thread; the adapter's list takes it over in onPostExecute.
        private final ArrayList<SavedFileModel> loaded = new ArrayList<>();

        protected Void doInBackground(Void... voids) {

            try {
                StatusUtils.loadStatusFiles(mode, loaded);
                if (mode == 5) {
                    // In mode 5, marks an entry saved when StatusUtils.statusFileExists reports
                    // its file name.
                    for (SavedFileModel status : loaded) {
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
            // The empty view appears only when the finished load produced no items, for example
            // after a failure that left loaded empty.
            emptyView.setVisibility(statuses.isEmpty() ? View.VISIBLE : View.GONE);
            adapter.refresh();
            swipeRefresh.setRefreshing(false);
        }
    }
    /**
     * Keeps files last modified no more than 86,400,000 ms (24 hours) before the cutoff, which
     * collectStatuses sets to the current time.
     */
    static class ListRecentFileFilter implements FileFilter {
        private final long cutoffMillis;

        ListRecentFileFilter(long cutoffMillis) {
            this.cutoffMillis = cutoffMillis;

        }

        public boolean accept(File file) {
            // With a cutoff of 100,000,000, a lastModified of 20,000,000 gives 80,000,000 and is
            // kept, while 10,000,000 gives 90,000,000 and is rejected. A timestamp after the
            // cutoff gives a negative difference and is kept.
            return (this.cutoffMillis - file.lastModified()) <= 86400000;

        }
    }
}
