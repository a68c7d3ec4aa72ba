package cylavan.status.downloadr.storage;

/***
 * General purpose callback interface for handing events.
 */
public interface DualActionCallback {

    /***
     * Invoked when a primary action takes place.
     */
    void onPrimary();

    /***
     * Invoked when a secondary action takes place.
     */
    void onSecondary();
}
