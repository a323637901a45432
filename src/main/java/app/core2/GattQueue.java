/*
 * Runs GATT work one transaction at a time. Callers build a GattTransaction, such as a
 * characteristic read or a notification subscription, and enqueue it; startNext pops the head into
 * current and hands it to the GattOperationsApi. The queue and current are guarded by the instance
 * lock, while the GATT calls themselves run outside it. A transaction that fails to start is
 * logged and skipped at once. One that starts stays current until runNext or cancelForAddress
 * moves the queue on. Mode 1 reads, 2 writes, 3 goes to notSupported and 4 enables notifications.
 */
package app.core2;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import app.bluetooth.BluetoothDeviceWrapper;
import app.bluetooth.BluetoothGattWrapper;
import app.bluetooth.GattUtils;
import app.bluetooth.GattUuids;
import app.chat.Log2;

import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;

@TargetApi(18)
public final class GattQueue
{
	/**
	 * Waiting transactions in FIFO order; the one being executed is removed from here and held in
	 * current.
	 */
	private final LinkedBlockingQueue queue;

	// variables

	private GattTransaction current;
	/**
	 * Performs the actual GATT calls; the read, write and enableNotifications calls return false
	 * when the request could not be started.
	 */
	private GattOperationsApi operations;

	public GattQueue()
	{
		queue = new LinkedBlockingQueue();
		operations = new GattOperations();
	}

	/**
	 * Drops all waiting work and forgets the current transaction without cancelling it, so the
	 * next enqueue starts immediately.
	 */
	public final void clear()
	{
		synchronized (this)
		{
			queue.clear();
			current = null;
		}
	}

	/**
	 * Removes every queued transaction whose device address equals the given one; if the current
	 * transaction belongs to that device too, the queue moves on to the next entry once the lock
	 * is released.
	 */
	public final void cancelForAddress(String address)
	{
		boolean next = false;
		synchronized (this)
		{
			for (Iterator iter = queue.iterator(); iter.hasNext(); )
			{
				GattTransaction n = (GattTransaction)iter.next();
				BluetoothDeviceWrapper d = new BluetoothDeviceWrapper(n.getGatt().getDevice());
				if (d.getAddress().equals(address))
					iter.remove();
			}
			GattTransaction n = current;
			if (n != null)
			{
				BluetoothDeviceWrapper d = new BluetoothDeviceWrapper(n.getGatt().getDevice());
				next = address.equals(d.getAddress());
			}
		}
		if (next)
			startNext();
	}

	/**
	 * Builds a mode 1 (read) transaction for a characteristic found by fixed service and
	 * characteristic UUID strings; does nothing if gatt is null or either lookup fails.
	 */
	public final void readBatteryLevel(BluetoothGatt gatt)
	{
		BluetoothGattService s = null;
		BluetoothGattCharacteristic characteristic = null;
		if (gatt != null)
			s = GattUtils.findService(gatt, "0000180F-0000-1000-8000-00805F9B34FB");
		if (s != null)
			characteristic = GattUtils.findCharacteristic(s, "00002A19-0000-1000-8000-00805F9B34FB");
		if ((gatt != null) && (characteristic != null))
		{
			GattTransaction n = new GattTransaction();
			n.setGatt(gatt);
			n.setCharacteristic(characteristic);
			n.setMode(1);
			enqueue(n);
		}
	}

	public final void enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
	{
		if (gatt != null)
		{
			// A subscription is only queued when the characteristic advertises notify or indicate;
			// otherwise an error is logged and nothing is enqueued.
			boolean n = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
			boolean i = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
			if (!n && !i)
			{
				BluetoothDeviceWrapper d = new BluetoothDeviceWrapper(gatt.getDevice());
				Log2.logError("(BLE) Failed to register for gatt notification (unable) for " + d.getAddress() + " (" + d.getName() + ") characteristic " + characteristic.getUuid().toString());
			}
			else
			{
				GattTransaction r = new GattTransaction();
				r.setGatt(gatt);
				r.setCharacteristic(characteristic);
				r.setIndicate();
				r.setMode(4);
				enqueue(r);
			}
		}
	}

	/**
	 * Public way to advance the queue: it replaces current with the next waiting transaction, or
	 * sets it to null if none is left.
	 */
	public final void runNext()
	{
		startNext();
	}

	/**
	 * Starts work only when nothing is current, so an enqueue while a transaction is running just
	 * waits in the queue; startNext is called after the lock is released.
	 */
	private void enqueue(GattTransaction n)
	{
		boolean next = false;
		synchronized (this)
		{
			queue.add(n);
			if (current == null)
			{
				current = n;
				next = true;
			}
		}
		if (next)
			startNext();
	}

