package app.chat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.os.SystemClock;

import app.connection.Connection;
import app.connection.PacketParser;
import app.connection.RelayServer;
import app.connection.UdpConnection;
import app.connection.Worker;
import app.core.Scheduler;
import app.core.ServerClock;
import app.core.Signal;
import app.core.TaskDispatcher;
import app.core2.ArrayList2;
import app.ui.ProxyEndpoint;

/**
 * Sends one request per entry in `entries` and polls each connection until a response, failure or
 * deadline. The worker ends when the list drains, or on cancel or close.
 */
public abstract class SendWorker implements Worker {
  private boolean started;
  protected boolean closing;
  protected boolean completed;
  private boolean cancelled;
  private boolean running;

  private Scheduler doneExecutor;
  private Runnable onDone;
  private final Signal sleeper = new Signal();
  private final NetworkCore manager;
  protected SenderList entries;
  protected SessionManager request;
  protected String name;
  protected String tag;
  protected String label;

  protected SendWorker(SessionManager request) {
    this(request, NetworkCore.PrimaryNetworkCore.getInstance());
  }

  SendWorker(SessionManager request, NetworkCore manager) {
    this.manager = manager;
    this.request = request;
    this.entries = new SenderList();
    this.name = request.getAccountId();
    this.tag = request.getVersionName();
    label = request.getCurrentUser().getCustomStatus();
  }

  /**
   * True once completed, closing or cancelled is set. run() loops until this returns true.
   */
  @Override
  public final boolean isStarted() {
    return completed || closing || cancelled;
  }

  /**
   * Reports cancellation only, not completion.
   */
  @Override
  public final boolean isDone() {
    return cancelled;
  }

  @Override
  public final boolean isStopped() {
    return closing;
  }

  @Override
  public final void post(Runnable onDone) {
    schedule(null, onDone);
  }

  public final void execute(@Nullable Scheduler doneExecutor, @Nullable Runnable onDone) {
    schedule(doneExecutor, onDone);
  }

  public final void start(@Nullable Scheduler doneExecutor, @Nullable Runnable onDone) {
    schedule(doneExecutor, onDone);
  }

  public final void send(@Nullable Scheduler doneExecutor, @Nullable Runnable onDone) {
    schedule(doneExecutor, onDone);
  }

  /**
   * Callback and executor are stored together under the lock, so close() takes them as a pair.
   */
  @Override
  public final void schedule(@Nullable Scheduler doneExecutor, @Nullable Runnable onDone) {
    synchronized(this) {
      this.onDone = onDone;
      this.doneExecutor = doneExecutor;
    }
    manager.addTask(this);
  }

  /**
   * The flag is set only while entries remain and the worker is neither completed nor closing. An
   * empty or already closed list leaves it unset. The local copy keeps a concurrent close() from
   * nulling the list between the checks.
   */
  @Override
  public void cancel() {
    SenderList snapshot = this.entries;
    if (!completed && !closing && snapshot != null && !snapshot.isEmpty()) {
      cancelled = true;
    }
  }

  /**
   * The fields are swapped out under the lock, so a repeated close() finds no entries and no
   * callback. Disconnecting and dispatching happen outside the lock.
   */
  @Override
  public void close() {
    SenderList snapshot;
    Scheduler exec;
    Runnable cb;
    synchronized(this) {
      snapshot = entries;
      entries = null;
      exec = doneExecutor;
      cb = onDone;
      onDone = null;
      doneExecutor = null;
    }

    if (snapshot != null) {
      int i;

      for(i = 0; i < snapshot.size(); ++i) {
        Request req = (Request) snapshot.get(i);
        if (req != null) {
          Connection connection = req.connection;
          if (connection != null) {
            connection.disconnect();
            req.connection = null;
            req.parser = null;
          }
        }
      }
    }

    TaskDispatcher.dispatch(cb, exec);
    // Wakes a run() thread in its 100 ms wait, so it sees the finished state at once.
    sleeper.wakeAll();
  }

  protected abstract int getTimeout();

  protected abstract byte[] buildPayload(@NonNull Request entry);

  protected abstract Connection openConnection(Request entry);

  protected void onConnectError(Request req) {
    Log2.logError("onConnectError (" + req + ")");
  }

  /**
   * When the entry has no target and no RelayServer instance exists, `throw null` raises a
   * NullPointerException.
   */
  protected void onReadError(Request req) {
    if (req.target == null) {
      RelayServer server = RelayServer.getInstance();
      if (server == null) {
        throw null;
      }
    }
  }

  protected void onResponse(Request req) {
  }

  protected void onReadReady(Request req) {
  }

  protected void onSendError(Request req) {
    if (req.target == null) {
      RelayServer server = RelayServer.getInstance();
      if (server == null) {
        throw null;
      }
    }
  }

  protected void onStart() {
  }

