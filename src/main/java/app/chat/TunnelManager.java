/*
 * Tracks incoming tunnels and pending outgoing tunnels per contact in two lists kept sorted by the
 * contact comparator, plus a map from tunnel id to contact. While either list has entries, a
 * repeating timer task calls onProgress, which sweeps both lists. The sweep drops incoming tunnels
 * idle for 45000 ms and cancels outgoing tunnels that report a timeout. It sends keep-alives for
 * the other outgoing tunnels and drops those idle for 15000 ms, then reschedules the timer.
 * Methods that change state lock on this, while the cancel methods send their TunnelCancelRequests
 * outside the lock.
 */
package app.chat;

import android.os.SystemClock;


import app.channel.ChatEntry;
import contacts.ContactList;
import app.contacts.model.Contact;
import app.core.Scheduler;
import app.core2.ArrayList2;
import app.core2.ObjectMap;
import app.core2.TimerManager;
import app.ui.ProxyEndpoint;
import app.ui.SyncController;
import app.ui.SyncNotifier;
import app.util2.DelayMillis;
import app.util2.ListUtils;
import app.util2.SortedObjectList;

/***********************************************************
 * Overview:
 * - Handles creating and managing network tunnels for contacts
 * - Incoming tunnel from other user or dropped tunnels
 * ********************************************************/
public final class TunnelManager implements SyncController.ProgressListener
{
	private final SessionManager owner;
	/**
	 * Holds IncomingTunnel objects sorted by the contact comparator, so lookups and removals use
	 * ListUtils' sorted helpers.
	 */
	private final ArrayList2 tunnels = new ArrayList2();
	private final ArrayList2 pendingTunnels = new ArrayList2();
	/**
	 * Maps a tunnel id to the tunnel's contact, not to the tunnel itself; getTunnelById resolves
	 * the contact back to the tunnel.
	 */
	private final ObjectMap tunnelsById = new ObjectMap();
	/**
	 * Holds the id of the scheduled keep-alive timer task, or 0 when none is scheduled.
	 */
	private final DelayMillis keepAlive = new DelayMillis( 0L );

	public TunnelManager( SessionManager owner )
	{
		this.owner = owner;
	}

	/**
	 * Runs after a keep-alive request returns. A failure sets updatedAt to 0, so on a later sweep
	 * 0 + 15000 normally falls below elapsedRealtime and the tunnel is closed as broken.
	 */
	public static void refreshTimestamp( TunnelKeepAliveRequest request, TunnelOut tunnel )
	{
		if ( !request.isSuccess() )
		{
			tunnel.updatedAt = 0L;
		}
		else
		{
			tunnel.updatedAt = SystemClock.elapsedRealtime();
			tunnel.markStarted();
		}
	}

	// Called on addPendingTunnel, addTunnel and others
	// Sets new keepAlive tunnel timer
	private void updateKeepAlive()
	{
		boolean hasTunnels = (tunnels.size() > 0 || pendingTunnels.size() > 0);
		if (hasTunnels)
		{
			// Schedules a new timer only when none is pending, so repeated adds don't stack
			// timers.
			if (keepAlive.get() <= 0L) {
				this.keepAlive.set(TimerManager.getInstance().scheduleDelayed(5000L, 0L, this, "tunnel keep-alive"));
			}
		}
		else
		{
			// Trigger isComplete():
			if (keepAlive.get() > 0L) {
				// With both lists empty, the pending timer id is handed to TimerManager.isComplete
				// and cleared, which stops the sweeps.
				TimerManager.getInstance().isComplete(this.keepAlive.get());
				this.keepAlive.set(0L);
			}
		}
	}

	private void removeBrokenTunnels()
	{
		// Remove incoming tunnels older than 45 seconds of in-activity
		int i = 0;

		while( i < tunnels.size() )
		{
			IncomingTunnel t = (IncomingTunnel)tunnels.get( i );
			// A tunnel survives while it is younger than 45000 ms; for example, updatedAt 100000
			// survives until elapsed time reaches 145000. i advances only when nothing is removed,
			// because removal shifts the next tunnel into slot i.
			if ( t.updatedAt + 45000L > SystemClock.elapsedRealtime() )
			{
				i += 1;
			}
			else
			{
				Log2.logError( new StringBuilder( "Closing broken tunnel [" ).append( t.tunnelId ).append( "] from " ).append( t.contact ).toString() );
				// The id mapping is dropped together with the list entry, so getTunnelById cannot
				// find a removed tunnel.
				tunnelsById.remove( Integer.valueOf( t.getTunnelId() ) );
				tunnels.remove( i );
			}
		}

	}

