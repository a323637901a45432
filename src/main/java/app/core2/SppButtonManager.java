/*
 * Manages SppConnection sessions to paired Bluetooth buttons, one per device address.
 * setDeviceName, and onDeviceConnected for pending addresses, start a session when Bluetooth is
 * on. Its callbacks turn received text into press and release events, and state changes into scan
 * results for every registered ScanCallback. stopSession, reached through setDeviceAddress and
 * reset, stops sessions and drops them from both connections and pending. getDevices and setFilter
 * walk the bonded devices and pass on only those whose names match fixed button patterns. Mutating
 * methods lock the manager, while the callback list has its own lock.
 */
package app.core2;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import androidx.annotation.Nullable;
import app.bluetooth.BluetoothAdapterWrapper;
import app.bluetooth.BluetoothController;
import app.bluetooth.BluetoothDeviceWrapper;
import app.bluetooth.ConnectionManager;
import app.bluetooth.ScanCallback;
import app.buttons.ButtonBinding;
import app.buttons2.BluSkyeButton;
import app.buttons2.BluetoothButton;
import app.buttons2.ButtonCommands;
import app.chat.Log2;
import app.chat.SessionManager;
import app.history2.DeviceCollector;
import app.settings2.ConfigAccess;
import app.ui.AppGlobals;
import app.util2.Callback;
import app.util2.ListUtils;
import app.util2.StringUtils;

import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

@SuppressLint("MissingPermission")
public final class SppButtonManager implements ConnectionManager
{
	public SppButtonManager()
	{
		connections = new HashMap();
		pending = new ArrayList();
		clients = Collections.synchronizedList(new ArrayList());
	}

