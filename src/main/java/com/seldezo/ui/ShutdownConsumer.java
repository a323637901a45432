/*
 * RxJava `Consumer` that ignores the emitted value and calls `DetailsScreen.resetStatesDelayed`
 * for each emission.
 */
package com.seldezo.ui;

import io.reactivex.rxjava3.functions.Consumer;

public final class ShutdownConsumer
implements Consumer
{
    public final DetailsScreen screen;

    public ShutdownConsumer(DetailsScreen screen) {
        this.screen = screen;
    }

    @Override
    public final void accept(Object value) {
        DetailsScreen.resetStatesDelayed(screen);
    }
}
