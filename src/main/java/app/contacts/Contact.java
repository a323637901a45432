/*
 * Models one address-book contact as a label, alias and phone lists, and a list of names each
 * paired with a time, and merges server-side name lookups into the contacts read from the address
 * book. mergeContacts reads the provider's entries and sends all their phones and aliases in one
 * FindUsernameRequest. It then folds each returned contact's timed names into the provider contact
 * whose normalised phone or alias matches. The timed-name list is kept in one of two orders,
 * switched lazily through the sorted flag: name order for lookups and inserts, and newest first
 * for getLatestName. Every method that reorders or changes that list does so while holding the
 * contact's monitor.
 */
package app.contacts;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.addressbook.AddressBookProvider;
import app.chat.FindUsernameRequest;
import app.chat.SessionManager;
import app.core.BaseComparator;
import app.core2.ArrayList2;
import app.core2.ImageUtils;
import app.core2.ObjectMap;
import app.util2.ListUtils;
import app.util2.SortedObjectList;
import app.util2.StringUtils;

import com.seldezo.ui.ShareHelper2;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Hashtable;

public final class Contact implements DisplayInfo {
    /**
     * Aliases in insertion order, null until the first non-empty alias is added; the first entry
     * is what getLabel returns.
     */
    @Nullable
    private ArrayList2 aliases;

    /**
     * Phones in insertion order, null until the first non-empty phone is added; the first entry is
     * what getDescription returns.
     */
    @Nullable
    private ArrayList2 phones;

    /**
     * TimedEntry objects, or null when there are none, so hasTimedNames only has to test for null;
     * removals reset it to null once the list empties.
     */
    private ArrayList2 timedNames;

    /**
     * Explicit label; getName returns it and getDisplayName prefers it over every other source.
     */
    @Nullable
    private String label;

    @NonNull
    private final String primaryName;

    /**
     * The only input to getKey, so two contacts with equal timestamps have equal keys.
     */
    private long timestamp;

    // true while timedNames is ordered newest first, false while it is ordered by name
    private boolean sorted;

    private boolean hidden;

    private boolean flagged;

    /**
     * Built on first use; volatile so a comparator published by one thread is seen fully built by
     * others. Two threads may each build one, and either may be kept, since the comparators hold
     * no state.
     */
    private static volatile BaseComparator cachedNameComparator;

    private static volatile BaseComparator cachedSortComparator;

    public Contact() {
        this.primaryName = "";
    }

    public Contact(String name, @Nullable String label, @Nullable String phone, @Nullable String alias, long timestamp) {
        this.primaryName = name;
        this.label = label;
        this.timestamp = timestamp;
        addAlias(alias);
        addPhone(phone);
    }

    /**
     * Returns false for an empty name or when no timed names exist. Otherwise it puts the list in
     * name order first, because findSorted is given the name-comparing comparator and needs a list
     * in that order.
     */
    public final boolean removeTimedName(String name) {
        if (ImageUtils.isEmpty(name)) {
            return false;
        }
        synchronized(this) {
            if (this.timedNames == null) {
                return false;
            }
            sortTimedNames();
            // The result only reports whether findSorted returned a non-null value.
            boolean result = ListUtils.findSorted(TimedEntry.timeComparator(), this.timedNames, name) != null;
            // An emptied list is dropped to null so hasTimedNames and mergeContacts treat this
            // contact as having no timed names.
            if (this.timedNames.isEmpty()) {
                this.timedNames = null;
            }

            return result;
        }

    }

