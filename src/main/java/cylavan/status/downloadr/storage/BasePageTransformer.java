/*
 * Positions ViewPager pages by resetting each page, then applying a subclass effect, then an
 * optional extra step. Subclasses supply the effect and choose whether to keep the base horizontal
 * offset and fading.
 */
package cylavan.status.downloadr.storage;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Base class for page transforms used by {@link ViewPager}.
 */
public abstract class BasePageTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View view, float position) {
        // Runs first so that rotation, scale and pivot left over from earlier frames are cleared
        // before the effect sets its own values; the effect can then override the zero pivots set
        // here.
        applyBaseTransform(view, position);
        applyPageEffect(view, position);
        applyExtraTransform(view, position);
    }

    protected abstract void applyPageEffect(View page, float position);

    protected boolean isFadeEnabled() {
        return true;
    }

    protected abstract boolean shouldSkipTranslation();

    protected void applyExtraTransform(View page, float position) {
    }

    protected void applyBaseTransform(View page, float position) {
        int width = page.getWidth();

        page.setRotationX(0);
        page.setRotationY(0);
        page.setRotation(0);
        page.setScaleX(1);
        page.setScaleY(1);
        page.setPivotX(0);
        page.setPivotY(0);
        page.setTranslationY(0);
        // Offsetting by minus width times position counters the pager's side-by-side placement, so
        // every page is drawn at the same spot.
        page.setTranslationX(shouldSkipTranslation() ? 0 : -width * position);

        if (isFadeEnabled()) {
            // A page is visible only strictly inside -1 to 1. At exactly -1 or 1 it is fully off
            // screen and gets alpha 0.
            page.setAlpha(position > -1f && position < 1f ? 1f : 0f);
        } else {
            page.setAlpha(1f);
        }
    }
}
