package cylavan.status.downloadr;

/**
 * Declares nothing of its own, so behaviour comes entirely from the parent.
 */
public class StatusFragment extends b.i.a.c_2 {
}
