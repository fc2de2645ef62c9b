/*
 * Feeds the characteristic list of a GATT configuration editor: one group per characteristic of
 * the adapter's own configuration, each with exactly one child row. Group rows are drawn by
 * GattGroupHolder instances stored as view tags. Child rows are drawn by CharacteristicHolder
 * instances cached per group position in childMap. The adapter also handles group clicks on each
 * row's constant definition list and keeps their expansion states in expandedMap by characteristic
 * UUID, which CharacteristicHolder.bind reads back.
 */
package jp.co.quaralia.bluetooth;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import jp.co.quaralia.z3android.configuration.ZGattConfig_V2;
import jp.co.quaralia.z3dv.widget.ConstantDefinitionView;

/**
 * このExpandableListAdapterはGATT/キャラクタリスティックのリストへ
 * パラメータを関連付け、入力を受け付ける。
 */
final class GattGroupAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnGroupClickListener {
	// グループ位置ごとの子アイテムのホルダ
	Map childMap = new TreeMap();
	// キャラクタリスティックのUUIDごとの定数定義リストの展開状態
	Map expandedMap = new TreeMap();
	ZGattConfig_V2 config;
	private ZGattConfigEditFragment fragment;
	GattGroupAdapter(final ZGattConfigEditFragment fragment) {
		this.fragment = fragment;
		// Built for the fragment configuration's device and service UUID. The group count and
		// every child bind read this object.
		this.config = new ZGattConfig_V2(this.fragment.config.getDevice(), this.fragment.config.getServiceUuid());
	}
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Children and groups are identified by position alone; since hasStableIds returns true,
		// ids equal positions.
		return Integer.valueOf(childPosition);
	}
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(fragment.getActivity().getApplicationContext()).inflate(R.layout.item_characteristic, null);
		}
		final Integer key = Integer.valueOf(groupPosition);
		final GattGroupAdapter adapter = (GattGroupAdapter) fragment.listView.getExpandableListAdapter();
		// Holders are cached per group, not per view, so bind rebinds the cached holder to
		// whichever view is passed in.
		CharacteristicHolder holder = (CharacteristicHolder) adapter.childMap.get(key);
		if (holder == null) {
			holder = new CharacteristicHolder(fragment);
			adapter.childMap.put(key, holder);
		}
		holder.bind(convertView, adapter, groupPosition);
		return convertView;
	}
	@Override
	public int getChildrenCount(int groupPosition) {
		return 1;
	}
	@Override
	public Object getGroup(int groupPosition) {
		return Integer.valueOf(groupPosition);
	}
	@Override
	public int getGroupCount() {
		return config.getCharaInfos().size();
	}
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		GattGroupHolder groupHolder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(fragment.getActivity().getApplicationContext()).inflate(R.layout.item_service, null);
			groupHolder = new GattGroupHolder(fragment, convertView);
			convertView.setTag(groupHolder);
			// The group position is also stored as a string under R.id.service_list_item and
			// rewritten on every reuse.
			convertView.setTag(R.id.service_list_item, "" + groupPosition);
		} else {
			groupHolder = (GattGroupHolder)convertView.getTag();
			convertView.setTag(R.id.service_list_item, "" + groupPosition);
		}
		groupHolder.bind(groupPosition, isExpanded);
		return convertView;
	}
	@Override
	public boolean hasStableIds() {
		return true;
	}
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}
	@Override
	public boolean isEmpty() {
		return config.getCharaInfos().isEmpty();
	}
	@Override
	public boolean onGroupClick(final ExpandableListView parent, final View view, final int groupPosition, final long id) {
		// Returning true marks the click as handled, so the list does not run its own toggle after
		// this one.
		if (parent.isGroupExpanded(groupPosition)) {
			parent.collapseGroup(groupPosition);
		} else {
			parent.expandGroup(groupPosition);
		}
		// 再度の展開の時に状態を復元することができるように登録をする
		final UUID uuid = (UUID) ((ConstantDefinitionView) parent).getTag();
		// parent is the constant definition list whose tag bind set to the characteristic UUID.
		// The states stored here are restored by the next bind of that characteristic.
		this.expandedMap.put(uuid.toString(), ((ConstantDefinitionView) parent).getExpandedStates());
		return true;
	}
}
