/*
 * Sends one prepared byte buffer several times, spaced at least two seconds apart, to a message
 * stream and to one packet socket per destination. prepare must run first. It turns a duration
 * into a send count, builds the sockets and may build a header that lists endpoints. Each
 * sendChunk call then does one send and sets when the next may happen. canSendNext reports when
 * the caller may stop waiting. ready, sentCount and lastSendTime are shared by all three methods,
 * and markDone tells the listener once.
 */
package app.connection;

import android.os.SystemClock;

import java.io.UnsupportedEncodingException;

import app.core.ServerClock;
import app.core2.ArrayList2;
import app.core2.ObjectList;
import app.core2.UdpSocket;
import app.ui.ProxyEndpoint;
import app.util2.ListUtils;
import app.util2.SortedObjectList;

final class ChunkedUploader extends BaseUploader {
	/**
	 * Set by the first markDone call; later calls return without notifying again.
	 */
	private boolean closed;
	/**
	 * True when prepare got no endpoints; then the first send that has data also finishes the
	 * upload.
	 */
	private boolean isEmpty;
	private MessageStream stream = null;
	private ObjectList sinks = null;
	private byte[] data = null;
	private int offset = 0;
	/**
	 * When set, this prefix replaces the first offset bytes of data on the message stream.
	 */
	private byte[] header = null;
	private boolean ready = false;
	private boolean sentAny = false;
	private long lastSendTime = 0;
	private int sentCount = 0;
	private int maxCount = 0;

	public ChunkedUploader(StreamListener listener, String ts, String tsx) {
		super(listener, ts, tsx);
	}

	@Override
	public final boolean canSendNext() {
		// If nothing was prepared to send, the upload counts as finished, so the caller does not
		// wait.
		if (!this.ready)
			return true;

		if (isEmpty && this.sentAny)
			return false;

		// With the 10000 ms default there are five sends, at t0, t0+2s, t0+4s, t0+6s and t0+8s.
		// lastSendTime stays at t0+8s after the last one, so this returns true only after t0+10s.
		if (this.sentCount >= this.maxCount) {
			int time = ServerClock.NONE;
			if (SystemClock.elapsedRealtime() > this.lastSendTime + 2000L)
				return true;
		}

		return false;
	}

	@Override
	public final void prepare(int milliseconds, byte[] data, ProxyEndpoint[] endpointSink, MessageStream endpoint, PacketStream stream
			, boolean isWrite, boolean checkTimeout) {
		SortedObjectList endpoints;
		final StringBuilder buffer;
		
		ProxyEndpoint endpointFromItem;

		// A zero or negative duration falls back to ten seconds.
		if (milliseconds < 1)
			milliseconds = 10000;

		// One send per full two seconds, and at least one: 10000 gives 5, 4999 gives 2 and 1500
		// gives 1.
		this.maxCount = milliseconds < 2000 ? 1 : milliseconds / 2000;
		final int time = ServerClock.NONE;
		this.lastSendTime = SystemClock.elapsedRealtime();
		endpoints = null;
		this.isEmpty = endpointSink == null || endpointSink.length == 0;
		if (data != null && data.length > 0) {
			this.data = data;
			this.stream = endpoint;
			if (endpointSink != null) {
				for (ProxyEndpoint item : endpointSink) {
					endpointFromItem = item;
					if (endpointFromItem != null) {
						// A socket is built for each endpoint only on write requests that supplied
						// a packet stream, and each socket targets that one endpoint.
						if (stream != null && isWrite) {
							UdpSocket socket = new UdpSocket(stream);
							socket.setDestination(endpointFromItem);
							if (this.sinks == null)
								this.sinks = new ObjectList();
							this.sinks.add(socket);
						}

						if (checkTimeout && endpointFromItem.getTimeout() > 10) {
							if (endpoints == null)
								endpoints = new ArrayList2();
							// Skips an endpoint whose host and port are already listed, so the to
							// line names each one once.
							if (ListUtils.findSorted(ProxyEndpoint.getHostPortComparator(), endpoints, endpointFromItem) == null)
								endpoints.add(endpointFromItem);
						}
					}
				}

				if (endpoints != null) {
					buffer = new StringBuilder("LT\n");
					buffer.append("to");
					buffer.append(":");
					for (int i = 0; i < endpoints.size(); i++) {
						if (i > 0)
							buffer.append(",");
						buffer.append(((ProxyEndpoint)endpoints.get(i)).format(true));
					}
					buffer.append("\n");
					try {
						this.header = buffer.toString().getBytes("UTF-8");
						// An offset of 3 makes sendChunk drop the first three data bytes, which is
						// the length of the header's own LT line.
						this.offset = 3;
					}
					catch (UnsupportedEncodingException e) {
					}
				}
			}
		}
		// A stream or sockets make the uploader ready. Given endpoints that produced neither
		// sockets nor a header leave nothing to send.
		if (this.sinks != null || endpoint != null)
			this.ready = true;
		if (endpointSink !=null && endpointSink.length > 0) {
			if (this.sinks == null && endpoints == null) {
				this.ready = false;
			}
		}
	}

	@Override
	public final void markDone() {
		if (this.closed)
			return;
		boolean done = true;
		this.closed = done;
		StreamListener listener = this.listener;
		if (listener != null)
			listener.onDone();
	}

	@Override
	public final void sendChunk() {
		if (!this.ready)
			return;
		if (this.sentCount >= this.maxCount)
			return;

		// Calls made before the time set by the previous send do nothing, and this spaces the
		// sends apart.
		if (SystemClock.elapsedRealtime() < this.lastSendTime)
			return;

		if (this.data != null) {
			if (this.stream != null) {
				// With a header, the header and the data after offset go out in one write. Raw
				// data goes to the stream only when there are no sockets. A failed write clears
				// ready and stops further sends.
				if (this.header != null) {
					byte[] copy = ListUtils.newByteArray(this.header.length + this.data.length - this.offset);
					System.arraycopy(this.header, 0, copy, 0, this.header.length);
					System.arraycopy(this.data, this.offset, copy, this.header.length, this.data.length - this.offset);
					this.ready = this.ready & this.stream.writeBytes(copy, 0, copy.length);
				}
				else if (this.sinks == null) {
					this.ready = this.ready & this.stream.writeBytes(this.data, 0, this.data.length);
				}
			}
			// The results of the socket writes are ignored.
			if (this.sinks != null) {
				for (int i = 0; i < this.sinks.size(); i++) {
					PacketStream sink = (PacketStream)this.sinks.get(i);
					if (sink != null)
						sink.writeBytes(this.data, 0, this.data.length);
				}
			}
			if (this.isEmpty) {
				markDone();
			}
		}
		// The attempt is counted even when data is null.
		this.sentAny = true;
		this.sentCount = this.sentCount + 1;
		// After the last allowed send the time is left as it is, and canSendNext uses it to wait
		// two more seconds.
		if (this.sentCount < this.maxCount) {
			this.lastSendTime = SystemClock.elapsedRealtime();
			this.lastSendTime = this.lastSendTime + 2000L;
		}
	}

	public final boolean isClosed() {
		return this.closed;
	}
}
