package cylavan.status.downloadr.storage;

import android.content.Context;
import android.content.SharedPreferences;

/***
 * Utility class for handling shared preferences for the app.
 */
public class AppPreferences {

    /**
     * Static and shared by all instances, so the "app_pref" file is opened once with the first
     * context given.
     */
    private static SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public AppPreferences(Context context) {
        if (prefs == null)
            prefs = context.getSharedPreferences("app_pref", Context.MODE_PRIVATE);
    }

    /***
     * Write boolean value identified by given key.
     *
     * It uses {@link SharedPreferences.Editor#commit()}
     *
     * @param key preference key
     * @param value
     */
    public void saveBoolean(String key, boolean value) {
        // commit() writes synchronously, so the value is on disk before this returns.
        editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /***
     * To check if How To {@link android.app.Dialog} is shown or not.
     */
    public boolean isHowToShown() {
        return prefs.getBoolean("dialog_how_to", false);
    }

    /***
     * To read a bool flag from preferences.
     */
    public boolean readFlag(String key) {
        // A key that was never written reads as false.
        return prefs.getBoolean(key, false);
    }

    /***
     * To mark How To shown.
     */
    public void markHowToShown() {
        editor = prefs.edit();
        editor.putBoolean("dialog_how_to", true);
        editor.commit();
    }
}
