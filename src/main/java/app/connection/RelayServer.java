/*
 * Runs one shared relay endpoint with three transports: a UDP socket that listens for peers, a
 * copy of it aimed at the relay that carries rlka keep-alives, and a TCP MessageStream to a
 * supernode that carries snka keep-alives and fallback traffic. The readUdp and readTcp threads
 * parse incoming bytes, append ReadContext items to incomingPackets and set the shared Signal. The
 * processLoop thread then drains that queue through handlePacket, pushes queued ChunkedUploader
 * sends and expires waiting ExpiringQueue receivers. Timer callbacks arrive through TimerManager
 * and are matched by id against timer fields that change only under the instance monitor. start
 * must run first, setTcpPipe installs a pipe only once the processing thread exists, and rlka
 * keep-alives begin only after setRelayAddress supplies a relay socket.
 */
package app.connection;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.chat.AppServices;
import app.chat.NetworkConfig;
import app.chat.WrappedLongListener;
import app.core.BaseTask;
import app.core.Signal;
import app.core2.ArrayList2;
import app.core2.ImageUtils;
import app.core2.NetworkState;
import app.core2.TimerManager;
import app.core2.UdpSocket;
import app.ui.AppGlobals;
import app.ui.ProxyEndpoint;
import app.util2.BooleanHolder;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single instance reached through getInstance. It is also passed to PacketParser.readPacket as the
 * progress listener, so read progress on the TCP pipe arrives in onProgress.
 */
public final class RelayServer implements PacketParser.ProgressListener {

    // Transport selection for sendPacket
    private static final int MODE_AUTO = 0;
    /**
     * MODE_ALL sends over both transports, MODE_UDP and MODE_TCP over one each. MODE_AUTO always
     * uses UDP and adds TCP while udpPending or tcpOnly is set. Any other value turns both off,
     * and an empty address list forces TCP whatever the mode.
     */
    private static final int MODE_ALL = 1;
    private static final int MODE_UDP = 2;
    private static final int MODE_TCP = 3;

    /**
     * Capacity of recentContacts; once it is full, sendPacket drops the oldest id by shifting the
     * rest left.
     */
    private static final int MAX_RECENT_CONTACTS = 10;
    /**
     * Value setDefaultTimeout stores into defaultTimeout; until that call, getDefaultTimeout
     * returns -1.
     */
    private static final int TIMEOUT_OVERRIDE = 10000;

    /**
     * Delay before an unanswered rlka is sent again. checkRlkaTimeout also uses it as the minimum
     * age of the last rlka send before it forces a new one.
     */
    private static final int RLKA_INTERVAL_MS = 5000;
    /**
     * onRlkaTimeout gives up once rlkaRetries exceeds this. That allows the first send plus
     * retries #1 to #4, so the fifth expiry without an echo switches to TCP, unless rlkaDeadline
     * passes sooner.
     */
    private static final int RLKA_MAX_RETRIES = 3;
    /**
     * processLoop waits at most this long between passes while uploads are queued, so chunks keep
     * moving.
     */
    private static final int LOOP_MAX_INTERVAL = 1000;
    /**
     * Wait used by processLoop when pendingSends is empty; any setAndWake ends it early.
     */
    private static final int LOOP_IDLE_INTERVAL = 30000;
    /**
     * listenPort value meaning no socket is listening; readUdp exits at once when listenPort is
     * negative.
     */
    private static final int SERVER_PORT_ANY = -1;
    /**
     * More null reads than this within one second make readUdp treat the UDP socket as dead.
     */
    private static final int UDP_DEAD_THRESHOLD = 4;
    /**
     * Five minutes in milliseconds; nextWarnTime is pushed this far ahead after an unknown-contact
     * or malformed-command log.
     */
    private static final long NO_WARN_INTERVAL = 300000;

    private static final RelayServer INSTANCE = new RelayServer();
    /**
     * Shared by every caller of getDefaultTimeout; -1 until setDefaultTimeout runs.
     */
    private static int defaultTimeout = -1;
    /**
     * Static, so the warning window spans restarts of the instance.
     */
    private static long nextWarnTime = 0;

    /**
     * Created by start and raised by stop. The processing and pipe threads poll it to end their
     * loops.
     */
    private BooleanHolder cancelToken = null;
    /**
     * Separate flag for the accept thread only, so closeSockets can end readUdp without stopping
     * processing.
     */
    private BooleanHolder acceptCancelToken = null;
    /**
     * Cleared by stop, so every caller copies it to a local before checking it for null and
     * calling it.
     */
    @Nullable private ConnectionListener listener = null;
    /**
     * Receives a failed sample for each unanswered rlka and the snka latency for each type 3
     * reply.
     */
    private ConnectionQualityMonitor qualityMonitor = null;
    /**
     * Listening socket. Copies made with new UdpSocket(udpSocket) get their own destination for
     * relay, session and confirmation traffic.
     */
    private UdpSocket udpSocket = null;
    /**
     * Supernode connection; readTcp reads it, while snka, confirmations and sessions write to it.
     */
    private MessageStream tcpPipe = null;

    private BaseTask acceptThread;
    private BaseTask pipeThread;
    private BaseTask processThread;
    /**
     * In handlePacket, a UDP command from this address that completes none of our sends must come
     * from a known sender or be accepted by the listener.
     */
    private ProxyEndpoint relayAddress;
    /**
     * Set when readTcp finds the supernode unresponsive. restartSnka does nothing while it is set,
     * and only setTcpPipe clears it.
     */
    private boolean pipeDisabled = false;
    /**
     * ChunkedUploader entries in findIndex order by client id, at most one per client; guarded by
     * its own monitor.
     */
    private ArrayList2 pendingSends = null;
    /**
     * One ExpiringQueue per client id, in the same order. Each holds a listener or replies cached
     * for a later addRequest.
     */
    private ArrayList2 pendingReceives = null;
    /**
     * FIFO hand-off from the reader threads to processLoop, guarded by its own monitor.
     */
    private ArrayList2 incomingPackets = null;
    /**
     * ExpiringKey pairs of client id and request id seen recently, used to drop repeated commands;
     * processLoop prunes expired ones every five seconds.
     */
    private ArrayList2 pendingRequests = null;
    /**
     * Wakes processLoop when packets, sends or requests arrive, or when stop runs.
     */
    private final Signal signal = new Signal();
    /**
     * Stored by setTcpPipe and only reported back through getPipeMode.
     */
    private int pipeMode;
    private int listenPort = SERVER_PORT_ANY;
    private ProxyEndpoint localAddress = null;
    /**
     * Time of the last rlka echo or rlka reset. While an rlka is pending, the relay is given up
     * once the current time passes this plus rlkaDeadline.
     */
    private long lastActivityTime = 0;
    /**
     * Time of the first send of the current rlka; retries leave it unchanged. It feeds the
     * round-trip log and checkRlkaTimeout.
     */
    private long rlkaSentTime = 0;
    /**
     * True from an rlka send until its echo arrives or the rlka state is reset.
     */
    private boolean rlkaPending = false;
    /**
     * Retries of the current rlka, compared against RLKA_MAX_RETRIES.
     */
    private int rlkaRetries = 0;

    /**
     * Copy of udpSocket aimed at relayAddress that carries rlka; null when there is no usable
     * relay address or after closeSockets.
     */
    private UdpSocket relaySocket = null;
    /**
     * Built once by start from the id and name; written to the TCP pipe on each snka.
     */
    private byte[] snkaPacket = null;
    /**
     * Built from cookie. Besides being sent, it is compared byte by byte with short UDP packets to
     * recognise the relay's echo. It is null while tcpOnly is set or after the relay is given up.
     */
    private byte[] rlkaPacket = null;
    /**
     * Delay between a received echo and the next rlka; set by updateTimeouts.
     */
    private long rlkaTimeout = 0;
    /**
     * Always rlkaTimeout plus 30000 ms; see updateTimeouts.
     */
    private long rlkaDeadline = 0;
    /**
     * Timer ids are zero when nothing is scheduled; a callback carrying any other id than the
     * stored one is ignored as stale.
     */
    private long snkaTimerId = 0;
    private long snkaFailTimerId = 0;
    private long rlkaTimerId = 0;
    /**
     * Set by start and setTcpOnly, or by readUdp once the UDP socket dies.
     */
    private boolean tcpOnly = false;
    /**
     * Stays true until the first rlka echo proves the relay path. Until then MODE_AUTO sends over
     * TCP as well as UDP.
     */
    private boolean udpPending = false;
    /**
     * Enabled when start gets a non-empty name. It lets an "AL " UDP packet or a type 4 packet
     * call listener.onStop.
     */
    private boolean contactNotify = false;