	private void checkPendingTunnels()
	{
		// Remove outgoing tunnels that are in-active for more than 15 seconds
		int i = 0;

		while( i < pendingTunnels.size() ) {
			TunnelOut t = (TunnelOut)pendingTunnels.get( i );
			if ( t.updatedAt + 15000L > SystemClock.elapsedRealtime() )
			{
				// A tunnel that is still fresh but timed out gets a cancel request sent to its
				// node, if it has one, and is removed.
				if ( t.isTimedOut() ) {
					Log2.logInfo( new StringBuilder( "Cancelling tunnel [" ).append( t.tunnelId ).append( "] to " ).append( t.contact ).toString() );
					ProxyEndpoint node = t.getNode();
					if ( node != null ) {
						( new TunnelCancelRequest( this.owner, t.contact, node, t.isSecure(), t.tunnelId ) ).execute( (Scheduler) null, (Runnable)null );
					}

					pendingTunnels.remove( i );
				}
				else {
					// The keep-alive runs asynchronously, and refreshTimestamp updates updatedAt
					// when it completes, so this sweep still sees the old value.
					i = i + 1;
					ProxyEndpoint node = t.getNode();
					if ( node != null ) {
						TunnelKeepAliveRequest request = new TunnelKeepAliveRequest( this.owner, t.contact, node, t.isSecure(), t.tunnelId );
						Runnable action = () -> refreshTimestamp(request, t);
						request.execute( (Scheduler) null, action );
					}
				}
			}
			else
			{
				// Stale outgoing tunnels are dropped without sending any cancel request.
				Log2.logError( new StringBuilder( "Closing broken tunnel [" ).append( t.tunnelId ).append( "] to " ).append( t.contact ).toString() );
				pendingTunnels.remove( i );
			}
		}
	}

	// Called every 5 seconds on DelayMillis keepAlive
	@Override
	public final synchronized void onProgress( long progressId )
	{
		this.removeBrokenTunnels();
		this.checkPendingTunnels();
		// Clearing the id makes updateKeepAlive treat the timer as not pending, so it schedules
		// the next sweep whenever any tunnel remains.
		this.keepAlive.set( 0L );
		this.updateKeepAlive();
	}

	@Override
	public final void onComplete( long progressId )
	{
		SyncNotifier.notifyChanged( this, progressId );
	}

	public final synchronized boolean addTunnel( IncomingTunnel tunnel )
	{
		boolean result;
		// Only when addUniqueToSorted returns true are the id mapped and the timer checked; a null
		// contact returns false without touching the list.
		if (tunnel.contact != null && ListUtils.addUniqueToSorted(
                ContactTunnelBase.getContactComparator(),
                this.tunnels,
                tunnel)) {
			result = true;
			this.tunnelsById.put(tunnel.tunnelId, tunnel.contact);
			this.updateKeepAlive();
		} else {
			result = false;
		}
		return result;
	}

	public final synchronized void addPendingTunnel( TunnelOut tunnel )
	{
		ChatEntry contact = tunnel.contact;
		if ( contact != null )
		{
			// A negative index or one past the end adds nothing. If the slot at index has the same
			// contact, the old tunnel is replaced in place, and the timer stays unchanged because
			// the list size is the same. Otherwise the new tunnel is inserted there.
			int index = this.pendingTunnels.findIndex( ContactTunnelBase.getContactComparator(), tunnel );
			if ( index >= 0 )
			{
				if ( index > this.pendingTunnels.size() )
				{
					return;
				}

				if ( index < this.pendingTunnels.size() && contact.sameAs( ( (TunnelOut)this.pendingTunnels.get( index ) ).contact ) )
				{
					this.pendingTunnels.set( index, tunnel );
				}
				else
				{
					this.pendingTunnels.insertAt( tunnel, index );
					this.updateKeepAlive();
				}
			}
		}
	}

	public final boolean cancelTunnelsExcept( ChatEntry contact )
	{
		// In the first phase, every pending tunnel whose contact is not the given one is moved
		// into a local list under the lock; a null contact moves all of them. The cancel requests
		// are sent afterwards, outside the lock.
		SortedObjectList list = null;
		synchronized ( this ) {
			int i = 0;

			while ( i < pendingTunnels.size() ) {
				TunnelOut tunnel = (TunnelOut)pendingTunnels.get( i );
				if ( contact != null && contact.sameAs( tunnel.contact ) ) {
					i += 1;
				} else {
					pendingTunnels.remove( i );
					if ( list == null ) {
						list = new ArrayList2();
					}

					list.add( tunnel );
				}
			}
		}

		if ( list != null )
		{
			int i = 0;

			for ( int n = list.size(); i < n; i = i + 1 ) {
				TunnelOut tunnel = (TunnelOut)list.get( i );
				ChatEntry contact1 = tunnel.contact;
				// A cancel request goes out only for non-user or guest entries whose current
				// record in the conversation list reports isEmptyContact.
				if ( contact1 != null && ( contact1.getKind() != ChatEntry.KIND_USER || contact1.isGuest() ) ) {
					Log2.logInfo( "Cancelling tunnel to " + contact1 );
					contact1 = owner.getConversation().findContact( contact1 );
					if ( contact1 != null && contact1.isEmptyContact() ) {
						ProxyEndpoint node = tunnel.getNode();
						if ( node != null ) {
							( new TunnelCancelRequest( this.owner, contact1, node, tunnel.isSecure(), tunnel.tunnelId ) ).execute( (Scheduler) null, (Runnable)null );
						}
					}
				}
			}

			synchronized ( this ) {
				this.updateKeepAlive();
			}

			// Returns true whenever at least one tunnel was removed, whether or not any cancel
			// request was sent.
			return true;
		}
		else {
			return false;
		}
	}

