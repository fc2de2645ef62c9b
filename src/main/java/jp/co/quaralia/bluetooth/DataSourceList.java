/*
 * Serves the drawer's two groups, sensors and bonded Bluetooth devices, as parallel lists.
 * dataSources and childLists feed DataSourceAdapter, while itemTypes and devices map a row back to
 * a sensor key or a device. refresh rebuilds all of them together so that row indices stay
 * aligned. As a receiver, it rebuilds on adapter state changes and otherwise updates the shown row
 * of the device named in the intent. Choosing a sensor hands an intent straight to
 * selectionListener, while choosing a device opens ServiceChooserDialog. discoverServices and
 * gattStates track service discovery per device.
 */
package jp.co.quaralia.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

import jp.co.quaralia.z3dv.datasource.DataSourceFactory;

/**
 * ドロワーのデータソース一覧。グループ0は端末のセンサー、グループ1はペアリング済みのBluetoothデバイス。
 * 行を選ぶと選択内容をインテントにして selectionListener に渡す。
 * サービス探索の結果を受け取るレシーバーでもある。
 */
final class DataSourceList extends BroadcastReceiver implements ExpandableListView.OnChildClickListener {

	/** 選択しても使えない (一覧には出る) サービス */
	static Set<UUID> ignoredUuids = new HashSet<UUID>();
	/** 名前のわかるサービスのうち、使えるもの */
	static Set<UUID> supportedUuids = new HashSet<UUID>();

	static {
		ignoredUuids.add(UUID.fromString("00001800-0000-1000-8000-00805f9b34fb"));
		ignoredUuids.add(UUID.fromString("00001801-0000-1000-8000-00805f9b34fb"));
		supportedUuids.add(ServiceUuidNames.SERIAL_PORT);
	}

	final Context context;
	final Resources resources;
	final ExpandableListView listView;
	/** 行のタップを受け付けるか */
	boolean childClickEnabled = true;
	/** グループの表示内容 */
	final List<Map<String, ?>> dataSources = new ArrayList<Map<String, ?>>();
	/** グループごとの行の表示内容 */
	final List<List<Map<String, ?>>> childLists = new ArrayList<List<Map<String, ?>>>();
	/** グループ1の行のデバイス */
	final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
	/** デバイスを表示中の行 */
	final Map<BluetoothDevice, DataSourceItemHolder> itemHolders = new HashMap<BluetoothDevice, DataSourceItemHolder>();
	/** 行の種別 (グループ0: センサー番号、グループ1: 4 クラシック, 5 LE, 6 デュアル) */
	final List[] itemTypes = { new ArrayList<Integer>(), new ArrayList<Integer>() };
	/** GATTの探索状態 */
	final Map<BluetoothDevice, Integer> gattStates = new HashMap<BluetoothDevice, Integer>();
	/** GATTで見つかったサービス */
	final Map<BluetoothDevice, SortedSet> deviceUuids = new HashMap<BluetoothDevice, SortedSet>();
	/** 選択の通知先 */
	IntentReceiver selectionListener = null;

	private final DataSourceAdapter adapter;

	/**
	 * refresh runs in the constructor so the adapter has rows before the list first shows them.
	 */
	DataSourceList(final ZVisualLogger host, final ExpandableListView view) {
		context = host;
		resources = host.getResources();
		listView = view;
		adapter = new DataSourceAdapter(this, (byte) 0);
		refresh();
	}

	final void setReceiver(final IntentReceiver receiver) {
		selectionListener = receiver;
	}

	final DataSourceAdapter getAdapter() {
		return adapter;
	}

	final void setEnabled(final boolean enabled) {
		childClickEnabled = enabled;
	}

