package cylavan.status.downloadr.storage;

/***
 * General callback interface.
 */
public interface ActionCallback {
    /***
     * Invoked when a single action takes or have to take place.
     */
    void onAction();
}