    /**
     * Reported by getLocalName and reset to an empty string by stop.
     */
    private String localName = "";
    /**
     * Source of rlkaPacket via MessageEncoder.encodeLink.
     */
    private String cookie = "";
    /**
     * Port passed to each new listening socket in startListening.
     */
    private int serverPort = 0;
    /**
     * Expedited flag applied to the UDP socket and the TCP pipe; changed by setVerbose.
     */
    private boolean fastMode = false;

    /**
     * Up to ten client ids most recently passed to sendPacket, oldest first, guarded by its own
     * monitor. Packets from these ids skip the unknown-contact filter, and none of them starts a
     * new conversation through onMessage.
     */
    private final ArrayList2 recentContacts = new ArrayList2();

    /**
     * Holds the snka interval, sleep delay, liveness and latency; read and changed only under the
     * instance monitor.
     */
    @NonNull private final SystemKeepaliveTimer keepAliveTimer = new SystemKeepaliveTimer();
    /**
     * Handed to TimerManager as the callback for the snka timer.
     */
    @NonNull private final WriteTickForwarder snkaListener = new WriteTickForwarder(this);
    /**
     * Handed to TimerManager for the snka fail timer that sendSnka arms.
     */
    @NonNull private final WrappedLongListener snkaFailListener = new WrappedLongListener(this, 1);
    /**
     * Handed to TimerManager for every rlka timer.
     */
    @NonNull private final ReadTickForwarder rlkaListener = new ReadTickForwarder(this);

    /**
     * Logged at error level with the "(SERVER)" prefix and no throwable.
     */
    private void logMessage(@NonNull String message) {
        AppGlobals.getLogSink().error("(SERVER) " + message, null);
    }

    /**
     * Info-level counterpart of logMessage, with the same prefix.
     */
    private void logDebug(@NonNull String message) {
        AppGlobals.getLogSink().info("(SERVER) " + message);
    }

    /**
     * Switches getDefaultTimeout from -1 to TIMEOUT_OVERRIDE for every caller.
     */
    public static void setDefaultTimeout() {
        defaultTimeout = TIMEOUT_OVERRIDE;
    }

    /**
     * Null-tolerant cancel, so callers can pass thread fields that were never started.
     */
    private static void stopThread(BaseTask thread) {
        if (thread != null) {
            thread.cancel();
        }
    }

    /**
     * Runs when a written snka got neither onProgress nor a type 3 reply within the sleep delay. A
     * stale id, one already replaced or cancelled, is ignored.
     */
    public static void onSnkaFailTimeout(RelayServer server, long id) {
        synchronized (server) {
            if (id == server.snkaFailTimerId) {
                server.snkaFailTimerId = 0;
                server.checkSnkaTimeout();
            }
        }
    }

    /**
     * Caller must hold the instance monitor. It returns true while keepAliveTimer reports the
     * supernode alive. Otherwise it resets the rlka pending state, stops both snka timers and
     * calls onPause, so keep-alives over TCP stay off until restartSnka is called again.
     */
    private boolean checkSnkaTimeout() {
        if (keepAliveTimer.checkAlive()) {
            return true;
        } else {
            lastActivityTime = SystemClock.elapsedRealtime();
            rlkaPending = false;
            cancelSnka("snka timed out");
            cancelSnkaFailTimer();
            var currentListener = listener;
            if (currentListener != null) {
                currentListener.onPause();
            }
            return false;
        }
    }

    /**
     * Periodic snka callback. The liveness check runs under the lock, but sendSnka runs after
     * release because it takes the lock itself and writes to the pipe. removeItem and cancelTask
     * with the name "snka" bracket the whole callback.
     */
    public static void onSnkaTimer(RelayServer server, long id) {
        TimerManager.getInstance().removeItem("snka");
        boolean alive;
        synchronized (server) {
            if (id != server.snkaTimerId) {
                return;
            }
            alive = server.checkSnkaTimeout();
        }
        if (alive) {
            server.sendSnka();
        }
        TimerManager.getInstance().cancelTask("snka");
    }

    /**
     * Passes the id to TimerManager.isComplete and zeroes it, so a late callback with the old id
     * fails the id check.
     */
    private void cancelSnkaFailTimer() {
        if (snkaFailTimerId != 0) {
            TimerManager.getInstance().isComplete(snkaFailTimerId);
            snkaFailTimerId = 0;
        }
    }

    /**
     * Timer entry point; the id is checked inside onRlkaTimeout.
     */
    public static void triggerRlka(RelayServer server, long id) {
        server.onRlkaTimeout(id);
    }

    /**
     * Decides everything under the lock, then writes the packet and calls the listener after
     * release. An id of zero marks a direct call from restartRlka and bypasses the timer id match.
     */
    private void onRlkaTimeout(long id) {
        var socket = relaySocket;
        var now = SystemClock.elapsedRealtime();
        var currentListener = listener;
        boolean resume;
        boolean pause;
        byte[] packet;
        synchronized (this) {
            // Direct calls pass zero and skip this check; timer calls must match rlkaTimerId or
            // they are dropped.
            if (id != 0) {
                if (id != rlkaTimerId) {
                    return;
                }
                rlkaTimerId = 0;
            }
            var wasPending = rlkaPending;
            packet = null;
            resume = true;
            // Example with an echo never arriving: the first send sets retries to 0, later
            // expiries raise it to 1, 2, 3 and 4, and the next expiry sees 4 > 3 and gives up. It
            // also gives up earlier once lastActivityTime + rlkaDeadline lies in the past.
            if (wasPending && (rlkaRetries > RLKA_MAX_RETRIES || lastActivityTime + rlkaDeadline < now)) {
                rlkaPending = false;
                logMessage("Relay is unreliable, switching to TCP mode");
                rlkaPacket = null;
                // The immediate snka keeps the TCP path alive now that UDP to the relay is
                // abandoned.
                restartSnka(true, "unreliable relay");
                pause = true;
            } else {
                packet = rlkaPacket;
                if (packet != null) {
                    var monitor = qualityMonitor;
                    // A failed sample is reported only when the previous rlka went unanswered, not
                    // on a fresh send.
                    if (monitor != null && wasPending) {
                        monitor.onSampleFailed();
                    }
                    if (rlkaPending) {
                        rlkaRetries++;
                        logMessage("Retrying rlka #" + rlkaRetries);
                    } else {
                        rlkaRetries = 0;
                        logDebug("Sending rlka");
                    }
                    // Set only on a fresh send, so the duration readUdp logs runs from the first
                    // attempt, not from the last retry.
                    if (!rlkaPending) {
                        rlkaSentTime = now;
                    }
                    cancelRlkaTimer();
                    // Arms a retry after RLKA_INTERVAL_MS; an echo cancels it through restartRlka.
                    rlkaTimerId = TimerManager.getInstance().scheduleDelayed(RLKA_INTERVAL_MS, 0, rlkaListener, "rlka");
                    rlkaPending = true;
                }
                pause = false;
                resume = false;
            }
        }
        // packet stays null in the give-up branch and when rlkaPacket is null, so nothing is
        // written then.
        if (socket != null && packet != null) {
            TimerManager.getInstance().removeItem("rlka");
            socket.writeBytes(packet, 0, packet.length);
            TimerManager.getInstance().cancelTask("rlka");
        }
        // In the give-up branch resume and pause are both true, so onResume and then onReady are
        // called. In the other branch neither is called.
        if (resume && currentListener != null) {
            currentListener.onResume();
        }
        if (pause && currentListener != null) {
            currentListener.onReady();
        }
    }

