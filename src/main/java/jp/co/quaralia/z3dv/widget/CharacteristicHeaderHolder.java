/*
 * Fills in the header row of one characteristic group in the expandable list: its name, UUID, an
 * expand or collapse icon and up to four property labels. The adapter creates one holder per
 * inflated header view and calls bind again whenever that view is reused, so each call must reset
 * every view it touches. The UUID comes from the adapter's config by position and the
 * characteristic object from the config's UUID map. The labels to show come from the
 * advanced-property map of the controller's device.
 */
package jp.co.quaralia.z3dv.widget;

import android.bluetooth.BluetoothGattCharacteristic;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.co.quaralia.bluetooth.ApplicationBug;
import jp.co.quaralia.bluetooth.R;
import jp.co.quaralia.bluetooth.ServiceUuidNames;

final class CharacteristicHeaderHolder {
	private TextView nameView;
	private TextView uuidView;
	private TextView firstPropertyView;
	private TextView secondPropertyView;
	private TextView thirdPropertyView;
	private TextView fourthPropertyView;
	private ImageView iconView;
	private CharacteristicListAdapter adapter;

	public CharacteristicHeaderHolder(CharacteristicListAdapter adapter, View v) {
	    this.adapter = adapter;
	    this.nameView = null;
	    this.uuidView = null;
	    this.firstPropertyView = null;
	    this.secondPropertyView = null;
	    this.thirdPropertyView = null;
	    this.fourthPropertyView = null;
	    this.iconView = null;
	    this.nameView = (TextView)v.findViewById(R.id.characteristicname);
	    this.uuidView = (TextView)v.findViewById(R.id.characteristicuuid);
	    this.firstPropertyView = (TextView) v.findViewById(R.id.characteristicfirst);
	    this.secondPropertyView = (TextView) v.findViewById(R.id.characteristicsecond);
	    this.thirdPropertyView = (TextView) v.findViewById(R.id.characteristicthird);
	    this.fourthPropertyView = (TextView) v.findViewById(R.id.characteristicfourth);
	    this.iconView = (ImageView) v.findViewById(R.id.characteristicicon);
	}

	/**
	 * Reads everything from the adapter's config and controller on each call and keeps no
	 * per-position state; the position must be a valid index into getCharaUuids.
	 */
	public final void bind(int position, boolean isExpanded) {
	    UUID k = (UUID) adapter.config.getCharaUuids().get(position);
	    String prefix = adapter.controller.activity.getResources().getString(R.string.bl_chara);
	    if(isExpanded) {
	        this.iconView.setImageResource(R.drawable.ic_action_expand);
	    } else {
	        this.iconView.setImageResource(R.drawable.ic_action_next_item);
	    }
	    this.nameView.setText(ServiceUuidNames.getName(k, prefix));
	    this.uuidView.setText(k.toString());
	    // A null map stops binding with ApplicationBug instead of drawing a header without its
	    // property labels.
	    Map<UUID, BluetoothGattCharacteristic> cs = adapter.config.getCharaMap();
	    if(cs == null) {
	        throw new ApplicationBug("\u7279\u6027\u5024\u306e\u30de\u30c3\u30c1\u30f3\u30b0\u304c\u306a\u3055\u308c\u3066\u3044\u306a\u3044");
	    }
	    BluetoothGattCharacteristic c = cs.get(k);
	    List<Integer> advance = null;
	    // The advanced-property map is keyed by the characteristic object, not by its UUID; with
	    // no device or no map, advance stays null and no labels appear.
	    if(adapter.controller.device != null && adapter.controller.device.getAdvancedProperties() != null) {
	        advance = (List<Integer>) adapter.controller.device.getAdvancedProperties().get(c);
	    }
	    if((c.getProperties() & 0x30) > 0) {
	    }
	    if((c.getProperties() & 0x30) > 0) {
	    }
	    // All four labels are hidden first because a recycled row may still show labels left over
	    // from another characteristic.
	    this.firstPropertyView.setVisibility(View.GONE);
	    this.secondPropertyView.setVisibility(View.GONE);
	    this.thirdPropertyView.setVisibility(View.GONE);
	    this.fourthPropertyView.setVisibility(View.GONE);
	    // notify or indicate
	    if((c.getProperties() & 0x30) > 0) {
	        if(advance == null) {
	        } else {
	            // Each code from 0 to 3 shows one label, other codes are ignored and repeated
	            // codes are harmless. Example: a list of 0, 2 and 7 shows only the first and third
	            // labels.
	            for(int i = 0; advance.size()>i; ++i) {
	                switch(advance.get(i)) {
	                case 0:
	                    firstPropertyView.setVisibility(View.VISIBLE);
	                    break;
	                case 1:
	                    secondPropertyView.setVisibility(View.VISIBLE);
	                    break;
	                case 2:
	                    thirdPropertyView.setVisibility(View.VISIBLE);
	                    break;
	                case 3:
	                    fourthPropertyView.setVisibility(View.VISIBLE);
	                    break;
	                default:
	                }
	            }
	        }
	    }
	}
}
