/*
 * Shared stateless click listener. When the clicked view's tag is an ExternalLink and both a
 * client session and a MainActivity exist, it shows a toast built by CrosslinkIconProvider from
 * the link and session; otherwise the click does nothing.
 */
package com.seldezo.ui;

import android.view.View;

import app.channel.ExternalLink;
import app.chat.SessionManager;
import app.core2.AppState;

public final class TaggedViewClickListener implements View.OnClickListener {
    public static final TaggedViewClickListener instance = new TaggedViewClickListener();

    private TaggedViewClickListener() {
    }

    @Override
    public final void onClick(View view) {
        Object payload = view.getTag();
        if (payload instanceof ExternalLink) {
            ExternalLink link = (ExternalLink) payload;
            SessionManager session = AppState.getClient();
            if (session != null && link != null) {
                MainActivity activity = MainActivity.getInstance();
                if (activity != null) {
                    activity.showToastInfo(new CrosslinkIconProvider(link, session));
                }
            }
        }
    }
}
