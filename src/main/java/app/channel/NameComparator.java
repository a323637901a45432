/*
 * Singleton comparator that orders ChannelUsers by name, ignoring case. A String on either side is
 * taken as the name itself, so a sorted list can be searched by a bare name, while null or any
 * other object counts as the empty name.
 */
package app.channel;

import app.contacts.model.ChannelUser;
import app.core.BaseComparator;

public final class NameComparator extends BaseComparator {
    public static final NameComparator INSTANCE = new NameComparator();

    private NameComparator() {
    }

    @Override
    public final int compare(Object obj, Object other) {
        String str = "";
        String first = str;
        if (obj != null) {
            if (obj instanceof ChannelUser) {
                String name = ((ChannelUser) obj).getName();
                if (name == null) {
                    name = str;
                }
                first = name;
            } else if (obj instanceof String) {
                first = (String) obj;
            } else {
                first = str;
            }
        }
        if (other != null) {
            if (other instanceof ChannelUser) {
                String otherName = ((ChannelUser) other).getName();
                if (otherName != null) {
                    str = otherName;
                }
            } else if (other instanceof String) {
                str = (String) other;
            }
        }
        // Case is ignored, so "alice" sorts before "Bob" and "BOB" equals "bob".
        return first.compareToIgnoreCase(str);
    }
}
