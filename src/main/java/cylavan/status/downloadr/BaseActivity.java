/*
 * Supplies shared helpers for AppCompat screens: toolbar setup, runtime permission requests with
 * an optional rationale dialog, alert dialogs, short toasts and color lookup. The most recent
 * dialog from showAlertDialog is remembered so onStop can close it. setTitle is routed to the
 * support action bar, so setupToolbar (or a theme action bar) must have run before any title call.
 */
package cylavan.status.downloadr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

public class BaseActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Holds only the most recently shown dialog; each showAlertDialog call replaces it, and onStop
     * dismisses only this one.
     */
    private androidx.appcompat.app.AlertDialog alertDialog;
    private Toolbar toolbar;

    /**
     * Must run after setContentView with a layout holding R.id.toolbar, since that toolbar becomes
     * the support action bar before its title is set.
     */
    protected void setupToolbar(String title) {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(title);

    }

    /**
     * When the platform says a rationale is due (after an earlier refusal), the request waits for
     * OK in a dialog, and Cancel just closes it with no request; otherwise the request goes out at
     * once. Either way the outcome arrives in onRequestPermissionsResult under requestCode.
     */
    protected void requestPermission(final String permission, String rationale, final int requestCode) {
        if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            showAlertDialog(getString(R.string.permission_title_rationale), rationale, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            androidx.core.app.ActivityCompat.requestPermissions(BaseActivity.this, new String[]{permission}, requestCode);
                        }
                    }, getString(R.string.label_ok), null, getString(R.string.label_cancel)
            );
        } else {
            androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }

    protected void showAlertDialog(String title, String message, final DialogInterface.OnClickListener posListener,
                                   String positive, final DialogInterface.OnClickListener negListener, String negative) {

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positive, posListener);
        builder.setNegativeButton(negative, negListener);
        // show creates and displays the dialog in one step; keeping the result lets onStop close
        // it.
        alertDialog = builder.show();
    }

    @SuppressLint("WrongConstant")
    protected void showToast(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Takes a color resource id and returns the resolved ARGB int, looked up through the
     * application context.
     */
    protected int getColorCompat(int color) {
        return androidx.core.content.ContextCompat.getColor(getApplicationContext(), color);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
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
    protected void onStop() {
        super.onStop();
        // Closes a dialog still open when the screen stops, so it is not waiting there when the
        // screen comes back.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Sets the support action bar's title, not the window's, so without setupToolbar or a
        // theme action bar getSupportActionBar returns null here.
        getSupportActionBar().setTitle(title);
    }
}
