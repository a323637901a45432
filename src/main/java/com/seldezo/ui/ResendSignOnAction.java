package com.seldezo.ui;

import com.ibnux.banten.R;

import app.channel.ChatEntry;
import app.invite.InvitePlugIn;

import java.util.ArrayList;

public final class ResendSignOnAction implements kotlin.jvm.functions.Function1 {

    public final ArrayList items;

    public final ChatEntry entry;

    /**
     * Takes an InvitePlugIn and adds the resend item only if it can invite this entry. It returns
     * kotlin.Unit.INSTANCE in every case.
     */
    @Override
    public final Object invoke(Object plugIn) {
        if (((InvitePlugIn) plugIn).canInviteContact(this.entry)) {
            MenuBuilder.addItem(R.id.details_menu_resend_signon, this.items);
        }
        return kotlin.Unit.INSTANCE;
    }

    public ResendSignOnAction(ChatEntry chatEntry, ArrayList arrayList) {
        this.entry = chatEntry;
        this.items = arrayList;
    }
}
