/*
 * Singleton sync operation that logs a message, then hands the config's describe() text to
 * AppStorage.putStringIfAbsent under the key "config". It casts the KeyValueStore from getInstance
 * to AppStorage.
 */
package com.seldezo.ui;

import app.core2.AppState;
import app.core2.AppStorage;
import app.ui.AppGlobals;
import app.ui.KeyValueStore;
import app.ui.SyncController;

public final class ConfigSaver implements SyncController.Operation {
    public static final ConfigSaver instance = new ConfigSaver();

    private ConfigSaver() {
    }

    @Override
    public final void execute() {
        AppGlobals.getLogSink().info("Saving the config");
        KeyValueStore store = AppStorage.getInstance();
        String value = AppState.getConfig().describe();
        ((AppStorage) store).putStringIfAbsent("config", value);
    }
}