    /**
     * Same pattern as cancelSnkaFailTimer: a zeroed id makes any pending rlka callback stale.
     */
    private void cancelRlkaTimer() {
        if (rlkaTimerId != 0) {
            TimerManager.getInstance().isComplete(rlkaTimerId);
            rlkaTimerId = 0;
        }
    }

    /**
     * Logs with the reason only when a timer was actually running.
     */
    private void cancelSnka(@NonNull String reason) {
        if (snkaTimerId != 0) {
            logDebug("Stopping snka #" + snkaTimerId + " (" + reason + ")");
            TimerManager.getInstance().isComplete(snkaTimerId);
            snkaTimerId = 0;
        }
    }

    /**
     * Reads the packet and timer id under the lock and writes to the pipe outside it. Nothing is
     * sent unless a snka packet, a running snka timer and a pipe all exist. listener.onClosed is
     * called at the end of every call, whether or not a packet went out.
     */
    private void sendSnka() {
        var pipe = tcpPipe;
        byte[] packet;
        long id;
        synchronized (this) {
            packet = snkaPacket;
            id = snkaTimerId;
            if (packet != null && id != 0 && pipe != null) {
                // The send is recorded in keepAliveTimer only when the write below will happen.
                keepAliveTimer.sendSnka("#" + id);
            }
        }
        if (packet != null && id != 0) {
            if (pipe != null) {
                pipe.writeBytes(packet, 0, packet.length);
                synchronized (this) {
                    cancelSnkaFailTimer();
                    // The fail timer uses keepAliveTimer's sleep delay; a delay of zero or less
                    // leaves no fail timer armed.
                    var interval = keepAliveTimer.getSleepDelay();
                    if (interval > 0) {
                        snkaFailTimerId = TimerManager.getInstance()
                                .scheduleDelayed(interval, 0, snkaFailListener, "snka fail");
                    }
                }
            } else {
                logMessage("No TCP pipe, cannot send snka");
            }
        }
        var currentListener = listener;
        if (currentListener != null) {
            currentListener.onClosed();
        }
    }

    /**
     * Each call creates a new accept token and socket. The thread captures that token, so
     * closeSockets can stop this reader alone.
     */
    private void startListening() {
        var token = acceptCancelToken = new BooleanHolder(false);
        var socket = new UdpSocket();
        socket.canSend(serverPort);
        // The failure is only logged; the socket is still installed, and readUdp then returns at
        // once because the socket is not open.
        if (!socket.isOpen()) {
            logMessage("Can't create server socket (" + socket.getName() + ")");
        }
        synchronized (this) {
            udpSocket = socket;
            if (fastMode) {
                socket.setExpedited(true);
            }
            // Taken from the socket, so with serverPort 0 this reports whatever port the socket
            // actually got.
            listenPort = socket.getLocalPort();
            localAddress = socket.getLocalEndpoint();
            logDebug("Listening on port " + listenPort);
            acceptThread = new BaseTask("server accepting") {
                @Override
                protected void runTask() {
                    readUdp(RelayServer.this, token);
                }
            };
            acceptThread.startTask();
        }
    }

    /**
     * Accept-thread loop. Short packets that are rlka echoes or contact notices are handled here.
     * Everything else with a valid range goes to incomingPackets for processLoop. It ends when the
     * accept token is raised, udpSocket is cleared, or reads keep failing.
     */
    static void readUdp(RelayServer server, BooleanHolder token) {
        var socket = server.udpSocket;
        var incoming = server.incomingPackets;
        // Returns at once if start or startListening left the socket or queue missing, the socket
        // closed, or listenPort negative.
        if (socket == null || incoming == null || !socket.isOpen() || server.listenPort < 0) {
            return;
        }
        var failedReads = 0;
        long firstFailTime = 0;
        do {
            var buffer = socket.readPacket();
            var consumed = true;
            if (buffer != null) {
                TimerManager.getInstance().removeItem("udp loop");
                var data = buffer.getData();
                var offset = buffer.getOffset();
                var length = buffer.getLength();
                // Packets with an invalid range are dropped
                if (offset >= 0 && length >= 0 && offset + length <= data.length) {
                    // Only packets of 1 to 20 bytes are checked for an echo or notice; empty and
                    // longer packets go straight to the queue.
                    if (length > 0 && 21 > length) {
                        var lastByte = data[offset + length - 1];
                        var rlka = server.rlkaPacket;
                        var isRlka = false;
                        // Matching needs both equal length and equal bytes; a partial match is
                        // treated as ordinary data.
                        if (rlka != null && length == rlka.length) {
                            isRlka = true;
                            for (var i = 0; i < length; i++) {
                                if (data[offset + i] != rlka[i]) {
                                    isRlka = false;
                                    break;
                                }
                            }
                        }
                        if (isRlka) {
                            // Example: an rlka first sent at 10000 and echoed at 10120 logs 120
                            // ms. Stamping lastActivityTime also pushes back the rlka give-up
                            // deadline.
                            var duration = (int) ((server.lastActivityTime = SystemClock.elapsedRealtime())
                                    - server.rlkaSentTime);
                            server.logDebug("Received rlka in " + duration + " ms");
                            // Non-immediate restart: the next rlka waits rlkaTimeout after this
                            // echo.
                            server.restartRlka(false);
                            // Clearing udpPending makes MODE_AUTO stop adding TCP, unless tcpOnly
                            // is set.
                            if (server.udpPending && !server.tcpOnly) {
                                server.udpPending = false;
                                server.logDebug("Relay is reliable, switching to UDP mode");
                            }
                        } else if (server.contactNotify && length >= 3
                                && data[offset] == 'A' && data[offset + 1] == 'L') {
                            // Only "AL " followed by a space counts as a contact-list notice;
                            // other "AL" packets are queued as data.
                            if (data[offset + 2] == ' ') {
                                server.logDebug("Contact list has changed");
                                var currentListener = server.listener;
                                if (currentListener != null) {
                                    currentListener.onStop();
                                }
                            } else {
                                consumed = false;
                            }
                        } else {
                            consumed = false;
                        }
                    } else {
                        consumed = false;
                    }
                }
                // Each queued item is followed by a wake so processLoop handles it without waiting
                // out its interval.
                if (!consumed) {
                    synchronized (incoming) {
                        incoming.add(new ReadContext(buffer));
                    }
                    server.signal.setAndWake();
                }
                TimerManager.getInstance().cancelTask("udp loop");
            } else {
                // The first failure only starts the one-second window; later failures inside it
                // are counted.
                failedReads++;
                var now = SystemClock.elapsedRealtime();
                if (firstFailTime <= 0) {
                    firstFailTime = now;
                    continue;
                }
                // Too many failed reads within one second mean the socket is dead
                if (firstFailTime + 1000L >= now) {
                    // Example: a null read at t=0 and four more by t=800 ms bring the count to 5,
                    // above the threshold of 4, so the socket is declared dead. A failure after
                    // the window has closed falls through to the reset below and does not count.
                    if (failedReads > UDP_DEAD_THRESHOLD) {
                        server.logMessage("UDP socket died");
                        synchronized (server) {
                            server.cancelRlkaTimer();
                            server.rlkaPacket = null;
                        }
                        // The snka is restarted before tcpOnly is set. From then on MODE_AUTO
                        // sends also use TCP, and listener.onTimeout reports the loss.
                        server.restartSnka(true, "udp died");
                        server.tcpOnly = true;
                        var currentListener = server.listener;
                        if (currentListener != null) {
                            currentListener.onTimeout();
                        }
                        // Returning ends the accept thread; setTcpOnly(false) later starts a new
                        // one.
                        return;
                    }
                    continue;
                }
            }
            // Reached after any successful read, and after a failure outside the window, so the
            // count restarts from zero.
            failedReads = 0;
            firstFailTime = 0;
        } while (!token.getFlag() && server.udpSocket != null);
    }

