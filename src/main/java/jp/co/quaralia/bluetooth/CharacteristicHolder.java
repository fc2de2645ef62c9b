/*
 * Binds one characteristic's child row in the GATT edit list and turns the row's widget events
 * into changes on that characteristic's configuration. bind fills the row from the adapter's
 * configuration at a group position. It caches that position and the characteristic, and registers
 * itself as listener on the check boxes, the two text buttons and the constant definition list.
 * The later callbacks read those cached fields. Each edit is followed by fragment.refresh() with a
 * collapse before it and an expand after it: on the outer list for check box and button edits, and
 * on group 0 of the constant list for its own changes. updateSummary redraws the slicing text from
 * the characteristic alone, and it can run only after bind has set the views.
 */
package jp.co.quaralia.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.text.Spannable;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListAdapter;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.co.quaralia.z3android.configuration.CustomFormat;
import jp.co.quaralia.z3android.configuration.ValidationReport;
import jp.co.quaralia.z3android.configuration.ZGattConfig_V2;
import jp.co.quaralia.z3dv.util.BinaryCodec;
import jp.co.quaralia.z3dv.widget.ConfigListAdapter;
import jp.co.quaralia.z3dv.widget.ConfigListListener;
import jp.co.quaralia.z3dv.widget.ConstantDefinitionView;

/**
 * リスト項目の表示ヘルパ
 */
