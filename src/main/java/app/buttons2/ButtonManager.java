/*
 * Keeps the in-memory list of push-to-talk buttons and a separate blacklist, and persists both as
 * one JSON object inside the stored array "pttButtons". On construction a default list is written
 * if none exists, then reset rebuilds both lists from storage, one section per button kind. Adds,
 * replacements and removals change the lists under their monitors, then call saveButtons to
 * rewrite every section and onButtonPressed to notify the subclass. Removing an editable button
 * moves it to the blacklist, and adding a matching button takes it back out. Typed getters filter
 * the shared list by ButtonOrigin and return null rather than an empty list.
 */
package app.buttons2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import accounts.Account2;
import app.bluetooth.ConnectionManager;
import app.buttons.ButtonBinding;
import app.buttons.ButtonOrigin;
import app.buttons.Connectable;
import app.buttons.TalkMode;
import app.buttons.UserButton;
import contacts.ContactList;
import app.chat.AppServices;
import app.chat.BluetoothController;
import app.chat.ContactBase;
import app.chat.ControllerApi;
import app.chat.DeviceRunnable;
import app.core2.AppState;
import app.core2.ArrayList2;
import app.core2.ImageUtils;
import app.settings2.ConfigAccess;
import app.ui.AppGlobals;
import app.util2.CrashReporter;


import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply only onButtonPressed; every ControllerApi method here is final and works on
 * the shared buttons and blacklist lists.
 */
public abstract class ButtonManager implements ControllerApi {
   public ButtonManager(@NonNull ConfigAccess prefs) {
      // prefs must be set before refreshState and reset, since both read it. reset can reach
      // onButtonPressed through the VOX fallback, so that override may run before the subclass's
      // own constructor has finished.
      this.prefs = prefs;
      this.refreshState();
      this.reset();
   }

   /** Told after the buttons change: the added button, or null for any other change. */
   public abstract void onButtonPressed(@Nullable ButtonBinding changed);

   // The interface's name for the change notification.
   @Override
   public final void setOnEventListener(@Nullable ButtonBinding changed) {
      this.onButtonPressed(changed);
   }

   /**
    * Takes the first screen-origin button in list order; any further screen buttons are neither
    * returned nor saved.
    */
   @Nullable
   private ScreenButton getScreenButton() {
      List list = this.getButtonsByType(ButtonOrigin.Screen);
      return list != null && list.size() > 0 ? (ScreenButton)list.get(0) : null;
   }

   /**
    * First VOX-origin button, or null. Both reset and saveButtons rely on there being at most one
    * VOX entry that counts.
    */
   @Nullable
   private VoxButton getVoxButton() {
      List list = this.getButtonsByType(ButtonOrigin.Vox);
      return list != null && list.size() > 0 ? (VoxButton)list.get(0) : null;
   }

   /**
    * Writes one button object straight into the builder with a fresh id from the proxy. For
    * example, name "vox" with handleInBackground true gives
    * {"name":"vox","mode":<code>,"id":"<next id>","handleInBackground":"true"}. The name is
    * written without escaping, and the flag is a quoted string; org.json getBoolean accepts the
    * strings "true" and "false", so reset can still read it. A key code passed as name becomes a
    * string such as "24".
    */
   private void appendButton(StringBuilder builder, Object name, int mode, boolean handleInBackground) {
      builder.append("{");
      builder.append("\"");
      builder.append("name");
      builder.append("\":\"");
      builder.append(name);
      builder.append("\",");
      builder.append("\"");
      builder.append("mode");
      builder.append("\":");
      builder.append(mode);
      builder.append(",");
      builder.append("\"");
      builder.append("id");
      builder.append("\":\"");
      builder.append(AppServices.getProxy().nextId());
      builder.append("\",");
      builder.append("\"");
      builder.append("handleInBackground");
      builder.append("\":\"");
      builder.append(handleInBackground);
      builder.append("\"");
      builder.append("}");
   }

   /**
    * Goes through the add path without the blacklist check, so a successful add also saves and
    * fires onButtonPressed with the new button. The new instance is returned whether or not the
    * add succeeded.
    */
   private VoxButton createVoxButton() {
      VoxButton voxButton = new VoxButton(AppServices.getProxy().nextId(), "vox", TalkMode.TOGGLE, true, false);
      this.isButtonActive(voxButton);
      return voxButton;
   }

   /**
    * First tries buttons.indexOf, then a linear scan either by binding or by id. Null ids
    * compare as "", so two buttons with null ids match each other. This method takes no lock on
    * buttons itself.
    */
   private int indexOfButton(@NonNull ContactBase contactBase, boolean byBinding) {
      // indexOf relies on ContactBase equality; the scan below is the fallback when that finds
      // nothing. Callers that need a stable index hold the buttons lock themselves.
      int index = buttons.indexOf(contactBase);
      if (index >= 0) {
         return index;
      } else {
         for(int i = 0; i < buttons.size(); ++i) {
            ContactBase button = (ContactBase) buttons.get(i);
            if(byBinding) {
               if(contactBase.matchesBinding(button)) {
                  return i;
               }
            } else {
               String buttonId = button.getId();
               if (buttonId == null) buttonId = "";
               String contactBaseId = contactBase.getId();
               if (contactBaseId == null) contactBaseId = "";

               if (buttonId.equals(contactBaseId)) {
                  return i;
               }
            }
         }

         return -1;
      }
   }

   /**
    * Copies the matches into a new list, so callers can walk it after the lock is released; the
    * order follows the shared list, which is sorted after loads and adds. Returns null, never an
    * empty list, when nothing matches; the element type is cast unchecked.
    */
   @Nullable
   private <T extends ContactBase> List<T> getButtonsByType(ButtonOrigin origin) {
      synchronized(buttons) {
         List list = null;

         for(int i = 0; i < buttons.size(); ++i) {
            ContactBase contactBase = (ContactBase) buttons.get(i);
            if (contactBase.getType() == origin) {
               if (list == null) {
                  list = new ArrayList();
               }

               list.add(contactBase);
            }
         }

         return list;
      }
   }

