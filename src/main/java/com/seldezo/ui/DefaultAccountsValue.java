/*
 * Singleton Kotlin Function0 whose invoke always returns null, usable where a no-argument supplier
 * is needed.
 */
package com.seldezo.ui;

public final class DefaultAccountsValue implements kotlin.jvm.functions.Function0 {
    public static final DefaultAccountsValue INSTANCE = new DefaultAccountsValue();

    @Override
    public final Object invoke() {
        return null;
    }

    private DefaultAccountsValue() {}
}
