/*
 * Sends image bytes to the server as a keyed message over TCP and records the outcome for callers
 * to read through the getters. One constructor uploads a thumbnail to the session's current node
 * and expects the reply to name an id and one or two servers. The other constructor uploads to a
 * given server list with an id. Each server becomes a queued endpoint, and connect, read and send
 * errors move on to the next queued endpoint. The first error message is the one kept.
 */
package app.chat;

import androidx.annotation.NonNull;

import app.connection.Connection;
import app.connection.MessageEncoder;
import app.connection.PacketParser;
import app.connection.TcpConnection;
import app.core2.ArrayList2;
import app.core2.ImageUtils;
import app.crypto.Key;
import app.ui.ProxyEndpoint;

import org.json.JSONObject;

/***************************************************************
 *  Overview:
 *  - Uploading an image or its thumbnail to the server
 * ***************************************************************/
public final class ImageUploadTask extends SendWorker
{
	private byte[] imageData;
	private String imageName;
	private String uploadType;
	private String uploadId;
	private String error;
	private String[] servers;
	private ArrayList2 serverQueue;
	private boolean fromServerList = false;
	private boolean ready;

	public ImageUploadTask( SessionManager manager, byte[] data, String fileName )
	{
		super( manager, NetworkCore.SecondaryNetworkCore.getInstance() );
		this.imageData = data;
		this.imageName = fileName;
		this.uploadType = "upload_image_thumb";
		// The thumbnail upload has a single request, aimed at a copy of the current node;
		// serverQueue stays null here, so moveNextServer adds nothing and failures are not
		// retried.
		this.entries.add(new Request(manager.getSession().copyCurrentNode()));

	}

	public ImageUploadTask( SessionManager manager, byte[] data, String fileName, String[] serverList, String id )
	{
		super( manager, NetworkCore.SecondaryNetworkCore.getInstance() );
		this.fromServerList = true;
		this.imageData = data;
		this.imageName = fileName;
		this.uploadType = "upload_image";
		this.servers = serverList;
		this.uploadId = id;

		// Each address becomes an endpoint that takes its enabled flag and description from the
		// current node; for example, two servers give two endpoints queued in list order.
		if ( this.servers != null && this.servers.length > 0 )
		{
			this.serverQueue = new ArrayList2();
			ProxyEndpoint o = manager.getSession().copyCurrentNode();
			this.serverQueue.ensureCapacity( this.servers.length );
			int i = 0;

			for ( int n = servers.length; i < n; ++i) {
				ProxyEndpoint e = new ProxyEndpoint( servers[i], o.isEnabled(), o.getDescription() );
				this.serverQueue.add(e);
			}
		}

		// Only the first endpoint becomes a request now; the rest wait for the error handlers. A
		// null or empty list leaves entries without any request from this constructor.
		this.moveNextServer();
	}

	@Override
	protected final void onConnectError( SendWorker.Request request) {
		this.setError( "connect error" );
		this.moveNextServer();
	}

	@Override
	protected final void onReadError( SendWorker.Request request) {
		this.setError( "read error" );
		this.moveNextServer();
	}


	@Override
	protected final byte[] buildPayload(@NonNull Request request )
	{
		Connection connection = request.connection;
		// Returns null when there is no connection or no image data.
		if ( connection != null && this.imageData != null ) {
			// An enabled target is encoded with a null key; otherwise the session key from
			// this.request is required, and without it no payload is built.
			if ( request.target.isEnabled() ) {
				return MessageEncoder.encodeKeyed( false, this.imageData, this.name, connection.getKey(), connection.getRemote(), this.tag, this.uploadType, 0, this.imageName, this.uploadId, (Key)null);
			}
			else {
				Key key = this.request.getSession().getSession();
				return key != null ? MessageEncoder.encodeKeyed( false, this.imageData, this.name, connection.getKey(), connection.getRemote(), this.tag, this.uploadType, 0, this.imageName, this.uploadId, key) : null;
			}
		}
		else {
			return null;
		}
	}

	/**
	 * Moves the head of serverQueue into entries as a new Request and returns true; returns false
	 * when entries or the queue is null or the queue is empty.
	 */
	private boolean moveNextServer() {
		if ( this.entries != null && this.serverQueue != null && !this.serverQueue.isEmpty() ) {
			Request r = new Request( ( (ProxyEndpoint)this.serverQueue.get( 0 ) ) );
			this.entries.add( r );
			this.serverQueue.remove( 0 );
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	protected final void onResponse( SendWorker.Request request)
	{
		PacketParser packet = request.parser;
		// Only packet type 0 is parsed; any other reply records "invalid response".
		if ( packet != null && packet.getPacketType() == 0 ) {
			try
			{
				JSONObject newChild = new JSONObject( packet.getBodyString() );
				String error = newChild.optString( "error", "" );
				if ( error.length() == 0 ) {
					// A server-list upload only needs an error-free reply. A thumbnail reply must
					// also carry id and server, which are stored in the form the second
					// constructor accepts; for example, server plus alt_server give a two-entry
					// servers array.
					if ( this.fromServerList ) {
						this.ready = true;
					} else {
						this.uploadId = newChild.optString( "id" );
						String server = newChild.optString( "server", "" );

						if (!ImageUtils.isEmpty(this.uploadId) && !ImageUtils.isEmpty(server)) {
							String altServer = newChild.optString( "alt_server", "" );
							if (!ImageUtils.isEmpty(altServer)) {
								this.servers = new String[]{server, altServer};
							} else {
								this.servers = new String[]{server};
							}

							ready = true;
						} else {
							// A reply without id or server is not treated as ready and marks the
							// worker closing.
							this.closing = true;
							this.setError( "invalid response" );
						}
					}
				} else {
					this.setError( error );
					this.closing = true;
				}
			}
			catch ( Throwable t)
			{
				this.closing = true;
				this.setError( "invalid json" );
			}
		}
		else {
			this.setError( "invalid response" );
		}
	}

	@Override
	protected final Connection openConnection(SendWorker.Request request)
	{
		return new TcpConnection();
	}

	@Override
	protected final int getTimeout()
	{
		return 60000;
	}

	@Override
	protected final void onSendError( SendWorker.Request request)
	{
		this.setError( "send error" );
		this.moveNextServer();
	}

	/**
	 * Keeps only the first message: later calls are ignored once error is non-empty according to
	 * ImageUtils.isEmpty.
	 */
	protected final void setError( String value )
	{
		if ( ImageUtils.isEmpty( this.error ) )
		{
			this.error = value;
		}

	}

	public final String getError() {
		return this.error;
	}

	public final String[] getServers() {
		return this.servers;
	}

	public final String getUploadId() {
		return this.uploadId;
	}

	public final boolean isReady() {
		return this.ready;
	}
}
