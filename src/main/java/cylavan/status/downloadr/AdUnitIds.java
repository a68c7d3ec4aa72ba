/*
 * Holds the four ad placement ids as public mutable statics. They are read whenever an ad is
 * built, and SplashActivity's fetch can overwrite them.
 */
package cylavan.status.downloadr;

import android.app.Application;

public class AdUnitIds extends Application {
    public static String interstitialAdId1 = "YOUR_INTERSTITIAL_PLACEMENT_ID_1";
    public static String interstitialAdId2 = "YOUR_INTERSTITIAL_PLACEMENT_ID_2";
    public static String bannerAdId = "YOUR_BANNER_PLACEMENT_ID";
    public static String nativeAdId = "YOUR_NATIVE_PLACEMENT_ID";
}
