/*
 * Tilts each page around its bottom centre by an angle proportional to its position, leaving the
 * pager's normal sliding in place.
 */
package cylavan.status.downloadr.storage;

import android.view.View;

public class RotateDownTransformer extends BasePageTransformer {
    @Override
    protected boolean shouldSkipTranslation() {
        return true;
    }

    @Override
    protected void applyPageEffect(View page, float position) {
        final float height = page.getHeight();
        // The final angle is 18.75 times position; at 0.5 the page turns 9.375 degrees.
        final float rotate = -15 * position;
        page.setPivotX(page.getWidth() * 0.5f);
        page.setPivotY(height);
        page.setRotation(rotate * -1.25f);
    }
}
