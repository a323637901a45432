/*
 * ChatUser whose display name is its raw contact name, or an empty string when that name is null.
 */
package com.seldezo.ui;

import androidx.annotation.NonNull;
import app.channel.ChatUser;

final class UnnamedContact extends ChatUser {
	UnnamedContact(String name) {
		super(name);
	}

	@Override
	@NonNull
	public final String getDisplayName() {
		String name = this.contactName;
		if (name == null) {
			return "";
		}
		return name;
	}
}