   /**
    * Rebuilds both lists from storage. Only the first object of the stored array is read. Sections
    * are read in a fixed order, and each entry that fails to parse is logged and skipped, so one
    * bad entry does not drop the others. After the lists are rebuilt, any blacklist entry that
    * still matches a live button by binding is dropped, and the list is then saved again.
    */
   @Override
   public final void reset() {
      TalkMode defaultMode = TalkMode.NONE;
      JSONArray array = prefs.getJsonArray("pttButtons");
      ConfigAccess config = AppState.getConfig();
      AppGlobals.getLogSink().info("(BUTTONS) Attempting to update buttons");
      JSONObject root = null;
      boolean needsSave = false;
      // A missing array, an empty array or a non-object first element all leave root null.
      if(array != null) {
         root = array.optJSONObject(0);
      }

      // With nothing stored, both lists end up empty and no VOX button is created; getKeyMap and
      // getSettings rebuild those buttons on demand.
      if(root == null) {
         synchronized(blacklist) {
            blacklist.clear();
         }

         synchronized(buttons) {
            buttons.clear();
            return;
         }
      }

      // The list is cleared and refilled under one hold of the lock, so other threads never see it
      // half built.
      synchronized(buttons) {
         buttons.clear();
         JSONArray items = root.optJSONArray("screen");
         JSONObject item = null;
         // Only the first screen entry is loaded; extra entries in the array are ignored.
         if(items != null && items.length() > 0) {
            item = items.optJSONObject(0);
         }

         if(item != null) {
            ScreenButton screenButton = ScreenButton.fromJson(item);
            if(screenButton != null) {
               buttons.add(screenButton);
            } else {
               AppGlobals.getLogSink().error("(BUTTONS) Can't load the screen button " + item, null);
               StringBuilder message = new StringBuilder();
               message.append("can't load the screen button ");
               message.append(item);
               CrashReporter.log(message.toString());
            }
         }

         // The hardware section and the ones after it follow the same pattern: each element goes
         // to its type's fromJson, and a null result, including for a non-object element, is
         // logged and reported without stopping the loop.
         items = root.optJSONArray("hardware");
         if(items != null) {
            for(int i = 0; i < items.length(); ++i) {
               item = items.optJSONObject(i);
               HardwareButton hardwareButton = HardwareButton.fromJson(item);
               if(hardwareButton != null) {
                  buttons.add(hardwareButton);
               } else {
                  AppGlobals.getLogSink().error("(BUTTONS) Can't load a hardware button " + item, null);
                  StringBuilder message = new StringBuilder();
                  message.append("can't load a hardware button ");
                  message.append(item);
                  CrashReporter.log(message.toString());
               }
            }
         }

         items = root.optJSONArray("bluetoothspp");
         if(items != null) {
            for(int i = 0; i < items.length(); ++i) {
               item = items.optJSONObject(i);
               BluetoothButton bluetoothButton = BluetoothButton.FACTORY.fromJson(item);
               if(bluetoothButton != null) {
                  buttons.add(bluetoothButton);
               } else {
                  AppGlobals.getLogSink().error("(BUTTONS) Can't load an spp button " + item, null);
                  StringBuilder message = new StringBuilder();
                  message.append("can't load an spp button ");
                  message.append(item);
                  CrashReporter.log(message.toString());
               }
            }
         }

         // Media entries are built here instead of through a fromJson. Missing id, name, mode or
         // handleInBackground makes a getter throw, and the entry is skipped. A mode outside 0 to
         // 3 falls to NONE; for example, mode 2 gives SPECIAL and mode 7 gives NONE.
         items = root.optJSONArray("media");
         if(items != null) {
            for(int i = 0; i < items.length(); ++i) {
               item = items.optJSONObject(i);
               MediaButton mediaButton;
               if(item != null) {
                  try {
                     int mode;
                     // Mode codes: 0 hold to talk, 1 toggle, 2 special, 3 disabled
                     mediaButton = new MediaButton(item.getString("id"), item.getString("name"),
                           (mode = item.getInt("mode")) == 0 ? TalkMode.HOLD_TO_TALK
                           : mode == 1 ? TalkMode.TOGGLE
                           : mode == 2 ? TalkMode.SPECIAL
                           : mode == 3 ? TalkMode.DISABLED : defaultMode,
                           item.getBoolean("handleInBackground"));
                     // The remaining fields are applied after construction; a JSONException there
                     // also discards the whole entry.
                     MediaButton.applyJson(mediaButton, item);
                  } catch (JSONException e) {
                     mediaButton = null;
                  }
               } else {
                  mediaButton = null;
               }

               if(mediaButton != null) {
                  buttons.add(mediaButton);
               } else {
                  AppGlobals.getLogSink().error("(BUTTONS) Can't load a media button " + item, null);
                  StringBuilder message = new StringBuilder();
                  message.append("can't load a media button ");
                  message.append(item);
                  CrashReporter.log(message.toString());
               }
            }
         }

         items = root.optJSONArray("headset");
         if(items != null) {
            for(int i = 0; i < items.length(); ++i) {
               item = items.optJSONObject(i);
               HeadsetButton headsetButton = HeadsetButton.fromJson(item);
               if(headsetButton != null) {
                  buttons.add(headsetButton);
               } else {
                  AppGlobals.getLogSink().error("(BUTTONS) Can't load a headset button " + item, null);
                  StringBuilder message = new StringBuilder();
                  message.append("can't load a headset button ");
                  message.append(item);
                  CrashReporter.log(message.toString());
               }
            }
         }

         items = root.optJSONArray("bluetoothle");
         if(items != null) {
            for(int i = 0; i < items.length(); ++i) {
               item = items.optJSONObject(i);
               BluetoothLeButton bluetoothLeButton = BluetoothLeButton.fromJson(item);
               if(bluetoothLeButton != null) {
                  buttons.add(bluetoothLeButton);
               } else {
                  AppGlobals.getLogSink().error("(BUTTONS) Can't load a ble button " + item, null);
                  StringBuilder message = new StringBuilder();
                  message.append("can't load a ble button ");
                  message.append(item);
                  CrashReporter.log(message.toString());
               }
            }
         }

         items = root.optJSONArray("codawheel");
         if(items != null) {
            for(int i = 0; i < items.length(); ++i) {
               item = items.optJSONObject(i);
               CodaWheelButton codaWheelButton = CodaWheelButton.fromJson(item);
               if(codaWheelButton != null) {
                  buttons.add(codaWheelButton);
               } else {
                  AppGlobals.getLogSink().error("(BUTTONS) Can't load a codawheel button " + item, null);
                  StringBuilder message = new StringBuilder();
                  message.append("can't load a codawheel button ");
                  message.append(item);
                  CrashReporter.log(message.toString());
               }
            }
         }

         items = root.optJSONArray("plantronics");
         if(items != null) {
            for(int i = 0; i < items.length(); ++i) {
               item = items.optJSONObject(i);
               PlantronicsButton plantronicsButton = PlantronicsButton.fromJson(item);
               if(plantronicsButton != null) {
                  buttons.add(plantronicsButton);
               } else {
                  AppGlobals.getLogSink().error("(BUTTONS) Can't load a plantronics button " + item, null);
                  StringBuilder message = new StringBuilder();
                  message.append("can't load a plantronics button ");
                  message.append(item);
                  CrashReporter.log(message.toString());
               }
            }
         }

         items = root.optJSONArray("dellking");
         if(items != null) {
            for(int i = 0; i < items.length(); ++i) {
               item = items.optJSONObject(i);
               DellkingButton dellkingButton = DellkingButton.fromJson(item);
               if(dellkingButton != null) {
                  buttons.add(dellkingButton);
               } else {
                  AppGlobals.getLogSink().error("(BUTTONS) Can't load a dellking button " + item, null);
                  StringBuilder message = new StringBuilder();
                  message.append("can't load a dellking button ");
                  message.append(item);
                  CrashReporter.log(message.toString());
               }
            }
         }

         items = root.optJSONArray("rennoTia");
         if(items != null) {
            for(int i = 0; i < items.length(); ++i) {
               item = items.optJSONObject(i);
               RennoTiaButton rennoTiaButton;
               if(item != null) {
                  try {
                     // id, name and handleInBackground are required here; any other fields are
                     // applied by applyJson, and an exception from either step skips the entry.
                     rennoTiaButton = new RennoTiaButton(item.getString("id"), item.getString("name"), item.getBoolean("handleInBackground"));
                     RennoTiaButton.applyJson(rennoTiaButton, item);
                  } catch (JSONException e) {
                     rennoTiaButton = null;
                  }
               } else {
                  rennoTiaButton = null;
               }

               if(rennoTiaButton != null) {
                  buttons.add(rennoTiaButton);
               } else {
                  AppGlobals.getLogSink().error("(BUTTONS) Can't load a blueparrot button " + item, null);
                  StringBuilder message = new StringBuilder();
                  message.append("can't load a blueparrot button ");
                  message.append(item);
                  CrashReporter.log(message.toString());
               }
            }
         }

         // VOX is the one section with a fallback: if it is absent, empty or unreadable, a new VOX
         // button is created so the list always gets one on this path.
         JSONArray voxItems = root.optJSONArray("vox");
         if(voxItems != null && voxItems.length() > 0) {
            item = voxItems.optJSONObject(0);
            VoxButton voxButton = VoxButton.fromJson(item);
            if(voxButton != null) {
               buttons.add(voxButton);
            } else {
               AppGlobals.getLogSink().error("(BUTTONS) Can't load a vox button " + item, null);
               StringBuilder message = new StringBuilder();
               message.append("can't load a vox button ");
               message.append(item);
               CrashReporter.log(message.toString());
               // Creating the button goes through the add path, which saves and notifies while the
               // buttons lock is held. Java monitors are reentrant, so calling it from inside this
               // block does not deadlock.
               this.createVoxButton();
            }
         } else {
            this.createVoxButton();
         }

         // Sorted once after every section is loaded; the add path re-sorts on each new button,
         // but replacements keep their slot.
         buttons.sort(ContactBase.getComparator());
      }

      // Nested in the order buttons then blacklist. Elsewhere the two locks are taken one after
      // the other and never the other way round; nesting them in the reverse order could deadlock
      // against this block.
      synchronized(buttons) {
      synchronized(blacklist) {
         blacklist.clear();
         JSONArray items = root.optJSONArray("blacklist");
         if(items != null) {
            boolean unblacklisted = false;

            for(int i = 0; i < items.length(); ++i) {
               ContactBase button;
               JSONObject item = items.optJSONObject(i);
               if(item != null) {
                  try {
                     // A blacklist entry without "mode" gets NONE; id, name and handleInBackground
                     // are still required, and a missing one makes the entry unreadable.
                     button = new BlacklistButton(item.getString("id"), item.getString("name"), item.has("mode") ? TalkMode.fromCode(item.getInt("mode")) : defaultMode, item.getBoolean("handleInBackground"));
                  } catch (JSONException e) {
                     button = null;
                  }
               } else {
                  button = null;
               }

               if (button != null) {
                  // Matched by binding against the freshly loaded buttons. A button that is both
                  // live and blacklisted keeps its live place, and the stale blacklist entry is
                  // dropped.
                  if (indexOfButton(button, true) < 0) {
                     blacklist.add(button);
                  } else {
                     AppGlobals.getLogSink().error("(BUTTONS) Unblacklisting an incorrectly blacklisted " + button.describe(), null);
                     unblacklisted = true;
                  }
               } else {
                  CrashReporter.log("can't load a blacklisted button " + item);
               }
            }

            // Only set when a blacklist section exists and at least one entry was dropped.
            needsSave = unblacklisted;
         }
      }
      }

      // Saving happens after both locks are released; saveButtons takes each lock again briefly
      // for every section.
      if (needsSave) {
         saveButtons();
      }

      AppGlobals.getLogSink().info("(BUTTONS) Updated buttons");
   }