  /**
   * startTime is taken before opening. A non-datagram connection is dropped unless the relay
   * server is running. A nonzero connect status drops it and keeps its message in errorText.
   */
  protected Connection tryConnect(Request client) {
    int status = ServerClock.NONE;
    client.startTime = SystemClock.elapsedRealtime();
    Connection connection = openConnection(client);
    if (connection != null && !connection.isTcp()) {
      RelayServer server = RelayServer.getInstance();
      if (!server.isRunning()) {
        connection = null;
      }
    }

    if (connection != null) {
      int connectStatus = connection.connect(client.target);
      if (connectStatus != 0) {
        client.errorText = connection.getMessage();
        connection = null;
      }
    }

    if (connection != null) {
      // Pass the worker's sleeper when run() drives the loop, otherwise the manager's lock.
      connection.setSignal(running ? sleeper : manager.getLock());
    }

    return connection;
  }

  // Sends each queued request once, then polls its connection until a response, error or timeout.
  public final void processQueue() {
    // onStart runs at most once. The second check under the lock stops two callers from both
    // running it.
    if (!started) {
      synchronized(this) {
        if (!started) {
          started = true;
          onStart();
        }
      }
    }

    // close() may null `entries` meanwhile. The loop keeps working on the list it took.
    SenderList snapshot = entries;
    if (snapshot != null) {
      int index = 0;

      while (!closing && !completed && !cancelled) {
        Request client;
        synchronized(this) {
          // Removed entries shift the next one into the same slot, so index advances only past
          // kept entries.
          if (snapshot.size() <= index) {
            break;
          }

          client = (Request) snapshot.get(index);
          if (client == null || client.failed || client.complete) {
            if (client != null) {
              Connection activeConnection = client.connection;
              if (activeConnection != null) {
                activeConnection.disconnect();
                client.connection = null;
                client.parser = null;
              }
            }

            snapshot.remove(index);
            continue;
          }

          ++index;
        }

        Connection connection;
        boolean accepted;
        // sent is set before connecting, so a failed connect is never retried.
        if (!client.sent) {
          client.sent = true;
          connection = tryConnect(client);
          if (connection == null) {
            client.failed = true;
            onConnectError(client);
          } else {
            client.connection = connection;
            connection.getHost();
            byte[] payload = buildPayload(client);
            int sendResult = -1;
            // A null or empty payload leaves -1, which is handled as a send error.
            if (payload != null && payload.length > 0) {
              sendResult = connection.send(payload);
            }

            // Send results 0 and 1 both count as accepted.
            accepted = sendResult == 0 || sendResult == 1;
            if (accepted) {
              client.sending = true;
            } else {
              connection.disconnect();
              client.connection = null;
              client.failed = true;
              onSendError(client);
            }
          }
        }

        Connection activeConnection = client.connection;
        if (client.sent && activeConnection != null) {
          int status = ServerClock.NONE;
          long now = SystemClock.elapsedRealtime();
          if (client.sending) {
            // While sending, a read timeout fails the entry as a send error. Once idle, the entry
            // switches to reading with a deadline of now + 10000 + getTimeout(), e.g. 15000 ms for
            // a 5000 timeout.
            if (activeConnection.isReadTimedOut()) {
              client.sending = false;
              activeConnection.disconnect();
              client.connection = null;
              client.failed = true;
              onSendError(client);
            } else if (activeConnection.isIdle()) {
              client.sending = false;
              client.reading = true;
              client.deadline = now + 10000L + (long)getTimeout();
              client.parser = new PacketParser();
              onReadReady(client);
              // onReadReady may complete the entry. Stepping index back revisits the slot, so the
              // next pass disconnects and removes it.
              if (client.complete) {
                --index;
                continue;
              }
            }
          }

          if (client.reading && !client.sending && !client.failed) {
            int result;
            // After a first read, a write timeout fails the entry.
            if (client.hasRead && activeConnection.isWriteTimedOut()) {
              client.failed = true;
              StringBuilder message = new StringBuilder();
              message.append("can't read: ");
              message.append(activeConnection.getMessage());
              client.errorText = message.toString();
              result = 1;
            } else {
              boolean dueTimedOut = client.deadline < now;
              // Receive only before the deadline, and only if nothing was read yet or the
              // connection is not read-idle.
              if (!dueTimedOut && !client.sending && (!client.hasRead || !activeConnection.isReadIdle())) {
                long readStart = SystemClock.elapsedRealtime();
                // Time left until the deadline, never below 100 ms: with 40 ms left it passes 100.
                activeConnection.setTimeout((int)Math.max(100L, client.deadline - readStart));

                int readStatus;
                try {
                  readStatus = activeConnection.receive(client.parser);
                } catch (Throwable e) {
                  readStatus = -1;
                  client.failed = true;
                  client.errorText = e.getClass().getName();
                  Log2.logException("Unexpected read error", e);
                  request.ensureStarted();
                }

                if (client.failed) {
                  result = 1;
                } else {
                  client.hasRead = true;
                  // Deadline rechecked after the blocking receive.
                  dueTimedOut = client.deadline < SystemClock.elapsedRealtime();
                  if (readStatus == 0) {
                    PacketParser parser = client.parser;
                    if (parser == null || parser.isError()) {
                      Log2.logInfo("Parser failed");
                      client.failed = true;
                      client.errorText = "parser failed";
                      result = 1;
                    } else if (parser.isReady()) {
                      client.complete = true;
                      onResponse(client);
                      // onResponse may clear complete to await another reply. The entry then gets
                      // 10 s from the read start.
                      if (!client.complete) {
                        client.deadline = readStart + 10000L;
                        client.hasRead = false;
                        if (!client.sending) {
                          client.deadline = readStart + 10000L;
                        }
                      }

                      result = 0;
                    } else {
                      result = 1;
                    }
                  } else {
                    result = 1;
                    // Status 1 keeps the entry pending. Any other nonzero status fails it.
                    if (readStatus != 1) {
                      client.failed = true;
                      StringBuilder message = new StringBuilder();
                      message.append("read failed with result ");
                      message.append(readStatus);
                      message.append(": ");
                      message.append(activeConnection.getMessage());
                      client.errorText = message.toString();
                    }
                  }
                }
              } else {
                result = 1;
              }

              // Past the deadline, an entry without a response is failed.
              if (dueTimedOut && !client.complete) {
                client.failed = true;
                StringBuilder message = new StringBuilder();
                message.append("no response within ");
                message.append(client.deadline);
                message.append(" ms");
                client.errorText = message.toString();
              }
            }

            if (client.failed) {
              activeConnection.disconnect();
              client.connection = null;
              // No onReadError when result is 0, i.e. the failure followed a parsed response.
              if (result != 0) {
                onReadError(client);
              }
            }
          }
        }
      }
    }

    synchronized(this) {
      // A null snapshot also counts as drained, so a worker whose list was closed completes.
      if (!closing && (snapshot == null || snapshot.size() == 0)) {
        completed = true;
      }
    }

    // Any final state goes through close(), which disconnects leftovers and dispatches the
    // callback.
    if (closing || completed || cancelled) {
      close();
    }

  }

