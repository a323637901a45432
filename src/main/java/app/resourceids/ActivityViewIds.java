/*
 * Integer view identifiers; the one set in the static block is not inlined into callers.
 */
package app.resourceids;

public final class ActivityViewIds {

    public static final int amp_activity_eventexplorer_info;

    public static final int amp_bubble_view = 2131492965;

    static {
        amp_activity_eventexplorer_info = 2131492964;
    }
}
