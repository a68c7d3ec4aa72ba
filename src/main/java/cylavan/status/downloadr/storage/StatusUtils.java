/*
 * Finds, lists, saves, shares and deletes status images and videos. loadStatusFiles reads either
 * the WhatsApp statuses folder or the app's saved folder into SavedFileModel items, newest first.
 * Saving copies into the saved folder, whose file names are then used to hide already-saved
 * statuses. The class holds static state across calls: the last source folder, a share debounce
 * flag and the current toast.
 */
package cylavan.status.downloadr.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cylavan.status.downloadr.R;
import cylavan.status.downloadr.SavedFileModel;

/***
 * To get status directory location.
 */
public final class StatusUtils {

    /**
     * Overwritten by every loadStatusFiles call with the folder it last read.
     */
    static File sourceDir;
    /**
     * Accepts a file when it was modified at most one day before startTime. The cutoff is fixed
     * once per listing. With startTime 100,000,000 ms, files modified at 13,600,000 ms or later
     * pass.
     */
    static class RecentFileFilter implements FileFilter {
        private final long startTime;

        RecentFileFilter(long startTime) {
            this.startTime = startTime;
        }

        @Override
        public boolean accept(File file) {
            // Accept files modified within the last 24 hours
            return ((startTime - file.lastModified()) <= 86400000L);
        }
    }

    static class ShareFlagResetter implements Runnable {
        @Override
        public void run() {
            // Re-enables shareFile after the debounce delay.
            shareInProgress = false;
        }
    }

    /***
     * Get selectable background resource.
     *
     * @return ?attr/selectableItemBackground
     */
    public static int getSelectableBackground(Context context) {
        // Resolves the attribute against the context's theme. A missing attribute yields 0. The
        // array must be recycled only after reading.
        TypedArray typedArray = context.obtainStyledAttributes(new int[]{R.attr.selectableItemBackground});
        int backgroundResId = typedArray.getResourceId(0, 0);
        typedArray.recycle();
        return backgroundResId;
    }

