/*
 * Declares an empty Fragment subclass with no members of its own.
 */
package cylavan.status.downloadr;

public class StatusFragment extends androidx.fragment.app.Fragment {
}
