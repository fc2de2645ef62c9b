/*
 * Caches one data-source row's views, sets which status lines and icon show from the row's item
 * type, and fills the status lines from the device's discovery state. The primary line lists
 * classic-profile service names and the secondary line lists GATT names. A row click opens the
 * child through the list when child clicks are enabled. An icon click starts a service search and
 * redraws the holder registered for that device. onClick uses the row and column stored by bind,
 * so bind must run first.
 */
package jp.co.quaralia.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.SortedSet;

final class DataSourceItemHolder implements View.OnClickListener {
	/**
	 * Both the row and the icon send clicks here; onClick tells them apart by view id.
	 */
	public DataSourceItemHolder(DataSourceList parent, View view) {
		list = parent;

		nameText = (TextView) view.findViewById(R.id.child_item_name);
			descriptionText = (TextView) view.findViewById(R.id.child_item_description);
				primaryText = (TextView) view.findViewById(R.id.primary_status);
					secondaryText = (TextView) view.findViewById(R.id.secondary_status);
						iconView = (ImageView) view.findViewById(R.id.icon);

		view.setOnClickListener(this);
		iconView.setOnClickListener(this);
	}

	/**
	 * Not discovered: both status lines are disabled and show the same flag. The icon stays
	 * enabled, so that a tap starts the first search.
	 */
	private void showNotDiscovered(BluetoothDevice device) {
		String status = list.resources
				.getString(R.string.device_status_flag_not_discovered);

		iconView.setEnabled(true);

		primaryText.setEnabled(false);
			secondaryText.setEnabled(false);

				primaryText.setText(status);
					secondaryText.setText(status);
					}

	/**
	 * The search finished and found nothing, so both lines are enabled and show the same flag.
	 */
	private void showNoServiceFound(BluetoothDevice device) {
		String status = list.resources
				.getString(R.string.device_status_flag_no_service_found);

		iconView.setEnabled(true);

		primaryText.setEnabled(true);
			secondaryText.setEnabled(true);

				primaryText.setText(status);
					secondaryText.setText(status);
					}

	/**
	 * Each line shows the joined names from its UUID set, or the unknown flag if the set is empty.
	 * For example, two GATT UUIDs and no classic ones give two names on the secondary line and the
	 * unknown flag on the primary line.
	 */
	private void showServiceNames(BluetoothDevice device) {
		final String status = list.resources
				.getString(R.string.device_status_flag_service_unknown);

		iconView.setEnabled(true);

		primaryText.setEnabled(true);
			secondaryText.setEnabled(true);

		SortedSet gsl = list.getGattUuids(device);

		if (0 == gsl.size()) {
			secondaryText.setText(status);
		} else {
			secondaryText.setText(DataSourceList.joinNames(list, gsl));
		}

		SortedSet csl = list.getClassicUuids(device);

		if (0 == csl.size()) {
			primaryText.setText(status);
		} else {
			primaryText.setText(DataSourceList.joinNames(list, csl));
		}
	}

	private void showFailed(BluetoothDevice device) {
		// A disabled icon gets no clicks, so a failed device cannot be searched again from this
		// row.
		iconView.setEnabled(false);
			primaryText.setEnabled(true);
				secondaryText.setEnabled(true);

		primaryText.setText(list.resources.getString(R.string.device_status_flag_failed));
			secondaryText.setText(list.resources.getString(R.string.device_status_flag_failed));
		}

	/**
	 * The secondary line reports no GATT service, while the primary line still lists classic names
	 * if any exist.
	 */
	private void showNoGattService(BluetoothDevice device) {
		String status = list.resources
				.getString(R.string.device_status_flag_no_service_found);

		iconView.setEnabled(true);

		primaryText.setEnabled(true);
			secondaryText.setEnabled(true);

				secondaryText.setText(status);

		SortedSet csl = list.getClassicUuids(device);

		if (0 == csl.size()) {
			primaryText.setText(list.resources.getString(
								R.string.device_status_flag_no_service_found));
		} else {
			primaryText.setText(DataSourceList.joinNames(list, csl));
		}
	}

	public final void updateDeviceState(BluetoothDevice device) {
		// With no discovery service, every row shows the not-discovered state.
		if (null == DeviceEnvironment.getInstance().getDiscoveryService()) {
			showNotDiscovered(device);
			return;
		}

		int discoveryState = DataSourceList.getDiscoveryState(list, device);

		// State 3 uses showNoGattService, and 5 to 7 share showFailed. 4 and any unlisted value
		// disable the row and throw.
		switch (discoveryState) {
		case 0:
			showNotDiscovered(device);
			break;
			
		case 1:
			showNoServiceFound(device);
			break;

		case 2:
			showServiceNames(device);
			break;

		case 3:
			showNoGattService(device);
			break;

		case 5:
		case 6:
		case 7:
			showFailed(device);
			break;

		default:
			iconView.setEnabled(false);
			primaryText.setEnabled(false);
			secondaryText.setEnabled(false);
			throw new DataSourceList.invalid_discovery_state_t(list, device);
		}
	}

	/**
	 * Reads the item type at itemTypes[group][child]. Group 0 hides both lines and the icon. Group
	 * 1 shows the icon only on API 15 and later, then shows the primary line for type 4, the
	 * secondary for 5, both for 6, and otherwise hides both lines and the icon. Other groups leave
	 * visibility as it was.
	 */
	public void bind(int group, int child) {
		row = group;
		column = child;
		state = (Integer) list.itemTypes[row].get(column);

		switch (row) {
		case 0:
				primaryText.setVisibility(View.GONE);
					secondaryText.setVisibility(View.GONE);
						iconView.setVisibility(View.GONE);
	
			break;

		case 1:
			if (15 > Build.VERSION.SDK_INT) {
				iconView.setVisibility(View.GONE);
			} else {
				iconView.setVisibility(View.VISIBLE);
			}

		switch (state) {
		case 4:
			primaryText.setVisibility(View.VISIBLE);
				secondaryText.setVisibility(View.GONE);
					break;

		case 5:
			primaryText.setVisibility(View.GONE);
				secondaryText.setVisibility(View.VISIBLE);
					break;

		case 6:
			primaryText.setVisibility(View.VISIBLE);
				secondaryText.setVisibility(View.VISIBLE);
					break;

		default:
			primaryText.setVisibility(View.GONE);
				secondaryText.setVisibility(View.GONE);

					iconView.setVisibility(View.GONE);
						break;
		}

		break;
	default:
		break;
	}
	}

	public void onClick(View view) {
		// The row view carries its holder as a tag, and the icon has a tag only on device rows.
		// Any view without a tag is ignored.
		if (null != view.getTag()) {
			switch (view.getId()) {
			case R.id.child_item:
				if (list.childClickEnabled) {
					// Passes the view id where the list expects a child id.
					list.onChildClick(list.listView, view, row, column, view.getId());
				}
				break;

			case R.id.icon:
				BluetoothDevice device = list.devices.get(column);

				// Redraws only if discoverServices reports true, through the holder currently
				// registered for the device rather than necessarily this one.
				if (list.discoverServices(device)) {
					list.itemHolders.get(device).updateDeviceState(device);
				}

				break;
			}
		}
	}

	private int state;
	private int row;
	private int column;

	final TextView nameText;
	final TextView descriptionText;
	final ImageView iconView;
	final TextView primaryText;
	final TextView secondaryText;

	private DataSourceList list;
}
