/*
 * Builds and drives the detail row shown under a characteristic header: a value display with a
 * read button and a notify checkbox, plus rows of write buttons made from the configured constant
 * values. bind chooses which sections appear from the characteristic's Android property bits and
 * lays out the buttons to fit the screen width. The holder itself is the click and check listener.
 * Reads, writes and notification changes go through the DeviceEnvironment discovery service; reads
 * and writes return bytes directly, which are shown as hex and saved in charaInfoMap so the next
 * bind of the row shows them. GATT errors become a short Toast built from the error's message
 * resource.
 */
package jp.co.quaralia.z3dv.widget;

import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;

import jp.co.quaralia.z3android.configuration.ConstantValueDefs;
import jp.co.quaralia.z3android.configuration.ZGattConfig_V2;
import jp.co.quaralia.z3android.regex.BinaryNotAcceptable;
import jp.co.quaralia.z3android.regex.RegexParser;
import jp.co.quaralia.bluetooth.ApplicationBug;
import jp.co.quaralia.bluetooth.DeviceEnvironment;
import jp.co.quaralia.bluetooth.R;
import jp.co.quaralia.bluetooth.WellPreparedGatt;
import jp.co.quaralia.z3dv.util.BinaryCodec;

final class CharacteristicViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private BinaryREDisplay valueDisplay;
	private TextView readButton;
	private CheckBox notifyCheckBox;
	private View valueSection;
	private View writeSection;
	private View container;
	private View labelMeasure;
	private View valueMeasure;
	private LinearLayout writeButtons;
	private CharacteristicListAdapter adapter;
	private int position;
	private ZGattConfig_V2.chara_info_t charaInfo;
	
	public CharacteristicViewHolder(CharacteristicListAdapter adapter, View v) {
	    this.adapter = adapter;
	    // Stays -1 until the first bind; the listeners index getCharaUuids with it, so they depend
	    // on bind having run.
	    this.position = -1;
	    this.readButton = null;
	    this.notifyCheckBox = null;
	    this.valueSection = null;
	    this.writeSection = null;
	    this.container = null;
	    this.labelMeasure = null;
	    this.valueMeasure = null;
	    this.writeButtons = null;
	    this.valueDisplay = (BinaryREDisplay) v.findViewById(R.id.CharaValue);
	    this.readButton = (TextView) v.findViewById(R.id.characteristicReadButton);
	    this.notifyCheckBox = (CheckBox) v.findViewById(R.id.characteristicNotifyCheck);
	    this.valueSection = v.findViewById(R.id.characteristicValueSection);
	    this.writeSection = v.findViewById(R.id.chWriteSection);
	    this.container = v.findViewById(R.id.characteristicChildContainer);
	    this.labelMeasure = v.findViewById(R.id.characteristicLabel);
	    this.valueMeasure = v.findViewById(R.id.chWriteValueLabel);
	    this.writeButtons = (LinearLayout) v.findViewById(R.id.characteristicWriteButtons);
	    
	    // Only the read button gets its listener here. Write buttons are created and wired on each
	    // bind, and the checkbox listener is attached at the end of bind.
	    this.readButton.setOnClickListener(this);
	}

	public final void bind(int position) {
	    this.position = position;
	    // The listener is removed so that setChecked further down can restore the saved state
	    // without firing onCheckedChanged and sending a notification request; it is attached again
	    // at the end.
	    this.notifyCheckBox.setOnCheckedChangeListener(null);
	    UUID k = (UUID) adapter.config.getCharaUuids().get(position);
	    ZGattConfig_V2.chara_info_t info = this.charaInfo = adapter.config.get_chara_info(k);
	    
	    CharacteristicValue value = (CharacteristicValue) adapter.controller.charaInfoMap.get(k);
	    // Buttons from the previous binding of this recycled row are discarded before new ones are
	    // built.
	    this.writeButtons.removeAllViews();
	    Map<UUID, BluetoothGattCharacteristic> charaMap = adapter.config.getCharaMap();
	    if(charaMap == null) {
	        throw new ApplicationBug("\u7279\u6027\u5024\u306e\u30de\u30c3\u30c1\u30f3\u30b0\u304c\u306a\u3055\u308c\u3066\u3044\u306a\u3044");
	    }
	    BluetoothGattCharacteristic characteristic = charaMap.get(k);
	    // writable (write, write without response or signed write) and has constant values to send
	    if((characteristic.getProperties() & 0x4c) > 0 && info.getConstantData().getConstantDefs().size()!=0) {
	        LayoutInflater inflater = LayoutInflater.from(adapter.controller.activity);
	        LinearLayout.LayoutParams buttonlineparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	        buttonlineparam.bottomMargin = 5;
	        LinearLayout.LayoutParams buttonparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	        buttonparam.rightMargin = 5;
	        int buttonwidth = 0;
	        LinearLayout buttonline = new LinearLayout(adapter.controller.activity);
	        buttonline.setOrientation(LinearLayout.HORIZONTAL);
	        labelMeasure.measure(0,0);
	        valueMeasure.measure(0, 0);
	        int labelw = labelMeasure.getMeasuredWidth();
	        int valuew = valueMeasure.getMeasuredWidth();
	        // Width left for buttons is the screen width minus the container's and the button
	        // area's left padding and minus the wider of the two labels. Example: a 1080 screen,
	        // paddings of 16 and 8 and labels of 200 and 150 give 1080-16-8-200 = 856.
	        int w = DeviceEnvironment.getInstance().getScreenWidth() - container.getPaddingLeft() - writeButtons.getPaddingLeft() - (labelw > valuew ? labelw : valuew);
	        List<ConstantValueDefs.constant_def_t> cdefs = info.getConstantData().getConstantDefs();
	        for(int j = 0; cdefs.size()>j; ++j) {
	            ConstantValueDefs.constant_def_t cdef = cdefs.get(j);
	            // A definition with an empty label, or with empty data for its own type, gets no
	            // button. Skipped definitions still count in j, so tag indices match the full
	            // list.
	            if((cdef.binary && ("".equals(cdef.label) || "".equals(cdef.bin_data)))
	               || (!cdef.binary && ("".equals(cdef.label) || "".equals(cdef.str_data)))
	            ) {
	                continue;
	            }
	            TextView button = (TextView) inflater.inflate(R.layout.list_item_button, null);
	            button.setText(cdef.label);
	            if(cdef.binary) {
	                // Binary buttons keep only the index, and their data is read again from the
	                // definition when clicked.
	                button.setTag(R.id.CFIDTag, "1:"+j);
	            } else {
	                button.setTag(R.id.CFIDTag, "0:"+j);
	                // String data is unescaped once here: it is split on each doubled backslash,
	                // backslash-r and backslash-n in every piece become CR and LF, and the pieces
	                // are joined with a single backslash. Splitting first keeps an escaped
	                // backslash followed by r or n literal. Example: a\nb\\c becomes a, LF, b,
	                // backslash, c.
	                String[] sp = TextUtils.split(cdef.str_data, "\\\\\\\\");
	                for(int k2 = 0; sp.length>k2; ++k2) {
	                    sp[k2] = sp[k2].replaceAll("\\\\r", "\r");
	                    sp[k2] = sp[k2].replaceAll("\\\\n", "\n");
	                }
	                button.setTag(R.id.CFStrData, TextUtils.join("\\", sp));
	            }
	            button.setOnClickListener(this);
	            // Buttons are usable only while controller.refreshing is set. Their text colour is
	            // childBackgroundColor in that case and groupBackgroundColor otherwise.
	            button.setEnabled(adapter.controller.refreshing);
	            button.setTextColor(adapter.controller.refreshing ? adapter.controller.childBackgroundColor : adapter.controller.groupBackgroundColor);
	            button.measure(0, 0);
	            // The extra 5 matches the button's right margin.
	            int buttonw = button.getMeasuredWidth() + 5;
	            // start a new line of buttons when this one does not fit
	            if(buttonwidth != 0 && w < buttonwidth + buttonw) {
	                this.writeButtons.addView(buttonline, buttonlineparam);
	                buttonline = new LinearLayout(adapter.controller.activity);
	                buttonwidth = 0;
	            }
	            buttonwidth += buttonw;
	            buttonline.addView(button, buttonparam);
	        }
	        // The last row is added after the loop; it is empty when every definition was skipped.
	        this.writeButtons.addView(buttonline, buttonlineparam);
	        writeSection.setVisibility(View.VISIBLE);
	    } else {
	        writeSection.setVisibility(View.GONE);
	    }
	    // read, notify or indicate
	    if((characteristic.getProperties() & 0x32) > 0) {
	        valueSection.setVisibility(View.VISIBLE);
	        if(value.value == null) {
	            this.valueDisplay.setBinary("");
	        } else{
	            this.valueDisplay.setBinary(value.value);
	        }
	        this.valueDisplay.invalidate();
	        // The read button appears only with PROPERTY_READ, so a notify-only characteristic
	        // shows its value area without a read button.
	        if((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
	            this.readButton.setVisibility(View.VISIBLE);
	        } else {
	            this.readButton.setVisibility(View.GONE);
	        }
	        // The read button and the checkbox are enabled and coloured by controller.refreshing,
	        // just like the write buttons.
	        this.readButton.setEnabled(adapter.controller.refreshing);
	        this.readButton.setTextColor(adapter.controller.refreshing ? adapter.controller.childBackgroundColor : adapter.controller.groupBackgroundColor);
	        
	        if((characteristic.getProperties() & 0x30) > 0) {
	            this.notifyCheckBox.setVisibility(View.VISIBLE);
	        } else {
	            this.notifyCheckBox.setVisibility(View.GONE);
	        }
	        this.notifyCheckBox.setEnabled(adapter.controller.refreshing);
	        // The checked state comes from the discovery service for this device and UUID, which
	        // is also given the config's notify-on-start flag.
	        this.notifyCheckBox.setChecked(DeviceEnvironment.getInstance().getDiscoveryService().isNotificationEnabled(adapter.config.getDevice(), characteristic.getUuid(), adapter.config.get_chara_info(characteristic.getUuid()).isNotifyOnStart()));
	        this.notifyCheckBox.setTextColor(adapter.controller.refreshing ? adapter.controller.childBackgroundColor : adapter.controller.groupBackgroundColor);
	    } else {
	        valueSection.setVisibility(View.GONE);
	    }
	    // Attached after both branches, so the checkbox listens again even when the value section
	    // is hidden.
	    this.notifyCheckBox.setOnCheckedChangeListener(this);
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    switch(buttonView.getId()) {
	    case R.id.characteristicNotifyCheck:
	        // The checkbox is disabled while the request runs. It is enabled again afterwards on
	        // both success and error, because the catch does not leave the method.
	        buttonView.setEnabled(false);
	        UUID k = (UUID) adapter.config.getCharaUuids().get(position);
	        CharacteristicValue value = (CharacteristicValue) adapter.controller.charaInfoMap.get(k);
	        adapter.controller.collapseGroup(position);
	        adapter.controller.expandGroup(position);
	        try {
	            // isChecked decides whether notification is switched on or off for the
	            // characteristic mapped to this row's UUID.
	            DeviceEnvironment.getInstance().getDiscoveryService().setNotification(adapter.controller.device.getGatt(), (BluetoothGattCharacteristic) adapter.config.getCharaMap().get(k), isChecked);
	        } catch(WellPreparedGatt.ZGattError e) {
	            Toast.makeText(adapter.controller.activity, adapter.controller.activity.getResources().getString(e.getMessageResId()), Toast.LENGTH_SHORT).show();
	        }
	        
	        buttonView.setEnabled(true);
	        break;
	    default:
	        break;
	    }
	}

	@Override
	public final void onClick(View v) {
	    switch(v.getId()) {
	    case R.id.characteristicReadButton:
	        UUID k = (UUID) adapter.config.getCharaUuids().get(position);
	        try {
	            // The returned bytes are turned into hex over their full length, stored in
	            // charaInfoMap so later binds show them, and drawn at once.
	            byte[] val = DeviceEnvironment.getInstance().getDiscoveryService().readCharacteristic(adapter.controller.device.getGatt(), (BluetoothGattCharacteristic) adapter.config.getCharaMap().get(k));
	            String bin = BinaryCodec.toHexString(val, val.length);
	            ((CharacteristicValue) adapter.controller.charaInfoMap.get(k)).value = bin;
	            this.valueDisplay.setBinary(bin);
	            this.valueDisplay.invalidate();
	        } catch(WellPreparedGatt.ZGattError e) {
	            Toast.makeText(adapter.controller.activity, adapter.controller.activity.getResources().getString(e.getMessageResId()), Toast.LENGTH_SHORT).show();
	        }
	        break;
	    case R.id.CFButton:
	        // tag is "<type>:<index>", type 0 = string data, 1 = binary data
	        String idx = (String) v.getTag(R.id.CFIDTag);
	        // Example: the tag 1:3 gives type 1 and index 3 into the constant definitions.
	        int delim = idx.indexOf(':');
	        int type = Integer.parseInt(idx.substring(0, delim));
	        int i = Integer.parseInt(idx.substring(delim + 1));
	        UUID k2 = (UUID) adapter.config.getCharaUuids().get(position);
	        ZGattConfig_V2.chara_info_t info = adapter.config.get_chara_info(k2);
	        Matcher m;
	        List<Byte> w;
	        try {
	            byte[] out;
	            switch(type) {
	            case 0:
	                // The string was unescaped during bind; getBytes encodes it with the platform
	                // default charset.
	                String data = (String) v.getTag(R.id.CFStrData);
	                out = DeviceEnvironment.getInstance().getDiscoveryService().writeCharacteristic(adapter.controller.device.getGatt(), (BluetoothGattCharacteristic) adapter.config.getCharaMap().get(k2), data.getBytes());
	                break;
	            case 1:
	                String bin = ((ConstantValueDefs.constant_def_t) info.getConstantData().getConstantDefs().get(i)).bin_data;
	                try {
	                    // If the binary text is not accepted, nothing is written and no message is
	                    // shown.
	                    m = RegexParser.getInstance().binaryMatcher(bin);
	                } catch(BinaryNotAcceptable e) {
	                    return;
	                }
	                w = new ArrayList<Byte>();
	                // The first group of each match is read as a hexadecimal number and used as an
	                // index into BinaryCodec.byteTable; the bytes found there are written in match
	                // order.
	                while(m.find()) {
	                    String tmp = m.group(1);
	                    byte b = BinaryCodec.byteTable[Integer.parseInt(tmp, 16)];
	                    w.add(b);
	                }
	                out = new byte[w.size()];
	                Iterator<Byte> it = w.iterator();
	                int q = 0;
	                while(it.hasNext()) {
	                    out[q] = it.next();
	                    q += 1;
	                }
	                out = DeviceEnvironment.getInstance().getDiscoveryService().writeCharacteristic(adapter.controller.device.getGatt(), (BluetoothGattCharacteristic) adapter.config.getCharaMap().get(k2), out);
	                break;
	            default:
	                throw new RuntimeException("Invalid type idx.");
	            }
	            // What writeCharacteristic returns, not the requested bytes, is what gets
	            // displayed and saved.
	            String bin = BinaryCodec.toHexString(out, out.length);
	            ((CharacteristicValue) adapter.controller.charaInfoMap.get(k2)).value = bin;
	            this.valueDisplay.setBinary(bin);
	            this.valueDisplay.invalidate();
	        } catch(WellPreparedGatt.ZGattError e) {
	            Toast.makeText(adapter.controller.activity, adapter.controller.activity.getResources().getString(e.getMessageResId()), Toast.LENGTH_SHORT).show();
	        }
	        
	        break;
	    default:
	        break;
	    }
	}
}
