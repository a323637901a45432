package app.chat;

import accounts.AccountRecord;

import app.connection.Network;
import app.connection.TransferCallback;

/**
 * Either outcome ends with session.register(null). onData posts ChunkSendTask with startedAt
 * before doing so.
 */
final class ResultCallback3 implements TransferCallback {
  final SessionManager owner;
  final AccountRecord callback;
  final long startedAt;
  final Network session;

  ResultCallback3(SessionManager owner, AccountRecord callback, long startedAt, Network session) {
    this.owner = owner;
    this.callback = callback;
    this.startedAt = startedAt;
    this.session = session;
  }

  @Override
  public final void onData(Network network, byte[][] chunks) {
    SessionManager owner = this.owner;
    AccountRecord callback = this.callback;
    long startedAt = this.startedAt;
    owner.postTask(new ChunkSendTask(this, callback, chunks, startedAt));
    this.session.register(null);
  }

  @Override
  public final void onError(Network network, int code, String message) {
    this.session.register(null);
  }
}