   /**
    * Resolves a ContactBase, looking for it by ID
    * @param id A button ID to pass.
    * @return Returns the matching ContactBase. Returns null, if the ID is not found.
    */
   @Override
   public final ContactBase findButtonById(@Nullable String id) {
      // An id that ImageUtils.isEmpty reports as empty never matches, so a stored button with a
      // null id is never found this way.
      if (ImageUtils.isEmpty(id)) {
         return null;
      } else {
         synchronized(buttons) {
            for(int i = 0; i < buttons.size(); ++i) {
               ContactBase button = (ContactBase)buttons.get(i);
               String buttonId = button.getId();
               if(buttonId == null) {
                  buttonId = "";
               }

               // First match in list order wins; ids are not checked for uniqueness.
               if(buttonId.equals(id)) {
                  return button;
               }
            }

            return null;
         }
      }
   }

   /** The name the screens look a button up by. */
   @Nullable
   public final ContactBase findButton(@Nullable String id) {
      return this.findButtonById(id);
   }

   /**
    * Adds a new button or replaces the one it matches. The button needs a non-empty id and name;
    * when checkBlacklist is true a blacklisted button is refused. Returns true only for a real
    * add. A replacement returns false but still saves and notifies.
    */
   @Override
   public final boolean isButtonAllowed(ContactBase button, boolean checkBlacklist) {
      if (button == null) {
         ConfigAccess config = AppState.getConfig();
         AppGlobals.getLogSink().error("(BUTTONS) Add failed (null button)", null);
         return false;
      } else if (ImageUtils.isEmpty(button.getId())) {
         ConfigAccess config = AppState.getConfig();
         AppGlobals.getLogSink().error("(BUTTONS) Add failed (tried to add button with null id)", null);
         return false;
      } else if(ImageUtils.isEmpty(button.getName())) {
         ConfigAccess config = AppState.getConfig();
         AppGlobals.getLogSink().error("(BUTTONS) Add failed (tried to add button with null name)", null);
         return false;
      } else {
         // isButtonEnabled answers whether the button is on the blacklist, despite its name.
         if(checkBlacklist && this.isButtonEnabled(button)) {
            ConfigAccess config = AppState.getConfig();
            AppGlobals.getLogSink().error("(BUTTONS) Add failed (tried to add blacklisted button)", null);
            return false;
         } else {
            int index;
            boolean added;
            synchronized(buttons) {
               // Looks for an existing slot by indexOf first, then by the first binding match.
               int found = buttons.indexOf(button);
               if(found < 0) {
                  found = 0;

                  while(true) {
                     if(found >= buttons.size()) {
                        found = -1;
                        break;
                     }

                     if(button.matchesBinding((ContactBase) buttons.get(found))) {
                        break;
                     }

                     ++found;
                  }
               }

               // A match found by equality or by binding must have the same concrete class,
               // otherwise nothing changes and nothing is saved.
               index = found;
               if(index >= 0) {
                  ContactBase existing = (ContactBase) buttons.get(index);
                  if(!existing.getClass().equals(button.getClass())) {
                     ConfigAccess config = AppState.getConfig();
                     AppGlobals.getLogSink().error("(BUTTONS) Add failed (found match of different class)", null);
                     return false;
                  }

                  // The existing instance is handed to copyTo before the new instance takes over
                  // its slot, so the replacement is built from both.
                  existing.copyTo(button);
                  ConfigAccess config = AppState.getConfig();
                  AppGlobals.getLogSink().info("(BUTTONS) Updated button " + button.describe());
                  // A replacement keeps its index and the list is not re-sorted.
                  buttons.set(index, button);
                  added = false;
               } else {
                  ConfigAccess config = AppState.getConfig();
                  AppGlobals.getLogSink().info("(BUTTONS) Added button " + button.describe());
                  // A new button is placed by the comparator, so its index after the add may
                  // differ from where it was appended.
                  buttons.add(button);
                  buttons.sort(ContactBase.getComparator());
                  added = true;
               }
            }

            // Unblacklisting only happens for real adds; a replacement leaves the blacklist
            // unchanged.
            if(index < 0) {
               StringBuilder message = new StringBuilder();
               message.append("(BUTTONS) Attempting to unblacklist button ");
               message.append(button.describe());
               AppGlobals.getLogSink().info(message.toString());
               synchronized(blacklist) {
                  int blacklistIndex;
                  // Repeats until no entry matches, so duplicates are all removed. For example,
                  // with two matching entries the first pass removes one, the second removes the
                  // other and the third finds none.
                  do {
                     blacklistIndex = blacklist.indexOf(button);
                     if(blacklistIndex < 0) {
                        for(int i = 0; i < blacklist.size(); ++i) {
                           if(button.matchesBinding((ContactBase) blacklist.get(i))) {
                              blacklistIndex = i;
                              break;
                           }
                        }
                     }

                     if(blacklistIndex >= 0) {
                        AppGlobals.getLogSink().info("(BUTTONS) Unblacklisted button " + button.describe());
                        blacklist.remove(blacklistIndex);
                     }
                  } while(blacklistIndex >= 0);
               }
            }

            // Every add or replacement is persisted at once; failures inside saveButtons are
            // logged and not passed back to the caller.
            this.saveButtons();
            ContactBase changed;
            if(added) {
               changed = button;
            } else {
               changed = null;
            }

            // Listeners get the button for an add and null for a replacement, so a non-null
            // argument always means something new was added.
            this.onButtonPressed(changed);
            return added;
         }
      }
   }