	/**
	 * Replaces any existing session for the address: stopSession runs first and the device is then
	 * recorded as pending. A new connection is created and started only while the adapter exists,
	 * is enabled and reports state 12; otherwise the entry stays pending with no session.
	 */
	private synchronized void startSession(@NonNull DeviceInfo btDeviceInfo)
	{
		String address = btDeviceInfo.getAddress();
		if (ImageUtils.isEmpty(address))
		{
			Log2.logError("(SPP) Failed to connect (address is empty)");
			return;
		}
		stopSession(address);
		SppConnection session = null;
		boolean pend = false;
		for (Iterator iter = pending.iterator(); iter.hasNext(); )
		{
			DeviceInfo p = (DeviceInfo)iter.next();
			if (p.matchesAddress(address))
			{
				pend = true;
				session = (SppConnection)connections.get(address);
				break;
			}
		}
		if (!pend)
			pending.add(btDeviceInfo);
		BluetoothAdapter adapter = getAdapter();
		if ((adapter != null) && adapter.isEnabled() && (adapter.getState() == 12))
		{
			if (session == null)
			{
				adapter = getAdapter();
				if (adapter != null)
				{
					try
					{
						adapter.cancelDiscovery();
					}
					catch (Throwable ex)
					{
						Log2.logException("(SPP) Failed to cancel discovery", ex);
					}
				}
				session = new SppConnection(btDeviceInfo, AppGlobals.getLogSink(), listener) {
					@Override
					public final boolean isPaused()
					{
						SessionManager c = AppState.getClient();
						return c != null && c.isPaused();
					}

					@Override @Nullable
					public final BluetoothDevice getDevice()
					{
						// Resolves the device from the bonded list on each call, so it yields null
						// once the device is no longer bonded.
						return SppButtonManager.findPairedDevice(SppButtonManager.this, address);
					}

					@Override
					public final void onDataReceived(byte bytes[], int length)
					{
						String data = StringUtils.bytesToUtf8(bytes, 0, length);
						ConfigAccess config = AppState.getConfig();
						AppGlobals.getLogSink().info("(SPP) Received data: " + data);
						String sppBtLabel = btDeviceInfo.getName();
						if (ImageUtils.isEmpty(sppBtLabel))
							sppBtLabel = AppState.getLanguageManager().getString("configure_ptt_button_bluetooth");
						if (AppState.getClient() == null)
							return;
						// Events are raised only when a client exists; keyCode comes from the
						// button configured for this address, or 0 if none is configured.
						BluetoothButton bluBtn = AppState.getPttButtons().findByAddress(address);
						int keyCode = bluBtn != null
								? bluBtn.keyCodeFor(data)
								: 0;
						synchronized (SppButtonManager.getClients(SppButtonManager.this))
						{
							// Press is checked first and release only if the text is not a press;
							// for example, "#p" or "AT+P1" counts as a press, "#r" as a release,
							// and any other text is ignored.
							boolean pressed = ButtonCommands.isPressCommand(data)
									|| BluSkyeButton.isPressCommand(data)
										|| ((data.startsWith("ET=102;"))
								|| (data.startsWith("AT+P"))
								|| (data.startsWith("#p")));
							boolean released = !pressed && (ButtonCommands.isReleaseCommand(data)
									|| (BluSkyeButton.isReleaseCommand(data))
									|| (data.startsWith("ET=103;"))
									|| (data.startsWith("AT+R"))
									|| (data.startsWith("#r")));
							if (pressed)
								for (ScanCallback scanCallback : (List<ScanCallback>)getClients(SppButtonManager.this))
									scanCallback.onDeviceUpdated(address, sppBtLabel, true, keyCode);
							else if (released)
								for (ScanCallback scanCallback : (List<ScanCallback>)getClients(SppButtonManager.this))
									scanCallback.onDeviceUpdated(address, sppBtLabel, false, keyCode);
						}
					}

					@Override
					public final void onStateChanged()
					{
						int state = btDeviceInfo.getState();
						// Every callback gets the new state; for paired devices, state 0 also
						// closes and state 2 opens the attached session listener.
						synchronized (SppButtonManager.getClients(SppButtonManager.this))
						{
							for (ScanCallback uid : (List<ScanCallback>)getClients(SppButtonManager.this))
								uid.onScanResult(address, btDeviceInfo.getName(), state);
						}
						if (btDeviceInfo.isPaired())
						{
							ConnectionManager.Session listener = getListener(SppButtonManager.this);
							if (listener != null)
							{
								if (state == 0)
									listener.onClosed();
								else
								if (state == 2)
									listener.onOpened();
							}
						}
					}
				};
				connections.put(address, session);
			}
			session.start();
		}
	}

	/**
	 * A null or empty address stops every session and clears both connections and pending;
	 * otherwise only that address's session is stopped and its first pending entry removed.
	 */
	private synchronized void stopSession(@Nullable String address)
	{
		if (ImageUtils.isEmpty(address))
		{
			for (Iterator iter = connections.values().iterator(); iter.hasNext(); )
			{
				SppConnection btSppSession = (SppConnection)iter.next();
				btSppSession.stop();
			}
			connections.clear();
			pending.clear();
			return;
		}
		SppConnection session = (SppConnection)connections.remove(address);
		if (session != null)
			session.stop();
		int i = ListUtils.indexOfFirst(new AddressComparator(), pending, address);
		if (i >= 0)
			pending.remove(i);
	}

	@Nullable
	private BluetoothAdapter getAdapter()
	{
		// Caches the adapter once it is found; while getDefaultAdapter returns null, it is asked
		// again on each call.
		if (adapter != null)
			return adapter;
		adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter;
	}