	/** センサーとペアリング済みデバイスを読み直す。 */
	final void refresh() {
		// Every row list is cleared together so indices stay in step, and old row holders are
		// dropped as well.
		dataSources.clear();
		childLists.clear();
		devices.clear();
		itemHolders.clear();
		itemTypes[0].clear();
		itemTypes[1].clear();

		final List<Map<String, ?>> sensors = new ArrayList<Map<String, ?>>();
		final DataSourceFactory factory = DataSourceFactory.getInstance(context.getApplicationContext());
		// Sensor rows follow the factory map's iteration order, and itemTypes[0] records each key
		// at the same index.
		for (final Map.Entry<Integer, Sensor> entry : factory.getLocalSensorSource().getSensors().entrySet()) {
			final Map<String, Object> item = new HashMap<String, Object>();
			item.put("DATA_SOURCE_ITEM", factory.getLabel(entry.getKey()));
			item.put("DATA_SOURCE_ITEM_DESCRIPTION", entry.getValue().getName());
			sensors.add(item);
			itemTypes[0].add(entry.getKey());
		}
		addGroup(R.string.device_list_group_local, R.string.device_list_group_local_description, sensors);

		final List<Map<String, ?>> bonded = new ArrayList<Map<String, ?>>();
		final BluetoothAdapter bluetoothAdapter = DeviceEnvironment.getBluetoothAdapter(context);
		// With Bluetooth off or absent, group 1 is still added, but it is empty.
		if (null != bluetoothAdapter && bluetoothAdapter.isEnabled()) {
			// Sorted by address so the row order is stable between refreshes.
			final SortedSet<BluetoothDevice> sorted = new TreeSet<BluetoothDevice>(new BluetoothAddressComparator());
			sorted.addAll(bluetoothAdapter.getBondedDevices());
			for (final BluetoothDevice device : sorted) {
				final String name = device.getName();
				final Map<String, Object> item = new HashMap<String, Object>();
				// A device whose name is unavailable shows a placeholder label.
				item.put("DATA_SOURCE_ITEM", null == name ? resources.getString(R.string.select_bluetooth_unknown_device) : name);
				item.put("DATA_SOURCE_ITEM_DESCRIPTION", device.getAddress());
				item.put("BT_DEVICE_SERVICE_SERCHABLE", Boolean.TRUE);
				bonded.add(item);
				devices.add(device);
				// Adding 4 turns the device type into the row type: device type 0 gives 4
				// (classic) and 2 gives 6 (dual).
				itemTypes[1].add(4 + DeviceEnvironment.getDeviceType(device));
			}
		}
		addGroup(R.string.device_list_group_bluetooth, R.string.device_list_group_bluetooth_description, bonded);

		adapter.notifyDataSetChanged();
	}

	private void addGroup(final int title, final int description, final List<Map<String, ?>> children) {
		final Map<String, Object> group = new HashMap<String, Object>();
		group.put("DATA_SOURCE_CATEGORY", resources.getString(title));
		group.put("DATA_SOURCE_CATEGORY_DESCRIPTION", resources.getString(description));
		dataSources.add(group);
		childLists.add(children);
	}