final class CharacteristicHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, ConfigListListener {
	/**
	 * Outer list group whose row this holder last bound. onCheckedChanged and onClick use it to
	 * collapse and re-expand that group and to pass it to the slicing editor.
	 */
	private int groupIndex;
	private ZGattConfig_V2.chara_info_t characteristic;
	private View divider;
	private TextView nameView;
	private TextView valueView;
	private TextView startView;
	private TextView stopView;
	private TextView statusView;
	private CheckBox notifyCheck;
	private CheckBox indicateCheck;
	SliceSettingHelper sliceHelper;
	/**
	 * Constant definition list of the bound row. Its tag holds the characteristic UUID, so
	 * GattGroupAdapter.onGroupClick can store expansion state under that UUID.
	 */
	ConstantDefinitionView descriptorList;
	private ZGattConfigEditFragment fragment;
	/**
	 * One span instance is reused for every summary text; each updateSummary call attaches it to a
	 * new spannable.
	 */
	private UnderlineSpan underlineSpan;
	CharacteristicHolder(final ZGattConfigEditFragment frag) {
		this.fragment = frag;
		this.underlineSpan = new UnderlineSpan();
		this.sliceHelper = new SliceSettingHelper(this.fragment);
	}
	/**
	 * Shows the slicing configuration's name in stopView and its validation state in statusView,
	 * as styled by the presenter. With no configuration, stopView shows the unregistered text and
	 * statusView is hidden. In both cases the whole text, from 0 to its length, is underlined.
	 */
	final void updateSummary() {
		fragment.listView.getExpandableListAdapter();
		final String text;
		if (sliceHelper.hasSlicingConfig(characteristic)) {
			final CustomFormat setting = characteristic.getSlicingConfig();
			text = setting.getName();
			statusView.setVisibility(View.VISIBLE);
			final ValidationReport report = setting.createErrorReport();
			sliceHelper.presenter.applyStyleForType(sliceHelper.presenter.typeOf(setting), statusView, report);
		} else {
			text = fragment.resources.getString(R.string.res_slice_setting_unregisterd);
			statusView.setVisibility(View.GONE);
		}
		final Spannable spannable = Spannable.Factory.getInstance().newSpannable(text);
		// The new spannable holds no spans yet, so getSpanFlags returns 0 and the span is attached
		// with default flags.
		spannable.setSpan(underlineSpan, 0, text.length(), spannable.getSpanFlags(underlineSpan));
		stopView.setText(spannable, TextView.BufferType.SPANNABLE);
		fragment.listView.getExpandableListAdapter();
	}
	/**
	 * フック : 構成情報が変化したイベントを処理する
	 */
	@Override
	public final void onBinaryChanged() {
		// Group 0 is closed before the refresh and opened again after it, so the list is shown
		// expanded on the refreshed data; onItemAdded and onItemDeleted use the same sequence.
		descriptorList.collapseGroup(0);
		fragment.refresh();
		descriptorList.expandGroup(0);
	}
	/**
	 * 子ビューにキャラクタリスティックの情報を設定する
	 * @param view 子ビュー
	 * @param adapter 情報源
	 * @param position このセルの親（キャラクタリスティック）
	 */
	public final void bind(final View view, final GattGroupAdapter adapter, final int position) {
		nameView = (TextView) view.findViewById(R.id.name);
		valueView = (TextView) view.findViewById(R.id.value);
		divider = view.findViewById(R.id.button_divider);
		startView = (TextView) view.findViewById(R.id.text_start_on_connect);
		stopView = (TextView) view.findViewById(R.id.text_stop_on_disconnect);
		statusView = (TextView) view.findViewById(R.id.slice_state_text);
		notifyCheck = (CheckBox) view.findViewById(R.id.notify_on_connect_check);
		indicateCheck = (CheckBox) view.findViewById(R.id.indicate_on_connect_check);
		descriptorList = (ConstantDefinitionView) view.findViewById(R.id.ds_descriptors);
		// Kept for the callbacks, which run after bind has returned.
		this.groupIndex = position;
		//****************************************************************
		// キャラクタリスティック
		//****************************************************************
		final UUID uuid = (UUID)adapter.config.getCharaUuids().get(position);
		// The position indexes the configuration's UUID list, so group order follows
		// getCharaUuids. Listeners are cleared before the setChecked calls below, so a recycled
		// check box whose property bit is absent keeps no listener, and setting its state triggers
		// no edit.
		notifyCheck.setOnCheckedChangeListener(null);
		indicateCheck.setOnCheckedChangeListener(null);
		characteristic = adapter.config.get_chara_info(uuid);
		final Map map = adapter.config.getCharaMap();
		// Without a characteristic map, or for a kept characteristic the device no longer lists, no
		// descriptors are looked up and the "undefined" texts are shown.
		final BluetoothGattCharacteristic decoded = map == null ? null : (BluetoothGattCharacteristic) map.get(uuid);
		final BluetoothGattDescriptor nameDescriptor = decoded == null ? null : decoded.getDescriptor(ServiceUuidNames.NAME_DESCRIPTOR_UUID);
		final BluetoothGattDescriptor valueDescriptor = decoded == null ? null : decoded.getDescriptor(ServiceUuidNames.VALUE_DESCRIPTOR_UUID);
		String name = null;
		try {
			// Name descriptor bytes are read as UTF-8. With no bytes, the text separates two
			// cases: a characteristic missing from the device map gets "undefined", and one
			// present without a name descriptor gets "not found".
			name = (nameDescriptor != null) && (nameDescriptor.getValue() != null) ? new String(nameDescriptor.getValue(), "UTF-8") :
					(decoded == null) ? fragment.resources.getString(R.string.mylocale_name_undefined) : fragment.resources.getString(R.string.mylocale_name_not_found);
		} catch (UnsupportedEncodingException e) {
		}
		nameView.setText(name);
		//****************************************************************
		// 値取得のセット
		//****************************************************************
		String value = (valueDescriptor != null) && (valueDescriptor.getValue() != null) ? BinaryCodec.toHexString(valueDescriptor.getValue(), valueDescriptor.getValue().length) :
		(decoded == null) ? fragment.resources.getString(R.string.mylocale_value_undefined) : fragment.resources.getString(R.string.mylocale_value_not_found);
		// Value descriptor bytes are shown as hex over their full length, with the same undefined
		// / not found fallback as the name.
		valueView.setText(value);
		updateSummary();
		final int propertyBinary = characteristic.getProperty();
		// Example: property 0x12 gives 0x12 & 0x4c = 0, so the constant list is hidden. It also
		// gives 0x12 & 0x32 = 0x12, so the text buttons get listeners, notify is shown, indicate
		// is hidden and the divider is shown.
		if ((propertyBinary & 0x4c) > 0) {
			//****************************************************************
			// 書き込み系のプロパティ(0x04, 0x08, 0x40)を持つ場合は定数定義リストを表示する
			//****************************************************************
			descriptorList.setVisibility(View.VISIBLE);
			// The list adapter reports edits back to this holder through the ConfigListListener
			// callbacks; it receives the characteristic's constant data and this group position.
			descriptorList.setAdapter(new ConfigListAdapter(fragment, characteristic.getConstantData(), this, Integer.valueOf(position)));
			// The group adapter handles clicks on the constant list's groups and records their
			// expansion state.
			descriptorList.setOnGroupClickListener(adapter);
			descriptorList.setTag(uuid);
			// Expansion state is kept per characteristic UUID. The first bind stores the list's
			// current states, and later binds restore the stored list, so a recycled row does not
			// carry another characteristic's expansion.
			final List list = (List) adapter.expandedMap.get(uuid.toString());
			if (list == null) {
				adapter.expandedMap.put(uuid.toString(), descriptorList.getExpandedStates());
			} else {
				descriptorList.setExpandedStates(list);
			}
		} else {
			// Without any write bit, the list gets no adapter and no tag.
			descriptorList.setVisibility(View.GONE);
			descriptorList.setAdapter((ExpandableListAdapter) null);
			descriptorList.setTag(null);
		}
		//****************************************************************
		// 読み出し・通知系のプロパティ(0x02, 0x10, 0x20)を持つ場合のボタン処理の登録
		//****************************************************************
		if ((propertyBinary & 0x32) > 0) {
			stopView.setOnClickListener(this);
			startView.setOnClickListener(this);
			// The divider is shown only when at least one of the two check boxes is shown.
			if (((propertyBinary & 0x10) == 0) && ((propertyBinary & 0x20) == 0)) {
				divider.setVisibility(View.GONE);
			} else {
				divider.setVisibility(View.VISIBLE);
			}
			if ((propertyBinary & 0x10) > 0) {
				notifyCheck.setVisibility(View.VISIBLE);
				notifyCheck.setOnCheckedChangeListener(this);
			} else {
				notifyCheck.setVisibility(View.GONE);
			}
			// The check box reflects the stored flag even when it is hidden.
			notifyCheck.setChecked(characteristic.isNotifyOnStart());
			if ((propertyBinary & 0x20) > 0) {
				indicateCheck.setVisibility(View.VISIBLE);
				indicateCheck.setOnCheckedChangeListener(this);
			} else {
				indicateCheck.setVisibility(View.GONE);
			}
			indicateCheck.setChecked(characteristic.isIndicateOnStart());
		} else {
			//****************************************************************
			// 該当するプロパティがない場合はボタンを無効化する
			//****************************************************************
			divider.setVisibility(View.GONE);
			notifyCheck.setVisibility(View.GONE);
			indicateCheck.setVisibility(View.GONE);
			// Without read, notify or indicate bits, the text buttons get no click listener.
			stopView.setOnClickListener(null);
			startView.setOnClickListener(null);
		}
	}
	/**
	 * フック : 構成情報が変化したイベントを処理する
	 */
	@Override
	public final void onItemAdded() {
		descriptorList.collapseGroup(0);
		fragment.refresh();
		descriptorList.expandGroup(0);
	}
	/**
	 * フック : 構成情報が変化したイベントを処理する
	 */
	@Override
	public final void onItemDeleted() {
		descriptorList.collapseGroup(0);
		fragment.refresh();
		descriptorList.expandGroup(0);
	}
	/**
	 * 接続開始時の通知・インディケート設定を更新する
	 */
	@Override
	public final void onCheckedChanged(final CompoundButton checkBox, final boolean value) {
		((GattGroupAdapter) fragment.listView.getExpandableListAdapter()).config.getCharaUuids().get(groupIndex);
		// The check box id decides which start-of-connection flag takes the new state. Any other
		// id changes nothing, but the refresh below still runs.
		switch (checkBox.getId()) {
		case R.id.notify_on_connect_check:
			characteristic.set_notify_on_start(value);
			break;
		case R.id.indicate_on_connect_check:
			characteristic.set_indicate_on_start(value);
			break;
		default:
			break;
		}
		// Closing the group before the refresh and reopening it afterwards draws its child row
		// again, so the row is rebound with the updated flags.
		fragment.listView.collapseGroup(groupIndex);
		fragment.refresh();
		fragment.listView.expandGroup(groupIndex);
	}
	/**
	 * クリックリスナ。押下されたビューのIDによって処理を選ぶ。
	 * @param cellView 押下されたビュー
	 */
	@Override
	public final void onClick(final View cellView) {
		// text_stop_on_disconnect opens the slicing editor for this characteristic and group;
		// text_start_on_connect removes its slicing configuration.
		switch (cellView.getId()) {
		case R.id.text_stop_on_disconnect:
			sliceHelper.editSlicingConfig(characteristic, groupIndex);
			break;
		case R.id.text_start_on_connect:
			characteristic.set_slicing_config(null);
			try {
				// An interruption during the pause skips the collapse and expand, but refresh
				// still runs.
				Thread.sleep(100);
				fragment.listView.collapseGroup(groupIndex);
				fragment.listView.expandGroup(groupIndex);
			} catch (Exception ex) {
			}
			fragment.refresh();
			break;
		default:
			break;
		}
	}
}
