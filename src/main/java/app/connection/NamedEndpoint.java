/*
 * Gives endpoints a listener, a string key and an alias. It also provides a shared comparator that
 * orders endpoints by key, so sorted lists of them can be searched with either an endpoint or a
 * bare key string.
 */
package app.connection;

import app.core.BaseComparator;

public class NamedEndpoint {
    protected StreamListener listener;
    protected String key;
    protected String alias;
    /**
     * Each argument is reduced to a key: an endpoint's key, a String itself, or null for anything
     * else. Nulls sort first. For example, compare(null, "b") returns -1, compare("b", null)
     * returns 1, and an endpoint keyed "a" against "b" returns a negative value.
     */
    protected static BaseComparator COMPARATOR = new BaseComparator() {
        @Override
        public final int compare(Object left, Object right) {
            String l = null;
            if (left != null) {
                l = left instanceof NamedEndpoint
                        ? ((NamedEndpoint) left).key
                        : left instanceof String ? (String) left : null;
            }
            String r = null;
            if (right != null) {
                r = right instanceof NamedEndpoint ? ((NamedEndpoint) right).key
                        : right instanceof String ? (String) right : null;
            }
            if (l == r) {
                return 0;
            }
            if (l != null && r != null) {
                return l.compareTo(r);
            }
            return l == null ? -1 : 1;
        }
    };

    public NamedEndpoint(StreamListener owner, String name, String extra) {
        this.listener = owner;
        this.key = name;
        this.alias = extra;
    }
}
