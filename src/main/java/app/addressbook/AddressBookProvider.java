/*
 * Serves contacts and contact pictures from the device address book through one shared
 * ContactsProviderStorage, created on first use. Each ContactSource method returns null when that
 * storage can't be created.
 */
package app.addressbook;

import android.accounts.Account;
import android.accounts.AccountManager;

import app.chat.Log2;

import app.contacts.Contact;
import app.contacts.ContactSource;

import app.core.StringUtils;

import app.core2.ArrayList2;

import app.profile2.ReferencedResource;

import app.util2.SortedObjectList;

import com.seldezo.ui.SeldezoBaseApplication;

/**
 * Adapter for Android Address Book
 */
public final class AddressBookProvider implements ContactSource {
    private static volatile ContactsProviderStorage storage;

    @Override
    public final String getLabel() {
        if (getStorage() == null) {
            return null;
        }
        Account[] accounts;
        try {
            // Any failure reading accounts is treated as having none; the label is the first
            // account name that is an email address, or null.
            accounts = AccountManager.get(SeldezoBaseApplication.getInstance()).getAccounts();
        } catch (Throwable ignored) {
            accounts = null;
        }
        if (accounts != null) {
            for (Account entry : accounts) {
                String accountName = entry.name;
                if ((accountName != null) && StringUtils.isEmailAddress(accountName)) {
                    return entry.name;
                }
            }
        }
        return null;
    }

    @Override
    public final ReferencedResource getEntry(long ref) {
        AddressBookStorage s = getStorage();
        if (s != null) {
            return s.loadPicture(ref);
        }
        return null;
    }

    /*
     * GET CONTACTS
     */

    @Override
    public final SortedObjectList getEntries() {
        SortedObjectList entries;
        AddressBookStorage s = getStorage();
        if (s == null) {
            entries = null;
        } else {
            // Re-sorted here with Contact.sortComparator; the storage hands back a list in name
            // order.
            entries = s.loadContacts();
            ((ArrayList2) entries).sort(Contact.sortComparator());
        }
        return entries;
    }

    /*
     * PRIVATE
     */

    private static AddressBookStorage getStorage() {
        // If construction throws, the error is logged and storage stays null, so the next call
        // tries again.
        if (storage == null) {
            ContactsProviderStorage value = null;
            try {
                value = new ContactsProviderStorage();
            } catch (Throwable e) {
                Log2.logException("Error creating address book storage", e);
            }
            storage = value;
        }
        return storage;
    }

}
