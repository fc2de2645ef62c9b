/*
 * Drives GATT service discovery for DataSourceList. On connect it starts discovery. It stores the
 * results in list.deviceUuids, broadcasts a services-discovered intent with a success flag and the
 * UUIDs, and then disconnects, which closes the handle. list.gattStates tracks each device, and
 * every access to it happens inside a block synchronized on that map. Discovery success moves 5 to
 * 2 and 7 to 4, and failure moves 5 to 1 and 7 to 6. Since a finished discovery has already left 5
 * and 7, only a disconnect while still at 5 or 7 broadcasts a failure.
 */
package jp.co.quaralia.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.ParcelUuid;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

final class GattCallback extends BluetoothGattCallback {
	public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		/*
		 * 接続後にServiceを見つけるようにしておく
		 */
		if (newState == BluetoothProfile.STATE_CONNECTED) {
			gatt.discoverServices();
		} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			synchronized (list.gattStates) {
				// A device with no entry counts as 1 here, which no case matches, so nothing is
				// broadcast.
				if (null == list.gattStates.get(gatt.getDevice())) {
					list.gattStates.put(gatt.getDevice(), 1);
											}

				switch (list.gattStates.get(gatt.getDevice())) {
				case 5:
					Intent discoveredIntent
							= new Intent("jp.co.quaralia.z3dv.datasource.Z3_ACTION_GATT_SERVICES_DISCOVERED")
							.putExtra(BluetoothDevice.EXTRA_DEVICE, gatt.getDevice())
							.putExtra("jp.co.quaralia.z3dv.datasource.Z3_EXTRA_KEY_GATT_SERVICES_DISCOVERED.STATUS",
										Boolean.FALSE);

					list.context.sendBroadcast(discoveredIntent);
					list.gattStates.put(gatt.getDevice(), 1);
					break;

					case 7:
					Intent stopDiscoveryIntent
							= new Intent("jp.co.quaralia.z3dv.datasource.Z3_ACTION_GATT_SERVICES_DISCOVERED")
							.putExtra(BluetoothDevice.EXTRA_DEVICE, gatt.getDevice())
							.putExtra("jp.co.quaralia.z3dv.datasource.Z3_EXTRA_KEY_GATT_SERVICES_DISCOVERED.STATUS",
										Boolean.FALSE);

							list.context.sendBroadcast(stopDiscoveryIntent);
					list.gattStates.put(gatt.getDevice(), 6);
							break;
				}
			}

			// Closes the handle on every disconnect, whatever the recorded state.
			gatt.close();
		}
	}

	public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
	/*
		 * SDPが終わる。
		 */
		Intent discoverServicesIntent
				= new Intent("jp.co.quaralia.z3dv.datasource.Z3_ACTION_GATT_SERVICES_DISCOVERED")
				.putExtra(BluetoothDevice.EXTRA_DEVICE, gatt.getDevice());

		if (0 == status) {
			// Registers the handle only on success, and requires the discovery service to exist.
			DeviceEnvironment.getInstance().getDiscoveryService().registerGatt(gatt);
			discoverServicesIntent.putExtra(
				"jp.co.quaralia.z3dv.datasource.Z3_EXTRA_KEY_GATT_SERVICES_DISCOVERED.STATUS",
				Boolean.TRUE);

			Iterator<BluetoothGattService> itor = gatt.getServices().iterator();
			// The array is sized to the service count and filled in iteration order.
			ParcelUuid[] serviceUuids = new ParcelUuid[gatt.getServices().size()];
			int index = 0;
			BluetoothDevice device = gatt.getDevice();

			while (itor.hasNext()) {
				serviceUuids[index++] = new ParcelUuid(itor.next().getUuid());
			}

			SortedSet uuids = list.deviceUuids.get(device);

			// An existing set is cleared and reused, so UUIDs from an earlier search do not
			// remain.
			if (null == uuids) {
				uuids = new TreeSet();
					} else {
				uuids.clear();
			}

					DataSourceList.addUuids(uuids, serviceUuids);
			discoverServicesIntent.putExtra(BluetoothDevice.EXTRA_UUID, serviceUuids);

			list.deviceUuids.put(device, uuids);

			synchronized (list.gattStates) {
				// A missing entry counts as 5 on this path, so a successful discovery for it ends
				// in 2.
				if (null == list.gattStates.get(device)) {
					list.gattStates.put(device, 5);
				}

				switch (list.gattStates.get(device)) {
				case 7:
					list.gattStates.put(device, 4);
					break;

					case 5:
					list.gattStates.put(device, 2);
					break;
				}
			}
		} else {
			discoverServicesIntent.putExtra(
				"jp.co.quaralia.z3dv.datasource.Z3_EXTRA_KEY_GATT_SERVICES_DISCOVERED.STATUS",
				Boolean.FALSE);

			synchronized (list.gattStates) {
				if (null == list.gattStates.get(gatt.getDevice())) {
					// A missing entry counts as 5 here too, so a failed discovery for it ends in
					// 1.
					list.gattStates.put(gatt.getDevice(), 5);
				}

				switch (list.gattStates.get(gatt.getDevice())) {
				case 7:
					list.gattStates.put(gatt.getDevice(), 6);
					break;

					case 5:
					list.gattStates.put(gatt.getDevice(), 1);
					break;
				}
			}
		}

		list.context.sendBroadcast(discoverServicesIntent);
		// Disconnects only after broadcasting; onConnectionStateChange then closes the handle.
		gatt.disconnect();
	}

	private GattCallback(DataSourceList parent) {
		list = parent;
	}

	/**
	 * Ignores the byte and delegates to the private constructor.
	 */
	GattCallback(DataSourceList parent, byte unused) {
		this(parent);
	}

	private DataSourceList list;
}
