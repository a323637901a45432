/*
 * Pairs a name with a long value and offers three comparators: by value ascending, by value
 * descending, and by name. Value comparison also accepts DelayMillis objects, and name comparison
 * accepts bare Strings, so a sorted list of entries can be searched with a plain key. Each
 * comparator is built on first request and then kept in a static field.
 */
package app.util2;

import app.core.BaseComparator;

public class SortableEntry {

    public SortableEntry(String name, long value) {
        this.name = name;
        this.value = value;
    }

    public final long getValue() {
        return value;
    }

    public final String getName() {
        return name;
    }

    /**
     * Changing the value while the entry sits in a list sorted by value leaves that list out of
     * order.
     */
    public final void setValue(long value) {
        this.value = value;
    }
    /**
     * Protected, so subclasses can rename an entry, while value changes only through setValue.
     */
    protected String name;
    private long value;

    /**
     * Reads a long from a SortableEntry or a DelayMillis; null or any other type counts as 0.
     * Example: an entry with value 5 compared against null gives Long.compare(5, 0), which is 1.
     */
    static int compareValues(Object x, Object y) {
        long lx = 0;
        if (x != null) {
            if (x instanceof SortableEntry) {
                lx = ((SortableEntry)x).value;
            } else if (x instanceof DelayMillis) {
                lx = ((DelayMillis) x).get();
            }
        }
        long ly = 0;
        if (y != null) {
            if (y instanceof SortableEntry) {
                ly = ((SortableEntry)y).value;
            } else if (y instanceof DelayMillis) {
                ly = ((DelayMillis) y).get();
            }
        }
        return Long.compare(lx, ly);
    }

    private static BaseComparator valueComparator;
    public static BaseComparator getValueComparator() {
        BaseComparator temp = valueComparator;
        if(temp == null){
            temp = new BaseComparator(){
                @Override
                public final int compare(Object x, Object y) {
                    return SortableEntry.compareValues(x, y);
                }
            };
            valueComparator = temp;
        }
        return temp;
    }

    private static BaseComparator reverseComparator;
    public static BaseComparator getReverseComparator() {
        BaseComparator temp = reverseComparator;
        if(temp == null){
            temp = new BaseComparator(){
                @Override
                public final int compare(Object x, Object y) {
                    // The arguments are swapped, so higher values sort first.
                    return SortableEntry.compareValues(y, x);
                }
            };
            reverseComparator = temp;
        }
        return temp;
    }

    private static BaseComparator nameComparator;
    public static BaseComparator getNameComparator() {
        BaseComparator temp = nameComparator;
        if(temp == null){
            temp = new BaseComparator(){
                @Override
                public final int compare(Object x, Object y) {
                    // A null argument, a null name or an object of another type is read as the
                    // empty string, so it sorts with empty names.
                    String sx = null;
                    if (x != null) {
                        if (x instanceof SortableEntry) {
                            sx = ((SortableEntry)x).name;
                        } else if (x instanceof String) {
                            sx = ((String)x);
                        }
                    }
                    String sy = null;
                    if (y != null) {
                        if (y instanceof SortableEntry) {
                            sy = ((SortableEntry)y).name;
                        } else if (y instanceof String) {
                            sy = (String)y;
                        }
                    }
                    return StringUtils.compareCharSequences((sx != null ? sx : ""), (sy != null ? sy : ""));
                }
            };
            nameComparator = temp;
        }
        return temp;
    }
}