	/**
	 * Walks the bonded devices and passes to callback those that are not of type 2, are not in
	 * knownDeviceNames, and have a name matching one of the fixed prefixes or substrings. With
	 * checkForDual set, devices the connection controller accepts through setAlias are also left
	 * out. An error on one device is logged and that device skipped; an error reading the bonded
	 * set ends the whole scan.
	 */
	@SuppressLint("ObsoleteSdkInt")
	private void scanPairedDevices(boolean checkForDual, Callback<? super BluetoothDevice> callback)
	{
		BluetoothAdapter adapter = getAdapter();
		if (adapter == null)
			return;
		try
		{
			BluetoothAdapterWrapper bta = new BluetoothAdapterWrapper(adapter);
			Set set = bta.bondedDevices();
			String address;
			if (set != null)
			{
				for (Iterator iter = set.iterator(); iter.hasNext(); )
				{
					BluetoothDevice device = (BluetoothDevice)iter.next();
					BluetoothDeviceWrapper btd = new BluetoothDeviceWrapper(device);
					try
					{
						address = btd.getAddress();
					}
					catch (Throwable ex)
					{
						Log2.logException("(SPP) Unable to retrieve device address", ex);
						continue;
					}
					if (ImageUtils.isEmpty(address))
					{
						Log2.logInfo("(SPP) Unable to retrieve device address (address is empty)");
						return;
					}
					try
					{
						String name = btd.getName();
						if (name == null)
							name = "";
						int t = btd.getType();
						if (t != 2)
						{
							// Example: a bonded device named "Radio PTT" that is not in
							// knownDeviceNames contains "PTT" and is accepted; a name matching
							// none of the patterns is dropped without logging.
							boolean add = true;
							if (checkForDual)
							{
								BluetoothController connection = AppState.getConnection();
								if (connection != null && connection.isSupported() && connection.setAlias(name, address))
								{
									add = false;
									ConfigAccess config = AppState.getConfig();
									String message = "(SPP) Ignoring a dual device " + address + " (" + name + ")";
									AppGlobals.getLogSink().warn(message);
								}
							}
							// devices from the known list are not handled here
							if (add && (ListUtils.indexOfString(knownDeviceNames, name) == -1))
								if ((name.startsWith("Savox")) || (name.startsWith("SCP")) || (name.startsWith("SHP")) || (name.startsWith("SHM")) || (name.startsWith("Shield")) || (name.startsWith("Orbic")) || (name.startsWith("Vigilite")) || (name.startsWith("Sonim")) || (name.startsWith("NN5")) || (name.contains("GBH-S700")) || (name.contains("GBH-S710")) || (name.contains("GBH-S500")) || (name.contains("PTT")) || (name.contains("BTR-155")) || (name.contains("BTH-101")) || (name.contains("BTH-600")) || (name.contains("BTH-300")) || (name.contains("CODA S")) || (name.contains("BTLMIC")) || (name.contains("BluSkye")) || (StringUtils.indexOfIgnoreCase(name, "bb radio") > -1))
									callback.accept(device);
						}
					}
					catch (Throwable ex)
					{
						Log2.logException("(SPP) Can't lookup a button stage 2 for ".concat(address), ex);
					}
				}
			}
			else
				Log2.logError("(SPP) Can't lookup a button (no list of bt devices)");
		}
		catch (Throwable ex)
		{
			Log2.logException("(SPP) Can't lookup a button stage 1", ex);
		}
	}

	// interface ConnectionManager
	@Override
	public final synchronized void onDeviceConnected(boolean connected, @Nullable String address)
	{
		// Ignores disconnects and devices that were never requested; a connect for a pending
		// address goes through setDeviceName.
		if ((address != null) && connected)
		{
			if (ListUtils.indexOfFirst(new AddressComparator(), pending, address) < 0)
				return;
			setDeviceName(address);
		}
	}

	@Override
	public final synchronized void setDeviceName(String deviceAddr)
	{
		if (ImageUtils.isEmpty(deviceAddr))
			return;
		SppConnection connection = (SppConnection)connections.get(deviceAddr);
		// A connection that is already running keeps going and has resetBackoff called; otherwise
		// a fresh DeviceInfo starts a new session.
		if (connection != null && connection.isRunning())
		{
			Log2.logInfo("(SPP) ".concat((new StringBuilder()).append(connection.toString()).append(" is already working").toString()));
			connection.resetBackoff();
		}
		else
		{
			DeviceInfo btDeviceInfo = new DeviceInfo(deviceAddr);
			startSession(btDeviceInfo);
		}
	}

