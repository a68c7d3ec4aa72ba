/*
 * Shows a list of saved status files as full-screen pages that the user swipes through, with one
 * button that either saves or shares the current file. The list, start index and mode come from
 * the launching intent, or from saved state after a restart, and `onSaveInstanceState` writes them
 * back under the same keys. Swiping to a page calls `onPrimary` on that page and `onSecondary` on
 * its neighbours. The `position` field is the shared current index: the page listener writes it,
 * and the button and saved state read it. A counter kept on `HomeActivity` decides on which
 * openings an interstitial ad is loaded over the screen.
 */
package cylavan.status.downloadr;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.util.ArrayList;

import dmax.dialog.SpotsDialog;
import mehdi.sakout.fancybuttons.FancyButton;

import cylavan.status.downloadr.storage.DualActionCallback;
import cylavan.status.downloadr.storage.RotateDownTransformer;
import cylavan.status.downloadr.storage.StatusUtils;

public class SavedDetails extends BaseActivity {


    private Toolbar toolbar;

    /**
     * One page per entry, read by index. An empty list makes `statuses.get(position)` in
     * `onCreate` throw `IndexOutOfBoundsException`, which ends in the error toast and `finish()`.
     */
    private ArrayList<SavedFileModel> statuses;

    /**
     * 5 puts the button in save mode; any other value makes it share. A missing extra or key also
     * gives 5.
     */
    private int statusType;

    private ViewPager viewPager;

    private FancyButton shareButton;

    private InterstitialAd interstitialAd;


    Dialog adDialog;

    /**
     * Starts true and is cleared unless the starting file's `fileType` is 2; only when it stays
     * true does the posted runnable in `onCreate` call `onPrimary` on the first page.
     */
    boolean startPlayback = true;

    /**
     * Index of the selected page, kept in step with the pager by `onPageSelected`, so a click or a
     * restart uses the page currently on screen.
     */
    private int position = 0;

    @SuppressLint("StaticFieldLeak")
    private void saveStatus(SavedFileModel file) {

        Log.d("myFilName", file.toString());
        if (StatusUtils.statusFileExists(file.fileName)) {
            StatusUtils.showToast(getApplicationContext(), "Already downloaded");
        } else {
            new AsyncTask<Void, Void, Boolean>() {
                private AlertDialog progressDialog;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    progressDialog = new SpotsDialog(SavedDetails.this, "Downloading");
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }

                @Override
                protected Boolean doInBackground(Void... voids) {
                    // Its boolean picks the toast text in `onPostExecute`, where true means the
                    // copy succeeded.
                    return StatusUtils.saveStatusFile(file.filePath);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);

                    String msg;

                    // Delayed dismiss
                    class DismissRunnable implements Runnable {
                        @Override
                        public void run() {
                            if (!isDestroyed() && progressDialog.isShowing()) progressDialog.dismiss();
                        }
                    }

                    // The toast appears at once, but the dialog stays up for one more second. The
                    // checks keep the dismiss harmless if the dialog, or the destroyed screen's
                    // window that held it, is already gone.
                    new Handler().postDelayed(new DismissRunnable(), 1000);

                    if (result) {
                        msg = "Status saved";
                    } else {
                        msg = "Failed to save";
                    }

                    StatusUtils.showToast(getApplicationContext(), msg);
                }
            }.execute();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The force-not-fullscreen flag is cleared and the fullscreen flag is set before the
        // layout is inflated, so the pages are drawn without the status bar.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.details_share);

        // A counter kept on HomeActivity across openings. The ad is tried on count 1, and count 5
        // resets it to 0. Worked example: openings 1 to 5 give counts 1 to 5, so the ad comes on
        // openings 1, 6, 11 and so on. When offline on a count-1 opening, or closed within the
        // second, that cycle gets no ad.
        HomeActivity.savedDetailsOpenCount++;

