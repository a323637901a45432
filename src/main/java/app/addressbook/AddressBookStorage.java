package app.addressbook;

import app.profile2.ReferencedResource;

import app.util2.SortedObjectList;

/**
 * Storage that reads the Android Address Book.
 */
public abstract class AddressBookStorage {
    /*
     * READ CONTACTS
     */

    public abstract SortedObjectList loadContacts();

    /*
     * READ PICTURE
     */

    public abstract ReferencedResource loadPicture(long ref);

    /*
     * UTILITY METHODS
     */

    final String stripQuotes(String name) {
        // Returns null for null; names shorter than 3 chars, e.g. "Jo", are returned as they are.
        if ((name != null) && (name.length() >= 3)) {
            String chars = "'`\u2018\u201C\u201D\u201E\u2018\u2019<>\u00AB\u00BB\u2039\u203A";
            // Both ends must be in the set, but they need not form a pair: "<Bob»" becomes "Bob",
            // and "'Al'" becomes "Al". Only one layer is removed.
            if ((chars.indexOf(name.charAt(0)) >= 0)
                    && (chars.indexOf(name.charAt(name.length() - 1)) >= 0))
                name = name.substring(1, name.length() - 1);
        }
        return name;
    }
}
