package com.seldezo.plugins;

import android.content.Context;

import accounts.Account2;
import androidx.annotation.Nullable;
import app.dialogs.ActivityHandler;
import app.language.TextFormatter;
import app.ui.Logger;

/**
 * What the app hands a plug-in: its context, log and texts, and the client's state.
 * PlugInEnvironmentHolder keeps the one instance (PlugInEnvironmentImpl).
 */
public interface PlugInEnvironment {
    Context getContext();

    /**
     * The app's log sink.
     */
    Logger getLogger();

    /**
     * The language pack's texts by key.
     */
    TextFormatter getStrings();

    /**
     * False until the client exists.
     */
    boolean isClientReady();

    boolean isOffline();

    boolean isRegistered();

    /**
     * The signed-in account, or null without a client.
     */
    @Nullable
    Account2 getAccount();

    /**
     * Starts the plug-ins' own activities.
     */
    ActivityHandler getActivityHandler();
}
