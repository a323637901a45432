/*
 * Dagger factory for ContactsStore: get() delegates to the static provide(), which reads the
 * shared ContactsStoreImpl.INSTANCE field instead of constructing a store.
 */
package app.di2;

import java.util.Objects;

import contacts.ContactsStore;
import contacts.ContactsStoreImpl;

@dagger.internal.DaggerGenerated
@dagger.internal.QualifierMetadata
@dagger.internal.ScopeMetadata
public final class ContactsStoreProvider implements dagger.internal.Factory<ContactsStore> {
    @Override
    public ContactsStore get() {
        return provide();
    }

    public static ContactsStore provide() {
        AppUiModule.Companion companion = AppUiModule.Companion;
        ContactsStoreImpl store = ContactsStoreImpl.INSTANCE;
        // A null INSTANCE fails here with a NullPointerException that carries this message.
        Objects.requireNonNull(store, "Cannot return null from a non-@Nullable @Provides method");
        return store;
    }
}