   /**
    * Returns the first media button whose getPriority normalizes to the same key code; both sides
    * are normalized, so two codes that normalize alike count as the same key.
    */
   @Override
   public final MediaButton findKeyBinding(int keyCode) {
      List<MediaButton> list = this.getKeyBindings();
      if(list == null) {
         return null;
      }

      int normalized = KeyCodeButton.normalizeKeyCode(keyCode);

      for(int i = 0; i < list.size(); ++i) {
         MediaButton mediaButton = list.get(i);
         if(KeyCodeButton.normalizeKeyCode(mediaButton.getPriority()) == normalized) {
            return mediaButton;
         }
      }

      return null;
   }

   /** True for a blacklisted button, as isButtonEnabled tells. */
   public final boolean isDisabled(@Nullable ContactBase button) {
      return this.isButtonEnabled(button);
   }

   /**
    * True when the button is on the blacklist, found by equality or by binding; false for null.
    * The name does not match this meaning, and isDisabled forwards to it.
    */
   @Override
   public final boolean isButtonEnabled(@Nullable ContactBase button) {
      if(button == null) {
         return false;
      } else {
         synchronized(this.blacklist) {
            if(this.blacklist.contains(button)) {
               return true;
            }

            // The binding scan catches blacklist entries that are different instances from the
            // button asked about.
            for(int i = 0; i < this.blacklist.size(); ++i) {
               if(button.matchesBinding((ContactBase)this.blacklist.get(i))) {
                  return true;
               }
            }

            return false;
         }
      }
   }

   /** The on-screen VOX button, which the screens configure by a long press. */
   @NonNull
   public final VoxButton getDefaultButton() {
      return this.getKeyMap();
   }

   /**
    * Never returns null: when no VOX button is stored, one is created, added, saved and announced.
    * If that add is refused, the new instance is returned without being in the list.
    */
   @Override
   @NonNull
   public final VoxButton getKeyMap() {
      VoxButton voxButton = this.getVoxButton();
      if(voxButton != null) {
         return voxButton;
      } else {
         voxButton = this.createVoxButton();
         return voxButton;
      }
   }

   /** True for a stored editable button, which isButtonPressed may remove. */
   public final boolean isDeletable(@Nullable ContactBase button) {
      // Needs the button present by id, not by binding, so a new instance with a matching binding
      // but another id does not count.
      return button != null && button.isEditable() && this.canSave(button);
   }

