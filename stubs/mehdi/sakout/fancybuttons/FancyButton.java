package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Stand-in for the FancyButton library, which no registry serves: a plain button whose text the
 * layout sets with android:text.
 */
public class FancyButton extends Button {

    /**
     * Only this two-argument constructor exists, and none of the library's fb_ attributes for
     * text, colours or icons are read, unlike the library's own view, which is a LinearLayout.
     */
    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
