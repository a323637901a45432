/*
 * Builds a one-request worker aimed at a copy of the session's current node. buildPayload produces
 * a signed reconnect command, which carries request.getUserId() as the connection cookie and an
 * optional lcid. onResponse checks the signature when the target is not enabled and parses the
 * JSON status. On success it stores both timestamps, sets completed and keeps the connection's
 * stream for getConnectionInfo. Every failure passes through setError, which keeps the first
 * message and marks the worker closing.
 */
package app.chat;

import androidx.annotation.NonNull;

import androidx.annotation.Nullable;
import app.connection.Connection;
import app.connection.MessageEncoder;
import app.connection.MessageStream;
import app.connection.PacketParser;
import app.connection.TcpConnection;
import app.crypto.Key;
import app.util2.StringUtils;

import org.json.JSONObject;

/**********************************************************************
 * Sends a reconnect command to the server and, on success,
 * takes over the message stream of the connection
 **********************************************************************/
public final class ReconnectTask extends SendWorker
{
	private long clientTimestamp = -1L;
	private long serverTimestamp = -1L;
	/**
	 * Optional; when null, the lcid field is left out of the command.
	 */
	private final String lcid;
	private String error;
	private MessageStream connectionInfo = null;

	public ReconnectTask( SessionManager manager, String name, String token, String lcid )
	{
		super( manager );
		this.name = name;
		this.tag = token;
		this.lcid = lcid;
		Request r = new Request();
        r.target = manager.getSession().copyCurrentNode();
		this.entries.add( r );
	}

	private byte[] buildReconnectCommand()
	{
		StringBuilder sb = new StringBuilder();
		// The JSON is assembled by hand; with lcid "x" it reads
		// {"command":"reconnect","connection_cookie":"<user id>","lcid":"x"}.
		sb.append( "{\"" );
		sb.append( "command" );
		sb.append( "\":\"" );
		sb.append( "reconnect" );
		sb.append( "\",\"" );
		sb.append( "connection_cookie" );
		sb.append( "\":\"" );
		sb.append( request.getUserId() );
		sb.append( "\"" );
		if ( this.lcid != null )
		{
			sb.append( ",\"" ).append( "lcid" ).append( "\":" );
			sb.append( JSONObject.quote( this.lcid ) );
		}
		sb.append( "}" );
		return StringUtils.toUtf8Bytes( sb.toString() );
	}

	@Override
	protected final byte[] buildPayload( @NonNull Request request )
	{
		Connection conn = request.connection;
		if ( conn != null )
		{
			if ( request.target.isEnabled() )
			{
				// Enabled targets are signed without a key; other targets need the session key
				// from this.request, or the request fails with "can't encrypt data".
				return MessageEncoder.encodeSigned( false, this.buildReconnectCommand(), this.name, conn.getKey(), conn.getRemote(), this.tag, null, null, null, false );
			}
			else
			{
				Key key = this.request.getSession().getSession();
				if ( key != null )
				{
					return MessageEncoder.encodeSigned( false, this.buildReconnectCommand(), this.name, conn.getKey(), conn.getRemote(), this.tag, null, null, key, false );
				}
				else
				{
					this.setError( "can't encrypt data" );
					return null;
				}
			}
		}
		else
		{
			this.setError( "can't create connection" );
			return null;
		}
	}

	@Override
	protected final void onConnectError( Request request )
	{
		String error;
		// Prefers the connection's own error text and falls back to "can't connect".
		this.setError( ( error = request.errorText ) != null ? error : "can't connect" );
	}

	@Override
	protected final void onResponse( Request request )
	{
		PacketParser parser = request.parser;
		if ( parser != null && parser.getPacketType() == 0 )
		{
			Key key = this.request.getSession().getSession();
			// The signature is verified only for targets that are not enabled, using the same
			// session key that signed the payload.
			if ( !request.target.isEnabled() && !parser.verifySignature( key ) )
			{
				this.setError( "can't verify sn signature" );
			}
			else
			{
				try
				{
					JSONObject body = new JSONObject( parser.getBodyString() );
					String status = body.optString( "status", "" );
					TcpConnection conn = (TcpConnection) request.connection;
					// Success needs a TcpConnection and a status equal to "success", ignoring
					// case; clts and cts fall back to -1 when missing.
					if ( conn != null && status.equalsIgnoreCase( "success" ) )
					{
						this.clientTimestamp = body.optLong( "clts", -1L );
						this.serverTimestamp = body.optLong( "cts", -1L );
						this.completed = true;
						// connectionInfo is set only here, so it stays null after any failure.
						this.connectionInfo = conn.takeStream();
						return;
					}

					this.setError( body.optString( "error", "empty error" ) );
				}
				catch ( Throwable e )
				{
					this.setError( e.getMessage() );
				}
			}
		}

		// Reached on every failure path; since setError keeps the first message, "unknown error"
		// appears only when nothing else was recorded, for example after a non-zero packet type.
		if ( !this.completed )
		{
			this.setError( "unknown error" );
		}

	}

	@Override
	protected final void onReadError( Request request )
	{
		// Records the message first so it wins over anything the superclass handler might report.
		this.setError( "can't read" );
		super.onReadError( request );
	}

	@Override
	protected final void onSendError( Request request )
	{
		this.setError( "can't send" );
		super.onSendError( request );
	}

	/**
	 * The first message wins, but closing is set on every call, so each error stops the worker.
	 */
	protected final void setError( String value )
	{
		if ( this.error == null )
		{
			this.error = value;
		}

		this.closing = true;
	}

	@Override
	protected final Connection openConnection( Request request)
	{
		return new TcpConnection();
	}

	@Override
	protected final int getTimeout()
	{
		// Much shorter than the 60000 used by ImageUploadTask.
		return 5000;
	}

	public final long getServerTimestamp()
	{
		return this.serverTimestamp;
	}

	public final long getClientTimestamp()
	{
		return this.clientTimestamp;
	}


	public final String getError()
	{
		return this.error;
	}

	@Nullable
	public final MessageStream getConnectionInfo()
	{
		return this.connectionInfo;
	}
}
