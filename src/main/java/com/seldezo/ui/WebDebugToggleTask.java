/*
 * A single shared runnable that sets WebView contents debugging to the current value of the
 * webContentsDebugging feature.
 */
package com.seldezo.ui;

import android.webkit.WebView;

import config.Features;

import app.core2.AppState;

import app.ui.AppGlobals;

import runtime.AppRuntime;

public final class WebDebugToggleTask implements Runnable {
    public static final WebDebugToggleTask instance = new WebDebugToggleTask();

    @Override
    public final void run() {
        int mode = SeldezoBaseApplication.LAUNCH_MODE;
        // Any Throwable from the flag lookup or the WebView call is caught and logged, so run
        // never passes it on.
        try {
            // The setting is static and applies to every WebView in the process.
            WebView.setWebContentsDebuggingEnabled(Features.webContentsDebugging.getValue().booleanValue());
        } catch (Throwable e) {
            AppRuntime runtime = AppState.appRuntime;
            AppGlobals.getLogSink().error("Failed to set web content debugging flag", e);
        }
    }

    private WebDebugToggleTask() {}
}