	public final boolean cancelTunnel( Contact contact )
	{
		TunnelOut tunnel = removePendingTunnel( contact );
		if ( tunnel != null ) {
			Log2.logInfo( new StringBuilder( "Cancelling tunnel to " ).append( tunnel.contact ).toString() );
			ChatEntry entry = owner.getConversation().findContact( contact );
			// The same rule as cancelTunnelsExcept applies, but the lookup uses the contact passed
			// in rather than the tunnel's own contact.
			if ( entry != null && ( entry.getKind() != ChatEntry.KIND_USER || entry.isGuest() ) && entry.isEmptyContact() ) {
				ProxyEndpoint node = tunnel.getNode();
				if ( node != null ) {
					( new TunnelCancelRequest( this.owner, tunnel.contact, node, tunnel.isSecure(), tunnel.tunnelId ) ).execute( (Scheduler) null, null );
				}
			}
			synchronized ( this ) {
				this.updateKeepAlive();
			}
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Two-step lookup: tunnelsById gives the contact, and the sorted list then gives the tunnel;
	 * an unknown id yields null.
	 */
	public final synchronized IncomingTunnel getTunnelById( int id )
	{
		ChatEntry entry = (ChatEntry)this.tunnelsById.get( id );
		return entry != null ? this.getTunnelForNode( entry ) : null;
	}

	public final synchronized IncomingTunnel getTunnelForNode( ChatEntry node )
	{
		return (IncomingTunnel) ListUtils.findSorted( ContactTunnelBase.getContactComparator(), this.tunnels, node);
	}

	public final synchronized TunnelOut getPendingTunnel( Contact contact )
	{
		return contact != null ? (TunnelOut) ListUtils.findSorted( ContactTunnelBase.getContactComparator(), this.pendingTunnels, contact ) : null;
	}

	public final synchronized IncomingTunnel removeTunnel( Contact contact )
	{
		if ( contact != null) {
			IncomingTunnel item = (IncomingTunnel) ListUtils.removeSorted(
					ContactTunnelBase.getContactComparator(), this.tunnels, contact);
			if (item != null) {
				// Keeps tunnelsById in step with the list so the id lookup cannot find a removed
				// tunnel.
				tunnelsById.remove(Integer.valueOf(item.getTunnelId()));
				updateKeepAlive();
				return item;
			}
		}
		return null;
	}

	public final synchronized TunnelOut removePendingTunnel( Contact contact )
	{
		if ( contact != null )
		{
			TunnelOut tunnel = (TunnelOut) ListUtils.removeSorted(
					ContactTunnelBase.getContactComparator(), this.pendingTunnels, contact);
			if ( tunnel != null )
			{
				this.updateKeepAlive();
				return tunnel;
			}
		}
		return null;
	}

	public final synchronized void clear()
	{
		this.tunnels.clear();
		this.pendingTunnels.clear();
		this.tunnelsById.clear();
		// With both lists empty, this stops the keep-alive timer.
		this.updateKeepAlive();
	}

	/**
	 * Swaps each tunnel's contact for the matching entry now in the conversation list, leaving it
	 * unchanged when none is found; the tunnels are updated in place and the lists are not
	 * re-sorted.
	 */
	public final synchronized void refreshEndpoints()
	{
		ContactList contacts = this.owner.getConversation();
		int i = 0;

		int n;
		for ( n = this.tunnels.size(); i < n; ++i )
		{
			ChatEntry entry;
			ContactTunnelBase tunnel = (ContactTunnelBase)this.tunnels.get( i );
			entry = contacts.findContact( tunnel.getContact() );
			if ( entry != null ) {
				tunnel.setContact( entry );
			}
		}

		i = 0;

		for ( n = this.pendingTunnels.size(); i < n; i = i + 1 ) {
			ContactTunnelBase tunnel = (ContactTunnelBase)this.pendingTunnels.get( i );
			ChatEntry entry = contacts.findContact( tunnel.getContact() );
			if ( entry != null ) {
				tunnel.setContact( entry );
			}
		}

	}
}
