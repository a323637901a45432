/*
 * Each filter pairs a stored value string with a shorter toString word, so CHANNELS has the value
 * contacts_channels but prints channel.
 */
package app.buttons

enum class ContactFilter(val value: String) {
	RECENTS("recents") {
		override fun toString(): String {
			return "recent"
		}

	},
	CHANNELS("contacts_channels") {
		override fun toString(): String {
			return "channel"
		}
	},
	USERS("contacts_users") {
		override fun toString(): String {
			return "user"
		}
	},
	INDEXED("indexed_contacts") {
		override fun toString(): String {
			return "indexed"
		}
	},
	DEFAULT("default") {
		override fun toString(): String {
			return "default"
		}
	};
}
