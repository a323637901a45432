/*
 * A stateless Function2 singleton that pairs the given text with an entry of the active config,
 * chosen by an Integer key: 0 picks the first entry, 1 the second, and any other key yields null.
 */
package com.seldezo.ui;

import kotlin.jvm.functions.Function2;
import app.ui.AppGlobals;
import kotlin.Pair;

public final class SignupPairFactory implements Function2 {
    public static final SignupPairFactory INSTANCE = new SignupPairFactory();

    @Override
    public final Object invoke(Object key, Object text) {
        String value = (String) text;
        // A null key fails on unboxing, and a non-Integer key or non-String text fails its cast.
        switch (((Integer) key).intValue()) {
            case 0:
                return new Pair<>(value, AppGlobals.getActiveConfig().getFirstEntry());
            case 1:
                return new Pair<>(value, AppGlobals.getActiveConfig().getSecondEntry());
            default:
                return null;
        }
    }

    private SignupPairFactory() {
    }
}
