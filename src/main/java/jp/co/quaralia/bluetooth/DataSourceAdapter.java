/*
 * Shows DataSourceList's data as an expandable list. There is one group per entry in dataSources,
 * and each child is a map in childLists holding a name, a description and, for Bluetooth devices,
 * a searchable flag. Row views are recycled through holders stored as view tags. For device rows,
 * the child index also indexes list.devices, and the holder is registered in itemHolders so
 * discovery updates can redraw that row.
 */
package jp.co.quaralia.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.util.Map;

final class DataSourceAdapter extends BaseExpandableListAdapter {
	private DataSourceAdapter(DataSourceList parent) {
		list = parent;
	}

	DataSourceAdapter(DataSourceList parent, byte unused) {
		this(parent);
	}

	public final boolean isEmpty() {
		return list.dataSources.isEmpty();
	}

	/**
	 * Groups and children are identified only by position, which is why hasStableIds returns
	 * false.
	 */
	public final Object getChild(int group, int child) {
		return child;
	}

	public final long getChildId(int group, int child) {
		return child;
	}

	public final View getChildView(int group, int child, boolean isLastChild, View v, ViewGroup parent) {
		final DataSourceItemHolder holder;

		// Inflates a row and attaches a new holder only when there is no view to recycle.
		if (null == v) {
			v = LayoutInflater.from(list.context)
					.inflate(R.layout.data_source_item, null);

			holder = new DataSourceItemHolder(list, v);
			v.setTag(holder);
		} else {
			holder = (DataSourceItemHolder) v.getTag();
		}

		// Binding first sets line and icon visibility for the row's type before the texts are
		// filled.
		holder.bind(group, child);

		Map<String, ?> data = list.childLists.get(group).get(child);

		holder.nameText.setText((CharSequence) data.get("DATA_SOURCE_ITEM"));
		holder.descriptionText.setText((CharSequence) data.get("DATA_SOURCE_ITEM_DESCRIPTION"));

		if (data.containsKey("BT_DEVICE_SERVICE_SERCHABLE")) {
			// Relies on the child index matching the device's position in list.devices.
			BluetoothDevice device = list.devices.get(child);

			// For example, group 1 child 2 tags the icon "1:2". The holder's onClick ignores views
			// with no tag, so only device rows answer icon taps.
			holder.iconView.setTag(group + ":" + child);
			holder.primaryText.setTag("BDADDR[CLASSIC_PROFILE_LIST]:" + device.getAddress());
			holder.secondaryText.setTag("BDADDR[GATT_PROFILE_LIST]:" + device.getAddress());
			// Records this holder as the device's current row, so a later search result redraws
			// the holder now showing it.
			list.itemHolders.put(device, holder);
			holder.updateDeviceState(device);
		}

		return v;
	}

	public final int getChildrenCount(int group) {
		return list.childLists.get(group).size();
	}

	public final Object getGroup(int group) {
		return group;
	}

	public final int getGroupCount() {
		return list.dataSources.size();
	}

	public final long getGroupId(int group) {
		return group;
	}

	public final View getGroupView(int group, boolean isExpanded, View v, ViewGroup parent) {
		final DataSourceViewHolder holder;

		if (null == v) {
			v = LayoutInflater.from(list.context).inflate(
							R.layout.data_source_group, null);

						holder = new DataSourceViewHolder(list, v);
							v.setTag(holder);
		} else {
			holder = (DataSourceViewHolder) v.getTag();
		}

		holder.bind(group, isExpanded);

		return v;
	}

	public final boolean hasStableIds() {
		return false;
	}

	/**
	 * Children are never selectable; clicks reach DataSourceItemHolder's own listener instead.
	 */
	public final boolean isChildSelectable(int group, int child) {
		return (false);
	}

	private DataSourceList list;
}