    /***
     * Read status files and write file models to the list provided as 2 parameter by assigning right type to it.
     *
     * @param tab           tab index; 5 reads recent WhatsApp statuses
     * @param fileModelList {@link ArrayList<SavedFileModel>}
     */
    public static void loadStatusFiles(int tab, ArrayList<SavedFileModel> fileModelList) {

        // Cleared first so the list holds only this call's results and stays empty on any early
        // return.
        fileModelList.clear();
        // Tab 5 reads WhatsApp statuses; any other value reads the saved folder.
        if (tab == 5) {
            try {
                sourceDir = getWhatsAppStatusesDir();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        } else {
            sourceDir = getStatusDirectory();
        }
        // getStatusDirectory can return null when it cannot create the folder; the WhatsApp folder
        // may simply not exist.
        if (sourceDir != null && sourceDir.exists()) {
            if (sourceDir.isDirectory()) {
                File[] savedFiles;
                List<File> allFiles;
                if (tab == 5) {
                    // Wrapped in an ArrayList because the fixed-size list from Arrays.asList would
                    // reject the removeAll below.
                    allFiles = new ArrayList<>(Arrays.asList(listFiles(sourceDir, new RecentFileFilter(System.currentTimeMillis()))));
                    // To remove files which already in saved directory
                    savedFiles = listFiles(getStatusDirectory(), null);
                    // Matches by file name only, so a status already copied into the saved folder
                    // under the same name is hidden.
                    ArrayList<File> fileToRemove = new ArrayList<>();
                    for (File statusFile : allFiles) {
                        for (File savedFile : savedFiles) {
                            if (statusFile.getName().equals(savedFile.getName())) {
                                fileToRemove.add(statusFile);
                            }
                        }
                    }
                    allFiles.removeAll(fileToRemove);
                } else {
                    // Fixed-size list is fine here since it is only read.
                    allFiles = Arrays.asList(listFiles(sourceDir, null));
                }
                ArrayList<File> allFilesList = new ArrayList<>();
                allFilesList.addAll(allFiles);
                // Sorts newest first by last-modified time.
                Collections.sort(allFilesList, org.apache.commons.io.comparator.LastModifiedFileComparator.LASTMODIFIED_REVERSE);
                SavedFileModel fileModel;
                for (File file : allFilesList) {
                    // Type is guessed from the file extension. Type 1 is image and type 2 is
                    // video. Files matching neither are skipped.
                    if (isImageFile(file.getAbsolutePath())) {
                        fileModel = new SavedFileModel(1,
                                file.getAbsolutePath(), file.getName());
                        fileModelList.add(fileModel);
                    } else if (isVideoFile(file.getAbsolutePath())) {
                        fileModel = new SavedFileModel(2,
                                file.getAbsolutePath(), file.getName());
                        fileModelList.add(fileModel);
                    }
                }
            }
        }
    }

    /***
     * The files of a folder that the filter accepts (all when it is null); none when the folder is
     * null, as when it could not be created, or cannot be listed.
     */
    public static File[] listFiles(File dir, FileFilter filter) {
        // File.listFiles returns null for a non-directory or an I/O error; that becomes an empty
        // array so callers can loop without checks.
        File[] files = dir == null ? null : dir.listFiles(filter);
        return files != null ? files : new File[0];
    }

    /**************************** SHARE *******************************/
    private static boolean shareInProgress;
    /**
     * Kept so showToast can cancel the previous message before showing a new one.
     */
    private static Toast currentToast;

    /***
     * To share {@link SavedFileModel}.
     *
     * @param context
     * @param path    File.getAbsolutePath
     */
    @SuppressLint("WrongConstant")
    public static void shareFile(Context context, String path) {
        // Taps within one second of a share are ignored. The flag is reset by the timer whether or
        // not the chooser opens.
        if (!shareInProgress) {
            shareInProgress = true;
            // Handler() binds to the calling thread's Looper, so this must run on a thread that
            // has one, such as the main thread.
            new Handler().postDelayed(new ShareFlagResetter(), 1000L);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            String mimeType = "*/*";
            if (isVideoFile(path))
                mimeType = "video/*";
            else
                mimeType = "image/*";
            shareIntent.setType(mimeType);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "WhatsApp Status Downloader");
            shareIntent.putExtra(Intent.EXTRA_TITLE, "Status Downloader App ");

            File file = new File(path);
            Uri uri = Uri.fromFile(file);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                // If starting the chooser throws, the user gets a toast instead of a crash.
                context.startActivity(Intent.createChooser(shareIntent, "Choose one..."));
            } catch (Exception e) {
                showToast(context, "Not any app to handle this action");
            }
        }
    }

    public static boolean clearStatusFolder() {
        try {
            // Empties the saved folder but keeps the folder itself. Any exception gives false.
            org.apache.commons.io.FileUtils.cleanDirectory(getStatusDirectory());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean saveStatusFile(String filePath) {
        try {
            // The copy keeps the original file name, which is what loadStatusFiles compares
            // against.
            org.apache.commons.io.FileUtils.copyFileToDirectory(new File(filePath), getStatusDirectory());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /***
     * To get status destination directory for image and videos to move on.
     *
     * @return /storage/emulated/0/Pictures/Status Downloader/
     */
    public static File getStatusDirectory() {
        File statusDir = new File(Environment.getExternalStorageDirectory() + File.separator +
                "Pictures" +
                File.separator +
                "Status Downloader" + File.separator);

        // Returns the folder when it exists or can be created with its parents, and null
        // otherwise.
        if (statusDir.exists() || statusDir.isDirectory() || statusDir.mkdirs()) {
            return statusDir;
        }
        return null;
    }

    /**************************** MISC *******************************/

    /***
     * To open WhatsApp.
     */
    public static void openWhatsApp(Context context) {
        try {
            // Any failure to resolve or start the launcher lands in the catch, which shows the
            // install hint.
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.whatsapp");
            context.startActivity(launchIntent);
        } catch (Exception e) {
            e.printStackTrace();
            showToast(context, "Install WhatsApp first");
        }
    }

    /***
     * Helper method to show a {@link Toast}
     *
     * @param context {@link Context} to show the toast with
     * @param message text to show
     */
    @SuppressLint("WrongConstant")
    public static void showToast(Context context, String message) {

        // Cancelling first means at most one toast from this class is visible and messages do not
        // queue.
        if (currentToast != null) {
            currentToast.cancel();
        }
        currentToast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        currentToast.show();
    }

    /***
     * To delete file from system Given a path in form of {@link File#getAbsolutePath()}.
     *
     * @param path {@link File#getAbsolutePath()}
     * @return <b>true</b> File is deleted <br/><b>False</b> there is some exception
     */
    public static boolean deleteFile(String path) {
        try {
            File f = new File(path);
            if (f.exists()) {
                // Returns the result of delete. An absent file counts as success below.
                return f.delete();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /***
     * To get the path of WhatsApp Statuses Directory.
     *
     * @return /storage/emulated/0/WhatsApp/Media/.Statuses
     */
    public static File getWhatsAppStatusesDir() {
        // Existence is not checked here; loadStatusFiles checks before reading.
        return new File(Environment.getExternalStorageDirectory() + File.separator +
                "WhatsApp" + File.separator +
                "Media" + File.separator +
                ".Statuses");
    }


    public static boolean statusFileExists(String fileName) {
        try {
            // Looks the name up in the saved folder.
            File file = new File(getStatusDirectory() + File.separator + fileName);
            Log.d("myFile", file.getAbsolutePath());
            return file.exists();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The guess uses only the name's extension, not the content. An unknown extension gives null
     * and so false.
     */
    public static boolean isImageFile(String path) {
        String mimeType = URLConnection.guessContentTypeFromName(path);
        return mimeType != null && mimeType.startsWith("image");
    }

    public static boolean isVideoFile(String path) {
        // Same extension-based guess as isImageFile, matching the video type.
        String mimeType = URLConnection.guessContentTypeFromName(path);
        return mimeType != null && mimeType.startsWith("video");
    }
}
