package app.core2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.ui.ProxyEndpoint;
import app.ui.SyncController;
import app.ui.SyncNotifier;
import app.connection.MessageStream;
import app.chat.Log2;
import app.util2.ListUtils;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

/**
 * Class encapsulates methods to work with TCP sockets, used to read and send data over TCP transports.
 */
public final class SocketConnection implements MessageStream {

	private Socket socket = null;
	private OutputStream output = null;
	private InputStream input = null;
	private ProxyEndpoint endpoint = null;
	private String error = null;
	private boolean sslError = false;

	@SuppressLint("ObsoleteSdkInt")
	private Socket createTlsSocket(String description) throws IOException, KeyManagementException, NoSuchAlgorithmException {
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// Server certificates are judged by PinnedTrustManager for this endpoint's description. No
		// client keys are supplied, and the default random source is used.
		TrustManager[] trustManagers = new TrustManager[] { new PinnedTrustManager(description) };
		sslContext.init(null, trustManagers, null);
		Socket socket = sslContext.getSocketFactory().createSocket();
		// Below API 22 the socket's enabled list may lack TLSv1.2, so it is appended while the
		// protocols already enabled are kept.
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) && (socket instanceof SSLSocket)) {
			SSLSocket sslSocket = (SSLSocket)socket;
			String[] protocols = sslSocket.getEnabledProtocols();
			if (ListUtils.indexOfString(protocols, "TLSv1.2") < 0) {
				ArrayList<String> array = new ArrayList<String>();
				if (protocols != null) {
					Collections.addAll(array, protocols);
				}
				array.add("TLSv1.2");
				sslSocket.setEnabledProtocols(array.toArray(new String[array.size()]));
			}
		}

		return socket;
	}

	/**
	 * Read data from socket. You have to check if the remote end has closed the connection to read operations:
	 * the return value of this method is positive if data was read successfully (up to <code>length</code> bytes),
	 * 0 if there is no data to read (in this case peer may be still connected), and -1 in case of error (including
	 * closed connection).
	 */
	@Override
	public final int read(byte[] array, int offset, int length) {
		int len = -1;
		error = null;
		InputStream input = this.input;
		if (input == null) {
			error = "not connected";
		} else  if ((array == null) || (offset < 0) || (length <= 0)) {
			error = "invalid buffer";
		} else {
			try {
				len = input.read(array, offset, length);
				if (len == -1) {
					// no more data
					error = "end of stream";
				}
			} catch (SocketTimeoutException ste) {
				// socket read timeout
				len = 0;
			} catch (Throwable ex) {
				// something happened
				error = "can't read: " + ex.getClass().getName();
				len = -1;
			}
		}
		return len;
	}

	/**
	 * Write data to socket in chunks. Returns false if not all data could be written.
	 * Each chunk is registered with {@link SocketConnection#watchdog}, which closes the socket
	 * if a write does not finish in time.
	 */
	@Override
	public final boolean writeBytes(byte[] array, int offset, int length) {
		error = null;
		OutputStream output = this.output;
		Socket socket = this.socket;
		if ((output == null) || (socket == null)) {
			error = "not connected";
			return false;
		}
		if ((array == null) || (offset < 0) || (length <= 0)) {
			error = "invalid buffer";
			return false;
		}
		// Each chunk is tracked on its own, so the watchdog deadline applies per chunk, e.g. 5000
		// bytes go out as 2048, 2048 and 904.
		final int chunkSize = 2048;
		while (length > 0) {
			Object or = null;
			try {
				int sendLength = Math.min(length, chunkSize);
				or = watchdog.track(socket);
				// Concurrent writers on the same socket are serialized per chunk, but chunks from
				// two callers can interleave.
				synchronized (socket) {
					output.write(array, offset, sendLength);
				}
				offset += sendLength;
				length -= sendLength;
			} catch (Exception ex) {
				error = "can't send: " + ex;
				return false;
			} finally {
				if (or != null) {
					watchdog.untrack(or);
				}
			}
		}
		return true;
	}

	/**
	 * Set the error text unless an error is already recorded.
	 */
	@Override
	public final void setLabel(String label) {
		if (ImageUtils.isEmpty(error)) {
			error = label;
		}
	}

	/**
	 * Explicitly close socket.
	 */
	@Override
	public final void close() {
		// Fields are cleared before closing, so other threads see "not connected" rather than a
		// half-closed socket.
		error = null;
		Socket socket = this.socket;
		this.socket = null;
		if (socket != null) {
			// shutdownInput and shutdownOutput are unsupported on SSLSocket, so they are only
			// tried on plain sockets.
			if (!(socket instanceof SSLSocket)) {
				try {
					socket.shutdownInput();
				} catch (Throwable ignored) {
				}
				try {
					socket.shutdownOutput();
				} catch (Throwable ignored) {
				}
			}
			try {
				socket.setSoTimeout(1000);
			} catch (Throwable ignored) {
			}
			try {
				socket.close();
			} catch (Throwable ignored) {
			}
		}
		OutputStream output = this.output;
		this.output = null;
		if (output != null) {
			try {
				output.close();
			} catch (Throwable ignored) {
			}
		}
		InputStream input = this.input;
		this.input = null;
		if (input != null) {
			try {
				input.close();
			} catch (Throwable ignored) {
			}
		}
	}

	/**
	 * Close all sockets that have writes in progress.
	 */
	public static void closeAll() {
		watchdog.closeAllSockets();
	}

	@Override
	@NonNull
	public final String toString() {
		Socket socket = this.socket;
		if (socket != null) {
			InetAddress address = socket.getInetAddress();
			if (address != null) {
				return address.toString();
			}
		}
		ProxyEndpoint endpoint = this.endpoint;
		return (endpoint != null) ? endpoint.format(true) : "<no address>";
	}

	public final boolean wasSslError() {
		return sslError;
	}

	// implementation of MessageStream

	/**
	 * Set the socket traffic class: 184 (DSCP EF, 46 << 2) when enabled, 0 otherwise.
	 */
	@Override
	public final void setExpedited(boolean value) {
		Socket socket = this.socket;
		if (socket != null) {
			int socketClass = value ? 184 : 0;
			try {
				socket.setTrafficClass(socketClass);
				Log2.logInfo("New TCP socket class: " + socket.getTrafficClass());
			} catch (SocketException ex) {
				Log2.logException("Failed to set socket traffic class for " + socket.getInetAddress(), ex);
			}
		}
	}

	/**
	 * Shut down the input side of the socket.
	 */
	@Override
	public final void flush() {
		Socket socket = this.socket;
		if (socket == null) {
			return;
		}
		try {
			socket.shutdownInput();
		} catch (IOException ignored) {
		}
	}

	@Override
	public final InputStream openInputStream() {
		return input;
	}

	/**
	 * Get IP of the remote end.
	 */
	@Override
	@Nullable
	public final ProxyEndpoint getRemoteAddress() {
		Socket s = socket;
		if (s == null) {
			return null;
		}
		InetAddress address = s.getInetAddress();
		if (address == null) {
			return null;
		}
		String ip = address.getHostAddress();
		if (ImageUtils.isEmpty(ip)) {
			return null;
		}
		return new ProxyEndpoint(ip, false);
	}

	/**
	 * Get the local port of the socket, or 0 if there is no socket.
	 */
	@Override
	public final int getLocalPort() {
		Socket socket = this.socket;
		return (socket != null) ? socket.getLocalPort() : 0;
	}

	/**
	 * Check if socket is connected to get meaningful data
	 */
	@Override
	public final boolean isOpen() {
		return (socket != null) && (output != null) && (input != null);
	}

	/**
	 * Get the last error description.
	 */
	@Override
	public final String getLastError() {
		return error;
	}

	/**
	 * Get the address the connection was opened with.
	 */
	@Override
	public final ProxyEndpoint getDestination() {
		return endpoint;
	}

	@Override
	public final boolean connect(ProxyEndpoint endpoint) {
		error = null;
		// The endpoint is recorded even when invalid, so toString and getDestination report what was
		// attempted.
		this.endpoint = endpoint;
		sslError = false;
		boolean ok = false;
		if ((endpoint == null) || !(endpoint.isUsable())) {
			error = "can't connect: invalid address";
			return false;
		}
		InetSocketAddress address = null;
		try {
			address = new InetSocketAddress(endpoint.getHost(), endpoint.getPort());
		} catch (Throwable ignored) {
		}
		if (address == null) {
			error = "can't connect: can't resolve a host";
		} else {
			Socket socket = null;
			try {
				if (endpoint.isEnabled()) {
					socket = createTlsSocket(endpoint.getDescription());
				} else {
					socket = new Socket();
				}
				// The socket is published before the blocking connect (20 s timeout), so close()
				// from another thread can abort it. Nagle is disabled after connecting.
				this.socket = socket;
				socket.connect(address, 20000);
				socket.setTcpNoDelay(true);
			} catch (Throwable ex) {
				socket = null;
				error = "can't connect: " + ex.getMessage();
			}
			if (socket == null) {
				// нечего делать дальше
			} else {
				try {
					this.socket = socket;
					output = socket.getOutputStream();
					input = socket.getInputStream();
				} catch (Throwable ex) {
					// SSL failures while opening the streams are flagged for wasSslError.
					if (ex instanceof SSLException) {
						sslError = true;
					}
					error = "can't connect: can't open IO streams: " + ex.getMessage();
				}
			}
		}
		// Success requires both streams. A partial setup reports false.
		ok = (output != null) && (input != null);
		return ok;
	}

	/**
	 * Set the socket read timeout.
	 */
	@Override
	public final void setTimeout(int timeout) {
		Socket socket = this.socket;
		if (socket == null) {
			return;
		}
		try {
			socket.setSoTimeout(timeout);
		} catch (SocketException ex) {
			// read timeout configuration problem
			Log2.logException("Failed to set socket read timeout for " + this, ex);
		}
	}

	/**
	 * True when the endpoint is set and {@link ProxyEndpoint#isEnabled()} returns true.
	 */
	@Override
	public final boolean isConnected() {
		ProxyEndpoint endpoint = this.endpoint;
		return (endpoint != null) && (endpoint.isEnabled());
	}

	static final class WriteWatchdog implements SyncController.ProgressListener {
		private final LinkedList<TrackedSocket> sockets = new LinkedList<TrackedSocket>();
		private long timerToken = -1;

		/**
		 * Entries are appended in order and all share the same 10 s lifetime, so their expiry
		 * times never decrease and the scan can stop at the first live one. Closing an expired
		 * socket makes its blocked write fail.
		 */
		@Override
		public final synchronized void onProgress(long id) {
			long now = SystemClock.elapsedRealtime();
			Iterator<TrackedSocket> i = sockets.iterator();
			while (i.hasNext()) {
				TrackedSocket t = i.next();
				if (t.isAliveAt(now)) {
					break;
				}
				i.remove();
				t.closeSocket();
				Log2.logError("Detected blocked TCP write, killing socket");
			}
			// With nothing left to watch the token is reset to -1, so the next track submits a new
			// timer.
			if (sockets.isEmpty()) {
				TimerManager.getInstance().isComplete(timerToken);
				timerToken = -1;
			}
		}

		@Override
		public final void onComplete(long id) {
			SyncNotifier.notifyChanged(this, id);
		}

		final synchronized Object track(Socket socket) {
			TrackedSocket result = new TrackedSocket(socket);
			sockets.add(result);
			// One timer serves all tracked writes. A new one is submitted only while the token is
			// -1.
			if (timerToken < 0) {
				timerToken = TimerManager.getInstance().submit(5000, this, "socket diaper");
			}
			return result;
		}

		/**
		 * Matching is by identity. Entries that are unknown or already removed are ignored.
		 */
		final synchronized void untrack(Object tracked) {
			if (tracked != null) {
				Iterator<TrackedSocket> i = sockets.iterator();
				while (true) {
					if (!i.hasNext()) {
						break;
					}
					TrackedSocket n = i.next();
					if (n == tracked) {
						i.remove();
						break;
					}
				}
			}
		}

		/**
		 * The list is copied and cleared under the lock, and the sockets are closed on
		 * TimerManager outside it. Later untrack calls from the failing writers then find nothing.
		 */
		final void closeAllSockets() {
			LinkedList<TrackedSocket> sockets = null;
			synchronized(this) {
				TimerManager.getInstance().isComplete(timerToken);
				timerToken = -1;
				if (!this.sockets.isEmpty()) {
					sockets = (LinkedList<TrackedSocket>)this.sockets.clone();
					this.sockets.clear();
				}
			}
			if (sockets != null) {
				TimerManager.getInstance().runOperation(new ListenerFanOut(sockets), "close sockets");
			}
		}

		static final class TrackedSocket {
			private final Socket socket;
			private final long expiresAt;

			public TrackedSocket(Socket socket) {
				// elapsedRealtime is monotonic, so wall-clock changes do not shift the 10 s
				// deadline.
				expiresAt = SystemClock.elapsedRealtime() + 10000L;
				this.socket = socket;
			}

			public final boolean isAliveAt(long time) {
				return (time < expiresAt);
			}

			public final void closeSocket() {
				try {
					socket.close();
				} catch (Throwable ignored) {
				}
			}
		}
	}

	private static final WriteWatchdog watchdog = new WriteWatchdog();
}
