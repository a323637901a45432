package com.seldezo.ui.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.contacts.model.Contact;

import java.lang.reflect.Proxy;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FavoritesImplTest {
    private static Contact contact(String name, boolean channel) {
        return (Contact) Proxy.newProxyInstance(Contact.class.getClassLoader(), new Class<?>[] {Contact.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getName":
                            return name;
                        case "isGroup":
                            return channel;
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    /** Favourites survive a save and load through the JSON the app keeps; users and channels apart. */
    @Test
    public void favouritesAreSavedAndLoaded() throws Exception {
        FavoritesImpl favorites = FavoritesImpl.INSTANCE;
        favorites.loadFromJson(new JSONObject());
        favorites.add(contact("Dispatch", true));
        favorites.add(contact("alice", false));
        favorites.add(contact("dispatch", true));
        JSONObject saved = new JSONObject();
        favorites.writeToJson(saved);
        assertEquals(1, saved.getJSONObject("favorites").getJSONArray("channels").length());

        favorites.loadFromJson(new JSONObject());
        assertFalse(favorites.contains(contact("alice", false)));
        favorites.loadFromJson(new JSONObject(saved.toString()));
        assertTrue(favorites.contains(contact("alice", false)));
        assertFalse(favorites.contains(contact("alice", true)));
        favorites.remove(contact("DISPATCH", true));
        assertFalse(favorites.contains(contact("Dispatch", true)));
        assertTrue(favorites.contains(contact("alice", false)));
    }
}
