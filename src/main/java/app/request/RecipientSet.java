package app.request;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.channel.ChatEntry;
import app.channel.ChatUser;
import contacts.ContactList;
import app.contacts.model.Contact;
import app.messages.RecentsManager;
import app.util2.ListUtils;
import events.Event;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Request to send chat data to entries.
 */
public final class RecipientSet extends notifications.ChannelEvent
{
    /**
     * Guards entries; the all and partial flags are read and written outside it.
     */
    private final Object lock = new Object();

    // List of all entries
    @Nullable
    private List<Contact> entries; // Targets to receive data, sorted by the contact comparator
    private boolean all; // If true, all entries should be included
    private boolean partial; // Partial flag, taken over from merged sets
    private final boolean    exclusive;     // Exclusive flag
    private final boolean    locked;        // Locked flag

    /**
     * Creates a recipient set without explicit targets
     */
    public RecipientSet(final boolean exclusive, final boolean all, final boolean partial, final boolean locked)
    {
        super(7);

        // Entries stay null here, so unless all is true, contains, matches and getSingleTarget
        // report no match.
        this.exclusive = exclusive;
        this.all = all;
        this.partial = partial;
        this.locked = locked;
    }

    /**
     * Creates a recipient set with a single target
     */
    public RecipientSet(final boolean exclusive, final Contact recipient, final boolean partial, final boolean locked)
    {
        super(7);

        this.exclusive = exclusive;

        // A null recipient leaves entries null rather than creating an empty list; all stays
        // false.
        if (recipient != null) { entries = new ArrayList<>();
            entries.add(recipient); }

        this.partial = partial;
        this.locked = locked;
    }

    /**
     * Creates a recipient set from a list of targets, which gets sorted
     */
    public RecipientSet(final boolean exclusive, @Nullable final List<Contact> users, final boolean partial, final boolean locked)
    {
        super(7);

        this.exclusive = exclusive;
        // The caller's list is adopted and sorted in place, not copied, so later adds and merges
        // change it too.
        entries = users;
        // Id order is required by addSorted and findSorted in merge, add and contains.
        if (entries != null) { Collections.sort(entries, ContactList.idComparator()); }
        this.partial = partial;
        this.locked = locked;
    }

    public final boolean isAll   () { return all; }
    public final boolean isPartial() { return partial; }
    public final boolean isLocked() { return locked; }


    /**
     * True when any entry's kind equals type or type2, or is -1; false when entries is null or
     * empty.
     */
    private boolean hasMatchingType(final int type, final int type2)
    {
        synchronized(lock) {
            if (entries == null) { return false; }

            for (int i = 0, size = entries.size(); i < size; i += 1) {
                int t = entries.get(i).getKind();
                // An entry of kind -1 matches any requested pair, acting as a wildcard entry.
                if(t != type && t != type2 && t != -1) {
                    continue;
                }
                return true;
            }
        }

        return false;
    }


    /**
     * Checks if all are included or any entry is of kind 1, 3 or -1.
     */
    public final boolean matchesNotify()
    {
        return all || hasMatchingType(1, 3);
    }

    /**
     * Checks if all are included or any entry is of kind 0 or -1.
     */
    public final boolean matchesDefault()
    {
        // The built-in -1 check already covers the second argument, so only kinds 0 and -1 match.
        return all || hasMatchingType(0, -1);
    }

    /**
     * Gets the exclusive flag
     */
    public final boolean         isExclusive() {
        return exclusive;
    }