	@Override
	public final void setDeviceAddress(String name)
	{
		// The argument is passed to stopSession as an address.
		stopSession(name);
	}

	@Override
	public final synchronized void notifyError(boolean state, @Nullable String address)
	{
		// Forwards the state to the session for this address; null or unknown addresses are
		// ignored.
		if (address == null)
			return;
		SppConnection session = (SppConnection)connections.get(address);
		if (session != null)
			session.setConnected(state);
	}

	@Override @TargetApi(18) @NonNull
	public final app.bluetooth.DeviceInfo[] getDevices(boolean checkForDual)
	{
		HashSet set = new HashSet();
		scanPairedDevices(checkForDual, new DeviceCollector(set));
		// The set filled through DeviceCollector is copied into an array of exactly its size, in
		// the set's unspecified order.
		app.bluetooth.DeviceInfo[] buttons = new app.bluetooth.DeviceInfo[set.size()];
		return (app.bluetooth.DeviceInfo[])set.toArray(buttons);
	}

	@Override
	public final synchronized boolean hasDevice(String deviceAddr)
	{
		// Reports on the first pending entry for the address: true only for state 2, false when no
		// entry matches.
		for (Iterator iter = pending.iterator(); iter.hasNext(); )
		{
			DeviceInfo n = (DeviceInfo)iter.next();
			if (n.matchesAddress(deviceAddr))
				return n.getState() == 2;
		}
		return false;
	}

	@Override
	public final void attach(ConnectionManager.Session session)
	{
		// Only one listener is kept; a later attach replaces it.
		listener = session;
	}

	@Override
	public final void reset()
	{
		stopSession(null);
	}

	@Override
	public final void addCallback(@NonNull ScanCallback callback)
	{
		clients.add(callback);
	}

	@Override
	public final void removeCallback(@NonNull ScanCallback callback)
	{
		clients.remove(callback);
	}

	@Override
	public final void setFilter(@NonNull Function1<ButtonBinding, Boolean> filter)
	{
		// Does nothing without an adapter; otherwise it scans with the dual check on and hands
		// each matching device to DeviceFilterConsumer with the filter.
		if (getAdapter() == null)
			return;
		scanPairedDevices(true, new DeviceFilterConsumer(this, filter, 0));
	}

	// bindings
	static BluetoothDevice findPairedDevice(SppButtonManager manager, String address)
	{
		// Linear search of the bonded devices by exact address; returns null when the address is
		// null, there is no adapter or no bonded device matches.
		BluetoothDevice device = null;
		if (address != null)
		{
			BluetoothAdapter adapter = manager.getAdapter();
			if (adapter != null)
			{
				BluetoothAdapterWrapper w = new BluetoothAdapterWrapper(adapter);
				Set set = w.bondedDevices();
				if (set != null)
					for (Iterator iter = set.iterator(); iter.hasNext(); )
					{
						BluetoothDevice d = (BluetoothDevice)iter.next();
						if ((d != null) && address.equals(d.getAddress()))
						{
							device = d;
							break;
						}
					}
			}
		}
		return device;
	}

	static List getClients(SppButtonManager btSppUtility)
	{
		return btSppUtility.clients;
	}

	static ConnectionManager.Session getListener(SppButtonManager btSppUtility)
	{
		return btSppUtility.listener;
	}

	// constants

	private static final String[] knownDeviceNames =
	{
		"NEXTAV PTT",
		"Dellking PTT Mic"
	};

	/**
	 * Active sessions keyed by device address; startSession adds entries and stopSession removes
	 * them.
	 */
	private final HashMap connections;
	/**
	 * DeviceInfo entries for devices a session was requested for; onDeviceConnected reacts only to
	 * addresses found here, and hasDevice reports their state.
	 */
	private final ArrayList pending;
	/**
	 * Synchronized list, but iteration must still hold its lock, which the session callbacks do.
	 */
	private final List<ScanCallback> clients;

	// variables

	@Nullable
	private BluetoothAdapter adapter;
	private ConnectionManager.Session listener;
}
