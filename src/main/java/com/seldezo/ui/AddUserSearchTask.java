/*
 * Finishes the add-user screen, reports the search, and then sends invites for the chosen groups.
 */
package com.seldezo.ui;

import analytics.ContactEvent;
import app.chat.ChatProvider;
import app.chat.SessionManager;
import app.core2.ImageUtils;
import app.util2.SortedObjectList;

public final class AddUserSearchTask implements Runnable
{
	@Override
	public final void run()
	{
		AddUserListener host = this.host;
		String query = this.query;
		SortedObjectList contacts = this.contacts;
		SortedObjectList groups = this.groups;
		String lookupKey = this.lookupKey;
		// prepareFinish runs before finish, and the activity reference stays usable afterwards for
		// sendInvites.
		host.activity.prepareFinish();
		host.activity.finish();
		AddUserActivity activity = host.activity;
		activity.getClass();
		// An empty query is not reported.
		if (!ImageUtils.isEmpty(query)) {
			// Null lists count as zero. For example, 3 contacts and null groups give a count of 3.
			int count = (((contacts == null) ? 0 : contacts.size()) + ((groups != null) ? groups.size() : 0));
			SessionManager session = ChatProvider.getChat();
			// The report is posted as a task on the chat session instead of running on the calling
			// thread.
			session.postTask(() ->
            {
				SessionManager.reportSearch(session, query, count);
			});
		}
		ShareHelper2.sendInvites(activity, lookupKey, groups, ContactEvent.Source.SEARCH_USER);
	}

	public final AddUserListener host;
	public final String query;
	public final SortedObjectList contacts;
	public final SortedObjectList groups;
	public final String lookupKey;

	public AddUserSearchTask(AddUserListener host, String query, SortedObjectList contacts, SortedObjectList groups, String lookupKey)
	{
		this.host = host;
		this.query = query;
		this.contacts = contacts;
		this.groups = groups;
		this.lookupKey = lookupKey;
	}
}