    /**
     * Same as removeTimedName for each non-empty string in list, reporting true if any lookup
     * returned non-null. A null list returns false; the loop stops early once the timed-name list
     * becomes empty and is set to null.
     */
    public final boolean removeTimedNames(SortedObjectList list) {
        boolean result = false;
        if (list != null) {
            synchronized(this) {
                if (this.timedNames != null) {
                    sortTimedNames();
                    int i = 0;

                    for(int n = list.size(); i < n; ++i) {
                        String s = (String)list.get(i);
                        if (!ImageUtils.isEmpty(s)) {
                            result |= ListUtils.findSorted(TimedEntry.timeComparator(), this.timedNames, s) != null;
                            if (this.timedNames.isEmpty()) {
                                this.timedNames = null;
                                break;
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Falls back in order: label, first alias, first phone, then newest timed name. For example,
     * with no label and no aliases but the phone "555-0100", the phone is returned; null comes
     * back only if all four are empty.
     */
    public final String getDisplayName() {
        String displayName = this.label;
        if (ImageUtils.isEmpty(displayName)) {
            displayName = this.getLabel();
        }

        if (ImageUtils.isEmpty(displayName)) {
            displayName = this.getDescription();
        }

        if (ImageUtils.isEmpty(displayName)) {
            displayName = this.getLatestName();
        }

        return displayName;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    public final String getKey() {
        // Built from the timestamp alone, encoded through StringUtils.encodeString.
        return StringUtils.encodeString(Long.toString(timestamp));
    }

    public final boolean hasSameKey(Contact contact) {
        // A null argument gives false rather than an exception.
        return contact != null && this.getKey().equals(contact.getKey());
    }

    /**
     * Re-sorts newest first only when the list is still in name order, so repeated calls avoid
     * sorting; the sort is what flips sorted to true. Returns null when there are no timed names.
     */
    public final synchronized String getLatestName() {
        if (this.timedNames != null && !this.timedNames.isEmpty()) {
            if (!this.sorted) {
                this.timedNames.sort(TimedEntry.textComparator());
                this.sorted = true;
            }

            return TimedEntry.nameOf((TimedEntry)this.timedNames.get(0));
        } else {
            return null;
        }
    }

    @Nullable
    @Override
    public final String getName() {
        return label;
    }

    @Nullable
    @Override
    public final synchronized String getDescription() {
        return this.phones != null && !this.phones.isEmpty() ? (String)this.phones.get(0) : null;
    }

    @Nullable
    public final SortedObjectList getAliases() {
        return this.aliases;
    }

    public final String getPrimaryName() {
        return this.primaryName;
    }

    @Override
    public final synchronized String getLabel() {
        return this.aliases != null && !this.aliases.isEmpty() ? (String)this.aliases.get(0) : null;
    }

    /**
     * Only called while holding this contact's monitor. It restores name order when the list was
     * last left newest first, so the name-ordered lookups and inserts that follow work on a sorted
     * list.
     */
    private void sortTimedNames() {
        if (this.sorted) {
            this.timedNames.sort(TimedEntry.timeComparator());
            this.sorted = false;
        }

    }

    /**
     * Locks source before this. The destination list is created if absent and put in name order,
     * and then each source entry is passed to addUniqueSorted with the name comparator.
     */
    @SuppressWarnings("unchecked")
    private void mergeFrom(Contact source) {
        synchronized(source) {
            if (source.timedNames != null) {
                SortedObjectList src = source.timedNames;
                synchronized(this) {
                    if (this.timedNames == null) {
                        this.timedNames = new ArrayList2();
                    }

                    this.sortTimedNames();
                    int i = 0;

                    for(int n = src.size(); i < n; ++i) {
                        Object item = src.get(i);
                        ListUtils.addUniqueSorted(TimedEntry.timeComparator(), this.timedNames, item);
                    }
                }
            }

        }
    }

    @SuppressWarnings("unchecked")
    public static SortedObjectList mergeContacts(SessionManager session, SortedObjectList result, SortedObjectList contactFilter) {
        AddressBookProvider provider = new AddressBookProvider();
        SortedObjectList fromProvider = provider.getEntries();
        ((ArrayList2) result).clear();
        if (fromProvider == null) {
            return null;
        }
        ArrayList2 contactPhones = new ArrayList2();
        ArrayList2 contactAliases = new ArrayList2();
        // Phones are keyed by their digits only and aliases by their lower-cased form, so returned
        // values can be matched even when formatting or case differs. A later contact with the
        // same key replaces an earlier one in these maps.
        Hashtable<Object, Object> usersByPhone = new ObjectMap();
        Hashtable<Object, Object> usersByAlias = new ObjectMap();
        int i = 0;

        int n;
        Contact c;
        SortedObjectList aliases;
        int m;
        String s;
        for(n = fromProvider.size(); i < n; ++i) {
            c = (Contact)fromProvider.get(i);
            SortedObjectList phones = c.phones;
            aliases = c.aliases;
            int j;
            if (phones != null) {
                j = 0;

                for(m = phones.size(); j < m; ++j) {
                    s = (String)phones.get(j);
                    String digits = StringUtils.digitsOnly(s);
                    // The raw phone string is what is sent in the request; only the map key is
                    // normalised.
                    contactPhones.add(s);
                    usersByPhone.put(digits, c);
                }
            }

            if (aliases != null) {
                j = 0;

                for(m = aliases.size(); j < m; ++j) {
                    s = (String)aliases.get(j);
                    contactAliases.add(s);
                    usersByAlias.put(ImageUtils.toLowerCaseChars(s), c);
                }
            }
        }

        // The request runs synchronously on the calling thread, and it is skipped entirely when no
        // contact has a phone or an alias.
        if (!contactPhones.isEmpty() || !contactAliases.isEmpty()) {
            FindUsernameRequest findUsername = new FindUsernameRequest(session, contactPhones, contactAliases, contactFilter);
            findUsername.run();
            SortedObjectList results = findUsername.getResults();
            if (results != null) {
                i = 0;

                for(n = results.size(); i < n; ++i) {
                    c = (Contact)results.get(i);
                    // Only the first phone and first alias of each returned contact are matched. A
                    // returned contact that matches by both may be merged into two different
                    // provider contacts.
                    String phone = c.getDescription();
                    String alias = c.getLabel();
                    if (phone != null) {
                        String key = StringUtils.digitsOnly(phone);
                        Contact contact = (Contact) usersByPhone.get(key);
                        if (contact != null) {
                            contact.mergeFrom(c);
                        }
                    }

                    if (alias != null) {
                        String key = ImageUtils.toLowerCaseChars(alias);
                        Contact contact = (Contact) usersByAlias.get(key);
                        if (contact != null) {
                            contact.mergeFrom(c);
                        }
                    }
                }
            }
        }

        i = 0;

        // Only provider contacts that gained or already had timed names go into result, each as a
        // new Contact that carries the primary name, label, timestamp and timed names but no
        // phones or aliases.
        for(n = fromProvider.size(); i < n; ++i) {
            c = (Contact)fromProvider.get(i);
            if (c.hasTimedNames()) {
                Contact dummy = new Contact(c.primaryName, c.label, null, null, c.timestamp);
                dummy.mergeFrom(c);
                ((ArrayList) result).add(dummy);
            }
        }

        ((ArrayList2) result).sort(sortComparator());
        // Returns the whole provider list, not the filtered result.
        return fromProvider;
    }


    @SuppressWarnings("unchecked")
    public static void partitionNames(SortedObjectList contactList, SortedObjectList nameStrings, SortedObjectList phoneStrings, SortedObjectList aliasStrings) {
        boolean hasSMS = ShareHelper2.isSmsAvailable();
        int i = 0;

        for(int n = contactList.size(); i < n; ++i) {
            String name;
            Contact c = (Contact)contactList.get(i);
            name = c.getLatestName();
            if (!ImageUtils.isEmpty(name)) {
                if (nameStrings != null) {
                    ((ArrayList) nameStrings).add(name);
                }
            } else {
                if (hasSMS && !ImageUtils.isEmpty(c.getDescription())) {
                    name = c.getDescription();
                    ((ArrayList) phoneStrings).add(name);
                    // Skips the alias step, so a contact reached by SMS never also adds its alias.
                    continue;
                }

                if (!ImageUtils.isEmpty(c.getLabel())) {
                    name = c.getLabel();
                    ((ArrayList) aliasStrings).add(name);
                }
            }
        }

    }

    @SuppressWarnings("unchecked")
    public static void collectStrings(SortedObjectList contactList, SortedObjectList phoneStrings, SortedObjectList aliasStrings) {
        int i = 0;

        for(int n = contactList.size(); i < n; ++i) {
            Contact c = (Contact)contactList.get(i);
            if (ImageUtils.isEmpty(c.getLatestName())) {
                ArrayList2 aliases = c.aliases;
                if (aliases != null) {
                    for (Object alias: aliases) {
                        if (alias instanceof String) {
                            ((ArrayList) aliasStrings).add(alias);
                        }
                    }
                }
                ArrayList2 phones = c.phones;
                if (phones != null) {
                    for (Object phone: phones) {
                        if (phone instanceof String) {
                            ((ArrayList) phoneStrings).add(phone);
                        }
                    }
                }
            }
        }

    }

    @SuppressWarnings("unchecked")
    public static SortedObjectList collectNames(SortedObjectList contactList) {
        ArrayList2 result = new ArrayList2();
        if (contactList != null) {
            int i = 0;

            for(int n = contactList.size(); i < n; ++i) {
                Contact c = (Contact)contactList.get(i);
                synchronized(c) {
                    if (c.timedNames != null) {
                        int j = 0;

                        for(int m = c.timedNames.size(); j < m; ++j) {
                            String name = ((TimedEntry)c.timedNames.get(j)).getName();
                            result.add(name);
                        }
                    }
                }
            }
        }

        return result.isEmpty() ? null : result;
    }

    /**
     * Accepts either Contacts, compared by primary name, or bare Strings, so a name can be
     * searched against a contact list. Both sides are upper-cased, null becomes "", and
     * String.compareTo then orders by character code, not by locale.
     */
    public static BaseComparator nameComparator() {
        BaseComparator result = cachedNameComparator;
        if (result == null) {
            result = new BaseComparator() {
                @Override
                public final int compare(Object lhs, Object rhs) {
                    String l = null;
                    if (lhs != null) {
                        if (lhs instanceof Contact) {
                            l = Contact.primaryNameOf((Contact)lhs);
                        } else if (lhs instanceof String) {
                            l = (String)lhs;
                        }
                    }
                    String r = null;
                    if (rhs != null) {
                        if (rhs instanceof Contact) {
                            r = Contact.primaryNameOf((Contact)rhs);
                        } else if (rhs instanceof String) {
                            r = (String)rhs;
                        }
                    }
                    l = ImageUtils.toUpperCaseChars(l);
                    if (l == null) {
                        l = "";
                    }
                    r = ImageUtils.toUpperCaseChars(r);
                    if (r == null) {
                        r = "";
                    }
                    return l.compareTo(r);
                }
            };

            cachedNameComparator = result;
        }
        return result;
    }

    // Contacts whose display name is only their phone number go last,
    // names not starting with a letter go first, the rest by collation.
    public static BaseComparator sortComparator() {
        // A Contact counts as phone-only when its display name equals its first phone; a bare
        // String never does. For example, a String "9 Lives" against a Contact named "Bob" marks
        // the left side as non-letter and returns -1.
        BaseComparator result = cachedSortComparator;
        if (result == null) {
            result = new BaseComparator() {
                @Override
                public final int compare(Object lhs, Object rhs) {
                    String ln = null;
                    String rn = null;
                    boolean ls = false;
                    boolean rs = false;
                    if (lhs != null) {
                        if (lhs instanceof Contact) {
                            Contact c = (Contact)lhs;
                            ln = c.getDisplayName();
                            String description = c.getDescription();
                            ls = !ImageUtils.isEmpty(ln) && ln.equals(description);
                        } else if (lhs instanceof String) {
                            ln = (String)lhs;
                        }
                    }

                    if (rhs != null) {
                        if (rhs instanceof Contact) {
                            Contact c = (Contact)rhs;
                            rn = c.getDisplayName();
                            String description = c.getDescription();
                            rs = !ImageUtils.isEmpty(rn) && rn.equals(description);
                        } else if (rhs instanceof String) {
                            rn = (String)rhs;
                        }
                    }

                    if (ln == null) {
                        ln = "";
                    }

                    if (rn == null) {
                        rn = "";
                    }

                    if (ls && !rs) {
                        return 1;
                    } else if (!ls && rs) {
                        return -1;
                    } else {
                        // The first test already returned when exactly one side was phone-only, so
                        // here both or neither are, and a non-letter start is folded into the same
                        // flags.
                        if (!ls && !ln.isEmpty() && !Character.isLetter(ln.charAt(0))) {
                            ls = true;
                        }

                        if (!rs && !rn.isEmpty() && !Character.isLetter(rn.charAt(0))) {
                            rs = true;
                        }

                        if (ls && !rs) {
                            return -1;
                        } else if (!ls && rs) {
                            return 1;
                        } else {
                            // Strength 0 is Collator.PRIMARY, which ignores accents and case, so
                            // "Émile" and "EMILE" compare as 0. A new Collator for the default
                            // locale is fetched on every comparison.
                            Collator cs = Collator.getInstance();
                            cs.setStrength(0);
                            ln = ImageUtils.toUpperCaseChars(ln);
                            if (ln == null) {
                                ln = "";
                            }

                            rn = ImageUtils.toUpperCaseChars(rn);
                            if (rn == null) {
                                rn = "";
                            }

                            return cs.compare(ln, rn);
                        }
                    }
                }
            };

            cachedSortComparator = result;
        }
        return result;
    }


    static String primaryNameOf(Contact contact) {
        return contact.primaryName;
    }

    public final synchronized boolean hasTimedNames() {
        return this.timedNames != null;
    }

    /**
     * Empty or null aliases are ignored; the list is created on the first accepted alias.
     */
    public final void addAlias(String alias) {
        if (!ImageUtils.isEmpty(alias)) {
            if (this.aliases == null) {
                this.aliases = new ArrayList2();
            }

            this.aliases.add(alias);
        }

    }

    /**
     * Empty or null phones are ignored; the list is created on the first accepted phone.
     */
    public final void addPhone(String phone) {
        if (!ImageUtils.isEmpty(phone)) {
            if (this.phones == null) {
                this.phones = new ArrayList2();
            }

            this.phones.add(phone);
        }

    }

    /**
     * Empty names are ignored. The list is put in name order before the insert because
     * addUniqueSorted is given the name comparator.
     */
    public final void addTimedName(String name, long timestamp) {
        if (!ImageUtils.isEmpty(name)) {
            synchronized(this) {
                if (this.timedNames == null) {
                    this.timedNames = new ArrayList2();
                }

                this.sortTimedNames();
                ListUtils.addUniqueSorted(TimedEntry.timeComparator(), this.timedNames, new TimedEntry(name, timestamp));
            }
        }

    }

    @Override
    public final String toString() {
        String s = this.primaryName;
        if (this.label != null) {
            s += "; ";
            s += this.label;
        }

        int i;
        int n;
        if (this.phones != null) {
            s += "; ";
            i = 0;

            for(n = this.phones.size(); i < n; ++i) {
                if (i > 0) {
                    s += "|";
                }

                s += this.phones.get(i);
            }
        }

        if (this.aliases != null) {
            s += "; ";
            i = 0;

            for(n = this.aliases.size(); i < n; ++i) {
                if (i > 0) {
                    s += "|";
                }

                s += this.aliases.get(i);
            }
        }

        // Only the timed-name part is read under the lock, since that list can be re-sorted or
        // replaced by other synchronized methods.
        synchronized(this) {
            if (this.timedNames != null) {
                s += "; ";
                i = 0;

                for(n = this.timedNames.size(); i < n; ++i) {
                    if (i > 0) {
                        s += "|";
                    }

                    s += this.timedNames.get(i);
                }
            }

            return s;
        }
    }

    public final boolean isHidden() {
        return this.hidden;
    }

    public final boolean isFlagged() {
        return this.flagged;
    }

    public final void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public final void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    /**
     * Pairs a name with a time; Contact keeps these in timedNames.
     */
    private static final class TimedEntry {
        private long time;

        private String name;

        private static BaseComparator cachedTimeComparator;

        private static BaseComparator cachedTextComparator;

        TimedEntry(String text, long time) {
            this.name = text;
            this.time = time;
        }

        public final String getName() {
            return this.name;
        }

        /**
         * Despite its name, this comparator orders by name text through StringUtils.compareText.
         * It accepts a bare String on either side, so findSorted can look an entry up by its name
         * alone.
         */
        public static BaseComparator timeComparator() {
            BaseComparator result = cachedTimeComparator;
            if (result == null) {
                result = new BaseComparator() {
                    @Override
                    public final int compare(Object lhs, Object rhs) {
                        String l = null;
                        if (lhs != null) {
                            if (lhs instanceof String) {
                                l = (String)lhs;
                            } else if (lhs instanceof TimedEntry) {
                                l = nameOf((TimedEntry)lhs);
                            }
                        }

                        String r = null;
                        if (rhs != null) {
                            if (rhs instanceof String) {
                                r = (String)rhs;
                            } else if (rhs instanceof TimedEntry) {
                                r = nameOf((TimedEntry)rhs);
                            }
                        }

                        return StringUtils.compareText(l, r);
                    }
                };

                cachedTimeComparator = result;
            }
            return result;
        }

        /**
         * Despite its name, this comparator orders by time, largest first. With times 100 and 200,
         * compare(entry100, entry200) returns 1, so the 200 entry comes first; anything that is
         * not a TimedEntry counts as time 0.
         */
        public static BaseComparator textComparator() {
            BaseComparator result = cachedTextComparator;
            if (result == null) {
                result = new BaseComparator() {
                    @Override
                    public final int compare(Object lhs, Object rhs) {
                        long l = 0L;
                        if (lhs != null) {
                            if (lhs instanceof TimedEntry) {
                                l = timeOf((TimedEntry)lhs);
                            }
                        }

                        long r = 0L;
                        if (rhs != null) {
                            if (rhs instanceof TimedEntry) {
                                r = timeOf((TimedEntry)rhs);
                            }
                        }

                        return l < r ? 1 : (l > r ? -1 : 0);
                    }
                };
                cachedTextComparator = result;
            }
            return result;
        }

        static String nameOf(TimedEntry timedEntry) {
            return timedEntry.name;
        }

        static long timeOf(TimedEntry timedEntry) {
            return timedEntry.time;
        }

        @Override
        public final String toString() {
            return this.name;
        }
    }
}
