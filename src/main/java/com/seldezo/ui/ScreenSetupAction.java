package com.seldezo.ui;

import app.zentevan.ZentevanBridge;
import events.BridgeEvents;

/**
 * Stateless singleton. The argument must be a ZentevanBridge; it publishes PRIMARY, then
 * SECONDARY.
 */
public final class ScreenSetupAction implements kotlin.jvm.functions.Function1 {
    public static final ScreenSetupAction instance = new ScreenSetupAction();

    @Override
    public final Object invoke(Object obj) {
    	int i = SeldezoBaseApplication.initMarker;
        obj = (ZentevanBridge) obj;
        ((ZentevanBridge) obj).publish(BridgeEvents.PRIMARY);
        ((ZentevanBridge) obj).publish(BridgeEvents.SECONDARY);
        return kotlin.Unit.INSTANCE;
    }

    private ScreenSetupAction() {}
}
