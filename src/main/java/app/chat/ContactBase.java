/*
 * Base for button-bound contacts. It holds an id, name, talk mode, origin type and background
 * flag, plus a two-level map from event type to button code to contact id. All of
 * putButtonContact, removeButtonContact, mapButtonContacts, filterButtonContacts and
 * resolveAccount lock that map. putFields writes the map into toJson's output, and
 * readButtonContacts reads the same shape back. Subclasses decide whether buttons are supported,
 * whether the contact is available, and whether names may stand in for ids when matching bindings.
 */
package app.chat;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.buttons.ButtonBinding;
import app.buttons.ButtonOrigin;
import app.buttons.TalkMode;
import app.buttons2.SpecialItem;
import app.contacts.model.ContactList;
import app.core.BaseComparator;
import app.core.StringUtils;
import app.ui.AppGlobals;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ContactBase implements ButtonBinding {

	@Nullable
	protected String contactId;
	/**
	 * The outer key is an event type, the inner key is the button code as a decimal string, and
	 * the value is a contact id. Access is guarded by this map's own monitor.
	 */
	private final HashMap<String, HashMap<String, String>> buttonContacts = new HashMap<>();
	protected ButtonOrigin type;
	@NonNull
	protected TalkMode mode;
	@Nullable
	protected final String contactName;
	protected boolean handleInBackground;

	/**
	 * Built on the first getComparator call and reused afterwards.
	 */
	private static BaseComparator comparator;

	// Orders by origin first, then by label
	public static BaseComparator getComparator() {
		BaseComparator result = comparator;
		if (result != null) {
			return result;
		}
		comparator = result = new BaseComparator() {
			@Override
			public final int compare(Object lhs, Object rhs) {
				// Values that are not ContactBase count as level 0 with an empty label.
				int level1 = 0;
				String name1 = "";
				if (lhs instanceof ContactBase) {
					ContactBase contact1 = (ContactBase) lhs;
					level1 = contact1.type.ordinal();
					name1 = contact1.getLabel();
				}

				int level2 = 0;
				String name2 = "";
				if (rhs instanceof ContactBase) {
					ContactBase contact2 = (ContactBase) rhs;
					level2 = contact2.type.ordinal();
					name2 = contact2.getLabel();
				}

				// The origin ordinal decides first: ordinals 0 and 2 give -1 whatever the labels
				// are. Only equal origins fall back to label order.
				if (level1 != level2) {
					return (level1 < level2) ? -1 : 1;
				}

				return name1.compareTo(name2);
			}
		};
		return result;
	}

	public ContactBase(
		@Nullable String id,
		@Nullable String name,
		@NonNull TalkMode mode,
		@NonNull ButtonOrigin type,
		boolean enabled)
	{
		this.contactId = id;
		this.contactName = name;
		this.mode = mode;
		this.type = type;
		this.handleInBackground = enabled;
	}

	public final void putButtonContact(int button, String type, String contact) {
		// Ignored unless buttons are supported and both type and contact are non-empty. For
		// example, button 7 under type "t" is stored as key "7" and replaces any earlier contact
		// for that button.
		if (supportsButtons() && !StringUtils.isNullOrEmpty(type) && !StringUtils.isNullOrEmpty(contact)) {
			synchronized (buttonContacts) {
				HashMap<String, String> contacts = buttonContacts.get(type);
				if (contacts == null) {
					contacts = new HashMap<>();
				}
				contacts.put(Integer.toString(button), contact);
				buttonContacts.put(type, contacts);
			}
		}
	}

	public final void removeButtonContact(int button, String type) {
		if (supportsButtons() && !StringUtils.isNullOrEmpty(type)) {
			synchronized (buttonContacts) {
				HashMap<String, String> contacts = buttonContacts.get(type);
				if (contacts == null) {
					return;
				}
				// A type with no map is left alone. Removing its last button leaves an empty inner
				// map in place.
				contacts.remove(Integer.toString(button));
				buttonContacts.put(type, contacts);
			}
		}
	}

	@Override
	@NonNull
	public final JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		putFields(json);
		return json;
	}

	@CallSuper
	protected void putFields(@NonNull JSONObject json) throws JSONException {
		// A JSONException stops the remaining fields from being written but is not passed on, so
		// the caller gets a partly filled object.
		try {
			json.put("name", contactName);
			json.put("type", getType().name());
			json.put("mode", mode.getCode());
			json.put("compareNameAsId", isCompareNameAsId());
			json.put("id", contactId);
			json.put("handleInBackground", handleInBackground);
			if (supportsButtons()) {
				synchronized (buttonContacts) {
					JSONObject contacts = new JSONObject();
					// Errors inside the loop are swallowed, and whatever was collected is still
					// written as buttonContacts.
					try {
						for (Map.Entry<String, HashMap<String, String>> entry : buttonContacts.entrySet()) {
							HashMap<String, String> values = entry.getValue();
							if (values == null) {
								continue;
							}
							JSONObject perp = new JSONObject();
							for (Map.Entry<String, String> perpEntry : values.entrySet()) {
								perp.put(perpEntry.getKey(), perpEntry.getValue());
							}
							contacts.put(entry.getKey(), perp);
						}
					} catch (Throwable ignored) {
					}
					json.put("buttonContacts", contacts);
				}
			}
		} catch (JSONException ignored) {
		}
	}

	protected final void readButtonContacts(@NonNull JSONObject json) {
		// Expects the shape putFields writes. The map is replaced only after the whole read
		// succeeds, so a bad entry (for example, a non-object value) leaves the current bindings
		// unchanged and is logged.
		try {
			JSONObject contacts = (JSONObject) json.opt("buttonContacts");
			if (contacts == null) {
				return;
			}
			HashMap<String, HashMap<String, String>> next = new HashMap<>();
			Iterator<String> keys = contacts.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				JSONObject perp = (JSONObject) contacts.opt(key);
				if (perp == null) {
					continue;
				}
				HashMap<String, String> values = new HashMap<>();
				Iterator<String> perpKeys = perp.keys();
				while (perpKeys.hasNext()) {
					String perpKey = perpKeys.next();
					values.put(perpKey, perp.getString(perpKey));
				}
				next.put(key, values);
			}
			setButtonContacts(next);
		} catch (Throwable e) {
			AppGlobals.getLogSink().error("(BUTTONS) Button contacts failure", null);
			AppGlobals.getDiagnostics().logException(e);
		}
	}

	@Override
	public final boolean isEnabled() {
		// Needs both the subclass's availability and the background flag.
		return isAvailable() && handleInBackground;
	}

	public final void setEnabled(boolean enabled) {
		this.handleInBackground = enabled;
	}

	public final void setType(@NonNull ButtonOrigin type) {
		this.type = type;
	}

	@Override
	@NonNull
	public ButtonOrigin getType() {
		return type;
	}

	@NonNull
	@Override
	public final TalkMode getMode() {
		return mode;
	}

	@Override
	public final void setMode(@NonNull TalkMode value) {
		this.mode = value;
	}

	public final String describe() {
		return contactId + " " + contactName;
	}

	/**
	 * Copies mode, background flag, id and bindings, but not the name or origin type. Because
	 * setButtonContacts copies only the outer map, the inner maps end up shared with the target.
	 */
	public void copyTo(ContactBase another) {
		if (this == another) {
			return;
		}
		another.mode = this.mode;
		another.handleInBackground = this.handleInBackground;
		another.contactId = this.contactId;
		synchronized (buttonContacts) {
			another.setButtonContacts(this.buttonContacts);
		}
	}

	@Override
	@NonNull
	public abstract ContactBase clone();

	@Override
	public boolean equals(@Nullable Object another) {
		// A null id or name compares as "", so null and "" are equal here. Button bindings are not
		// compared.
		if (!(another instanceof ContactBase)) {
			return false;
		}

		String id1 = (contactId != null) ? contactId : "";
		ContactBase contact2 = ((ContactBase) another);
		if (!id1.equals((contact2.contactId != null) ? contact2.contactId : "")) {
			return false;
		}

		String name1 = (contactName != null) ? contactName : "";
		if (!name1.equals((contact2.contactName != null) ? contact2.contactName : "")) {
			return false;
		}

		if (mode != contact2.mode) {
			return false;
		}

		if (type != contact2.type) {
			return false;
		}

		if (handleInBackground != contact2.handleInBackground) {
			return false;
		}

		return true;
	}

	@NonNull
	@Override
	public final String toString() {
		return describe();
	}

	@Nullable
	@Override
	public final String getName() {
		return contactName;
	}

	public int getRank(int priority) {
		return 0;
	}

	public int getLevel() {
		return supportsButtons() ? 1 : 0;
	}

	public boolean isSpecialItem() {
		return this instanceof SpecialItem;
	}

	protected abstract boolean isAvailable();

	/** The button can be used now (its device is there). */
	public boolean isActive() {
		return isAvailable();
	}

	public abstract boolean supportsButtons();

	public abstract boolean isGroup();

	@Nullable
	@Override
	public final String getId() {
		return contactId;
	}

	public abstract boolean isCompareNameAsId();

	public boolean supportsOption(int event) {
		return false;
	}

	public boolean supportsFlag(int event) {
		return false;
	}

	public boolean supportsMode(int mode) {
		return false;
	}

	public boolean supportsCommand(int command) {
		return false;
	}

	public boolean supportsEvent(int event) {
		return false;
	}

	@Override
	public final boolean isLocked() {
		return mode == TalkMode.DISABLED;
	}

	public final boolean isHandleInBackground() {
		return handleInBackground;
	}

	@Override
	public final boolean isDefault() {
		return mode == TalkMode.TOGGLE;
	}

	public abstract boolean isEditable();

	public final HashMap<String, HashMap<String, String>> getButtonContacts() {
		// Copies only the outer map; the inner per-event maps are the live ones.
		synchronized (buttonContacts) {
			return new HashMap<>(buttonContacts);
		}
	}

	public final void setButtonContacts(@Nullable HashMap<String, HashMap<String, String>> other) {
		// Passing this object's own map returns early, because clearing it first would lose its
		// contents.
		if (this.buttonContacts == other) {
			return;
		}
		synchronized (buttonContacts) {
			this.buttonContacts.clear();
			if (other != null) {
				this.buttonContacts.putAll(other);
			}
		}
	}

	public final void mapButtonContacts(@NonNull Function1<String, String> transform) {
		// Renames event keys through transform, and a null result drops that event's bindings.
		// When two keys map to the same target, the one iterated last wins.
		HashMap<String, HashMap<String, String>> next = new HashMap<>();
		synchronized (buttonContacts) {
			for (Map.Entry<String, HashMap<String, String>> source : buttonContacts.entrySet()) {
				String target = transform.invoke(source.getKey());
				if (target != null) {
					next.put(target, source.getValue());
				}
			}
		}
		setButtonContacts(next);
	}

	@Override
	@Nullable
	public final String resolveAccount(int keyCode, @NonNull String event) {
		// Looks up the event's map, then the button code as a string (keyCode 24 reads key "24").
		// Returns null when either level is missing.
		if (StringUtils.isNullOrEmpty(event)) {
			return null;
		}

		synchronized (buttonContacts) {
			HashMap<String, String> buttons = buttonContacts.get(event);
			if (buttons == null) {
				return null;
			}
			return buttons.get(Integer.toString(keyCode));
		}
	}

	@Override
	public boolean matchesBinding(@Nullable ButtonBinding binding) {
		if (binding == null) {
			return false;
		}

		// A null id reads as "", so two contacts without ids match each other. Names are compared
		// only when ids differ and isCompareNameAsId is true.
		String id1 = (contactId != null) ? contactId : "";
		String id2 = binding.getId();
		if (id1.equals((id2 != null) ? id2 : "")) {
			return true;
		}

		if (!isCompareNameAsId()) {
			return false;
		}

		String name1 = (contactName != null) ? contactName : "";
		String name2 = binding.getName();
		return name1.equals((name2 != null) ? name2 : "");
	}

	// Drops bindings whose contact no longer exists in the list
	public final void filterButtonContacts(String event, ContactList account) {
		synchronized (buttonContacts) {
			HashMap<String, String> values = buttonContacts.get(event);
			if (values == null || values.isEmpty()) {
				return;
			}

			// Keys are gathered first, because removing from the map while iterating its keySet
			// would throw ConcurrentModificationException. Entries with a null contact are kept.
			HashSet<String> toRemove = new HashSet<>();
			for (String key : values.keySet()) {
				String value = values.get(key);
				if (value == null) {
					continue;
				}

				if (account.getContactById(value) == null) {
					toRemove.add(key);
				}
			}

			for (String key : toRemove) {
				values.remove(key);
			}
			buttonContacts.put(event, values);
		}
	}
}
