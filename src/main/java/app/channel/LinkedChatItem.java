/*
 * A role-bearing user that can point at a cross link, carrying an unread count and a class name
 * alongside it. Both constructors set the link fields only when a link is given. getOwner copies
 * an item through the second constructor, and toJson, getAvatar, getDisplayName and equals all
 * branch on whether crossLink is set.
 */
package app.channel;

import androidx.annotation.NonNull;

import app.contacts.model.GroupInfo;
import app.core2.ImageUtils;
import app.util2.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkedChatItem extends RoledUser{

	protected LinkedChatItem(){
	}

	protected LinkedChatItem(String uid, String name, String crossLinkId, String clClass, String roleClass){
		super(uid, name, 0);
		// Without a cross-link id, the link, unread count and class name keep their defaults.
		if(ImageUtils.isEmpty(crossLinkId))
			return;
		unreadCount = 0;
		crossLink = ExternalLink.create(crossLinkId, clClass, null);
		className = roleClass;
	}

	protected LinkedChatItem(String uid, String name, int updatedCount, int count, GroupInfo crossLink, String roleClass){
		super(uid, name, updatedCount);
		if(crossLink == null)
			return;
		unreadCount = count;
		// Stores crossLink.getParent() rather than the object passed in.
		this.crossLink = crossLink.getParent();
		className = roleClass;
	}

	@NonNull @Override public LinkedChatItem getOwner(){
		LinkedChatItem out = new LinkedChatItem(getName(), fullName, roles, unreadCount, crossLink, className);
		// Set again because the constructor returns early when crossLink is null; className stays
		// null in that case.
		out.unreadCount = unreadCount;
		return out;
	}

	public final void reset(){
		// className is left as it was.
		setName(null);
		crossLink = null;
		unreadCount = 0;
	}

	@Override protected final String getExtraJsonName(){
		return "cuwfnaraclas";
	}

	@NonNull @Override public final JSONObject toJson(){
		JSONObject out = super.toJson();
		try{
			if(crossLink != null)
				out.put("cl", crossLink.toJson());
			out.put("clsn", className);
			out.put("u", unreadCount);
		}catch(JSONException ignored){
		}
		return out;
	}

	@NonNull @Override public final String getAvatar(){
		String lnkUid;
		lnkUid = null;
		if(crossLink != null){
			// Only linked items prefer the full name, then the class name, then the link's avatar;
			// unlinked items go straight to the superclass.
			if(!ImageUtils.isEmpty(fullName))
				return fullName;
			if(!ImageUtils.isEmpty(className))
				return className;
			lnkUid = crossLink.getAvatar();
		}
		if(!ImageUtils.isEmpty(lnkUid))
			return lnkUid;
		return super.getAvatar();
	}

	@Override public final String getDisplayName(){
		String out = getName();
		if(crossLink != null)
			out = out + '\n' + unreadCount;
		// E.g. name "ann" linked with 2 unread gives "ann\n2\t", and unlinked gives "ann\t".
		return out + '\t';
	}
	@Override public final int getStatus(){
		return unreadCount;
	}
	@Override public final GroupInfo getProfile(){
		return crossLink;
	}
	@Override public final String getTitle(){
		return className;
	}

	@Override public final boolean equals(Object obj){
		if(!super.equals(obj))
			return false;
		if(!(obj instanceof LinkedChatItem))
			return false;
		LinkedChatItem link = (LinkedChatItem)obj;
		// Links count as equal if they are the same reference, or if both are set with matching
		// id, owner name and description and a nick that is equal ignoring case.
		if((crossLink != link.crossLink) && ((crossLink == null) || (link.crossLink == null) || (StringUtils.compareText(crossLink.getId(), link.crossLink.getId()) != 0) || (StringUtils.compareText(crossLink.getOwnerName(), link.crossLink.getOwnerName()) != 0) || (StringUtils.compareText(crossLink.getDescription(), link.crossLink.getDescription()) != 0) || (StringUtils.compareIgnoreCase(crossLink.getNick(), link.crossLink.getNick()) != 0)))
			return false;
		if(unreadCount != link.unreadCount)
			return false;
		// A null class name compares as "".
		return StringUtils.getNaturalOrder().compare((className == null) ? "" : className, (link.className == null) ? "" : link.className) == 0;
	}

	protected int unreadCount;
	protected String className;
	protected GroupInfo crossLink;
}
