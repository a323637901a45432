/*
 * A minimal ChatUser built from a name alone, whose key is that name, or an empty string when the
 * name is null.
 */
package com.seldezo.ui;

import androidx.annotation.NonNull;
import app.channel.ChatUser;

final class PlaceholderContact extends ChatUser {
   PlaceholderContact(String name) {
      super(name);
   }

   @NonNull
   @Override
   public final String getKey() {
      String name = this.contactName;
      if (name == null) {
         name = "";
      }

      return name;
   }
}
