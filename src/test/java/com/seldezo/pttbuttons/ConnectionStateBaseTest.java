package com.seldezo.pttbuttons;

import static org.junit.Assert.assertEquals;

import io.reactivex.rxjava3.disposables.Disposable;

import org.junit.Test;

public class ConnectionStateBaseTest {
    private static final class Button extends ConnectionStateBase {
        int connects;
        int disconnects;

        @Override
        public boolean isConnected() {
            return connects > disconnects;
        }

        @Override
        protected void onConnect() {
            connects++;
            super.onConnect();
        }

        @Override
        protected void onDisconnect() {
            disconnects++;
            super.onDisconnect();
        }
    }

    /** The first observer connects the button; it disconnects when the last one goes. */
    @Test
    public void connectsWhileObserved() {
        Button button = new Button();
        Disposable first = button.observeConnected().subscribe(v -> { });
        Disposable second = button.observeConnected().subscribe(v -> { });
        assertEquals(1, button.connects);
        first.dispose();
        assertEquals(0, button.disconnects);
        second.dispose();
        assertEquals(1, button.disconnects);
        button.observeConnected().subscribe(v -> { });
        assertEquals(2, button.connects);
    }
}