   /**
    * Removes an editable button and blacklists it; despite the name, nothing here presses a
    * button. Returns false for null, for a non-editable button, or when no stored button has its
    * id. On success it saves, notifies with null, disconnects connectable buttons and may clear
    * the shared BLE cache.
    */
   @Override
   public final boolean isButtonPressed(@Nullable ContactBase button) {
      boolean clearCache = false;
      if(button != null) {
         if(!button.isEditable()) {
            return false;
         } else {
            ConfigAccess config = AppState.getConfig();
            StringBuilder message = new StringBuilder();
            message.append("(BUTTONS) Attempting to remove a button ");
            message.append(button.describe());
            AppGlobals.getLogSink().info(message.toString());
            synchronized (buttons) {
               // Matched by indexOf or by id, not by binding.
               int index = this.indexOfButton(button, false);
               // A button that isn't stored is not blacklisted either, so an unknown button
               // changes nothing.
               if (index < 0) {
                  return false;
               }

               AppGlobals.getLogSink().info("(BUTTONS) Removed button " + button.describe());
               buttons.remove(index);
            }

            // The instance passed in is blacklisted, not the stored one that was removed; the two
            // may differ and only share an id.
            synchronized(this.blacklist) {
               AppGlobals.getLogSink().info("(BUTTONS) Blacklisted button " + button.describe());
               this.blacklist.add(button);
            }

            this.saveButtons();
            this.onButtonPressed(null);
            // Disconnecting comes after the save and notification, so listeners see the button
            // already gone.
            if(button instanceof Connectable) {
               ((Connectable)button).disconnect();
            }

            if(button.getType() == ButtonOrigin.RennoTia) {
               BluetoothController cache = AppServices.getCache();
               if(cache != null) {
                  List rennoTiaButtons = this.getAlerts();
                  // getAlerts runs after the removal; a null result sets clearCache first, so the
                  // size check below never dereferences null.
                  if(rennoTiaButtons == null || rennoTiaButtons.isEmpty()) {
                     clearCache = true;
                  }

                  // The cache is cleared when no RennoTia button remains, or when the only one
                  // left is this same instance.
                  if(!clearCache && rennoTiaButtons.size() == 1 && rennoTiaButtons.get(0) == button) {
                     clearCache = true;
                  }

                  if(clearCache) {
                     cache.clear();
                  }
               }
            }

            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Never returns null. A missing screen button is rebuilt with a fresh id, in toggle or
    * hold-to-talk mode depending on the stored preference, and goes through the add path, which
    * saves and notifies.
    */
   @Override
   @NonNull
   public final ScreenButton getSettings() {
      ScreenButton screenButton = this.getScreenButton();
      if(screenButton != null) {
         return screenButton;
      } else {
         ConfigAccess config = AppState.getConfig();
         AppGlobals.getLogSink().info("(BUTTONS) Restoring screen button");
         String id = AppServices.getProxy().nextId();
         TalkMode mode;
         if(prefs.getBoolean("pttScreenKeyToggle")) {
            mode = TalkMode.TOGGLE;
         } else {
            mode = TalkMode.HOLD_TO_TALK;
         }

         screenButton = new ScreenButton(id, "screen", mode, true);
         this.isButtonActive(screenButton);
         return screenButton;
      }
   }

   /**
    * Every section is written, even when empty, so reset always sees the same keys. Each section
    * is built as text and parsed back, so one bad toJson result throws and abandons the whole
    * save. Because putJsonArray comes last, the stored value is then left as it was.
    */
   public final void saveButtons() {
      ConfigAccess config = AppState.getConfig();
      AppGlobals.getLogSink().info("(BUTTONS) Saving buttons");

      try {
         JSONArray array = new JSONArray();
         JSONObject object = new JSONObject();
         array.put(object);

         StringBuilder builder = new StringBuilder();
         builder.append("[");
         // Each getter below takes the buttons lock on its own, so sections are read one at a time
         // and the list can change between them.
         ContactBase screenButton = this.getScreenButton();
         if (screenButton != null) {
            builder.append(screenButton.toJson());
         }
         builder.append("]");
         object.put("screen", new JSONArray(builder.toString()));

         builder = new StringBuilder();
         builder.append("[");
         // Lists of several buttons are joined with commas and parsed back; the resulting array is
         // empty when the getter returns null.
         List<HardwareButton> hardwareButtons = this.getRecent();
         if (hardwareButtons != null) {
            for (int i = 0; i < hardwareButtons.size(); ++i) {
               if (i > 0) {
                  builder.append(",");
               }

               builder.append(hardwareButtons.get(i).toJson());
            }
         }
         builder.append("]");
         object.put("hardware", new JSONArray(builder.toString()));

         builder = new StringBuilder();
         builder.append("[");
         List<BluetoothButton> sppButtons = this.getHistory();
         if (sppButtons != null) {
            for (int i = 0; i < sppButtons.size(); ++i) {
               if (i > 0) {
                  builder.append(",");
               }

               builder.append(sppButtons.get(i).toJson());
            }
         }
         builder.append("]");
         object.put("bluetoothspp", new JSONArray(builder.toString()));

         builder = new StringBuilder();
         builder.append("[");
         List<MediaButton> mediaButtons = this.getKeyBindings();
         if (mediaButtons != null) {
            for (int i = 0; i < mediaButtons.size(); ++i) {
               if (i > 0) {
                  builder.append(",");
               }

               builder.append(mediaButtons.get(i).toJson());
            }
         }
         builder.append("]");
         object.put("media", new JSONArray(builder.toString()));

         builder = new StringBuilder();
         builder.append("[");
         // Only one headset button is written: getCurrentChannel picks the first of the Headset1,
         // Headset2 and Headset3 origins, so any other headset buttons are dropped from storage.
         ContactBase headsetButton = this.getCurrentChannel();
         if (headsetButton != null) {
            builder.append(headsetButton.toJson());
         }
         builder.append("]");
         object.put("headset", new JSONArray(builder.toString()));

         builder = new StringBuilder();
         builder.append("[");
         List<BluetoothLeButton> bleButtons = this.getUsers();
         if (bleButtons != null) {
            for (int i = 0; i < bleButtons.size(); ++i) {
               if (i > 0) {
                  builder.append(",");
               }

               builder.append(bleButtons.get(i).toJson());
            }
         }
         builder.append("]");
         object.put("bluetoothle", new JSONArray(builder.toString()));

         builder = new StringBuilder();
         builder.append("[");
         // CodaWheel and Dellking have no typed getter, so their lists are fetched directly and
         // each element is cast.
         List codaWheelButtons = this.getButtonsByType(ButtonOrigin.CodaWheel);
         if (codaWheelButtons != null) {
            for (int i = 0; i < codaWheelButtons.size(); ++i) {
               if (i > 0) {
                  builder.append(",");
               }

               builder.append(((CodaWheelButton) codaWheelButtons.get(i)).toJson());
            }
         }
         builder.append("]");
         object.put("codawheel", new JSONArray(builder.toString()));

         builder = new StringBuilder();
         builder.append("[");
         List<PlantronicsButton> plantronicsButtons = this.getRecentAlerts();
         if (plantronicsButtons != null) {
            for (int i = 0; i < plantronicsButtons.size(); ++i) {
               if (i > 0) {
                  builder.append(",");
               }

               builder.append(plantronicsButtons.get(i).toJson());
            }
         }
         builder.append("]");
         object.put("plantronics", new JSONArray(builder.toString()));

         builder = new StringBuilder();
         builder.append("[");
         List dellkingButtons = this.getButtonsByType(ButtonOrigin.Dellking);
         if (dellkingButtons != null) {
            for (int i = 0; i < dellkingButtons.size(); ++i) {
               if (i > 0) {
                  builder.append(",");
               }

               builder.append(((DellkingButton) dellkingButtons.get(i)).toJson());
            }
         }
         builder.append("]");
         object.put("dellking", new JSONArray(builder.toString()));

         builder = new StringBuilder();
         builder.append("[");
         List<RennoTiaButton> rennoTiaButtons = this.getAlerts();
         if (rennoTiaButtons != null) {
            for (int i = 0; i < rennoTiaButtons.size(); ++i) {
               if (i > 0) {
                  builder.append(",");
               }

               builder.append(rennoTiaButtons.get(i).toJson());
            }
         }
         builder.append("]");
         object.put("rennoTia", new JSONArray(builder.toString()));

         builder = new StringBuilder();
         builder.append("[");
         // The blacklist is copied under its lock and serialized afterwards, so toJson never runs
         // while that lock is held.
         ArrayList blacklistCopy;
         synchronized (blacklist) {
            blacklistCopy = new ArrayList(blacklist);
         }

         for (int i = 0; i < blacklistCopy.size(); ++i) {
            if (i > 0) {
               builder.append(",");
            }

            builder.append(((ContactBase) blacklistCopy.get(i)).toJson());
         }
         builder.append("]");
         object.put("blacklist", new JSONArray(builder.toString()));

         builder = new StringBuilder();
         builder.append("[");
         ContactBase voxButton = this.getVoxButton();
         if (voxButton != null) {
            builder.append(voxButton.toJson());
         }
         builder.append("]");
         object.put("vox", new JSONArray(builder.toString()));

         // Nothing is stored unless every section parsed, so a failure leaves the earlier stored
         // value untouched.
         prefs.putJsonArray("pttButtons", array);
      } catch (Throwable e) {
         // Any Throwable is swallowed after logging, so callers cannot tell whether the save
         // happened.
         AppGlobals.getLogSink().error("(BUTTONS) Button save failure", null);
         AppGlobals.getDiagnostics().logException(e);
      }
   }

   /**
    * True when any media button is enabled; otherwise the result comes from the headset button
    * picked by getCurrentChannel, and false when there is none.
    */
   @Override
   public final boolean isReady() {
      List mediaButtons = this.getKeyBindings();
      int i = 0;
      boolean enabled;
      if(mediaButtons != null) {
         // Once a button reports enabled, the rest of the list is still looped over but no longer
         // queried. For example, with states false, true, false the result is true and the third
         // button is never asked.
         for(enabled = false; i < mediaButtons.size(); ++i) {
            if(!enabled) {
               enabled = ((MediaButton)mediaButtons.get(i)).isEnabled();
            }
         }
      } else {
         enabled = false;
      }

      if(enabled) {
         return true;
      } else {
         ContactBase headsetButton = this.getCurrentChannel();
         return headsetButton != null?headsetButton.isEnabled():false;
      }
   }

   /** True for a button already in the list, which save replaces. */
   public final boolean canSave(@Nullable ContactBase button) {
      // Lookup is by equality or id, the same test setButton uses, so true here means a following
      // save will replace something.
      if (button == null) {
         return false;
      }
      synchronized (buttons) {
         return this.indexOfButton(button, false) >= 0;
      }
   }

   public final void save(@NonNull ContactBase button) {
      this.setButton(button);
   }

   /**
    * Puts the given instance in the slot of the stored button with the same id, without
    * re-sorting. An unknown button is ignored silently: no save and no notification.
    */
   @Override
   public final void setButton(ContactBase button) {
      if(button != null) {
         synchronized(buttons) {
            int index = this.indexOfButton(button, false);
            if(index < 0) {
               return;
            }

            ConfigAccess config = AppState.getConfig();
            AppGlobals.getLogSink().info("(BUTTONS) Saved a button " + button.describe());
            buttons.set(index, button);
         }

         // Saved and announced after the lock is released; the notification always carries null
         // because nothing was added.
         this.saveButtons();
         this.onButtonPressed(null);
      }
   }

   /**
    * Applies key settings from a server config. When "pttKey" differs from oldKey, a button for
    * the new key is added and the one for the old key removed, which blacklists it. "headsetMode"
    * and "simulateToggleMode" then decide whether a headset button is added or replaced.
    */
   @Override
   public final void loadFromJson(@NonNull JSONObject object, int oldKey) {
      // A missing "pttKey" reads as -1, so an old key with no new one only removes the old button;
      // equal keys skip both steps.
      int newKey = object.optInt("pttKey", -1);
      ButtonOrigin origin;
      String id;
      String name;
      TalkMode mode;
      if(oldKey != newKey) {
         ConfigAccess config;
         if(newKey >= 0) {
            config = AppState.getConfig();
            AppGlobals.getLogSink().info("(BUTTONS) Adding new server config button");
            // The key code picks the button type: a headset-hook code makes a toggle headset
            // button, another media code a toggle media button, and any other code a hold-to-talk
            // hardware button. Each gets the key code as its name.
            if(KeyCodeButton.isMediaButton(newKey)) {
               if(KeyCodeButton.isHeadsetHook(newKey)) {
                  id = AppServices.getProxy().nextId();
                  name = Integer.toString(newKey);
                  mode = TalkMode.TOGGLE;
                  origin = ButtonOrigin.Headset1;
                  this.isButtonActive(new HeadsetButton(id, name, mode, origin, true));
               } else {
                  id = AppServices.getProxy().nextId();
                  name = Integer.toString(newKey);
                  this.isButtonActive(new MediaButton(id, name, TalkMode.TOGGLE, true));
               }
            } else {
               id = AppServices.getProxy().nextId();
               name = Integer.toString(newKey);
               this.isButtonActive(new HardwareButton(id, name, TalkMode.HOLD_TO_TALK, true));
            }
         }

         // The old button is found the same way the new one was typed, so it must still be of that
         // type; a missing button is skipped.
         if(oldKey >= 0) {
            KeyCodeButton oldButton;
            if(KeyCodeButton.isMediaButton(oldKey)) {
               if(KeyCodeButton.isHeadsetHook(oldKey)) {
                  oldButton = this.getCurrentChannel();
               } else {
                  oldButton = this.findKeyBinding(oldKey);
               }
            } else {
               oldButton = this.findKeyAction(oldKey);
            }

            if(oldButton != null) {
               config = AppState.getConfig();
               AppGlobals.getLogSink().info("(BUTTONS) Removing old server config button");
               // Removal goes through isButtonPressed, which refuses non-editable buttons and
               // otherwise blacklists the old one.
               this.isButtonPressed(oldButton);
            }
         }
      }

      // 0, 1 and 2 map to Headset1, Headset2 and Headset3; any other value, including a missing
      // key, gives no headset button unless simulateToggleMode is set.
      int headsetMode = object.optInt("headsetMode", -1);
      if(headsetMode != 0) {
         if(headsetMode != 1) {
            if(headsetMode != 2) {
               origin = null;
            } else {
               origin = ButtonOrigin.Headset3;
            }
         } else {
            origin = ButtonOrigin.Headset2;
         }
      } else {
         origin = ButtonOrigin.Headset1;
      }

      // With simulateToggleMode set, no origin or Headset1 becomes Headset2, while Headset3 stays
      // as it is.
      if(object.optBoolean("simulateToggleMode") && (origin == null || origin == ButtonOrigin.Headset1)) {
         origin = ButtonOrigin.Headset2;
      }

      if(origin != null) {
         id = AppServices.getProxy().nextId();
         name = Integer.toString(79);
         // Origins with ordinal 9 or 10 get toggle mode, every other origin hold-to-talk.
         switch (origin.ordinal()) {
            case 9:
            case 10:
               mode = TalkMode.TOGGLE;
               break;
            default:
               mode = TalkMode.HOLD_TO_TALK;
         }

         // Added without the blacklist check, so a headset button that was removed earlier is
         // brought back by this config and taken off the blacklist.
         ContactBase headsetButton = new HeadsetButton(id, name, mode, origin, true);
         this.isButtonActive(headsetButton);
         switch (origin.ordinal()) {
            case 9:
            case 10:
               mode = TalkMode.TOGGLE;
               break;
            default:
               mode = TalkMode.HOLD_TO_TALK;
         }

         // The same mode is set again on the new instance after the add, putting it back whatever
         // the add path did; this change is not followed by another save.
         headsetButton.setMode(mode);
      }

   }

   /**
    * Returns a new list filled under the lock, so callers can change or walk it without affecting
    * the stored buttons.
    */
   @Override
   @NonNull
   public final List<ContactBase> getButtons() {
      ArrayList<ContactBase> result = new ArrayList<>();
      synchronized(buttons) {
         Iterator iterator = buttons.iterator();

         while(true) {
            if(!iterator.hasNext()) {
               return result;
            }

            ContactBase button = (ContactBase)iterator.next();
            result.add(button);
         }
      }
   }

   /** The device PTT key handler pressed now, which a screen button gives way to; none is tracked. */
   @Nullable
   public final ContactBase getActiveButton() {
      return null;
   }

   /** The name the audio routing asks under: true while a Bluetooth (special) button is set up. */
   public final boolean isActive() {
      return this.isEnabled();
   }

   /**
    * True when any stored button reports isSpecialItem; isActive forwards here.
    */
   @Override
   public final boolean isEnabled() {
      synchronized(buttons) {
         for(int i = 0; i < buttons.size(); ++i) {
            if(((ContactBase)buttons.get(i)).isSpecialItem()) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Builds the initial stored list only when "pttButtons" is absent; an existing value, even an
    * empty array, is left alone. The first attempt includes a button for the configured key; if
    * anything throws, a second attempt writes only the screen and VOX buttons with every other
    * section empty.
    */
   @Override
   public final void refreshState() {
      TalkMode holdToTalk = TalkMode.HOLD_TO_TALK;
      TalkMode toggle = TalkMode.TOGGLE;
      Throwable failure;
      try {
         if (this.prefs.getJsonArray("pttButtons") != null) {
            return;
         }

         ConfigAccess config = AppState.getConfig();
         AppGlobals.getLogSink().info("(BUTTONS) Attempting to build initial button list");
         StringBuilder builder = new StringBuilder();
         builder.append("[{");
         builder.append("\"");
         builder.append("screen");
         builder.append("\":[");
         // The screen and VOX entries come from appendButton, so each gets a fresh proxy id every
         // time this runs.
         this.appendButton(builder, "screen", prefs.getBoolean("pttScreenKeyToggle") ? toggle.getCode() : holdToTalk.getCode(), true);
         builder.append("]");
         builder.append(",\"");
         builder.append("vox");
         builder.append("\":[");
         this.appendButton(builder, "vox", toggle.getCode(), true);
         builder.append("]");
         // The key code picks which section name is written first; the branch after the key entry
         // then writes the two names not used, so each section appears exactly once.
         int keyCode = prefs.getInt("pttKey");
         builder.append(",\"");
         if (KeyCodeButton.isMediaButton(keyCode)) {
            if (KeyCodeButton.isHeadsetHook(keyCode)) {
               builder.append("headset");
            } else {
               builder.append("media");
            }
         } else {
            builder.append("hardware");
         }

         builder.append("\":[");
         // A negative key code leaves its section empty. For example, -1 gives an empty array
         // under whichever name was chosen above.
         if (keyCode >= 0) {
            // The background flag is unboxed from a Boolean; a null value would throw and send
            // control to the fallback below.
            this.appendButton(builder, keyCode, prefs.getBoolean("pttKeyToggle") ? toggle.getCode() : holdToTalk.getCode(), (Boolean) prefs.backgroundRemoteControlEntry().getValue());
         }

         builder.append("]");
         builder.append(",\"");
         // The section used by the configured key is already written; add the remaining ones empty
         if (!KeyCodeButton.isMediaButton(keyCode)) {
            builder.append("media");
            builder.append("\":[]");
            builder.append(",\"");
            builder.append("headset");
            builder.append("\":[]");
         } else {
            if (KeyCodeButton.isHeadsetHook(keyCode)) {
               builder.append("media");
               builder.append("\":[]");
            } else {
               builder.append("headset");
               builder.append("\":[]");
            }

            builder.append(",\"");
            builder.append("hardware");
            builder.append("\":[]");
         }

         builder.append(",\"");
         builder.append("bluetoothspp");
         builder.append("\":[]");
         builder.append(",\"");
         builder.append("bluetoothle");
         builder.append("\":[]");
         builder.append(",\"");
         builder.append("codawheel");
         builder.append("\":[]");
         builder.append(",\"");
         builder.append("plantronics");
         builder.append("\":[]");
         builder.append(",\"");
         builder.append("dellking");
         builder.append("\":[]");
         builder.append(",\"");
         builder.append("rennoTia");
         builder.append("\":[]");
         builder.append(",\"");
         builder.append("blacklist");
         builder.append("\":[]");
         builder.append("}]");
         // Parsing the built text back makes malformed output throw here rather than be stored.
         prefs.putJsonArray("pttButtons", new JSONArray(builder.toString()));
         AppGlobals.getLogSink().info("(BUTTONS) Built initial button list");
         return;
      } catch (Throwable e) {
         failure = e;
      }

      // Reached only when the first attempt threw; an early return for an existing list or a
      // successful build skips this.
      ConfigAccess config = AppState.getConfig();
      AppGlobals.getLogSink().error("(BUTTONS) Button migration failure #1", null);
      AppGlobals.getDiagnostics().logException(failure);

      // The fallback leaves out the configured key, so that button is not created until
      // loadFromJson or the user adds one.
      try {
         StringBuilder builder = new StringBuilder();
         builder.append("[{");
         builder.append("\"");
         builder.append("screen");
         builder.append("\":[");
         this.appendButton(builder, "screen", prefs.getBoolean("pttScreenKeyToggle") ? toggle.getCode() : holdToTalk.getCode(), true);
         builder.append("]");
         builder.append(",\"");
         builder.append("vox");
         builder.append("\":[");
         this.appendButton(builder, "vox", toggle.getCode(), true);
         builder.append("]");
         builder.append(",\"");
         builder.append("hardware");
         builder.append("\":[]");
         builder.append(",\"");
         builder.append("media");
         builder.append("\":[]");
         builder.append(",\"");
         builder.append("bluetoothspp");
         builder.append("\":[]");
         builder.append(",\"");
         builder.append("headset");
         builder.append("\":[]");
         builder.append(",\"");
         builder.append("bluetoothle");
         builder.append("\":[]");
         builder.append(",\"");
         builder.append("codawheel");
         builder.append("\":[]");
         builder.append(",\"");
         builder.append("plantronics");
         builder.append("\":[]");
         builder.append(",\"");
         builder.append("dellking");
         builder.append("\":[]");
         builder.append(",\"");
         builder.append("rennoTia");
         builder.append("\":[]");
         builder.append(",\"");
         builder.append("blacklist");
         builder.append("\":[]");
         builder.append("}]");
         this.prefs.putJsonArray("pttButtons", new JSONArray(builder.toString()));
         AppGlobals.getLogSink().info("(BUTTONS) Built failure initial button list");
      } catch (Throwable e) {
         // If both attempts fail nothing is stored, and reset then finds no root and leaves both
         // lists empty.
         AppGlobals.getLogSink().error("(BUTTONS) Button migration failure #2", null);
         AppGlobals.getDiagnostics().logException(e);
      }
   }

   /**
    * Posts a BLE auto-add lookup for the device to the UI runner. It does nothing when no BLE
    * connection exists or while an add is in progress.
    */
   @Override
   public final void setStatus(@NonNull String deviceId) {
      app.bluetooth.BluetoothController bleManager = AppState.getConnection();
      if(bleManager != null) {
         if(this.adding) {
            AppGlobals.getLogSink().info("(BUTTONS) Not looking for a known BLE button to auto add (adding a button is in progress)");
         } else {
            AppGlobals.getLogSink().info("(BUTTONS) Looking for a known BLE button to auto add");
            AppState.getUiRunner().post(new RefreshBleDevicesTask(this, bleManager, deviceId));
         }
      }
   }

   @Override
   public final HardwareButton findKeyAction(int keyCode) {
      List<HardwareButton> list = this.getRecent();
      if(list == null) {
         return null;
      }

      for(int i = 0; i < list.size(); ++i) {
         HardwareButton hardwareButton = list.get(i);
         if(hardwareButton.getPriority() == keyCode) {
            return hardwareButton;
         }
      }

      return null;
   }

   /**
    * The SPP counterpart of setStatus. The SPP client is passed on without a null check, and only
    * the adding flag can stop the post.
    */
   @Override
   public final void setUserName(@NonNull String deviceId) {
      ConnectionManager sppClient = AppState.getSppClient();
      if(this.adding) {
         AppGlobals.getLogSink().info("(BUTTONS) Not looking for a known SPP button to auto add (adding a button is in progress)");
      } else {
         AppGlobals.getLogSink().info("(BUTTONS) Looking for a known SPP button to auto add");
         AppState.getUiRunner().post(new DeviceRunnable(this, sppClient, deviceId));
      }
   }

   /**
    * Does nothing while an add is in progress. Origin ordinal 8 hands the button id to the SPP
    * client and ordinal 13 asks the BLE connection to connect to that id; any other ordinal is
    * ignored.
    */
   @Override
   public final void setButtonState(@NonNull ContactBase button) {
      if(!this.adding) {
         switch (button.getType().ordinal()) {
            case 8:
               AppState.getSppClient().setDeviceName(button.getId());
               break;
            case 13:
               app.bluetooth.BluetoothController bleManager = AppState.getConnection();
               if(bleManager != null) {
                  bleManager.connect(button.getId());
               }
         }
      }

   }

   /**
    * True when some BLE button's connection reports it is not connected, so a single disconnected
    * BLE button is enough.
    */
   @Override
   public final boolean hasAccount() {
      Object lock = this.buttons;
      synchronized(lock) {
         for(int i = 0; i < buttons.size(); ++i) {
            ContactBase button = (ContactBase)buttons.get(i);
            if(button instanceof BluetoothLeButton && !((UserButton)((BluetoothLeButton)button).getConnection()).isConnected()) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Exact id match among BLE buttons; a null button id compares as "", so asking for "" finds a
    * BLE button with no id.
    */
   @Override
   @Nullable
   public final BluetoothLeButton findUser(@NonNull String id) {
      List<BluetoothLeButton> list = this.getUsers();
      if(list == null) {
         return null;
      } else {
         int i = 0;

         while(true) {
            if(i >= list.size()) {
               return null;
            }

            BluetoothLeButton button = list.get(i);
            String buttonId = button.getId();
            if(buttonId == null) {
               buttonId = "";
            }

            if(buttonId.equals(id)) {
               return button;
            }

            ++i;
         }
      }
   }

   /** The headset button that a voice-search intent from a headset stands for. */
   @Nullable
   public final HeadsetButton getLastButton() {
      return this.getCurrentChannel();
   }

   /**
    * Headset lookup prefers origin Headset1, then Headset2, then Headset3, taking the first button
    * of the first kind found. saveButtons writes only this one.
    */
   @Override
   @Nullable
   public final HeadsetButton getCurrentChannel() {
      List list = this.getButtonsByType(ButtonOrigin.Headset1);
      HeadsetButton headsetButton;
      if(list != null && !list.isEmpty()) {
         headsetButton = (HeadsetButton)list.get(0);
      } else {
         List list2 = this.getButtonsByType(ButtonOrigin.Headset2);
         if(list2 != null && !list2.isEmpty()) {
            headsetButton = (HeadsetButton)list2.get(0);
         } else {
            list = this.getButtonsByType(ButtonOrigin.Headset3);
            if(list != null && !list.isEmpty()) {
               headsetButton = (HeadsetButton)list.get(0);
            } else {
               headsetButton = null;
            }
         }
      }

      return headsetButton;
   }

   /** The SPP button of a device, whose id is the device address. */
   @Nullable
   public final BluetoothButton findByAddress(@NonNull String address) {
      return this.findChannel(address);
   }

   /**
    * Exact id match among SPP buttons, with the same null-id rule as findUser.
    */
   @Override
   @Nullable
   public final BluetoothButton findChannel(@NonNull String id) {
      List<BluetoothButton> list = this.getHistory();
      if(list == null) {
         return null;
      } else {
         int i = 0;

         while(true) {
            if(i >= list.size()) {
               return null;
            }

            BluetoothButton button = list.get(i);
            String buttonId = button.getId();
            if(buttonId == null) {
               buttonId = "";
            }

            if(buttonId.equals(id)) {
               return button;
            }

            ++i;
         }
      }
   }

   /**
    * Each button filters its contacts by the account id under the buttons lock. Nothing happens
    * while the account is logged out.
    */
   @Override
   public final void applyConfig(@NonNull Account2 account, @NonNull ContactList contacts) {
      if(account.isLoggedIn()) {
         Object lock = this.buttons;
         synchronized(lock) {
            for(int i = 0; i < this.buttons.size(); ++i) {
               ContactBase button = (ContactBase)this.buttons.get(i);
               String accountId = account.getId();
               button.filterButtonContacts(accountId, contacts);
            }

         }
      }
   }

   /**
    * Returns the media buttons, or null if there are none.
    */
   @Override
   @Nullable
   public final List<MediaButton> getKeyBindings() {
      Object found = this.getButtonsByType(ButtonOrigin.Media);
      List result;
      if(found == null) {
         result = null;
      } else {
         result = (List)found;
      }

      return result;
   }

   /**
    * Reports the adding flag set through setActive.
    */
   @Override
   public final boolean isConnected3() {
      return adding;
   }

   /**
    * Returns the Bluetooth SPP buttons, or null if there are none.
    */
   @Override
   @Nullable
   public final List<BluetoothButton> getHistory() {
      Object found = this.getButtonsByType(ButtonOrigin.BluetoothSpp);
      List result;
      if(found == null) {
         result = null;
      } else {
         result = (List)found;
      }

      return result;
   }

   /**
    * Returns the hardware buttons, or null if there are none.
    */
   @Override
   @Nullable
   public final List<HardwareButton> getRecent() {
      Object found = this.getButtonsByType(ButtonOrigin.Hardware);
      List result;
      if(found == null) {
         result = null;
      } else {
         result = (List)found;
      }

      return result;
   }

   /**
    * Returns the RennoTia buttons, or null if there are none; isButtonPressed uses it to decide
    * when to clear the BLE cache.
    */
   @Override
   @Nullable
   public final List<RennoTiaButton> getAlerts() {
      Object found = this.getButtonsByType(ButtonOrigin.RennoTia);
      List result;
      if(found == null) {
         result = null;
      } else {
         result = (List)found;
      }

      return result;
   }

   /**
    * Adds without the blacklist check, so an internal add also takes the button off the blacklist.
    * Returns true only for a real add.
    */
   @Override
   public final boolean isButtonActive(ContactBase button) {
      return this.isButtonAllowed(button, false);
   }

   /**
    * While true, setStatus, setUserName and setButtonState do nothing.
    */
   @Override
   public final void setActive(boolean adding) {
      this.adding = adding;
   }

   /**
    * Returns the BLE buttons, or null if there are none.
    */
   @Override
   @Nullable
   public final List<BluetoothLeButton> getUsers() {
      Object found = this.getButtonsByType(ButtonOrigin.BluetoothLe);
      List result;
      if(found == null) {
         result = null;
      } else {
         result = (List)found;
      }

      return result;
   }

   /**
    * Returns the Plantronics buttons, or null if there are none.
    */
   @Override
   @Nullable
   public final List<PlantronicsButton> getRecentAlerts() {
      Object found = this.getButtonsByType(ButtonOrigin.Plantronics);
      List result;
      if(found == null) {
         result = null;
      } else {
         result = (List)found;
      }

      return result;
   }

   /**
    * Every button in use, and also the monitor for every read or change of it. Loads and adds
    * leave it sorted by the ContactBase comparator; replacements through set keep their old
    * position.
    */
   private final ArrayList2 buttons = new ArrayList2();
   /**
    * Buttons the user removed, guarded by their own monitor. Both the add path and reset drop
    * entries that match a live button.
    */
   private final ArrayList blacklist = new ArrayList();
   /**
    * Set by setActive and read without a lock.
    */
   private boolean adding;
   /**
    * The store for "pttButtons" and the button preferences, assigned once in the constructor
    * before anything reads it.
    */
   @NonNull
   private final ConfigAccess prefs;
}
