/*
 * Maintains one socket connection to a device on its own BaseTask thread. runConnectLoop connects
 * with up to three attempts and reads 1024-byte chunks into onDataReceived; after a read error it
 * reconnects after a doubling delay. Progress is written as numeric states into the shared
 * DeviceInfo, and onStateChanged fires only while start has marked it active. setConnected,
 * resetBackoff and start wake the backoff wait from other threads. Each socket's closer stays in
 * openSockets while that socket is connecting or open.
 */
package app.core2

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import app.bluetooth.BluetoothDeviceWrapper
import app.bluetooth.ConnectionManager
import app.core.BaseTask
import app.core.Signal
import app.core.TaskQueue
import app.ui.Logger
import java.util.UUID

@SuppressLint("MissingPermission")
abstract class SppConnection(
    val connection: DeviceInfo,
    private val log: Logger,
    private val settings: ConnectionManager.Session?
) {
    companion object {
        private val sppUuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
    }

    private val socketThread: BaseTask
    private val openSockets = TaskQueue()

    /**
     * Doubles after each read failure, up to 300,000 ms. It goes back to 1000 on received data,
     * setConnected(true), resetBackoff or fast reconnect.
     */
    private var retryDelayMs = 1000L
    /**
     * Cleared by setConnected(false). Both loops test it to stop reconnecting, and received bytes
     * are passed on only while it is true.
     */
    private var connected = true
    private var running = true

    private var backoffTimer = Signal()

    /**
     * Skips unchanged values, and calls onStateChanged only while the connection is marked
     * active.
     */
    private fun setState(value: Int) {
        if (connection.getState() == value) return
        connection.setState(value)
        if (connection.isActive()) {
            onStateChanged()
        }
    }

    abstract fun isPaused(): Boolean

    /**
     * Waking the signal lets a loop sleeping in backoff retry at once with the shortest delay.
     */
    fun resetBackoff() {
        retryDelayMs = 1000L
        backoffTimer.wakeAll()
    }

    fun setConnected(value: Boolean) {
        log.warn("(SPP) $this" + if (value) " connected" else " disconnected")
        connected = value

        if (value) {
            retryDelayMs = 1000L
        } else {
            openSockets.flush()
        }

        backoffTimer.wakeAll()
    }

    /**
     * Clearing the active flag before cancelling keeps the final state changes from
     * onStateChanged.
     */
    fun stop() {
        connection.setActive(false)
        socketThread.cancel()
    }

    fun start() {
        connection.setActive(true)
        socketThread.startTask()

        openSockets.flush()
        backoffTimer.wakeAll()
    }

    override fun toString(): String {
        val name = connection.getName()
        val nameText = if (ImageUtils.isEmpty(name)) "" else " $name"
        return "${connection.getAddress()}$nameText"
    }

    private fun closeQuietly(socket: BluetoothSocket?) {
        if (socket == null) return
        try {
            socket.close()
        } catch (ignored: Throwable) {
        }
    }

    abstract fun onDataReceived(data: ByteArray?, length: Int)

    abstract fun onStateChanged()

    fun isRunning() = running

    abstract fun getDevice(): BluetoothDevice?

    // Connects, reads until the socket fails and reconnects with a growing delay
    // until the connection is dropped or the socket thread is cancelled.
    private fun runConnectLoop() {
        // Without a device the loop never starts, running becomes false and the state becomes 3.
        val device = getDevice()
        if (device == null) {
            running = false
            setState(3)
            log.info("(SPP) Failed to connect to $this (not found)")
            return
        }

        val cancel = socketThread.getCancelSignal()
        log.warn("(SPP) Connecting to $this class ${device.bluetoothClass}")
        setState(1)

        outer@ while (connected && !cancel.isSet()) {
            connection.setName(device.name)
            val filter = settings?.getDeviceFilter()
            // Without a session or filter, the device counts as paired.
            connection.setPaired(filter == null || filter.allows(connection.getAddress()))

            var retriesLeft = 3
            var socket: BluetoothSocket? = null
            var closer: Runnable? = null
            // Up to three attempts, 1 s apart. While paused, it waits in 300 ms steps without
            // using up an attempt.
            while (retriesLeft > 0 && connected && !cancel.isSet()) {
                if (isPaused()) {
                    cancel.awaitTimeout(300L)
                    continue
                }
                retriesLeft--
                var candidate: BluetoothSocket? = null
                var candidateCloser: Runnable? = null
                try {
                    val created = BluetoothDeviceWrapper(device).createInsecureSocket(sppUuid)
                        ?: throw RuntimeException("can't create a socket")
                    candidate = created
                    candidateCloser = Runnable { closeQuietly(created) }
                    // The closer is queued before connect blocks, so it is in openSockets during
                    // the attempt; it is dequeued again if the attempt fails.
                    openSockets.enqueue(candidateCloser)
                    created.connect()
                    socket = created
                    closer = candidateCloser
                    break
                } catch (e: Throwable) {
                    log.error("(SPP) Failed to connect to $this) retries left $retriesLeft", e)
                    openSockets.dequeue(candidateCloser)
                    closeQuietly(candidate)
                    if (retriesLeft != 0 && connected && !cancel.isSet()) {
                        cancel.awaitTimeout(1000L)
                        continue
                    }
                    break
                }
            }

            // A null socket means every attempt failed, or the wait ended through cancellation or
            // disconnection, so the outer loop ends.
            val connectedSocket = socket ?: break

            log.warn("(SPP) Connected to $this")
            setState(2)
            try {
                try {
                    val input = connectedSocket.inputStream
                    val buffer = ByteArray(1024)
                    while (!cancel.isSet()) {
                        val read = input.read(buffer)
                        // End of stream leaves the read loop normally. The finally then closes the
                        // socket, and the outer loop reconnects straight away without a backoff
                        // wait.
                        if (read < 1) {
                            break
                        }
                        if (connected) {
                            retryDelayMs = 1000L
                            onDataReceived(buffer, read)
                        }
                    }
                } catch (e: Throwable) {
                    if (!cancel.isSet() && connected) {
                        log.error("(SPP) Read error from $this", e)
                        if (settings != null && settings.hasFastReconnect()) {
                            retryDelayMs = 1000L
                        }
                        // Traced with no data in between: failures wait 1000, 2000 and 4000 ms.
                        // The fourth sees 8000, sets state 0, then waits.
                        if (retryDelayMs >= 7000L) {
                            setState(0)
                        }
                        backoffTimer.awaitTimeout(retryDelayMs)
                        if (!cancel.isSet() && connected) {
                            retryDelayMs = Math.min(retryDelayMs * 2, 300000L)
                            log.warn("(SPP) Reconnecting to $this")
                            continue@outer
                        }
                    }
                    // Reached when the read error came after cancellation or disconnection, or
                    // when the backoff wait ended in either condition.
                    break@outer
                }
            } finally {
                openSockets.dequeue(closer)
                closeQuietly(connectedSocket)
            }
        }

        running = false
        // A cancelled thread leaves the state as it was.
        if (cancel.isSet()) {
            return
        }
        // 3 while connected is still true, 0 after setConnected(false).
        setState(if (connected) 3 else 0)
    }

    init {
        socketThread = object : BaseTask("bluetooth spp connect ${connection.getAddress()}") {
            override fun execute() {
                log.warn("(SPP) Socket thread starts for ${connection.getAddress()}")
                runConnectLoop()
                log.warn("(SPP) Socket thread exits for ${connection.getAddress()}")
            }
        }
    }
}
