/*
 * Reacts to the stages of sending an invitation from the add-user screen. On completion it builds
 * a dynamic link for the user target, using the activity's package name and the current user's
 * profile info. It hands the result to a dispatcher that carries the contact's name, email
 * addresses and phone numbers. Sending and failure are reported by posting runnables to the
 * activity's UI thread.
 */
package com.seldezo.ui;

import com.seldezo.client.dynamiclinks.DynamicLinkHandler;
import com.seldezo.client.dynamiclinks.DynamicLinkTarget;

import app.chat.InvitationSender;
import app.dynamiclinks.PackageLinkProvider;
import app.util2.SortedObjectList;

import java.util.Objects;

final class AddUserListener extends InvitationSender {

    final AddUserActivity activity;

    @Override
    public final void onComplete(String contactName, SortedObjectList emailAddresses, SortedObjectList phoneNumbers) {
        DynamicLinkHandler linkHandler = new DynamicLinkHandler(new PackageLinkProvider(this.activity.getPackageName()));
        DynamicLinkTarget target = DynamicLinkTarget.USER;
        DynamicLinkUiDispatcher dispatcher = new DynamicLinkUiDispatcher(this, contactName, emailAddresses, phoneNumbers);
        // Requires the application instance to exist before the client holder is asked for the
        // current user.
        Objects.requireNonNull(SeldezoBaseApplication.getInstance());
        linkHandler.generateLink(contactName, target, dispatcher, ClientHolder.getClient().getCurrentUser().getProfileInfo());
    }

    @Override
    public final void onFailure() {
        this.activity.runOnUiThread(new InviteErrorRunnable(this));
    }

    @Override
    public final void onSending() {
        this.activity.runOnUiThread(new ActionRunnable(this, 0));
    }

    AddUserListener(AddUserActivity addUserActivity) {
        super();
        this.activity = addUserActivity;
    }
}