  @Override
  public final void run() {
    // Connections opened from here on are given the sleeper, not the manager's lock.
    running = true;

    while(!isStarted()) {
      processQueue();
      if (!isStarted()) {
        sleeper.awaitTimeout(100L);
      }
    }

  }

  protected final UdpConnection createMessage(int methodType) {
    UdpConnection connection = new UdpConnection();
    connection.setSendFlags(methodType);
    return connection;
  }


  /**
   * Scales the pipe mode by 5000/200 and clamps the result to 5000..90000. Pipe mode 400 gives
   * 10000, 100 gives 2500 and is raised to 5000, 4000 gives 100000 and is cut to 90000.
   */
  protected final int computeBufferSize() {
    int minimum = Math.max(1, 5000);
    RelayServer server = RelayServer.getInstance();
    int size = (int) ((double) (long) server.getPipeMode() * minimum / 200.0);
    if (minimum > size) {
      size = minimum;
    }

    if (size > 90000) {
      size = 90000;
    }

    return size;
  }

  /**
   * toString joins the describe() text of non-null Request items with "; ".
   */
  public static final class SenderList extends ArrayList2 {
    public SenderList() {
    }

    @Override
    @NonNull
    public final String toString() {
      StringBuilder builder = new StringBuilder();

      for (int i = 0; i < this.size(); ++i) {
        Object item = this.get(i);
        if (item != null) {
          if (builder.length() > 0) {
            builder.append("; ");
          }

          if (item instanceof Request) {
            Request request = (Request)item;
            builder.append(request.describe());
          }
        }
      }

      return builder.toString();
    }
  }

  /**
   * Per-destination state. It moves from sent through sending and reading to complete or failed.
   * deadline and startTime are elapsedRealtime milliseconds.
   */
  public static class Request {
    public Connection connection;
    public PacketParser parser;
    public ProxyEndpoint target;
    boolean sent;
    boolean failed;
    boolean sending;
    boolean reading;
    boolean hasRead;
    boolean complete;
    long deadline;
    long startTime;
    String errorText;

    /**
     * Dereferences target, so it must be set before use. The no-arg constructor leaves it null.
     */
    String describe() {
      return this.target.format(true);
    }

    @Override
    @NonNull
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append(target);
      builder.append("; sent: ");
      builder.append(sent);
      builder.append("; sending: ");
      builder.append(sending);
      builder.append("; reading: ");
      builder.append(reading);
      builder.append("; response: ");
      PacketParser parser = this.parser;
      builder.append(parser != null ? parser.getBodyString() : "<empty>");
      return builder.toString();
    }

    Request(ProxyEndpoint target) {
      this.target = target;
    }

    public Request() {
      super();
    }
  }

  /**
   * Same as Request, but describe() prefixes "TCP " or "UDP ".
   */
  public static class TcpRequest extends Request {
    boolean useTcp;

    TcpRequest(ProxyEndpoint target, boolean useTcp) {
      this.target = target;
      this.useTcp = useTcp;
    }

    @Override
    public final String describe() {
      StringBuilder builder = new StringBuilder();
      builder.append(this.useTcp ? "TCP " : "UDP ");
      builder.append(this.target);
      return builder.toString();
    }
  }
}
