/*
 * Subscription hook that ignores the Disposable it is given and asks ConnectionStateBase to run
 * its subscribe check for the owner passed at construction.
 */
package app.buttons;

import com.seldezo.pttbuttons.ConnectionStateBase;

import io.reactivex.rxjava3.disposables.Disposable;

import reactive.Consumer2;

public final class ButtonDisposableConsumer implements Consumer2 {
    public final ConnectionStateBase owner;

    public ButtonDisposableConsumer(ConnectionStateBase owner){
        this.owner = owner;
    }

    @Override
    public final void accept(Object obj) {
        ConnectionStateBase owner = this.owner;
        // The cast throws ClassCastException if anything other than a Disposable is passed.
        Disposable it = (Disposable) obj;
        ConnectionStateBase.onSubscribeCheck(owner);
    }
}