    /**
     * Pipe-thread loop. It parses packets from the TCP pipe and queues a copy of each complete
     * one. When reading fails while the pipe is still open and the listener is not ready, it marks
     * the supernode unresponsive.
     */
    static void readTcp(RelayServer server, BooleanHolder token) {
        MessageStream pipe;
        synchronized (server) {
            pipe = server.tcpPipe;
        }
        var incoming = server.incomingPackets;
        if (token == null || pipe == null || incoming == null) {
            return;
        }
        // One parser is reused across reads, so each ready packet is copied before it is queued.
        var parser = new PacketParser();
        var context = new ReadContext(parser);
        var active = new BooleanHolder();
        ConnectionListener currentListener;
        while (true) {
            currentListener = server.listener;
            // Reset on every pass; readPacket sets it to report activity, and a set flag cancels
            // the "tcp read" task below.
            active.setFlag(false);
            // Passing the server as progress listener is what lets onProgress cancel the snka fail
            // timer while data is still arriving.
            if (!PacketParser.readPacket(pipe, context.getParser(), 0, true, active, null, server)
                    || parser.isError()) {
                break;
            }
            // A single read can hold several packets; nextPacket steps through them.
            do {
                if (parser.isReady() && !parser.isError()) {
                    synchronized (incoming) {
                        incoming.add(new ReadContext(context.getParser().copy()));
                    }
                    server.signal.setAndWake();
                }
            } while (parser.nextPacket());
            if (active.getFlag()) {
                TimerManager.getInstance().cancelTask("tcp read");
            }
            // Cancellation or removal of the pipe ends the thread without the unresponsive
            // handling below.
            if (token.getFlag() || server.tcpPipe == null) {
                return;
            }
        }
        // Failure counts as unresponsive only if no one cancelled, the pipe still reports open and
        // the listener is absent or not ready.
        if (!token.getFlag() && pipe.isOpen() && (currentListener == null || !currentListener.isReady())) {
            server.logMessage("Supernode via TCP pipe is unresponsive (" + pipe.getLastError() + ")");
            synchronized (server) {
                server.cancelRlkaTimer();
                server.cancelSnka("pipe is unresponsive");
                server.rlkaPending = false;
                // Blocks restartSnka until setTcpPipe installs a new pipe.
                server.pipeDisabled = true;
            }
            if (currentListener != null) {
                currentListener.onPause();
            }
        }
        if (active.getFlag()) {
            TimerManager.getInstance().cancelTask("tcp read");
        }
    }

