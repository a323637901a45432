package callbacks;

/**
 * Owner of a recorder; a recorder without one does not start.
 */
public interface RecordCallback {
}
