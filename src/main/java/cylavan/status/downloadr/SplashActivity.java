/*
 * Runs the startup screen. With a network, it registers the device id with a server on the first
 * launches and fetches ad placement ids into AdUnitIds, then opens HomeActivity two seconds after
 * the fetch ends. Without one, it shows a dialog that cannot be cancelled and whose only button
 * finishes the activity. Both tasks start with execute, which runs AsyncTasks one at a time, so
 * the fetch begins only after any registration request returns.
 */
package cylavan.status.downloadr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.WindowManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Serves both as the preference key of the registration counter and as the app_id value sent
     * to the server.
     */
    String prefKey = "YOUR_APP_ID";
    SharedPreferences prefs;
    int launchCount;
    String androidId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        androidId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        if (isNetworkAvailable()) {
            // The counter rises only when a registration task completes. From 0, the first launch
            // registers (0 to 1) and the second registers again (1 to 2); from the third launch
            // on, no request is sent.
            if (prefs.getInt(prefKey, 0) <= 1) {
                new RegisterDeviceTask().execute();
            }
            new FetchAdIdsTask().execute("");

        }else{
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(SplashActivity.this);
            builder.setTitle("No internet Connection");
            builder.setMessage("Please turn on internet connection to continue");
            builder.setCancelable(false);
            // With no network the screen never moves on, and since back-press cancel is off, this
            // button is the only way out.
            builder.setNegativeButton("close", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            androidx.appcompat.app.AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private class RegisterDeviceTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // The device id and prefKey travel as query parameters; the response is not read.
            String registerUrl = "http://api.example/GCM/gcm.php?&" + "regID=" + androidId + "&app_id=" + prefKey;
            UrlDownloader urlHandler = new UrlDownloader();
            urlHandler.download(registerUrl);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs once doInBackground returns, whatever the server replied, and rereads the
            // stored value rather than reusing the one checked in onCreate.
            launchCount = prefs.getInt(prefKey, 0) + 1;
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt(prefKey, launchCount);
            edit.apply();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class FetchAdIdsTask extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... urls) {
            try {
                UrlDownloader urlDownloader = new UrlDownloader();
                // Expects a JSON object whose Ads_id array holds one object with the four
                // placement keys; only element 0 is read.
                String response = urlDownloader.download("http://api.example/Ads_id/6_status_downloader.php");
                if (response != null) {
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(response);
                        JSONArray jsonArray = jsonObject.getJSONArray("Ads_id");
                        jsonObject = jsonArray.getJSONObject(0);

                        // Each getString throws on a missing key and the catch below swallows it,
                        // so earlier assignments stay: without fb_native, both interstitial ids
                        // change while the native and banner ids keep their old values.
                        AdUnitIds.interstitialAdId1 = jsonObject.getString("fb_big1");
                        AdUnitIds.interstitialAdId2 = jsonObject.getString("fb_big2");
                        AdUnitIds.nativeAdId = jsonObject.getString("fb_native");
                        AdUnitIds.bannerAdId = jsonObject.getString("fb_banner");

                    } catch (JSONException e) {
                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returns null in every case, so onPostExecute runs even after a failed fetch and
            // navigation still happens.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // The delay keeps the splash visible for two seconds after the fetch, and finish takes
            // it off the back stack, so Back from HomeActivity does not return here.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    Intent i = new Intent(SplashActivity.this, HomeActivity.class);
                    startActivity(i);
                    finish();
                }
            }, 2000);
        }

    }

    /**
     * A connected or still-connecting active network counts as available; no active network gives
     * false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }
}
