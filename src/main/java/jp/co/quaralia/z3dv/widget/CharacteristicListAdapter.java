/*
 * Supplies the expandable list of GATT characteristics: one group per characteristic, with a
 * header built by CharacteristicHeaderHolder and exactly one child built by
 * CharacteristicViewHolder. The constructor fills the controller's shared charaInfoMap with an
 * empty CharacteristicValue for each characteristic UUID. The child holder reads that entry when
 * binding and writes it after reads and writes, so the constructor must run before any child view
 * is bound. Views are recycled through their tag, which holds the holder created when the view was
 * inflated.
 */
package jp.co.quaralia.z3dv.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import jp.co.quaralia.z3android.configuration.ZGattConfig_V2;
import jp.co.quaralia.bluetooth.R;

final class CharacteristicListAdapter extends BaseExpandableListAdapter {
	final GattController controller;
	ZGattConfig_V2 config = null;

	CharacteristicListAdapter(GattController controller, ZGattConfig_V2 config) {
	    super();
	    this.controller = controller;
	    this.config = config;
	    // Clearing first drops values left from an earlier config, so the map ends up holding
	    // exactly the UUIDs of this config's characteristic map.
	    this.controller.charaInfoMap.clear();
	    Set<UUID> keys = config.getCharaMap().keySet();
	    Iterator<UUID> it = keys.iterator();
	    while(it.hasNext()) {
	        UUID k = it.next();
	        ZGattConfig_V2.chara_info_t info = config.get_chara_info(k);
	        CharacteristicValue value = new CharacteristicValue(controller);
	        if(info.isNotifyOnStart()) {
	        }
	        this.controller.charaInfoMap.put(k, value);
	    }
	}

	@Override
	public final Object getChild(int groupPosition, int childPosition) {
	    return childPosition;
	}

	@Override
	public final long getChildId(int groupPosition, int childPosition) {
	    return childPosition;
	}

	@Override
	public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
	    CharacteristicViewHolder holder = null;
	    if(convertView == null){
	        LayoutInflater inflater = LayoutInflater.from(controller.activity);
	        convertView = inflater.inflate(R.layout.characteristic_item, null);
	        holder = new CharacteristicViewHolder(this, convertView);
	        convertView.setTag(holder);
	    } else {
	        holder = (CharacteristicViewHolder) convertView.getTag();
	    }
	    // The child is bound by group position, because each group has a single child and
	    // positions index getCharaUuids.
	    holder.bind(groupPosition);
	    return convertView;
	}

	@Override
	public final int getChildrenCount(int groupPosition) {
	    return 1;
	}

	@Override
	public final Object getGroup(int groupPosition) {
	    return groupPosition;
	}

	@Override
	public final int getGroupCount() {
	    // The count comes from getCharaInfos, but both holders index getCharaUuids by the same
	    // position, so that list must hold at least this many entries.
	    return this.config.getCharaInfos().size();
	}

	@Override
	public final long getGroupId(int groupPosition) {
	    return groupPosition;
	}

	@Override
	public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
	    CharacteristicHeaderHolder holder = null;
	    if(convertView == null){
	        LayoutInflater inflater = LayoutInflater.from(controller.activity);
	        convertView = inflater.inflate(R.layout.characteristic_header_item, null);
	        holder = new CharacteristicHeaderHolder(this, convertView);
	        convertView.setTag(holder);
	    } else {
	        holder = (CharacteristicHeaderHolder) convertView.getTag();
	    }
	    holder.bind(groupPosition, isExpanded);
	    return convertView;
	}

	@Override
	public final boolean hasStableIds() {
	    // Ids are plain positions, so they do not stay with an item when the data changes.
	    return false;
	}

	@Override
	public final boolean isChildSelectable(int groupPosition, int childPosition) {
	    return false;
	}
	@Override
	public final boolean isEmpty() {
	    return this.config.getCharaInfos().isEmpty();
	}
}
