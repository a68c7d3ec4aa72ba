/*
 * Shows a list of statuses full screen in a swipeable pager, starting at a given position. Its
 * button saves the current status for type 5 or shares it for other types. The list, position and
 * type come from the launching intent or, after recreation, from the state written by
 * onSaveInstanceState. Page changes keep position current and call onPrimary on the selected
 * page's fragment and onSecondary on its neighbours through DualActionCallback. An interstitial is
 * offered on some openings, counted in HomeActivity.statusDetailsOpenCount.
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
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.util.ArrayList;

import mehdi.sakout.fancybuttons.FancyButton;
import cylavan.status.downloadr.storage.DualActionCallback;
import cylavan.status.downloadr.storage.RotateDownTransformer;
import cylavan.status.downloadr.storage.StatusUtils;

public class StatusDetails extends BaseActivity {

    private Toolbar toolbar;
    private ViewPager pager;

    private ArrayList<StatusFileModel> statuses;
    private int statusType;
    private FancyButton downloadButton;
    /**
     * Set false in onCreate unless the starting item's fileType is 2; only then does the first
     * page get onPrimary without a page change.
     */
    boolean autoPlay = true;

    private InterstitialAd interstitialAd;

    Dialog adDialog;

    /**
     * Index of the shown item, updated in onPageSelected and read by the download button and the
     * saved state.
     */
    private int position = 0;

    @SuppressLint("StaticFieldLeak")
    private void downloadStatus(final StatusFileModel status) {

        Log.d("myFilName", status.toString());

        if (StatusUtils.statusFileExists(status.fileName)) {
            StatusUtils.showToast(getApplicationContext(), "Already downloaded");
        } else {

            new AsyncTask<Void, Void, Boolean>() {

                private AlertDialog progressDialog;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    progressDialog = new dmax.dialog.SpotsDialog(StatusDetails.this, "Downloading");
                    progressDialog.setCancelable(false);

                    progressDialog.show();
                }

                @Override
                protected Boolean doInBackground(Void... voids) {
                    // The boolean from saveStatusFile picks the toast shown in onPostExecute.
                    return StatusUtils.saveStatusFile(status.filePath);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    // The toast shows at once, and the dialog closes one second later. The
                    // isShowing check keeps the dismiss from running twice; a screen destroyed by
                    // then has already lost the dialog's window.
                    new Handler().postDelayed(new DismissDialogRunnable(), 1000);

                    if (result) {
                        StatusUtils.showToast(getApplicationContext(), "Status saved");
                    } else {
                        StatusUtils.showToast(getApplicationContext(), "Failed to save");

                    }
                }

                class DismissDialogRunnable implements Runnable {

                    @Override
                    public void run() {

                        if (!isDestroyed() && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                }
            }.execute();
        }
    }

    /**
     * Moves forward only while the current index is below size minus one: with 3 items, index 2
     * stays put. An empty list gives a limit of -1, so nothing moves.
     */
    public void showNextPage() {
        if (pager != null) {

            if (pager.getCurrentItem() < statuses.size() - 1) {
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
        }
    }

    /**
     * Moves back only from index 1 or higher, so index 0 stays.
     */
    public void showPreviousPage() {
        if (pager != null) {
            if (pager.getCurrentItem() >= 1) {
                pager.setCurrentItem(pager.getCurrentItem() - 1);
            }
        }
    }

    /**
     * Covers the screen with a transparent full-size loading dialog, then loads the interstitial
     * for interstitialAdId1. An error only closes the dialog. A successful load waits 500 ms,
     * closes the dialog and shows the ad, or loads again if the ad is no longer ready.
     */
    public void showInterstitialAd() {
        adDialog = new Dialog(StatusDetails.this);
        adDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        adDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        adDialog.setContentView(R.layout.ad_loader);
        adDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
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
                // Interstitial ad failed to load
                adDialog.dismiss();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        adDialog.dismiss();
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

    /**
     * Only a connected or connecting active network counts; none at all gives false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        // FORCE_NOT_FULLSCREEN overrides FULLSCREEN, so it is cleared before the full-screen flag
        // is set.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.app_status_details);

        // The counter is shared across openings. Starting from 0, an ad is shown on the 1st, 6th
        // and 11th opening: it resets to 0 on the 5th, and the next increment makes it 1 again. A
        // screen closed within the second gets none.
        HomeActivity.statusDetailsOpenCount++;

        // The ad also needs a network at the moment of opening; an opening that reaches 1 while
        // offline gets none, yet the count still advances.
        if(HomeActivity.statusDetailsOpenCount==1 && isNetworkAvailable()){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing() || isDestroyed()) return;
                    showInterstitialAd();

                }
            }, 1000);
        }


        if(HomeActivity.statusDetailsOpenCount==5){
            HomeActivity.statusDetailsOpenCount=0;
        }



        // Saved state takes precedence over the intent after recreation. Both use the keys written
        // in onSaveInstanceState, and a missing type defaults to 5, the save path.
        if (savedInstanceState != null) {
            statuses = (ArrayList<StatusFileModel>) savedInstanceState.getSerializable("model_status");
            position = savedInstanceState.getInt("position", 0);
            statusType = savedInstanceState.getInt("status", 5);
        } else {
            statuses = (ArrayList<StatusFileModel>) getIntent().getSerializableExtra("model_status");
            position = getIntent().getIntExtra("position", 0);
            statusType = getIntent().getIntExtra("status", 5);
        }

        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        pager = findViewById(R.id.pagerStatus);
        downloadButton = findViewById(R.id.btn_download);

        try {


            // A position outside the list throws IndexOutOfBoundsException, caught at the end of
            // this block, which shows a toast and finishes.
            final StatusFileModel currentModel = statuses.get(position);

            if (currentModel.fileType != 2) {
                autoPlay = false;
            }

            final StatusPagerAdapter adapter = new StatusPagerAdapter(getSupportFragmentManager());

            pager.setAdapter(adapter);
            pager.setCurrentItem(position);
            // Posting waits until the pager has laid out, so instantiateItem returns the fragment
            // the adapter already made for position rather than a new one.
            pager.post(new Runnable() {
                @Override
                public void run() {

                    if (autoPlay) {
                        DualActionCallback fragment = (DualActionCallback) adapter.instantiateItem(pager, position);
                        if (fragment != null) {
                            fragment.onPrimary();
                        }
                    }

                }

            });


            try {
                // RotateDownTransformer is built by reflection, which needs a public no-argument
                // constructor. Any failure is only logged, and the pager keeps its default page
                // change.
                PageTransformerHolder holder = new PageTransformerHolder(RotateDownTransformer.class);
                ViewPager.PageTransformer pageTransformer = holder.pageClass.newInstance();
                // true asks the pager to draw its pages in reverse order, last to first.
                pager.setPageTransformer(true, pageTransformer);
            } catch (Exception e) {
                e.printStackTrace();
            }


            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads position at click time, so it follows the page the user has swiped to.
                    StatusFileModel model = statuses.get(position);

                    if (statusType == 5) {
                        downloadStatus(model);
                    } else {
                        StatusUtils.shareFile(StatusDetails.this, model.filePath);
                    }

                }
            });


            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int pos, float v, int i1) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageSelected(int pos) {
                    // Stored first, so the download button and saved state see the new page.
                    position = pos;
                    DualActionCallback fragment = (DualActionCallback) adapter.instantiateItem(pager, pos);
                    if (fragment != null) {
                        fragment.onPrimary();
                    }

                    // With 4 items and pos 3, page 3 gets onPrimary, page 2 gets onSecondary, and
                    // there is no page 4 to notify.
                    if (pager.getCurrentItem() < statuses.size() - 1) {
                        DualActionCallback fragment1 = (DualActionCallback) adapter.instantiateItem(pager, pos + 1);
                        if (fragment1 != null) {
                            fragment1.onSecondary();
                        }
                    }
                    if (pager.getCurrentItem() > 0) {
                        DualActionCallback fragment1 = (DualActionCallback) adapter.instantiateItem(pager, pos - 1);
                        if (fragment1 != null) {
                            fragment1.onSecondary();
                        }
                    }
                }
            });

        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();

            showToast("Something went wrong try again");

            finish();
        }

    }

    private static final class PageTransformerHolder {
        final Class<? extends ViewPager.PageTransformer> pageClass;
        final String className;

        public PageTransformerHolder(Class<? extends ViewPager.PageTransformer> pageClass) {
            this.pageClass = pageClass;
            this.className = pageClass.getSimpleName();
        }

        @Override
        public String toString() {
            return className;
        }
    }

    /**
     * Builds one StatusDetailFragment per entry of statuses on demand; as a
     * FragmentStatePagerAdapter it keeps only the saved state of pages far from the current one,
     * not their fragments.
     */
    private class StatusPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

        StatusPagerAdapter(androidx.fragment.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public androidx.fragment.app.Fragment getItem(int position) {
            return StatusDetailFragment.newInstance(statuses.get(position));
        }

        @Override
        public int getCount() {
            return statuses.size();
        }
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
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves like Back, and the call still falls through to super, whose result is
            // returned.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the three keys that onCreate reads back after recreation.
        outState.putSerializable("model_status", statuses);
        outState.putInt("position", position);
        outState.putInt("status", statusType);
        super.onSaveInstanceState(outState);
    }
}