    /**
     * Merges another set into this one, taking over its entries.
     */
    public final void merge(@NonNull RecipientSet other)
    {
        // No need to merge if we're already a wildcard
        if (all) { return; }

        // A wildcard other makes this set a wildcard too and drops the explicit entries, which no
        // longer matter.
        if (other.all)
        {
            all    = true;

            synchronized(lock) {
                entries = null;
            }
        }

        // Taken before the second wildcard return, so a merge with a wildcard still inherits
        // partial; the flag is never cleared.
        if (other.partial) { partial = true; }

        // Returns when other was a wildcard; in that case other's entries are left in place.
        if (all) { return; }

        List<Contact> list;

        // Takes other's list and nulls it under other's lock, so the entries move rather than
        // being shared.
        synchronized(other.lock)
        {
            list = other.entries;
            other.entries = null;
        }

        if (list == null) { return; }

        // The two locks are taken one after the other, never nested, so two sets merging into each
        // other cannot deadlock here.
        synchronized(lock)
        {
            // An empty set adopts the list directly, keeping its id order; otherwise each entry is
            // inserted in id order.
            if (entries == null) { entries = list; }
            else
            {
                for (int i = 0, count = list.size(); i < count; i += 1) {
                    ListUtils.addSorted(ContactList.idComparator(), entries, list.get(i));
                }
            }
        }
    }

    /**
     * Adds a new entry to the set
     */
    public final void add(@NonNull Contact user)
    {
        // Do nothing if we're already a wildcard
        if (all) { return; }

        synchronized(lock)
        {
            // Created lazily, so the first add turns an empty set into a one-entry list.
            if (entries == null) { entries = new ArrayList<>(); }

            ListUtils.addSorted(ContactList.idComparator(), entries, user);
        }
    }

    /** The screens' name for contains (notifications.ChannelEvent). */
    @Override
    public final boolean concerns(@NonNull Contact channel)
    {
        return contains(channel);
    }

    /**
     * Checks if a user is eligible for this set.
     */
    public final boolean contains(@Nullable Contact user)
    {
        if (user == null) { return false; } // Handle null
        if (all) { return true; }

        synchronized(lock)
        {
            if (entries == null) { return false; }
            // The lookup relies on entries being kept in id order.
            if (ListUtils.findSorted(ContactList.idComparator(), entries, user) != null) { return true; }

            if (user.getKind() == ChatEntry.KIND_ADHOC)
            {
                // A kind 4 user matches when any entry is of kind 0
                for (int i = 0, size = entries.size(); i < size; i += 1) {
                    if (entries.get(i).getKind() == ChatEntry.KIND_USER) { return true; }
                }
            }

            return false;
        }
    }

    /**
     * Gets a reference to a member if there is only one.
     */
    @Nullable
    public final ChatUser getSingleTarget() {
        // A wildcard has no single target.
        if(all) {
            return null;
        }

        synchronized(lock) {
            if(entries != null && entries.size() == 1) {
                Contact user = entries.get(0);
                // Only a kind 0 entry is returned; any other kind yields null even when it is the
                // only entry.
                return user.getKind() == ChatEntry.KIND_USER ? (ChatUser) user: null;
            }
        }

        return null;
    }

    /**
     * Checks if a list of contacts contains any of the users from this list, i.e. are they eligible to receive a message.
     */
    public final boolean matches(@NonNull RecentsManager recents)
    {
        // A wildcard matches any recents list, even an empty one.
        if (all) { return true; }

        synchronized(lock)
        {
            if (entries == null) { return false; }

            for (int i = 0, size = entries.size(); i < size; i += 1)
            {
                Contact member = entries.get(i);

                // Stops at the first member the list knows about.
                if (recents.hasItemOrSource(member)) { return true; }
            }

            return false;
        }
    }

    @Override
    @NonNull
    public final String toString()
    {
        // The wildcard takes precedence over any entries.
        if (all) { return "all"; }

        synchronized(lock)
        {
            if (entries != null)
            {
                // Entries are joined with "; ", e.g. two entries give "a; b"; a null list prints
                // "empty".
                StringBuilder builder = new StringBuilder();

                for (int i = 0, size = entries.size(); i < size; i += 1)
                {
                    // The separator goes before every entry except the first.
                    if (builder.length() > 0) { builder.append("; "); }

                    builder.append(entries.get(i));
                }

                return builder.toString();
            }

            return "empty";
        }
    }
}