	/**
	 * Pops the head under the lock, then dispatches on mode minus one outside it; for example,
	 * mode 4 gives m = 3 and calls enableNotifications. When a start fails or the mode is unknown,
	 * it logs and calls itself again to try the next entry.
	 */
	private void startNext()
	{
		GattTransaction n = null;
		synchronized (this)
		{
			if (queue.isEmpty())
				current = null;
			else
			{
				n = (GattTransaction)queue.remove();
				current = n;
			}
		}
		if (n != null)
		{
			BluetoothDevice device = n.getGatt().getDevice();
			BluetoothDeviceWrapper d = new BluetoothDeviceWrapper(device);
			String address = d.getAddress();
			String name = d.getName();
			int m = (n.getMode() - 1);
			if (m == 0)
			{
				if (!operations.readCharacteristic(n))
				{
					Log2.logError("(BLE) Failed to read characteristic for " + address + " (" + name + ")");
					startNext();
				}
			}
			else
			{
				if (m == 1)
				{
					if (!operations.writeCharacteristic(n))
					{
						Log2.logError("(BLE) Failed to write characteristic for " + address + " (" + name + ") characteristic " + n.getCharacteristic().getUuid());
						startNext();
					}
				}
				else
				if (m == 2)
				{
					operations.notSupported(n);
				}
				else
				if (m == 3)
				{
					if (!operations.enableNotifications(n))
						startNext();
				}
				else
				{
					String s = "(BLE) Unknown gatt transaction mode for " + address;
					s += " (";
					s += name;
					s += ") characteristic ";
					s += n.getMode();
					Log2.logError(s);
					startNext();
				}
			}
		}
	}

	static final class GattOperations implements GattOperationsApi
	{
		/**
		 * Turns on local notification delivery, then writes the client configuration descriptor,
		 * using the notify value when the characteristic supports notify and the indicate value
		 * otherwise. Returns true only when the descriptor write was started.
		 */
		public final boolean enableNotifications(GattTransaction n)
		{
			BluetoothDeviceWrapper d = new BluetoothDeviceWrapper(n.getGatt().getDevice());
			String address = d.getAddress();
			String name = d.getName();
			BluetoothGattWrapper g = new BluetoothGattWrapper(n.getGatt());
			if (!g.setCharacteristicNotification(n.getCharacteristic(), n.isIndicate()))
			{
				String s = "(BLE) Failed to register for gatt notifications";
				s += "; MAC address = ";
				s += address;
				s += "; name = ";
				s += name;
				s += "; characteristic = ";
				s += n.getCharacteristic().getUuid().toString();
				Log2.logError(s);
				return false;
			}
			else
			{
				BluetoothGattDescriptor descriptor = n.getCharacteristic().getDescriptor(GattUuids.CLIENT_CONFIG_UUID);
				// Without the client configuration descriptor there is nothing to write, so the
				// method falls through to return false.
				if (descriptor == null)
				{
					String s = "(BLE) Failed to register for gatt notification (null descriptor)";
					s += "; MAC address = ";
					s += address;
					s += "; name = ";
					s += name;
					s += "; characteristic = ";
					s += n.getCharacteristic().getUuid().toString();
					Log2.logError(s);
				}
				else
				{
					boolean m = (n.getCharacteristic().getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
					if (m)
						descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					else
					{
						m = (n.getCharacteristic().getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
						if (m)
							descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
					}
					if (!g.writeDescriptor(descriptor))
					{
						String s = "(BLE) Failed to write notification descriptor";
						s += "; MAC address = ";
						s += address;
						s += "; name = ";
						s += d.getName();
						s += "; characteristic = ";
						s += n.getCharacteristic().getUuid().toString();
						s += "; descriptor = ";
						s += descriptor.getUuid().toString();
						Log2.logError(s);
					}
					else
					{
						String s = "(BLE) Registered for gatt notifications";
						s += "; MAC address = ";
						s += address;
						s += "; name = ";
						s += name;
						s += "; characteristic = ";
						s += n.getCharacteristic().getUuid().toString();
						Log2.logInfo(s);
						return true;
					}
				}
			}
			return false;
		}

		public final boolean writeCharacteristic(GattTransaction n)
		{
			n.getCharacteristic().setValue((byte[])null);
			n.getCharacteristic().setWriteType(2);
			BluetoothGattWrapper g = new BluetoothGattWrapper(n.getGatt());
			return g.writeCharacteristic(n.getCharacteristic());
		}

		public final boolean readCharacteristic(GattTransaction n)
		{
			BluetoothGattWrapper g = new BluetoothGattWrapper(n.getGatt());
			return g.readCharacteristic(n.getCharacteristic());
		}

		public final boolean notSupported(GattTransaction n)
		{
			Objects.requireNonNull(n);
			throw new NullPointerException();
		}

		GattOperations() {}
	}

	/**
	 * Mutable description of one queued GATT job: the target connection, the characteristic, the
	 * mode number and the indicate flag.
	 */
	public static final class GattTransaction
	{
		public final void setGatt(BluetoothGatt gatt)
		{
			this.gatt = gatt;
		}

		public final BluetoothGatt getGatt()
		{
			return gatt;
		}

		public final void setCharacteristic(BluetoothGattCharacteristic characteristic)
		{
			this.characteristic = characteristic;
		}

		public final BluetoothGattCharacteristic getCharacteristic()
		{
			return characteristic;
		}

		public final void setMode(int mode)
		{
			this.mode = mode;
		}

		public final int getMode()
		{
			return mode;
		}

		public final void setIndicate()
		{
			this.indicate = true;
		}

		public final boolean isIndicate()
		{
			return indicate;
		}

		// variables

		private BluetoothGatt gatt;
		private BluetoothGattCharacteristic characteristic;
		private int mode;
		private boolean indicate;

		public GattTransaction()
		{
		}
	}

	/**
	 * GATT calls used by startNext; a false result from the read, write or enableNotifications
	 * call makes the queue skip to the next transaction.
	 */
	public interface GattOperationsApi
	{
		boolean enableNotifications(GattQueue.GattTransaction n);
		boolean writeCharacteristic(GattQueue.GattTransaction n);
		boolean readCharacteristic(GattQueue.GattTransaction n);
		boolean notSupported(GattQueue.GattTransaction n);
	}
}
