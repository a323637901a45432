/*
 * Holds an optional id and label, where id -1 means nothing is set. clear resets both, and
 * copyFrom ignores a null source.
 */
package app.chat;

public final class PendingTarget {
    private String label;
    /**
     * -1 marks that no target is set, which hasId checks.
     */
    private int id = -1;

    public final void clear() {
        this.id = -1;
        this.label = null;
    }

    public final void set(int id, String label) {
        this.id = id;
        this.label = label;
    }

    public final void copyFrom(PendingTarget other) {
        if (other != null) {
            this.id = other.id;
            this.label = other.label;
        }
    }

    public final int getId() {
        return this.id;
    }

    public final String getLabel() {
        return this.label;
    }

    public final boolean hasId() {
        return this.id != -1;
    }
}
