/*
 * Source of contact entries, each labelled and retrievable by timestamp.
 */
package app.contacts;

import app.profile2.ReferencedResource;
import app.util2.SortedObjectList;

public interface ContactSource {
    String getLabel();
    ReferencedResource getEntry(long timestamp);
    SortedObjectList getEntries();
}
