package app.chat;

import app.connection.TransferCallback;

final class InviteSocketListener implements TransferCallback {
    final SessionManager owner;
    final app.connection.Network socket;
    final String name;
    final String code;

    @Override // app.connection.TransferCallback
    public final void onData(app.connection.Network network, byte[][] bArr) {
        // Unregisters first so that later data or errors on this network no longer reach this
        // listener.
        this.socket.register(null);
        // name is later compared with the controller's draft and code with its account id.
        this.owner.postTask(new BackgroundTask(this, this.name, this.code, bArr, 0));
    }

    InviteSocketListener(SessionManager appcontroller, app.connection.Network network, String s, String s1) {
        this.owner = appcontroller;
        this.socket = network;
        this.name = s;
        this.code = s1;
    }

    @Override // app.connection.TransferCallback
    public final void onError(app.connection.Network network, int errorCode, String message) {
        // On error the listener only unregisters, and no invitations are processed.
        this.socket.register(null);
    }
}
