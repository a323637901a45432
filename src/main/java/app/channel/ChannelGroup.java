/*
 * A group channel whose members sit in a list ordered by ContactList.idComparator, with every
 * member operation locking that list. addItem and hasItem depend on that order for sorted insert
 * and lookup, and clone copies the members in order. The online and subscriber counts are computed
 * from the list, so their setters do nothing.
 */
package app.channel;

import contacts.ContactList;
import androidx.annotation.NonNull;

import app.core2.ArrayList2;
import app.util2.ListUtils;
import app.util2.SortedObjectList;

public final class ChannelGroup extends Channel2 {

	public ChannelGroup(String uid){
		// The one-argument form passes true where the other constructor passes isConnected; both
		// start channelFlags at 1.
		super(uid, null, false, true, 3);
		channelFlags = 1;
		items = new ArrayList2();
	}

	public ChannelGroup(String uid, boolean isConnected){
		super(uid, null, false, isConnected, 3);
		channelFlags = 1;
		items = new ArrayList2();
	}

	public final void addItem(ChatEntry user){
		synchronized(items){
			// Insertion keeps idComparator order, which the findSorted lookup in hasItem depends
			// on.
			ListUtils.addUniqueSorted(ContactList.idComparator(), items, user);
		}
	}

	public final boolean hasItem(ChatEntry user){
		synchronized(items){
			return (user != null) && (ListUtils.findSorted(ContactList.idComparator(), items, user) != null);
		}
	}

	public final void clearItems(){
		synchronized(items){
			items.clear();
		}
	}

	public final int getSource(){
		return channelFlags;
	}

	/**
	 * Sets the channel flags; a new group starts with 1.
	 */
	public final void setSource(int source){
		channelFlags = source;
	}

	@Override public final int getOnlineCount(){
		synchronized(items){
			ChatEntry user;
			int onlineCount;
			int i;
			i = 0;
			onlineCount = 0;
			for(; i < items.size(); i++){
				user = (ChatEntry)items.get(i);
				int status = user.getStatus();
				// Statuses 0 and 1 are not counted; e.g. members with statuses 0, 2 and 5 count 2,
				// returned as 3, and an empty group returns 1.
				if((status == 0) || (status == 1))
					continue;
				onlineCount++;
			}
			return onlineCount + 1;
		}
	}
	@Override public final int getSubscriberCount(){
		synchronized(items){
			return items.size();
		}
	}
	@NonNull @Override public final ChatEntry clone(){
		ChannelGroup outGroup = new ChannelGroup(contactName, connected);
		copyStateTo(outGroup);
		copyTo(outGroup);
		synchronized(items){
			// outGroup is new and not yet shared, so taking its lock inside this one cannot
			// contend; items are appended in order, so the copy stays sorted.
			synchronized(outGroup.items){
				for(int i = 0; i < items.size(); i++)
					outGroup.items.add(items.get(i));

			}
		}
		return outGroup;
	}
	@NonNull public final SortedObjectList getItemsView(){
		// Returns the live list, not a copy; code iterating it should lock on it as this class
		// does.
		return items;
	}

	@Override public final String getDescription(){
		return description;
	}

	@Override public final boolean isHidden(){
		return false;
	}

	@Override public final void reset(){
		super.reset();
		synchronized(items){
			items.clear();
		}
	}

	@Override public final void setDescription(String groupDescription){
		description = groupDescription;
	}

	/**
	 * Ignored because both counts are computed from items.
	 */
	@Override public final void setSubscriberCount(int updatedCount){
	}

	@Override public final void setOnlineCount(int onlineCount){
	}

	@Override public final boolean isFirst(){
		return false;
	}
	public final boolean canSkipRestrictions(){
		return false;
	}

	@NonNull @Override public final String toString(){
		return "group " + contactName;
	}

	private final ArrayList2 items;
}
