/*
 * Holds a channel's user list sorted by ChannelUser.userComparator, with loading, synced and
 * lastUpdate state, and each public method locks on the items list. setItems installs a full list
 * and marks it synced; update then applies added and removed users only while synced. A server
 * hash checked by verifyHash can clear synced on a mismatch. snapshot hands out copies only after
 * a load, and reset returns everything to the empty, never-loaded state.
 */
package app.channel;

import app.contacts.model.ChannelUser;
import contacts.ContactList;
import android.os.SystemClock;

import app.chat.Log2;
import app.core.BaseComparator;
import app.core2.ArrayList2;
import app.core2.ImageUtils;
import app.util2.BooleanHolder;
import app.util2.ListUtils;
import app.util2.SortedObjectList;
import app.util2.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UserList {

	public UserList(){
		items = new ArrayList2();
	}

	/**
	 * Display names are hashed in byte order from Utf8NameComparator on a sorted copy, so the list
	 * keeps its userComparator order.
	 */
	private void verifyHash(String usersHash, Channel2 channel){
		if(sharedComparator == null)
			sharedComparator = new Utf8NameComparator();
		StringBuilder builder = new StringBuilder();
		ArrayList2 copyOfList = new ArrayList2();
		copyOfList.copyFrom(items);
		copyOfList.sort(sharedComparator);
		for(int i = 0; i < copyOfList.size(); i++)
			builder.append(((ChannelUser)copyOfList.get(i)).getDisplayName());

		String computedHash = StringUtils.encodeString(builder.toString());
		// A match marks the list synced. A mismatch clears synced, so update ignores diffs until
		// setItems loads a full list, and the mismatch is logged only for a non-empty list.
		if(computedHash.equalsIgnoreCase(usersHash)){
			synced = true;
			return;
		}
		if(!items.isEmpty())
			Log2.logError("Incorrect channel user list hash for " + channel + " (" + usersHash + " / " + computedHash + ")");
		synced = false;
	}
	public final boolean addUser(String userName){
		if(ImageUtils.isEmpty(userName))
			return false;
		synchronized(items){
			synchronized(items){
				int idx = items.searchIndex(ChannelUser.userComparator(), userName);
				// idx is used as an insertion point; one outside 0..size, or a name already at
				// idx, returns false with no change.
				if((idx < 0) || (idx > items.size()))
					return false;
				if((idx < items.size()) && (ChannelUser.userComparator().compare(userName, items.get(idx)) == 0))
					return false;
				items.insertAt(BaseChannelUser.createUser(userName), idx);
			}
			return true;
		}
	}
	public final void copyFrom(UserList source){
		if(source == null)
			return;
		synchronized(items){
			synchronized(source.items){
				loading = source.loading;
				synced = source.synced;
				lastUpdate = source.lastUpdate;
				// The source's items are appended to the existing ones without clearing or
				// sorting.
				items.addAll(source.items);
				return;
			}
		}
	}
	public final ChannelUser findUser(String itemName){
		synchronized(items){
			return (ChannelUser)ListUtils.findSorted(ChannelUser.userComparator(), items, itemName);
		}
	}
	public final SortedObjectList snapshot(BooleanHolder outSynced, BooleanHolder outLoading){
		synchronized(items){
			if(outSynced != null)
				outSynced.setFlag(synced);
			if(outLoading != null)
				outLoading.setFlag(loading);
			// A list that was never loaded (lastUpdate 0) returns null, though the flags are still
			// reported.
			if(lastUpdate > 0L){
				ArrayList2 arrayList2 = new ArrayList2();
				arrayList2.copyFrom(items);
				return arrayList2;
			}
		}
		return null;
	}
	public final boolean isSynced(){
		synchronized(items){
			// True only when the list is neither synced nor loading.
			return !synced && !loading;
		}
	}
	public final void reset(){
		synchronized(items){
			items.clear();
			lastUpdate = 0L;
			loading = false;
			synced = false;
		}
	}
	/**
	 * The list is to be fetched again (isSynced reports it until setItems).
	 */
	public final void refresh(){
		synchronized(items){
			synced = false;
		}
	}
	public final void clearLoading(){
		synchronized(items){
			loading = false;
		}
	}
	public final void setLoading(){
		synchronized(items){
			loading = true;
		}
	}
	public final void setItems(SortedObjectList userItems){
		synchronized(items){
			items.clear();
			loading = false;
			// A null list just empties the items; synced and lastUpdate keep their values.
			if(userItems != null){
				synced = true;
				lastUpdate = SystemClock.elapsedRealtime();
				items.ensureCapacity(userItems.size());

				items.addAll(userItems);
				// Sorted after copying so that searches with userComparator work whatever the
				// input order.
				items.sort(ChannelUser.userComparator());
			}
			return;
		}
	}
	public final boolean update(String hash, JSONArray json, JSONArray removedItems, ContactList contactList, Channel2 channel){
		synchronized(items){
			ChannelUser ci = null;
			boolean shouldSort = false;


			// A message that carries only a hash is a check, not a change, and returns false.
			if((json == null) && (removedItems == null) && (hash != null)){
				verifyHash(hash, channel);
				return false;
			}
			// Diffs against an unsynced list are dropped and return false.
			if(!synced)
				return false;
			if(removedItems != null)
				for(int k = 0; k < removedItems.length(); k++){
					try{
						Object removedItem = removedItems.get(k);
						if(removedItem == null)
							continue;
						String userName;
						// Removal entries are either a bare name or an object with "n"; other
						// kinds, and errors in any single entry, are skipped.
						if(removedItem instanceof String)
							userName = (String)removedItem;
						else if(removedItem instanceof JSONObject)
							userName = ((JSONObject)removedItem).getString("n");
						else
							continue;
						int idx = ListUtils.indexOfSorted(ChannelUser.userComparator(), items, userName);
						if(idx >= 0)
							items.remove(idx);
					}catch(Throwable ignored){
					}
				}
			if(json != null)
				for(int l = 0; l < json.length(); l++){
					try{
						Object item = json.get(l);
						if(item == null)
							continue;
						if(item instanceof String)
							ci = BaseChannelUser.createUser((String)item);
						else if(item instanceof JSONObject){
							JSONObject jsonobj = (JSONObject)item;
							String name = jsonobj.getString("n");
							String clId = jsonobj.optString("c");
							ExternalLink cl = null;
							if(!ImageUtils.isEmpty(clId)){
								cl = contactList.findCrossLink(clId);
								// An unknown crosslink is logged, and the user is still added
								// without a link.
								if(cl == null)
									Log2.logError("An unknown crosslink [" + clId + "] is referenced by the user list of " + channel);
							}
							int userRole = jsonobj.optInt("r");
							int unreadCount = jsonobj.optInt("u");
							ci = BaseChannelUser.createFullUser(name, null, userRole, unreadCount, cl, null);
						}else
							continue;
						if(ci == null)
							continue;
						if(shouldSort){
							items.sort(ChannelUser.userComparator());
							shouldSort = false;
						}
						int idx = ListUtils.indexOfSorted(ChannelUser.userComparator(), items, ci);
						// An existing user is replaced in place, which keeps the order.
						if(idx >= 0)
							items.set(idx, ci);
						else{
							items.add(ci);
							// New users are appended, and the list is sorted before the next search or after the loop.
							shouldSort = true;
						}
					}catch(Throwable ignored){
					}
				}
			loading = false;
			lastUpdate = SystemClock.elapsedRealtime();
			// This final sort covers users appended by the last entries.
			if(shouldSort)
				items.sort(ChannelUser.userComparator());
			if(hash != null)
				verifyHash(hash, channel);
			return true;
		}
	}

	private static BaseComparator sharedComparator;
	private final ArrayList2 items;
	private long lastUpdate;
	private boolean loading;
	private boolean synced;
}
