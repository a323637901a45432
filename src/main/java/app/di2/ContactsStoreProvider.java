package app.di2;

import java.util.Objects;

import contacts.ContactsStore;
import contacts.ContactsStoreImpl;

@g9.c_2
@g9.j_2
@g9.k_2
public final class ContactsStoreProvider implements g9.e_2<ContactsStore> {
    public static ContactsStore provide() {
        AppUiModule.Companion companion = AppUiModule.Companion;
        ContactsStoreImpl store = ContactsStoreImpl.INSTANCE;
        // A null ContactsStoreImpl.INSTANCE throws here, so consumers never receive null.
        Objects.requireNonNull(store, "Cannot return null from a non-@Nullable @Provides method");
        return store;
    }
}