        if (HomeActivity.savedDetailsOpenCount == 1 && isNetworkAvailable()) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A dialog shown for a window that is going away would fail, so a screen
                    // closed during the delay gets no ad.
                    if (isFinishing() || isDestroyed()) return;
                    showAd();
                }
            }, 1000);
        }
        if (HomeActivity.savedDetailsOpenCount == 5) {
            HomeActivity.savedDetailsOpenCount = 0;
        }

        // Saved state wins over the intent. For example, a screen opened at index 2 and swiped to
        // index 4 comes back at 4 after a rotation, not at the intent's 2.
        if (savedInstanceState != null) {
            statuses = (ArrayList<SavedFileModel>) savedInstanceState.getSerializable("model_saved");
            position = savedInstanceState.getInt("position", 0);
            statusType = savedInstanceState.getInt("status", 5);
        } else {
            statuses = (ArrayList<SavedFileModel>) getIntent().getSerializableExtra("model_saved");
            position = getIntent().getIntExtra("position", 0);
            statusType = getIntent().getIntExtra("status", 5);
        }

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        viewPager = findViewById(R.id.pagerStatus);

        shareButton = findViewById(R.id.btn_share);


        try {
            // This lookup also validates `position`. With three files, index 3 throws here and
            // goes to the catch at the end.
            final SavedFileModel currentFile = statuses.get(position);

            if (currentFile.fileType != 2) {
                startPlayback = false;
            }

            final DetailsPagerAdapter adapter = new DetailsPagerAdapter(getSupportFragmentManager());

            viewPager.setAdapter(adapter);
            // The page listener is added further down, so selecting the starting page here fires
            // no `onPageSelected`. The posted runnable below makes up for that on the first page.
            viewPager.setCurrentItem(position);

            // Posting defers the work until the pager has run its pending layout.
            // `instantiateItem` then hands back the fragment already made for that index. The cast
            // requires every page fragment to implement `DualActionCallback`.
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    if (startPlayback) {
                        DualActionCallback dualActionCallback = (DualActionCallback) adapter.instantiateItem(viewPager, position);

                        if (dualActionCallback != null) {
                            dualActionCallback.onPrimary();
                        }
                    }
                }
            });


            try {
                // The transformer is built by reflection from its class, which needs an accessible
                // no-argument constructor. Any failure is only printed, and the pager keeps its
                // default page animation.
                PageTransformerHolder holder = new PageTransformerHolder(RotateDownTransformer.class);
                ViewPager.PageTransformer transformer = holder.transformerClass.newInstance();
                viewPager.setPageTransformer(true, transformer);
            } catch (Exception e) {
                e.printStackTrace();
            }

            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // `position` is read at click time rather than captured, so the action applies
                    // to whichever page is selected then.
                    SavedFileModel fileModel = statuses.get(position);

                    if (statusType == 5) {
                        saveStatus(fileModel);
                    } else {
                        StatusUtils.shareFile(SavedDetails.this, fileModel.filePath);
                    }

                }
            });

            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i2) {

                }

                @Override
                public void onPageSelected(int i) {
                    position = i;


                    // The new page gets `onPrimary` and each existing neighbour gets
                    // `onSecondary`. With four files and page 3 selected, only page 2 is a
                    // neighbour, because the first bound check fails for index 4.
                    final DualActionCallback actionCallback = (DualActionCallback) adapter.instantiateItem(viewPager, i);

                    if (actionCallback != null) {
                        actionCallback.onPrimary();
                    }

                    if (viewPager.getCurrentItem() < statuses.size() - 1) {

                        final DualActionCallback actionCallback1 = (DualActionCallback) adapter.instantiateItem(viewPager, i + 1);

                        if (actionCallback1 != null) {
                            actionCallback1.onSecondary();
                        }
                    }

                    if (viewPager.getCurrentItem() > 0) {
                        final DualActionCallback actionCallback1 = (DualActionCallback) adapter.instantiateItem(viewPager, i - 1);

                        if (actionCallback1 != null) {
                            actionCallback1.onSecondary();
                        }
                    }

                }

                @Override
                public void onPageScrollStateChanged(int i) {


                }
            });

        } catch (IndexOutOfBoundsException ex) {
            ex.printStackTrace();
            showToast("Something went wrong try again");
            finish();
        }
    }

    /**
     * Moves one page forward and stops at the last one: with five files and index 4 showing,
     * nothing happens. The move goes through the pager, so the page listener updates `position`
     * and runs the callbacks as it does for a swipe.
     */
    public void nextPage() {
        if (viewPager != null) {
            if (viewPager.getCurrentItem() < statuses.size() - 1) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            }
        }
    }

    /**
     * Mirrors `nextPage` and stops at index 0.
     */
    public void previousPage() {
        if (viewPager != null) {
            if (viewPager.getCurrentItem() >= 1) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
            }
        }
    }


    /**
     * A transparent full-screen loader dialog covers the screen while the interstitial for
     * `AdUnitIds.interstitialAdId1` loads. On an error the loader is only dismissed. On load,
     * after half a second, the loader is dismissed and the ad is shown if it still reports loaded;
     * otherwise the load starts over.
     */
    public void showAd() {
        adDialog = new Dialog(this);
        adDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        adDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        adDialog.setContentView(R.layout.ad_loader);
        adDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        adDialog.show();

        interstitialAd = new InterstitialAd(this, AdUnitIds.interstitialAdId1);

        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {
                adDialog.dismiss();
            }

            @Override
            public void onAdLoaded(final Ad ad) {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adDialog.dismiss();
                        if (interstitialAd.isAdLoaded())
                            interstitialAd.show();
                        else
                            interstitialAd.loadAd();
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

    /**
     * A network that is still connecting also counts as available, which is enough to try loading
     * the ad.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) this
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null otherwise check if we are connected
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        // Passes straight through to the superclass with no change.
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        // Passes straight through to the superclass with no change.
        return super.onCreateView(name, context, attrs);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts like the back key. The item still goes to the superclass,
        // whose result is returned.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Pairs a page-transformer class with its simple name, which `toString` returns.
     */
    private static final class PageTransformerHolder {
        final String transformerName;
        final Class<? extends ViewPager.PageTransformer> transformerClass;

        public PageTransformerHolder(Class<? extends ViewPager.PageTransformer> transformerClass) {
            this.transformerClass = transformerClass;
            this.transformerName = transformerClass.getSimpleName();
        }

        @Override
        public String toString() {
            return transformerName;
        }
    }

    /**
     * The page count is read from `statuses` on each call. `getItem` builds a new fragment from
     * the model at the given index whenever the pager needs one, because the state adapter can
     * destroy fragments that are off screen.
     */
    private class DetailsPagerAdapter extends FragmentStatePagerAdapter {

        DetailsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return statuses.size();
        }

        @Override
        public Fragment getItem(int position) {
            return SavedDetailFragment.newInstance(statuses.get(position));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Uses the same keys that `onCreate` reads back. The list goes in as a serializable, so
        // `SavedFileModel` entries must be serializable for the state to be saved.
        outState.putSerializable("model_saved", statuses);
        outState.putInt("position", position);
        outState.putInt("status", statusType);
        super.onSaveInstanceState(outState);
    }


}
