package app.util2;

import app.core.BaseComparator;

/**
 * Mutable int box: a count, a lock object, a menu item id or a list position.
 */
public class Counter {
    protected int value;

    private static BaseComparator comparator;

    public Counter() {
    }

    public Counter(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    public final void increment() {
        value++;
    }

    /**
     * Orders Counter values ascending.
     */
    public static BaseComparator getComparator() {
        BaseComparator temp = comparator;
        if (temp == null) {
            temp = new BaseComparator() {
                @Override
                public int compare(Object a, Object b) {
                    return Integer.compare(((Counter) a).value, ((Counter) b).value);
                }
            };
            comparator = temp;
        }
        return temp;
    }
}