    /**
     * Linear scan with exact compareTo equality; a null id always gives false.
     */
    private boolean isRecentContact(String id) {
        if (id != null) {
            synchronized (recentContacts) {
                for (var i = 0; i < recentContacts.size(); i++) {
                    if (id.compareTo((String) recentContacts.get(i)) == 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Processing-thread loop. Each pass waits for the signal or a timeout, drains incomingPackets
     * in arrival order, advances uploads, expires receivers and, at most every five seconds,
     * prunes request keys. It runs until the cancel token is raised.
     */
    static void processLoop(RelayServer server, BooleanHolder token) {
        var lastCleanup = SystemClock.elapsedRealtime();
        // Both start at loop start, so the rlka give-up deadline counts from here rather than from
        // zero.
        server.rlkaSentTime = lastCleanup;
        server.lastActivityTime = lastCleanup;
        var incoming = server.incomingPackets;
        var sends = server.pendingSends;
        var reads = server.pendingReceives;
        var requests = server.pendingRequests;
        if (incoming == null || sends == null || reads == null || requests == null) {
            return;
        }
        do {
            synchronized (server.signal) {
                // It waits only when the signal is not already set, so a setAndWake that came
                // during the previous pass is not lost.
                if (!server.signal.isSet()) {
                    var interval = sends.isEmpty() ? LOOP_IDLE_INTERVAL : LOOP_MAX_INTERVAL;
                    try {
                        server.signal.wait(interval);
                    } catch (Throwable ignored) {
                    }
                }
                server.signal.clear();
            }
            if (token.getFlag()) {
                return;
            }
            // Items are removed under the queue lock and handled after it is released, so the
            // reader threads are not blocked during handlePacket.
            do {
                ReadContext context;
                synchronized (incoming) {
                    if (incoming.size() <= 0) {
                        break;
                    }
                    context = (ReadContext) incoming.get(0);
                    incoming.remove(0);
                }
                server.handlePacket(context, token);
            } while (!token.getFlag());
            // The index advances only when the entry stays, because a removal shifts the next
            // entry into the same slot.
            var sendIndex = 0;
            do {
                ChunkedUploader uploader;
                boolean expired;
                boolean closed;
                synchronized (sends) {
                    if (sendIndex >= sends.size()) {
                        break;
                    }
                    uploader = (ChunkedUploader) sends.get(sendIndex);
                    // A true result from canSendNext is handled as expiry: the entry is removed
                    // and its listener gets onError(3). A closed uploader is removed with no
                    // callback, and any other keeps sending chunks.
                    expired = uploader.canSendNext();
                    closed = !expired && uploader.isClosed();
                    if (expired || closed) {
                        sends.remove(sendIndex);
                    }
                }
                if (expired) {
                    var streamListener = uploader.listener;
                    if (streamListener != null) {
                        streamListener.onError(3);
                    }
                } else if (!closed) {
                    uploader.sendChunk();
                    sendIndex++;
                }
            } while (!token.getFlag());
            // Receivers that expire are removed and their listener gets onProgress(3); live ones
            // stay for later replies.
            var readIndex = 0;
            do {
                ExpiringQueue waiting;
                boolean expired;
                synchronized (reads) {
                    if (readIndex >= reads.size()) {
                        break;
                    }
                    waiting = (ExpiringQueue) reads.get(readIndex);
                    expired = waiting.isExpired();
                    if (expired) {
                        reads.remove(readIndex);
                    }
                }
                if (expired) {
                    var streamListener = waiting.listener;
                    if (streamListener != null) {
                        streamListener.onProgress(3);
                    }
                } else {
                    readIndex++;
                }
            } while (!token.getFlag());
            var now = SystemClock.elapsedRealtime();
            // Pruning runs at most once per 5000 ms, however often the loop wakes.
            if (now - lastCleanup > 5000L) {
                synchronized (requests) {
                    var i = 0;
                    while (i < requests.size()) {
                        if (((ExpiringKey) requests.get(i)).isExpired()) {
                            requests.remove(i);
                            continue;
                        }
                        i++;
                    }
                    lastCleanup = now;
                }
            }
        } while (!token.getFlag());
    }

    /**
     * Cancels any snka timer and starts a new one at keepAliveTimer's interval. It does nothing
     * while the pipe is disabled or absent. When immediate, a snka is sent at once, outside the
     * lock.
     */
    private void restartSnka(boolean immediate, @NonNull String source) {
        synchronized (this) {
            if (pipeDisabled || tcpPipe == null) {
                return;
            }
            // Used only for the log wording, which tells a restart from a first start.
            var restart = snkaTimerId != 0;
            cancelSnka(source);
            cancelSnkaFailTimer();
            // Without snkaPacket, meaning before start, the timer is cancelled and not restarted.
            if (snkaPacket != null) {
                var interval = keepAliveTimer.getInterval();
                snkaTimerId = TimerManager.getInstance().submit(interval, snkaListener, "snka");
                var originDesc = restart ? "Restarting snka timer #" : "Starting snka timer #";
                logDebug(originDesc + snkaTimerId
                        + " " + interval + " ms (" + source + ")");
            }
        }
        if (immediate) {
            sendSnka();
        }
    }

    /**
     * Cancels any rlka timer and resets the retry state. It then either schedules the next rlka
     * after rlkaTimeout or, when immediate, sends one at once through onRlkaTimeout(0). Neither
     * happens without rlkaPacket and relaySocket, or while the listener reports active.
     */
    private void restartRlka(boolean immediate) {
        synchronized (this) {
            cancelRlkaTimer();
            lastActivityTime = SystemClock.elapsedRealtime();
            rlkaPending = false;
            rlkaRetries = 0;
            var currentListener = listener;
            if (rlkaPacket == null || relaySocket == null
                    || currentListener != null && currentListener.isActive()) {
                return;
            }
            if (!immediate) {
                rlkaTimerId = TimerManager.getInstance().scheduleDelayed(rlkaTimeout, 0, rlkaListener, "rlka");
                return;
            }
        }
        // Called outside the lock; the zero id tells onRlkaTimeout that no timer is being matched.
        onRlkaTimeout(0);
    }

    /**
     * Closes the UDP socket and relay socket and stops the accept thread, but leaves the TCP pipe,
     * the processing thread and the queues alone.
     */
    private void closeSockets() {
        var token = acceptCancelToken;
        if (token != null) {
            // Raising the token first lets readUdp end its loop after the socket is closed.
            token.setFlag(true);
        }
        var socket = udpSocket;
        if (socket != null) {
            socket.close();
            udpSocket = null;
        }
        var relay = relaySocket;
        if (relay != null) {
            relay.close();
            relaySocket = null;
        }
        relayAddress = null;
        stopThread(acceptThread);
        acceptThread = null;
    }

    /**
     * Restarts the snka timer and sends one snka at once.
     */
    public void onPushedKeepAlive() {
        restartSnka(true, "sn pushed keep alive");
    }

    /**
     * Queues a send to clientId and prepares a receiver for its reply. It returns false when the
     * server is stopped, an argument is null, or a send to that client is already pending. Success
     * wakes processLoop.
     */
    final boolean sendPacket(String clientId, String requestId, ProxyEndpoint[] addresses,
                             byte[] packet, StreamListener listener, int timeout, int mode) {
        var cancel = cancelToken;
        if (cancel != null && !cancel.getFlag() && clientId != null && packet != null && listener != null) {
            var senders = pendingSends;
            var receivers = pendingReceives;
            if (senders != null && receivers != null) {
                synchronized (recentContacts) {
                    // Example with ten ids held: entries 1 to 9 move to slots 0 to 8 and clientId
                    // goes into slot 9, so the oldest id is dropped.
                    if (recentContacts.size() < MAX_RECENT_CONTACTS) {
                        recentContacts.add(clientId);
                    } else {
                        var last = recentContacts.size() - 1;
                        for (var j = 0; j < last; j++) {
                            recentContacts.set(j, recentContacts.get(j + 1));
                        }
                        recentContacts.set(last, clientId);
                    }
                }
                var comparator = NamedEndpoint.COMPARATOR;
                synchronized (senders) {
                    // findIndex gives either the position of a match or the insertion point; the
                    // comparison below tells which.
                    var index = senders.findIndex(comparator, clientId);
                    if (index >= 0 && index < senders.size()
                            && comparator.compare(clientId, senders.get(index)) == 0) {
                        // Only one pending send per client is allowed; takePendingSend relies on
                        // this when it matches replies by client id.
                        logMessage("Multiple send operations over the same connection");
                        return false;
                    }
                    var sender = new ChunkedUploader(listener, clientId, requestId);
                    var socket = udpSocket;
                    boolean useUdp;
                    boolean useTcp;
                    if (addresses == null || addresses.length == 0) {
                        useUdp = false;
                        useTcp = true;
                    } else if (mode == MODE_AUTO) {
                        useTcp = udpPending || tcpOnly;
                        useUdp = true;
                    } else if (mode == MODE_ALL) {
                        useUdp = true;
                        useTcp = true;
                    } else if (mode == MODE_UDP) {
                        useUdp = true;
                        useTcp = false;
                    } else if (mode == MODE_TCP) {
                        useUdp = false;
                        useTcp = true;
                    } else {
                        useUdp = false;
                        useTcp = false;
                    }
                    // A closed socket is passed as null, so the uploader cannot use UDP.
                    if (socket == null || !socket.isOpen()) {
                        socket = null;
                    }
                    sender.prepare(timeout, packet, addresses, tcpPipe, socket, useUdp, useTcp);
                    // Inserting at the findIndex position keeps pendingSends in comparator order
                    // for later lookups.
                    senders.insertAt(sender, index);
                }
                synchronized (receivers) {
                    // An existing receiver is only touched, which leaves its listener and cached
                    // replies as they are; otherwise a receiver without a listener is created to
                    // hold the reply.
                    var index = receivers.findIndex(comparator, clientId);
                    if (index < receivers.size()
                            && comparator.compare(clientId, receivers.get(index)) == 0) {
                        ((ExpiringQueue) receivers.get(index)).touch();
                    } else {
                        receivers.insertAt(new ExpiringQueue(null, clientId, 0), index);
                    }
                }
                signal.setAndWake();
                return true;
            }
        }
        return false;
    }

    /**
     * Registers listener for replies from clientId. Replies cached before this call are delivered
     * at once and the listener is then dropped. With nothing cached, the listener is kept on the
     * queue. It returns false only when stopped or given null arguments.
     */
    final boolean addRequest(String clientId, StreamListener listener, int tag) {
        var cancel = cancelToken;
        if (cancel != null && !cancel.getFlag() && clientId != null && listener != null) {
            var receivers = pendingReceives;
            if (receivers != null) {
                synchronized (receivers) {
                    var index = receivers.findIndex(NamedEndpoint.COMPARATOR, clientId);
                    ExpiringQueue queue = (index < 0 || index >= receivers.size())
                            ? null : (ExpiringQueue) receivers.get(index);
                    // findIndex can point at a neighbouring entry, so the key must match exactly
                    // before the queue is reused.
                    if (queue != null && clientId.compareTo(queue.key) != 0) {
                        queue = null;
                    }
                    if (queue == null) {
                        receivers.insertAt(new ExpiringQueue(listener, clientId, tag), index);
                    } else {
                        queue.setTimeout(tag);
                        queue.touch();
                        // Cached items are BufferSlice frames or PacketParser responses; any other
                        // type is skipped.
                        var cached = queue.drain();
                        if (cached != null) {
                            var items = (ArrayList) cached;
                            for (var i = 0; i < items.size(); i++) {
                                var item = items.get(i);
                                if (item instanceof BufferSlice) {
                                    listener.onFrame((BufferSlice) item);
                                } else if (item instanceof PacketParser) {
                                    listener.onResponse((PacketParser) item);
                                }
                            }
                            queue.listener = null;
                        } else {
                            queue.listener = listener;
                        }
                    }
                }
                signal.setAndWake();
                return true;
            }
        }
        return false;
    }

    /**
     * Forces an immediate rlka only when an rlka timer is armed and at least RLKA_INTERVAL_MS have
     * passed since the last fresh send.
     */
    public final void checkRlkaTimeout() {
        synchronized (this) {
            if (rlkaTimerId == 0L) {
                return;
            }
            if (rlkaSentTime + RLKA_INTERVAL_MS > SystemClock.elapsedRealtime()) {
                return;
            }
        }
        restartRlka(true);
    }

    @Override
    public final void onProgress() {
        // This unlocked read skips the lock in the common case; the check is repeated under the
        // lock because the fail timer can change in between.
        if (snkaFailTimerId == 0) {
            return;
        }
        synchronized (this) {
            if (snkaFailTimerId == 0) {
                return;
            }
            // Incoming bytes on the pipe count as a supernode answer, so the fail timer is
            // dropped.
            keepAliveTimer.markRequestSent();
            cancelSnkaFailTimer();
        }
    }

    /**
     * Detaches the listeners for clientId but keeps the entries, so a later reply is still matched
     * and cached. It returns true whenever the lists exist, even without a match.
     */
    final boolean clearRequest(String clientId) {
        if (clientId != null) {
            var senders = pendingSends;
            var receivers = pendingReceives;
            if (senders != null && receivers != null) {
                var comparator = NamedEndpoint.COMPARATOR;
                synchronized (senders) {
                    var index = senders.findIndex(comparator, clientId);
                    if (index < senders.size()
                            && comparator.compare(clientId, senders.get(index)) == 0) {
                        ((NamedEndpoint) senders.get(index)).listener = null;
                    }
                }
                synchronized (receivers) {
                    var index = receivers.findIndex(comparator, clientId);
                    if (index < receivers.size()
                            && comparator.compare(clientId, receivers.get(index)) == 0) {
                        ((NamedEndpoint) receivers.get(index)).listener = null;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes the pending send and receiver for clientId outright. It returns true whenever the
     * lists exist, even without a match.
     */
    final boolean removeRequest(String clientId) {
        if (clientId != null) {
            var senders = pendingSends;
            var receivers = pendingReceives;
            if (senders != null && receivers != null) {
                var comparator = NamedEndpoint.COMPARATOR;
                synchronized (senders) {
                    var index = senders.findIndex(comparator, clientId);
                    if (index < senders.size()
                            && comparator.compare(clientId, senders.get(index)) == 0) {
                        senders.remove(index);
                    }
                }
                synchronized (receivers) {
                    var index = receivers.findIndex(comparator, clientId);
                    if (index < receivers.size()
                            && comparator.compare(clientId, receivers.get(index)) == 0) {
                        receivers.remove(index);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Restarts the snka timer and sends one snka at once.
     */
    public void resetQos() {
        restartSnka(true, "reset qos");
    }

    /**
     * Handles each packet in the context in turn, branching on packet type. Type 0 commands go
     * through the unknown-contact filter, endpoint selection, confirmation, duplicate check and
     * delivery. Types 1 to 5 are data, delivery confirmation, snka reply, contact-list change and
     * clka. Other types fall through with no action.
     */
    private void handlePacket(ReadContext context, BooleanHolder token) {
        var parser = context.getParser();
        var currentListener = listener;
        loop:
        do {
            if (parser.isReady() && !parser.isError()) {
                var type = parser.getPacketType();
                if (type == 0) {
                    // JSON command
                    var json = parser.getBodyString();
                    JSONObject command = null;
                    try {
                        if (ImageUtils.isEmpty(json)) {
                            throw new JSONException("empty string");
                        }
                        command = new JSONObject(json);
                    } catch (Throwable ignored) {
                    }
                    // Taken before the filter, so a packet that completes one of our sends is
                    // never treated as coming from an unknown contact.
                    var completed = takePendingSend(context);
                    if (!context.isTcp()
                            && ProxyEndpoint.getHostPortComparator().compare(context.getSenderEndpoint(), relayAddress) == 0
                            && completed == null) {
                        var senderId = parser.getClientId();
                        ExpiringQueue known = null;
                        var knownReceivers = pendingReceives;
                        if (senderId != null && knownReceivers != null) {
                            synchronized (knownReceivers) {
                                var index = knownReceivers.findIndex(NamedEndpoint.COMPARATOR, senderId);
                                if (index >= 0 && index < knownReceivers.size()) {
                                    var candidate = (ExpiringQueue) knownReceivers.get(index);
                                    if (senderId.compareTo(candidate.key) == 0) {
                                        known = candidate;
                                    }
                                }
                            }
                        }
                        // A relayed command is skipped only if no receiver expects it, the sender
                        // is not a recent contact, a listener exists, and handleResponse rejects
                        // it. With no listener it passes.
                        if (known == null && !isRecentContact(parser.getClientId()) && currentListener != null
                                && !currentListener.handleResponse(parser, command)) {
                            logMessage("Skipping command from unknown contact [" + parser.getUserName()
                                    + "] received via UDP from relay\n" + parser.getRawString());
                            // The stamp advances only after the previous window has passed, giving
                            // one five-minute window from the first skipped message.
                            if (nextWarnTime <= SystemClock.elapsedRealtime()) {
                                nextWarnTime = SystemClock.elapsedRealtime() + NO_WARN_INTERVAL;
                            }
                            // Continuing the labelled loop moves to the next packet in this
                            // context.
                            continue loop;
                        }
                    }
                    // A malformed command is only logged; processing continues with command null.
                    if (command == null) {
                        logMessage("Skipping malformed command from contact [" + parser.getUserName()
                                + "] received via " + (context.isTcp() ? "TCP\n" : "UDP\n") + parser.getRawString());
                        if (nextWarnTime <= SystemClock.elapsedRealtime()) {
                            nextWarnTime = SystemClock.elapsedRealtime() + NO_WARN_INTERVAL;
                        }
                    }
                    var userName = parser.getUserName();
                    var routeId = parser.getRouteId();
                    ProxyEndpoint endpoint;
                    // With a route id the endpoint comes from the route. It is kept only when it
                    // is usable, and a timeout below 15 is reset. A timeout other than 15 to 29...
                    // is instead swapped for the listener's node only when that node reports a
                    // timeout of 30. A TCP packet from a user the listener accepts gets no
                    // endpoint.
                    if (userName != null && routeId != null) {
                        endpoint = new ProxyEndpoint(routeId, false);
                        if (!context.isTcp() || currentListener == null || !currentListener.accepts(userName)) {
                            if (endpoint.isUsable()) {
                                if (endpoint.getTimeout() < 15) {
                                    endpoint.resetTimeout();
                                } else if (endpoint.getTimeout() != 30 && currentListener != null) {
                                    var replacement = currentListener.createNode(parser, command);
                                    if (replacement != null && replacement.getTimeout() == 30) {
                                        endpoint = replacement;
                                    }
                                }
                            } else if (currentListener != null) {
                                endpoint = currentListener.createNode(parser, command);
                            } else {
                                endpoint = null;
                            }
                        } else {
                            endpoint = null;
                        }
                    } else if (userName != null && currentListener != null) {
                        endpoint = currentListener.createNode(parser, command);
                    } else {
                        endpoint = null;
                    }
                    // The chosen endpoint, possibly null, is attached to the context before it is
                    // queued or handed to the listener.
                    context.setEndpoint(endpoint);
                    var replyParser = context.getParser();
                    // Only UDP packets carrying both a client id and a request id get a
                    // confirmation, and none is sent after cancellation.
                    if (!context.isTcp() && !token.getFlag()) {
                        if (replyParser.getClientId() != null && replyParser.getRequestId() != null) {
                            // The peer endpoint is preferred; the sender endpoint is used only
                            // when the peer is missing or unusable, and an unusable sender means
                            // no confirmation.
                            var target = context.getPeerEndpoint();
                            if (target == null || !target.isUsable()) {
                                target = context.getSenderEndpoint();
                                if (target != null && !target.isUsable()) {
                                    target = null;
                                }
                            }
                            if (target != null) {
                                var owner = listener;
                                // When the sender is the listener's node, the confirmation goes
                                // over the TCP pipe with the target included. Otherwise a copy of
                                // the UDP socket sends it straight to the target without one.
                                if (owner != null && ProxyEndpoint.getHostPortComparator()
                                        .compare(context.getSenderEndpoint(), owner.getNode()) == 0) {
                                    var pipe = tcpPipe;
                                    if (pipe != null) {
                                        var buffer = MessageEncoder.encodeConfirm(replyParser.getClientId(),
                                                replyParser.getRequestId(), target);
                                        pipe.writeBytes(buffer, 0, buffer.length);
                                    }
                                } else {
                                    var socket = udpSocket;
                                    if (socket != null) {
                                        var buffer = MessageEncoder.encodeConfirm(replyParser.getClientId(),
                                                replyParser.getRequestId(), null);
                                        var copy = new UdpSocket(socket);
                                        copy.setDestination(target);
                                        copy.writeBytes(buffer, 0, buffer.length);
                                    }
                                }
                            }
                        }
                    }
                    if (completed != null) {
                        completed.markDone();
                    }
                    var sourceParser = context.getParser();
                    var clientId = sourceParser.getClientId();
                    if (clientId != null) {
                        var requestId = sourceParser.getRequestId();
                        // The confirmation above has already gone out, so a repeated request is
                        // confirmed again but not delivered twice.
                        if (!ImageUtils.isEmpty(requestId)) {
                            var requests = pendingRequests;
                            if (requests != null) {
                                synchronized (requests) {
                                    // Duplicate requests are dropped
                                    for (var i = 0; i < requests.size(); i++) {
                                        if (((ExpiringKey) requests.get(i)).matches(clientId, requestId)) {
                                            // A duplicate skips delivery and moves on to the next
                                            // packet.
                                            continue loop;
                                        }
                                    }
                                    requests.add(new ExpiringKey(clientId, requestId));
                                }
                            }
                        }
                        var receivers = pendingReceives;
                        if (receivers != null) {
                            ExpiringQueue queue;
                            synchronized (receivers) {
                                var index = receivers.findIndex(NamedEndpoint.COMPARATOR, clientId);
                                if (index >= 0 && index < receivers.size()) {
                                    queue = (ExpiringQueue) receivers.get(index);
                                    if (clientId.compareTo(queue.key) != 0) {
                                        queue = null;
                                    }
                                } else {
                                    queue = null;
                                }
                            }
                            var owner = listener;
                            // With a waiting receiver the context is queued on it, its timeout is
                            // refreshed and its listener is cleared.
                            if (queue != null) {
                                queue.touch();
                                queue.enqueue(context);
                                queue.listener = null;
                            } else if (owner != null && !isRecentContact(clientId)) {
                                UdpConnection connection = null;
                                var peer = context.getPeerEndpoint();
                                if (peer != null && peer.isUsable()) {
                                    var sender = context.getSenderEndpoint();
                                    // Example: peer P usable and sender S usable, different from P
                                    // and from the relay, gives {P, S}; if S equals P or the relay
                                    // address, only {P}.
                                    var addresses = (sender != null && sender.isUsable()
                                            && !sender.isSameEndpoint(peer) && !sender.isSameEndpoint(relayAddress))
                                            ? new ProxyEndpoint[]{peer, sender} : new ProxyEndpoint[]{peer};
                                    connection = new UdpConnection();
                                    connection.reconnect(addresses, clientId);
                                    connection.getHost();
                                    connection.setSendFlags(1);
                                }
                                // connection is null when no usable peer endpoint was found.
                                owner.onMessage(context.isTcp(), connection, context.getParser(), command);
                            }
                        }
                    }
                } else if (type == 1) {
                    // Binary data
                    var owner = listener;
                    if (owner != null && !token.getFlag()) {
                        var dataParser = context.getParser();
                        owner.onData(dataParser.getMessageId(), dataParser.getPacketId(), context.getPayload());
                    }
                } else if (type == 2) {
                    // Delivery confirmation
                    var completed = takePendingSend(context);
                    // A type 2 packet only finishes the matching send; nothing is delivered to a
                    // listener.
                    if (completed != null) {
                        completed.markDone();
                    }
                } else if (type == 3) {
                    // Keep-alive response from the supernode
                    int delay;
                    // A type 3 packet is the supernode's snka reply: it records receipt, reads the
                    // latency and drops the fail timer.
                    synchronized (this) {
                        keepAliveTimer.onSnkaReceived();
                        delay = keepAliveTimer.getLatency();
                        cancelSnkaFailTimer();
                    }
                    var monitor = qualityMonitor;
                    if (monitor != null) {
                        monitor.onDelayUpdate(delay);
                    }
                } else if (type == 4) {
                    logDebug("Contact list has changed");
                    // The change is logged even when contactNotify is off, but onStop is called
                    // only when it is on.
                    if (contactNotify && currentListener != null) {
                        currentListener.onStop();
                    }
                } else if (type == 5) {
                    logDebug("Sn testing connect (clka)");
                    // A type 5 packet from the supernode testing the connection gets an immediate
                    // snka.
                    restartSnka(true, "sn testing connect");
                }
            } else {
                // Packets that are not ready or have a parse error are logged and skipped; the
                // loop still moves to the next packet.
                logMessage("Skipping malformed packet command from [" + parser.getUserName() + "] received via "
                        + (context.isTcp() ? "TCP\n" : "UDP\n") + parser.getRawString());
            }
        } while (parser.nextPacket());
    }

    /**
     * Finds the pending send for the packet's client id whose alias matches the request id,
     * ignoring case. It removes and returns that send, or returns null.
     */
    private ChunkedUploader takePendingSend(ReadContext packet) {
        var parser = packet.getParser();
        var clientId = parser.getClientId();
        var requestId = parser.getRequestId();
        if (clientId != null && requestId != null) {
            var senders = pendingSends;
            if (senders != null) {
                synchronized (senders) {
                    var comparator = NamedEndpoint.COMPARATOR;
                    var index = senders.findIndex(comparator, clientId);
                    ChunkedUploader uploader = null;
                    if (index >= 0 && index < senders.size()) {
                        var candidate = (ChunkedUploader) senders.get(index);
                        if (comparator.compare(clientId, candidate) == 0) {
                            if (candidate.alias != null && candidate.alias.equalsIgnoreCase(requestId)) {
                                uploader = candidate;
                            }
                            if (uploader != null) {
                                senders.remove(index);
                            }
                        }
                    }
                    return uploader;
                }
            }
        }
        return null;
    }

    /**
     * The tcpOnly argument, not the field, decides whether the session also gets a UDP copy; the
     * destination is set after the lock is released. A null address gives null.
     */
    public Session connect(ProxyEndpoint address, int timeout, int order, boolean tcpOnly) {
        Session session = null;
        if (address != null) {
            UdpSocket copy;
            synchronized (this) {
                var socket = udpSocket;
                copy = socket != null && socket.isOpen() && !tcpOnly ? new UdpSocket(udpSocket) : null;
                session = new Session(address, timeout, order, tcpPipe, copy);
            }
            if (copy != null) {
                copy.setDestination(address);
            }
        }
        return session;
    }

    public void reconnect(Session session) {
        if (session != null) {
            // Points the session at the current pipe, which may be null.
            session.setSink(tcpPipe);
        }
    }

    public ProxyEndpoint getLocalAddress() {
        return localAddress;
    }

    /** The address setRelayAddress keeps (NetworkAddresses reads it). */
    public synchronized ProxyEndpoint getRelayAddress() {
        return relayAddress;
    }

    public int getListenPort() {
        return listenPort;
    }

    public int getPipeMode() {
        return pipeMode;
    }

    public String getLocalName() {
        return localName;
    }

    public boolean isTcpOnly() {
        return tcpOnly;
    }

    /**
     * Rebuilds the relay socket for the new address; an unusable or null address, or a missing UDP
     * socket, leaves it null. restartRlka(true) then sends an rlka at once, if the rest of its
     * conditions allow.
     */
    public final void setRelayAddress(ProxyEndpoint address) {
        UdpSocket socket;
        synchronized (this) {
            if (udpSocket != null && address != null && address.isUsable()) {
                socket = new UdpSocket(udpSocket);
            } else {
                socket = null;
            }
            relaySocket = socket;
            // Zero makes the next checkRlkaTimeout see an old send, so a forced rlka is not held
            // back.
            rlkaSentTime = 0;
            relayAddress = address;
        }
        if (socket != null) {
            socket.setDestination(address);
        }
        restartRlka(true);
    }

    public final void setKeepAliveInterval(long interval) {
        synchronized (this) {
            // Values below 1 are raised to 1.
            keepAliveTimer.setOverride(Math.max(interval, 1L));
        }
    }

    /**
     * Changes state only when the mode differs from the current one. Switching on closes the UDP
     * sockets and drops rlka. Switching off rebuilds rlka, starts listening again and reapplies
     * timeouts. Both directions send a snka at once.
     */
    public final synchronized void setTcpOnly(boolean mode) {
        if (tcpOnly != mode) {
            logDebug("Set TCP only: " + mode);
            tcpOnly = mode;
            // Set in both directions, so MODE_AUTO keeps adding TCP until an rlka echo arrives.
            udpPending = true;
            if (mode) {
                rlkaPacket = null;
            } else {
                rlkaPacket = MessageEncoder.encodeLink(cookie);
            }
            rlkaPending = false;
            if (mode) {
                closeSockets();
            } else {
                startListening();
                updateTimeouts();
            }
            restartSnka(true, "tcp only set to " + mode);
        }
    }

    /**
     * Swaps in a new supernode pipe only while the processing thread exists: the old pipe is
     * closed, its reader stopped and a new reader started. In every case the snka interval is
     * reset to its maximum and the snka timer restarted without an immediate send.
     */
    public final void setTcpPipe(@NonNull MessageStream pipe, int mode) {
        synchronized (this) {
            if (processThread != null) {
                var previous = tcpPipe;
                if (previous != null) {
                    // Closing is handed to TimerManager.runOperation rather than done on this
                    // thread.
                    TimerManager.getInstance().runOperation(() ->
                            previous.close(), "kill pipe");
                    logDebug("Closing TCP pipe " + previous);
                }
                tcpPipe = null;
                // A new pipe gets a fresh chance; restartSnka would otherwise stay blocked after
                // an earlier unresponsive pipe.
                pipeDisabled = false;
                stopThread(pipeThread);
                pipeThread = null;
                tcpPipe = pipe;
                pipeMode = mode;
                pipe.setTimeout(36000000);
                if (fastMode) {
                    tcpPipe.setExpedited(true);
                }
                pipeThread = new BaseTask("server pipe") {
                    @Override
                    protected void runTask() {
                        // The reader shares the server-wide cancelToken, so stop ends it along
                        // with the other threads.
                        readTcp(RelayServer.this, getCancelToken(RelayServer.this));
                    }
                };
                pipeThread.startTask();
            }
            keepAliveTimer.updateInterval(keepAliveTimer.getMaxInterval());
        }
        // Outside the lock; it does nothing if no pipe is installed.
        restartSnka(false, "tcp pipe set");
    }

    public void connectWithMessage() {
        // Restarts the snka timer without sending one at once.
        restartSnka(false, "sn testing connect using message begin");
    }

    /**
     * Chooses the snka and rlka timeouts by network type and applies only the ones that changed. A
     * changed snka interval restarts a running snka timer. A changed rlka timeout resets the rlka
     * timing and schedules the next rlka.
     */
    public final void updateTimeouts() {
        var wifi = NetworkState.getInstance().isWifi();
        long snkaTimeout = wifi ? NetworkConfig.getPingTimeout() : NetworkConfig.getConnectTimeout();
        long rlkaTimeout = wifi ? NetworkConfig.getReceiveTimeout() : NetworkConfig.getSendTimeout();
        synchronized (this) {
            var updateSnka = snkaTimeout != keepAliveTimer.getMaxInterval();
            var updateRlka = rlkaTimeout != this.rlkaTimeout;
            if (updateSnka || updateRlka) {
                logDebug("SNKA: " + snkaTimeout + " ms, RLKA: " + rlkaTimeout + " ms");
            }
            if (updateSnka) {
                keepAliveTimer.updateInterval(snkaTimeout);
                if (snkaTimerId != 0) {
                    restartSnka(false, "reset timeouts");
                }
            }
            if (updateRlka) {
                this.rlkaTimeout = rlkaTimeout;
                // Example: an rlkaTimeout of 20000 ms gives a deadline of 50000 ms after the last
                // echo before the relay is given up.
                rlkaDeadline = rlkaTimeout + 30000;
                rlkaSentTime = 0;
                lastActivityTime = 0;
                // restartRlka sets lastActivityTime to the current time straight away, so the zero
                // stored above never reaches the deadline check.
                restartRlka(false);
            }
        }
    }

    /**
     * true only cancels the rlka timer; false sends an rlka and a snka at once and restarts both
     * timers.
     */
    public final void onWake(boolean awake) {
        if (awake) {
            synchronized (this) {
                cancelRlkaTimer();
            }
        } else {
            restartRlka(true);
            restartSnka(true, "wake");
        }
    }

    /**
     * Reports the accept and pipe threads only; the processing thread is not checked.
     */
    public final boolean isRunning() {
        var current = acceptThread;
        var pipe = pipeThread;
        return (current != null && current.isRunning())
                || (pipe != null && pipe.isRunning());
    }

    /**
     * False without a pipe or without a destination; otherwise the destination's isEnabled
     * decides.
     */
    public final boolean isPipeReady() {
        var pipe = tcpPipe;
        ProxyEndpoint address = null;
        if (pipe != null) {
            address = pipe.getDestination();
        }
        return address != null && address.isEnabled();
    }

    /**
     * Does nothing if already started. It records the settings, rebuilds the queues and starts
     * listening unless tcpOnly. It then builds the keep-alive packets and starts the processing
     * thread. No snka runs until setTcpPipe, and no rlka until setRelayAddress.
     */
    public final synchronized void start(String id, String name,
                                         ConnectionListener listener, ConnectionQualityMonitor monitor,
                                         int serverPort, boolean tcpOnly, String cookie, String localName, boolean verbose) {
        if (processThread == null) {
            logDebug("Server.start tcpOnly: " + tcpOnly);
            contactNotify = !ImageUtils.isEmpty(name);
            this.tcpOnly = tcpOnly;
            this.cookie = cookie;
            this.serverPort = serverPort;
            udpPending = true;
            this.listener = listener;
            qualityMonitor = monitor;
            this.localName = localName;
            fastMode = verbose;
            // Drops any interval set through setKeepAliveInterval in an earlier run.
            keepAliveTimer.setOverride(0);
            // Runs before rlkaPacket is built and while relaySocket is null, so the restartRlka
            // inside it schedules nothing.
            updateTimeouts();

            // The thread captures this token, so the next start's new token cannot revive an old
            // loop.
            var token = cancelToken = new BooleanHolder(false);
            rlkaPending = false;
            pendingSends = new ArrayList2();
            pendingReceives = new ArrayList2();
            incomingPackets = new ArrayList2();
            pendingRequests = new ArrayList2();

            if (!tcpOnly) {
                startListening();
            }

            processThread = new BaseTask("server processing") {
                @Override
                protected void runTask() {
                    processLoop(RelayServer.this, token);
                }
            };

            snkaPacket = MessageEncoder.encodeSessionAck(id, name);
            // Checks the field just set from the argument; tcpOnly runs build no rlka packet.
            if (!this.tcpOnly) {
                rlkaPacket = MessageEncoder.encodeLink(cookie);
            }

            processThread.startTask();
        }
    }

    /**
     * Raises the cancel token and wakes processLoop before taking the lock, so the loops can exit.
     * If the server was started, it then closes sockets and pipe, stops threads, empties the
     * queues and cancels all timers.
     */
    public final void stop() {
        var token = cancelToken;
        if (token != null) {
            token.setFlag(true);
        }
        // Cleared even when the server was never started.
        localName = "";
        signal.setAndWake();
        synchronized (this) {
            if (processThread != null) {
                closeSockets();

                var pipe = tcpPipe;
                if (pipe != null) {
                    pipe.close();
                    tcpPipe = null;
                }
                stopThread(pipeThread);
                stopThread(processThread);
                // Clears the wake-up set above, so the next start does not begin with a stale
                // signal.
                signal.clear();
                pipeThread = null;
                processThread = null;

                var sends = pendingSends;
                if (sends != null) {
                    synchronized (sends) {
                        sends.clear();
                    }
                }
                var receives = pendingReceives;
                if (receives != null) {
                    synchronized (receives) {
                        receives.clear();
                    }
                }
                var incoming = incomingPackets;
                if (incoming != null) {
                    synchronized (incoming) {
                        incoming.clear();
                    }
                }
                var requests = pendingRequests;
                if (requests != null) {
                    synchronized (requests) {
                        requests.clear();
                    }
                }

                // A negative listenPort makes any leftover readUdp call return at once.
                listenPort = SERVER_PORT_ANY;
                localAddress = null;
                contactNotify = false;
                listener = null;
                cancelSnka("stop server");
                cancelSnkaFailTimer();
                cancelRlkaTimer();
            }
        }
    }

    /**
     * Applies the expedited flag to whichever transports exist, only when the value changes.
     */
    public final synchronized void setVerbose(boolean verbose) {
        if (verbose != fastMode) {
            fastMode = verbose;
            var socket = udpSocket;
            if (socket != null && socket.isOpen()) {
                udpSocket.setExpedited(fastMode);
            }
            var pipe = tcpPipe;
            if (pipe != null) {
                pipe.setExpedited(fastMode);
            }
        }
    }

    /**
     * Pads the proxy id's hex form to eight digits. Example: id 0x1a2b gives "1a2b", four digits,
     * so "0000" is prepended to make "00001a2b"; negative ids already give eight digits.
     */
    final String getHexId() {
        var hexId = Integer.toHexString(AppServices.getProxy().getId());
        if (hexId.length() >= 8) {
            return hexId;
        }
        return "00000000".substring(0, 8 - hexId.length()) + hexId;
    }

    /**
     * Accessor that the pipe thread created in setTcpPipe uses.
     */
    static BooleanHolder getCancelToken(RelayServer server) {
        return server.cancelToken;
    }

    public static RelayServer getInstance() {
        return INSTANCE;
    }

    static int getDefaultTimeout() {
        return defaultTimeout;
    }
}
