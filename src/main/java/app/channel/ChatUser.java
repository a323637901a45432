/*
 * A person entry in the contact list, extending ChatEntry with an auth-pending flag, a pending
 * note that doubles as the status message, a job title, tags, a linked channel user record and a
 * hide counter. The display key comes from the full name, the history store's hash or the name, in
 * that order, and matchesFilter searches those fields plus the job title. setAuthorized and
 * setSelected both drive awaitingAuth, which isGuest, isSelected and toJson read. reset clears the
 * user-specific fields, and setSelected(false) drops the pending note.
 */
package app.channel;

import app.contacts.model.ChannelUser;
import contacts.ContactList;
import androidx.annotation.NonNull;

import app.contacts.model.FlaggedContact;
import app.core2.ImageUtils;
import app.profile2.Peer;
import app.profile2.UserProfile;
import app.util2.BooleanHolder;
import app.util2.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatUser extends ChatEntry implements FlaggedContact {

	private boolean currentUser;

	public ChatUser(){
		super(0);
	}

	public ChatUser(String name){
		this(name, "", 0);
	}

	public ChatUser(String name, String fullname, int initialStatus){
		super(0);
		contactName = name;
		conversationName = fullname;
		setPriority(initialStatus);
		// Echo status is fixed from the name here and cleared only by reset.
		echo = ContactList.isEchoName(name);
		if(historyStore != null)
			historyStore.setTitle(name);
	}

	@NonNull @Override public Peer createStore(){
		return new UserProfile();
	}

	@Override public final void copyStateLight(ChatEntry item){
		// Copies only into another ChatUser; for any other target nothing is copied, not even the
		// superclass state.
		if(item instanceof ChatUser){
			super.copyStateLight(item);
			((ChatUser)item).pendingNote = pendingNote;
		}
	}
	@NonNull @Override public ChatEntry clone(){
		ChatUser entry = new ChatUser(contactName, conversationName, status);
		super.copyStateTo(entry);
		entry.pendingNote = pendingNote;
		entry.pendingNote = pendingNote;
		entry.awaitingAuth = awaitingAuth;
		// historyStore and tags are shared by reference with the clone, not copied.
		entry.historyStore = historyStore;
		entry.jobTitle = jobTitle;
		entry.tags = tags;
		entry.silenced = silenced;
		entry.pinned = pinned;
		return entry;
	}

	public final String getNameOrFallback(){
		// Visible entries show getKey; others fall back to the raw name, with null turned into "".
		if(visible){
			String key = getKey();
			return (key != null) ? key : "";
		}
		return (contactName != null) ? contactName : "";
	}

	@NonNull @Override public String getLabel(){
		return echo ? "echo" : "user";
	}

	@Override public final void reset(){
		super.reset();
		pendingNote = null;
		awaitingAuth = false;
		echo = false;
		linkedEntry = null;
		jobTitle = null;
		tags = null;
		synchronized(this){
			activeCount = 0;
		}
	}

	@NonNull @Override public String getKey(){
		String out;

		// Precedence is the full name unless the 0x4000 feature flag is set, then the history
		// store hash, then the name; e.g. a flagged user with full name "Ann" and hash "h1" gets
		// "h1".
		if(!ImageUtils.isEmpty(conversationName) && !isFlagged())
			return conversationName;

		out = (historyStore != null) ? historyStore.getHash() : null;
		if(!ImageUtils.isEmpty(out))
			return out;

		return (contactName != null) ? contactName : "";
	}

	public final void setJobTitle(String name){
		jobTitle = name;
	}

	@NonNull @Override public final JSONObject toJson(){
		JSONObject out = new JSONObject();
		// A JSONException stops adding fields, and the partly filled object is still returned.
		try{
			out.put("name", contactName);
			out.put("full_name", (conversationName != null) ? conversationName : "");
			// Stored as the string "true", not as a boolean.
			if(awaitingAuth)
				out.put("awaiting_auth", "true");
			if(!ImageUtils.isEmpty(jobTitle))
				out.put("job_title", jobTitle);
			if((tags != null) && (tags.length() > 0))
				out.put("tags", tags);
		}catch(JSONException ignored){
		}
		return out;
	}
	public final void setTags(JSONArray json){
		tags = json;
	}

	@Override public final synchronized void setHidden(boolean hidden){
		// Each hide raises the counter and each unhide lowers it, but never below zero, so
		// isSilent turns true only after as many unhides as hides.
		if(hidden)
			activeCount++;
		else if(activeCount > 0)
			activeCount--;
	}

	/**
	 * A service account rather than a person (the news bot); it takes no voice or alerts.
	 */
	public boolean isBot(){
		return false;
	}

	/**
	 * Marks the user as the signed-in account's own entry (group conversation tiles).
	 */
	public final void setCurrentUser(boolean currentUser){
		this.currentUser = currentUser;
	}

	/**
	 * The user's profile has a picture that is not hidden.
	 */
	public final boolean hasImage(){
		Peer peer = getPeer();
		return peer != null && peer.isDirty() && !peer.isEnabled();
	}

	@Override public final boolean isFlagged(){
		return (featureFlags & 0x4000L) == 0x4000L;
	}
	@Override public final boolean isFirst(){
		return true;
	}
	@Override public void setAuthorized(boolean authorized){
		// Kept and subscribed as awaiting_auth (toJson, isGuest) until the user accepts.
		super.setAuthorized(authorized);
		awaitingAuth = !authorized;
	}
	@Override public final boolean isGuest(){
		return !awaitingAuth;
	}
	@Override public final boolean isLocked(){
		return echo;
	}
	@Override public final boolean isSilent(){
		return activeCount == 0;
	}
	@Override public final boolean isSorted(){
		return (mode & 0x100000) != 0;
	}

	@Override public final boolean matchesFilter(String searchQuery, BooleanHolder refineQuery){
		boolean matches;
		boolean refine;

		// Fields are tried in the order full name, job title, history store hash, name, and the
		// first hit decides. refine is true for a full name or job title hit, and for a hash or
		// name hit only when no earlier full name (or, for the name, hash) was present; e.g. full
		// name "Robert", name "bob" and query "bob" match with refine false.
		matches = false;
		refine = false;

		if(searchQuery != null){
			// stays true until a full name or an email has been checked
			boolean noFullName = true;
			if(!ImageUtils.isEmpty(conversationName)){
				noFullName = false;
				if((StringUtils.indexOfIgnoreCase(conversationName, searchQuery) > -1)){
					matches = true;
					refine = true;
				}
			}
			if((!matches) && (!ImageUtils.isEmpty(jobTitle))){
				if((StringUtils.indexOfIgnoreCase(jobTitle, searchQuery) > -1)){
					matches = true;
					refine = true;
				}
			}
			if(!matches){
				String email = (historyStore != null) ? historyStore.getHash() : null;
				if(!ImageUtils.isEmpty(email)){
					if(StringUtils.indexOfIgnoreCase(email, searchQuery) > -1){
						matches = true;
						refine = noFullName;
					}
					noFullName = false;
				}
			}
			if((!matches) && (contactName != null)){
				matches = StringUtils.indexOfIgnoreCase(contactName, searchQuery) > -1;
				refine = noFullName;
			}
		}else{
			matches = true;
			refine = true;
		}

		// The holder gets the inverse of refine, so a null query matches everything and sets it
		// false.
		if(refineQuery != null)
			refineQuery.setFlag(refine?false:true);
		return matches;
	}

	public final ChannelUser getLinkedEntry(){
		return linkedEntry;
	}

	public final String getPendingNote(){
		return pendingNote;
	}

	/**
	 * The full name the user gave, "" when none.
	 */
	public final String getFullName(){
		return (conversationName != null) ? conversationName : "";
	}

	public final String getJobTitle(){
		return jobTitle;
	}

	public final void setLinkedEntry(ChannelUser linkedChannelItem){
		linkedEntry = linkedChannelItem;
	}

	public final void setPendingNote(String note){
		pendingNote = note;
	}

	/**
	 * The channel user record the user was made from (ContactList.toUsers): its linked entry.
	 */
	public final void setRecord(ChannelUser record){
		// Writes the same field as setLinkedEntry.
		linkedEntry = record;
	}

	/**
	 * The status message (status_message) is the pending note the provider and the state
	 * broadcasts read.
	 */
	@Override public final String getStatusMessage(){
		return pendingNote;
	}

	@Override public final void setStatusMessage(String message){
		pendingNote = message;
	}

	/**
	 * Registered, as setSelected keeps it: not awaiting authorization.
	 */
	@Override public final boolean isSelected(){
		return !awaitingAuth;
	}

	@Override public final void setSelected(boolean selected){
		// Deselecting also drops the pending note and sets priority 0, and selecting again does
		// not restore either.
		awaitingAuth = !selected;
		if(!selected){
			pendingNote = null;
			setPriority(0);
		}
	}

	@NonNull @Override public final String toString(){
		return "user " + contactName;
	}


	private boolean echo;
	private boolean awaitingAuth;
	private ChannelUser linkedEntry;
	private JSONArray tags;
	private String jobTitle;
	private String pendingNote;
	private int activeCount;
}
