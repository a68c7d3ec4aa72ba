/*
 * The context is passed on, but the placement id and size are ignored and loadAd does nothing,
 * whereas the SDK's banner fetches and shows an ad.
 */
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the ad service's SDK, which is not rebuilt here: a banner view that stays empty,
 * since every load answers no fill.
 */
public class AdView extends FrameLayout {

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void loadAd() {
    }
}