	/** Bluetoothの状態とサービス探索の結果を受け取る。 */
	@Override
	public final void onReceive(final Context ctx, final Intent intent) {
		if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
			refresh();
			return;
		}
		final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		// Only rows currently shown have a holder, so events for other devices are dropped.
		final DataSourceItemHolder holder = itemHolders.get(device);
		if (null != holder) {
			holder.updateDeviceState(device);
		}
	}

	@Override
	public final boolean onChildClick(final ExpandableListView parent, final View view, final int group, final int child, final long id) {
		final Intent intent = new Intent();
		intent.putExtra("Z3_DATA_VISUALIZER_EXTRA_SELECTED_DATA_SOURCE_CATEGORY", group);
		// Sensor rows pass their sensor key straight to the listener, while device rows go through
		// the service chooser first.
		if (0 == group) {
			intent.putExtra("Z3_DATA_VISUALIZER_EXTRA_SELECTED_DATA_SOURCE", (Integer) itemTypes[0].get(child));
			selectionListener.handleIntent(intent);
			return true;
		}
		final BluetoothDevice device = devices.get(child);
		intent.putExtra("Z3_DATA_VISUALIZER_EXTRA_SELECTED_DATA_SOURCE_BLUETOOTH_DEVICE", device);
		try {
			// The dialog constructor throws no_profiles_t when the device offers nothing usable;
			// the message is shown as a toast and the click still counts as handled.
			new ServiceChooserDialog(this, device, intent).show();
		} catch (final no_profiles_t e) {
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
		return true;
	}

	/** サービス探索を始める。GATTを持つデバイスは接続して探し、クラシックはSDPで探す。
	 * @return 探索を始めた場合true */
	final boolean discoverServices(final BluetoothDevice device) {
		// Device type 0 uses SDP only, and the result reports whether that query started.
		if (0 == DeviceEnvironment.getDeviceType(device)) {
			return device.fetchUuidsWithSdp();
		}
		synchronized (gattStates) {
			// 7 = クラシックのサービスがわかっている状態での探索、5 = 最初の探索
			gattStates.put(device, getClassicUuids(device).isEmpty() ? 5 : 7);
		}
		// A null connectGatt result reports false, but the state set above stays in gattStates.
		return null != device.connectGatt(context, false, new GattCallback(this, (byte) 0));
	}

	/** GATTで見つかったサービス */
	final SortedSet<UUID> getGattUuids(final BluetoothDevice device) {
		final SortedSet uuids = deviceUuids.get(device);
		// An empty set is returned instead of null, and it is not stored.
		return null == uuids ? new TreeSet<UUID>() : uuids;
	}

	/** SDPで見つかったサービス */
	final SortedSet<UUID> getClassicUuids(final BluetoothDevice device) {
		final SortedSet<UUID> uuids = new TreeSet<UUID>();
		final ParcelUuid[] found = device.getUuids();
		// getUuids returns null when nothing is cached, which yields an empty set.
		if (null != found) {
			addUuids(uuids, found);
		}
		return uuids;
	}

	static void addUuids(final SortedSet uuids, final ParcelUuid[] found) {
		for (final ParcelUuid uuid : found) {
			uuids.add(uuid.getUuid());
		}
	}

	/** サービス名をカンマでつなぐ。 */
	static String joinNames(final DataSourceList list, final SortedSet uuids) {
		final StringBuilder text = new StringBuilder();
		for (final Iterator it = uuids.iterator(); it.hasNext();) {
			final UUID uuid = (UUID) it.next();
			// UUIDs without a known name fall back to their string form, joined in the set's
			// sorted order.
			text.append(ServiceUuidNames.getName(uuid, uuid.toString()));
			if (it.hasNext()) {
				text.append(", ");
			}
		}
		return text.toString();
	}

	/**
	 * 行の表示状態: 0 未探索, 1 サービスなし, 2 GATTとクラシックの一覧, 3 クラシックの一覧だけ, 5/7 探索中。
	 * GATTの探索が 7 から成功した 4 は 2、失敗した 6 は 3 として表示する。
	 */
	static int getDiscoveryState(final DataSourceList list, final BluetoothDevice device) {
		final Integer state;
		synchronized (list.gattStates) {
			state = list.gattStates.get(device);
		}
		if (null == state) {
			// With no GATT state, the cached SDP list decides between 0 and 3.
			return list.getClassicUuids(device).isEmpty() ? 0 : 3;
		}
		// Example: a stored 4 shows as 2 and 6 as 3, while any other value, such as 5 or 7, is
		// returned unchanged.
		switch (state) {
		case 4:
			return 2;
		case 6:
			return 3;
		default:
			return state;
		}
	}

	/** 表示できない探索状態 */
	static class invalid_discovery_state_t extends RuntimeException {
		invalid_discovery_state_t(final DataSourceList list, final BluetoothDevice device) {
			super("探索状態が不正: " + device.getAddress());
		}
	}

	/** 使えるサービスがない */
	class no_profiles_t extends Exception {
		no_profiles_t(final String detail) {
			super(detail);
		}
	}
}
