/*
 * Keeps, for one Bluetooth device and GATT service, saved settings for how each characteristic is
 * handled: whether it is enabled, the constant and variable values that can be written, and the
 * slicing format applied to notified or indicated data. Entries live in chara_infos keyed by
 * characteristic UUID. chara_uuids mirrors that map's sorted key order so list positions line up
 * with it, and chara_map holds the live characteristics once loadCharacteristics has queried the
 * discovery service. Serialization stores only the device address and the entries; readObject
 * rebuilds the device and the order list, and each entry looks up its slicing format again by id.
 * Older Z3GattConfig objects are converted entry by entry, and createErrorReport checks the
 * entries to produce UI messages.
 */
package jp.co.quaralia.z3android.configuration;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;

import jp.co.quaralia.z3android.Z3GattConfig;
import jp.co.quaralia.bluetooth.ApplicationBug;
import jp.co.quaralia.bluetooth.DeviceEnvironment;
import jp.co.quaralia.bluetooth.R;
import jp.co.quaralia.bluetooth.WellPreparedGatt;
import jp.co.quaralia.z3dv.widget.CustomFormatPicker;

/**
 * The device and the live characteristic map are transient, so after deserialization only
 * loadCharacteristics restores chara_map.
 */
public class ZGattConfig_V2 extends ZConfig implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String TAG = "Z:CONF:ZGattConfig_V2";
	/**
	 * Holds one shared "special new" configuration per device and service, keyed by the string
	 * from buildKey and created on first request; nothing here removes entries.
	 */
	private static Map special_new_configs = new TreeMap();
	private UUID service_uuid = null;
	/**
	 * Rebuilt from device_address on deserialization because BluetoothDevice is not written out.
	 */
	private transient BluetoothDevice device = null;
	private String device_address = null;
	/**
	 * Refilled from the chara_infos keys after every change to the entries, so index i names the
	 * i-th UUID in sorted order; get_chara_by_index relies on this.
	 */
	private transient List chara_uuids = new ArrayList();
	private transient SortedMap chara_map = null; // built in loadCharacteristics()
	/**
	 * A TreeMap, so iteration over the entries, and hence chara_uuids, follows UUID order.
	 */
	private Map chara_infos = new TreeMap();
	
	/**
	 * Starts with no entries; they appear when loadCharacteristics or copyCharaInfos fills
	 * chara_infos. target_device must be non-null because its address is read here.
	 */
	public ZGattConfig_V2(BluetoothDevice target_device, UUID target_service_uuid) {
		this.service_uuid = target_service_uuid;
		this.device = target_device;
		this.device_address = this.device.getAddress();
		this.chara_infos.clear();
		this.chara_uuids.clear();

	}

	/**
	 * Lets ZConfig copy the base fields, then turns each old entry into a new chara_info_t under
	 * the same UUID; the old config must return a non-null device.
	 */
	public ZGattConfig_V2(Z3GattConfig previous_version_config) {
		super(previous_version_config);
		device = previous_version_config.getDevice();
		device_address = this.device.getAddress();
		service_uuid = previous_version_config.getServiceUuid();
		this.chara_infos.clear();		
		for (Iterator iterator = ((Map) (previous_version_config
				.getCharaInfos())).keySet().iterator(); iterator.hasNext();) {
			UUID chara_id = (UUID) iterator.next();
			Z3GattConfig.chara_info_t src_inf = (Z3GattConfig.chara_info_t) previous_version_config
					.getCharaInfos().get(chara_id);
			ZGattConfig_V2.chara_info_t charaAndCfg = new ZGattConfig_V2.chara_info_t();
			charaAndCfg.convert_from(src_inf);
			chara_infos.put(chara_id, charaAndCfg);
		}
		this.chara_uuids.clear();
		// The empty loop body is deliberate: the update clause appends each key, rebuilding the
		// order list from the converted entries.
		for (Iterator iterator_order = chara_infos.keySet().iterator(); iterator_order
				.hasNext(); chara_uuids.add(iterator_order.next()))
			;
	}

	/**
	 * Returns the same object on repeated calls for one device and service; the first call creates
	 * it and names it from a string resource. getName also calls this, so asking for a name can
	 * create the entry.
	 */
	public static final ZGattConfig_V2 getOrCreateSpecialConfig(
			BluetoothDevice target_device, UUID service_uuid) {
		ZGattConfig_V2 result = (ZGattConfig_V2) special_new_configs.get(buildKey(target_device, service_uuid));
		if (result == null) {
			result = new ZGattConfig_V2(target_device, service_uuid);
			result.set_name(DeviceEnvironment.getResources().getString(R.string.Special_new_GATTCONFIG));
			special_new_configs.put(buildKey(target_device, service_uuid), result);
		}
		return result;
	}

	/**
	 * Produces the service UUID text, an "@", then the device address; getTypeName uses the same
	 * key, so two configs for the same pair share a type name.
	 */
	private static String buildKey(BluetoothDevice target_device,
			UUID service_uuid) {
		return (new StringBuilder(String.valueOf(service_uuid.toString())))
				.append("@").append(target_device.getAddress()).toString();
	}

	/**
	 * Accepts either format read from storage: an old object is converted, a current one is
	 * returned unchanged, and anything else raises ApplicationBug.
	 */
	public static ZGattConfig_V2 convert_if_old_data_detected( Object previous_version_obj) {
		if (previous_version_obj instanceof Z3GattConfig){
			return new ZGattConfig_V2((Z3GattConfig) previous_version_obj);
		}else if(previous_version_obj instanceof ZGattConfig_V2) {
			return (ZGattConfig_V2) previous_version_obj;
		} else {
			throw new ApplicationBug("コンバート元に互換性がない");
		}
	}

	/**
	 * Restores transient state: the device from the stored address through the default adapter,
	 * and the order list from the entries. chara_map stays null until loadCharacteristics runs, so
	 * get_chara_by_index and the report filter cannot use it yet.
	 */
	private void readObject(ObjectInputStream stream) throws IOException,
			ClassNotFoundException {
		stream.defaultReadObject();
		DeviceEnvironment.getInstance();
		device = DeviceEnvironment.getDefaultBluetoothAdapter().getRemoteDevice(device_address);
		// A stream without the entry map leaves it null; an empty TreeMap keeps every later
		// iteration working.
		if (chara_infos == null) {
			chara_infos = new TreeMap();
		}
		chara_uuids = new ArrayList();
		Iterator iterator = chara_infos.keySet().iterator();
		while (iterator.hasNext()) {
			UUID chara_id = (UUID) iterator.next();
			chara_uuids.add(chara_id);
		}

	}

	private void writeObject(ObjectOutputStream stream) throws IOException {
		stream.defaultWriteObject();
	}

	/**
	 * Returns null before the first loadCharacteristics call, and afterwards only the
	 * characteristics the service reported.
	 */
	public final Map getCharaMap() {
		return chara_map;

	}

	/**
	 * Merges entries from source into this config. With clear_existing_data false, UUIDs present
	 * only here remain, and an existing entry object is updated in place rather than replaced, so
	 * callers holding it see the new values. The order list is rebuilt at the end.
	 */
	public final void copyCharaInfos(ZGattConfig_V2 source,
			boolean clear_existing_data) {
		Iterator iterator;
		if (clear_existing_data)
			chara_infos.clear();
		iterator = source.chara_infos.keySet().iterator();
		while (iterator.hasNext()) {
			UUID chara_id = (UUID) iterator.next();
			ZGattConfig_V2.chara_info_t src_inf = (ZGattConfig_V2.chara_info_t) source.chara_infos
					.get(chara_id);
			ZGattConfig_V2.chara_info_t dst_inf = (ZGattConfig_V2.chara_info_t) chara_infos
					.get(chara_id);
			if (dst_inf == null)
				dst_inf = new ZGattConfig_V2.chara_info_t();
			dst_inf.copy_from(src_inf);
			chara_infos.put(chara_id, dst_inf);
		}

		chara_uuids.clear();
		iterator = chara_infos.keySet().iterator();
		while (iterator.hasNext()) {
			UUID chara_id = (UUID) iterator.next();
			chara_uuids.add(chara_id);
		}

	}

	public final Map getCharaInfos() {
		return chara_infos;
	}

	/**
	 * Starts from the same device and service, then copy_config replaces the address, device,
	 * service and every entry with this config's.
	 */
	@Override
	public final ZConfig copy() {
		ZGattConfig_V2 dup = new ZGattConfig_V2(device, service_uuid);
		dup.copy_config(this);
		// The copy takes a name from a resource and is marked invalid.
		dup.set_name(DeviceEnvironment.getResources().getString(R.string.Regualt_New_copy_postfix));
		dup.markInvalid();
		return dup;
	}

	/**
	 * configBase must be a ZGattConfig_V2, or the cast throws ClassCastException; existing entries
	 * are cleared before copying.
	 */
	@Override
	public void copy_config(ZConfig configBase) {
		ZGattConfig_V2 source = (ZGattConfig_V2) configBase;
		device_address = source.device_address;
		device = source.device;
		service_uuid = source.service_uuid;
		copyCharaInfos(source, true);
	}

	@Override
	public final boolean isValid() {
		return false;
	}

	@Override
	public final String getTypeName() {
		return buildKey(device, service_uuid);
	}

	@Override
	public final ZConfig duplicate() {
		return CustomFormat.getDefault();
	}

	/**
	 * Drops every reference to target_config's id. For example, an entry whose slicing_config_id
	 * is 7, checked against a config with id 7, becomes -2 with no format, and the method returns
	 * true.
	 */
	@Override
	public boolean foreign_key_check(ZConfig target_config) {
		boolean modified = false;
		Iterator iterator = chara_infos.keySet().iterator();
		while (iterator.hasNext()) {
			UUID chara_id = (UUID) iterator.next();
			ZGattConfig_V2.chara_info_t chara_inf = (ZGattConfig_V2.chara_info_t) chara_infos
					.get(chara_id);
			if (chara_inf.slicing_config_id != target_config.getId())
				continue;
			chara_inf.slicing_config_id = -2L;
			chara_inf.slicing_config = null;
			modified = true;
		}

		return modified;
	}

	/**
	 * Looks up each entry's slicing format again against the given stocker. Every entry is visited
	 * even after one reports a change, so all transient formats are refreshed; returns true if any
	 * entry had to drop its reference.
	 */
	@Override
	public boolean foreign_key_check(ZConfigStocker custom_format_stocker) {
		boolean modified = false;
		for (Iterator iterator = chara_infos.keySet().iterator(); iterator
				.hasNext();) {
			UUID chara_uuid = (UUID) iterator.next();
			ZGattConfig_V2.chara_info_t chara_info = (ZGattConfig_V2.chara_info_t) chara_infos
					.get(chara_uuid);
			if (chara_info.had_violation_(custom_format_stocker))
				modified = true;
		}

		return modified;
	}

    /**
     * Makes two passes over the entries: the first decides whether anything beyond the defaults is
     * set, and the second collects messages per characteristic UUID.
     */
    @Override
    public final ValidationReport createErrorReport() {
    	// 単純な設定ならエラー報告は不要(null)
    	boolean issimple=true;    	
		for (Iterator iterator = chara_infos.keySet().iterator(); iterator
				.hasNext();) {
			UUID chara_id = (UUID) iterator.next();
			ZGattConfig_V2.chara_info_t chara_info = (ZGattConfig_V2.chara_info_t) chara_infos
					.get(chara_id);
    		// A disabled entry, or any entry with a nonzero property mask, ends the first pass and
    		// makes the report non-null.
    		if(!chara_info.enable){
    			issimple=false;break;
    		}
    		if((chara_info.property) != 0 ){
    			issimple=false;break;
    		}
    		//1.Constant/Variableは無記名のみ指定可
    		if( (chara_info.property & (BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE|BluetoothGattCharacteristic.PROPERTY_WRITE|BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE)) > 0){
    			if(!chara_info.constant_data.isEmpty()){
	    			issimple=false;break;	    				
	    		}
    			if(!chara_info.variable_data.isDefault()){
	    			issimple=false;break;	    				
	    		}
    		}
    		//1.Slicingは無記名のみ指定可、かつON_START系はOFF(N/D,I/D)のみ
    		if( (chara_info.property & (BluetoothGattCharacteristic.PROPERTY_READ|BluetoothGattCharacteristic.PROPERTY_NOTIFY|BluetoothGattCharacteristic.PROPERTY_INDICATE)) > 0){
    			if(chara_info.getSlicingConfigId() >= 0L){
	    			issimple=false;break;	    				
	    		}	    				
	    		if(chara_info.notify_on_start){
	    			issimple=false;break;	    				
	    		}
	    		if(chara_info.indicate_on_start){
	    			issimple=false;break;	    				
	    		}
			}
		}
		// Stays null when every entry passed the first pass, so callers get null rather than an
		// empty report.
		UuidValidationReport result = null;
		if(!issimple) {
			result= new UuidValidationReport();
			
			for (Iterator iterator = chara_infos.keySet().iterator(); iterator.hasNext();) {
				UUID chara_id = (UUID) iterator.next();
				ZGattConfig_V2.chara_info_t chara_info = (ZGattConfig_V2.chara_info_t) chara_infos.get(chara_id);
					{ //Notify/Indicate                		
						// Only entries that notify or indicate are checked for a slicing format,
						// and only when one is assigned (id zero or more). A null sub-report is
						// recorded as an empty format, and a non-empty one as a format with
						// errors.
						if ( (chara_info.property &(BluetoothGattCharacteristic.PROPERTY_READ|BluetoothGattCharacteristic.PROPERTY_NOTIFY|BluetoothGattCharacteristic.PROPERTY_INDICATE) ) > 0
								&& (chara_info.property &(BluetoothGattCharacteristic.PROPERTY_NOTIFY|BluetoothGattCharacteristic.PROPERTY_INDICATE) ) > 0){
							//SlicingConfig設定済み
							if(chara_info.getSlicingConfigId() >= 0L){
								if(chara_info.getSlicingConfig().createErrorReport()== null){
									//SlicingConfig中身もエラー報告必要
									result.addUuidMessage(chara_id,ERROR_CATEGORY_SLICING_CONFIG_EMPTY,R.string.main_msg_slicing_is_empty);										
								} else 	if(chara_info.getSlicingConfig().createErrorReport().size()!= 0){
									//SlicingConfig中身もエラー報告必要
									result.addUuidMessage(chara_id,ERROR_CATEGORY_SLICING_CONFIG_ERROR,R.string.main_msg_slicing_has_error);										
								}									
							}
						}	
					}					
					//Constant/Variable 空欄チェック
					if ( (chara_info.property &(BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE|BluetoothGattCharacteristic.PROPERTY_WRITE|BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) ) > 0){
						{//Constant単入力チェック  
							int idx =0; 
							// idx counts rows from zero and is appended to the category after a
							// colon, so an empty label on the third binary row is filed as
							// "ERROR_CATEGORY_SEND_BINARY_LABEL_EMPTY_:2". Binary rows check
							// bin_data, and string rows check str_data.
							for (Iterator const_iterator = chara_info.constant_data.getConstantDefs().iterator(); const_iterator.hasNext(); idx++) {
								ConstantValueDefs.constant_def_t row = (ConstantValueDefs.constant_def_t) const_iterator.next();
								if(row.binary){
									if("".equals(row.label)){
										result.addUuidMessage(chara_id,ERROR_CATEGORY_SEND_BINARY_LABEL_EMPTY+":"+idx,R.string.main_msg_constant_b_label_is_empty);												
									}
									if("".equals(row.bin_data)){
										result.addUuidMessage(chara_id,ERROR_CATEGORY_SEND_BINARY_DATA_EMPTY+":"+idx,R.string.main_msg_constant_b_data_is_empty);																			
									}
								}else{
									if("".equals(row.label)){
										result.addUuidMessage(chara_id,ERROR_CATEGORY_SEND_STRING_LABEL_EMPTY+":"+idx,R.string.main_msg_constant_s_label_is_empty);												
									}
									if("".equals(row.str_data)){
										result.addUuidMessage(chara_id,ERROR_CATEGORY_SEND_STRING_DATA_EMPTY+":"+idx,R.string.main_msg_constant_s_data_is_empty);																			
									}
									
								}
							}
						}
						{ //Variable単入力チェック
							int idx=0;
							// Variable rows need only a label; their category gets the row index
							// suffix the same way.
							for (Iterator var_iterator = chara_info.variable_data.getVariableDefs().iterator(); var_iterator.hasNext(); idx++) {
								VariableValueDefs.variable_def_t row = (VariableValueDefs.variable_def_t) var_iterator.next();
								if("".equals(row.label)){
									result.addUuidMessage(chara_id,ERROR_CATEGORY_VARIABLE_VALUE_LABEL_EMPTY+":"+idx,R.string.main_msg_variable_value_label_is_empty);																											
								}
							}												
						}
					}
			}
			// After loadCharacteristics, the report's applyFilter receives the UUIDs the device
			// offers; before that no filter is applied.
			if(chara_map != null){
				result.applyFilter(chara_map.keySet());
			}
		}
		return result;
	}
    
    /**
     * Maps a position in the sorted order list to the live characteristic. Returns null when that
     * UUID is not in chara_map, and throws if chara_map has not been loaded yet.
     */
    public BluetoothGattCharacteristic get_chara_by_index(int target_index) {
        return (BluetoothGattCharacteristic) chara_map.get(chara_uuids.get(target_index));
    }

    public ZGattConfig_V2.chara_info_t get_chara_info(UUID chara_id) {
		return (ZGattConfig_V2.chara_info_t) chara_infos.get(chara_id);
	}

	/**
	 * Builds a debug text: a header with id, name and entry count, then one "CHARA:" line per UUID
	 * followed by that entry's own description.
	 */
	@Override
	public final String describe() {
		String ret_str = (new StringBuilder("(ID:")).append(getId())
				.append(", NAME:").append(getName()).append("\n\t")
				.append("CHARA-SIZE:").append(chara_infos.size())
				.toString();
		for (Iterator iterator = chara_infos.keySet().iterator(); iterator
				.hasNext();) {
			UUID chara_id = (UUID) iterator.next();
			ZGattConfig_V2.chara_info_t chara_inf = (ZGattConfig_V2.chara_info_t) chara_infos
					.get(chara_id);
			ret_str = (new StringBuilder(
					ret_str + "\n\t" + "CHARA:" + chara_id.toString()))
					.append(chara_inf.describe()).toString();
		}

		return ret_str;
	}

	public final UUID getServiceUuid() {
		return service_uuid;
	}

	public final BluetoothDevice getDevice() {
		return device;
	}

	/**
	 * Reads the service's characteristics from the discovery service and merges them into the
	 * entries; nothing changes when the service reports no list.
	 */
	public final void loadCharacteristics() throws WellPreparedGatt.ZGattError {
		BluetoothGattService bt_service = DeviceEnvironment.getInstance().getDiscoveryService()
				.getGattService(device, service_uuid);
		List characteristics= bt_service.getCharacteristics();
		
		
		if (characteristics != null) {
			Iterator iterator_src;
			UUID chara_id;
			if (chara_map == null) {
				chara_map = new TreeMap();
			}
			// Clearing rebuilds the map from scratch, so characteristics missing since the last
			// load drop out of it; their entries stay in chara_infos.
			chara_map.clear();
			for (iterator_src = characteristics.iterator(); iterator_src
					.hasNext();) {
				BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) iterator_src
						.next();
				// Null characteristics are skipped; if two share a UUID, the later one replaces
				// the earlier in the map.
				if (characteristic != null)
					chara_map.put(characteristic.getUuid(), characteristic);
			}

			for (iterator_src = chara_map.keySet().iterator(); iterator_src
					.hasNext();) {
				chara_id = (UUID) iterator_src.next();
				BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) chara_map
						.get(chara_id);
				ZGattConfig_V2.chara_info_t chara_inf = (ZGattConfig_V2.chara_info_t) chara_infos
						.get(chara_id);
				// Existing settings are kept and only the property mask is refreshed from the
				// device, so a changed mask changes which checks createErrorReport runs.
				if (chara_inf == null)
					chara_inf = new ZGattConfig_V2.chara_info_t();
				chara_inf.property = characteristic.getProperties();
				chara_infos.put(chara_id, chara_inf);
				// 0x4c is the union of the write, write-without-response and signed-write property
				// bits. Writable entries get empty constant and variable definitions so later code
				// can read them without null checks.
				if ((characteristic.getProperties() & 0x4c) > 0) {
					if (chara_inf.getConstantData() == null)
						chara_inf.constant_data = new ConstantValueDefs();
					if (chara_inf.getVariableData() == null)
						chara_inf.variable_data = new VariableValueDefs();
				}
				if ((characteristic.getProperties() & 0x32) > 0) {
					if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
					}
					if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
					}
				}
			}

			// Rebuilt after the merge because new UUIDs may have been added to chara_infos.
			chara_uuids.clear();
			for (Iterator iterator_order = chara_infos.keySet().iterator(); iterator_order
					.hasNext(); chara_uuids.add(iterator_order.next()))
				;
		}
	}

	public final List getCharaUuids() {
		return chara_uuids;
	}

	/**
	 * Duplicates the device, service and every entry; unlike copy, it keeps whatever name and
	 * validity the constructor gives.
	 */
	@Override
	public final ZConfig cloneEmpty() {
		ZGattConfig_V2 clon = new ZGattConfig_V2(device, service_uuid);
		clon.copy_config(this);
		return clon;
	}

	/**
	 * Compares only the entry maps, through chara_info_t.equals; device and service are not
	 * compared, and configbase must be a ZGattConfig_V2.
	 */
	@Override
	public boolean same_contents(ZConfig configbase) {
		ZGattConfig_V2 config = (ZGattConfig_V2) configbase;
		return chara_infos.equals(config.chara_infos);
	}

	/**
	 * Returns the resource string when this equals the shared special config for the same device
	 * and service; otherwise returns the stored name.
	 */
	@Override
	public final String getName() {
		ZGattConfig_V2 spc = ZGattConfig_V2
				.getOrCreateSpecialConfig(device, service_uuid);
		if (equals(spc)) {
			DeviceEnvironment.getInstance();
			return DeviceEnvironment.getContext().getResources()
					.getString(R.string.Special_new_GATTCONFIG);
		} else
			return super.getName();

	}

	/**
	 * Settings for one characteristic. It is serialized with its slicing format id only, and the
	 * format object is looked up again when it is read.
	 */
	public static class chara_info_t implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Android property bit mask copied from the characteristic; it decides which write checks
		 * and slicing checks apply.
		 */
		int property;
		boolean enable;
		ConstantValueDefs constant_data;
		VariableValueDefs variable_data;
		transient CustomFormat slicing_config; // 通信記法　
		/**
		 * -2 means no format is assigned; createErrorReport treats any value of zero or more as
		 * assigned.
		 */
		long slicing_config_id;// 通信記法　
		private boolean ignore_gatt_format; // 下位形式置き換えを無視する False: 無視しない True:無視する
		boolean notify_on_start; // 接続開始（通知有効化時）に　Notifyを実行
		boolean indicate_on_start; // 接続開始（通知有効化時）に　Indicateを実行

		/**
		 * Restores the transient slicing_config right after reading, using the default custom
		 * format stocker from ConfigStore.
		 */
		private void readObject(ObjectInputStream stream) throws IOException,
				ClassNotFoundException {
			stream.defaultReadObject();
			had_violation_(null);
		}

		/**
		 * Finds the format for slicing_config_id in this order: the given stocker (or the default
		 * one when null), then CustomFormatPicker.formats, then the ConfigStore scratch config if
		 * its id matches. A found format is stored and false is returned; when none matches, the
		 * id is reset to -2 and true is returned.
		 */
		final boolean had_violation_(ZConfigStocker format_stocker) {
			DeviceEnvironment.getInstance();
			Context context = DeviceEnvironment.getContext();
			ConfigStore config_store = ConfigStore.getInstance(context
					.getApplicationContext());
			ZConfigStocker local_stocker = null;
			if (format_stocker == null) {
				local_stocker = config_store
						.getStocker(CustomFormat.getDefault());
			} else {
				local_stocker = format_stocker;
			}
			int index = local_stocker.search_by_id(slicing_config_id);
			if (index >= 0) {
				slicing_config = (CustomFormat) local_stocker.get(index);
			} else {
				index = CustomFormatPicker.indexOfFormatId(slicing_config_id);
				if (index >= 0) {
					slicing_config = (CustomFormat) CustomFormatPicker.formats
							.get(index);
				} else {
					if (config_store.loadScratchConfig(
							CustomFormat.getDefault()).getId() != slicing_config_id) {
						slicing_config_id = -2L;
						slicing_config = null;
						return true;
					}
					slicing_config = (CustomFormat) config_store
							.loadScratchConfig(CustomFormat.getDefault());
				}
			}

			return false;
		}

		/**
		 * Lists the write-side definition counts when any write bit (0x4c) is set, and the
		 * read-side settings when any read, notify or indicate bit (0x32) is set; an entry with
		 * neither yields an empty string.
		 */
		public final String describe() {
			String ret_str = "";
			if ((property & 0x4c) > 0) {
				ret_str = (new StringBuilder(String.valueOf(ret_str)))
						.append("\n\t").append("WRITABLE::").toString();
				if (constant_data == null) {
					ret_str = (new StringBuilder(String.valueOf(ret_str)))
							.append("\n\t\t").append("constant_data is null")
							.toString();
				} else {
					ret_str = (new StringBuilder(String.valueOf(ret_str)))
							.append("\n\t\t")
							.append("constant_data size = ")
							.append(constant_data.getConstantDefs().size())
							.toString();
				}
				if (variable_data == null) {
					ret_str = (new StringBuilder(String.valueOf(ret_str)))
							.append("\n\t\t").append("variable_data is null")
							.toString();
				} else {
					ret_str = (new StringBuilder(String.valueOf(ret_str)))
							.append("\n\t\t")
							.append("variable_data size = ")
							.append(variable_data.getVariableDefs().size())
							.toString();
				}
			}
			if ((property & 0x32) > 0) {
				ret_str = (new StringBuilder(String.valueOf(ret_str)))
						.append("\n\t").append("READABLE::").toString();
				ret_str = (new StringBuilder(String.valueOf(ret_str)))
						.append("\n\t\t")
						.append("slicing_config_id = ")
						.append(slicing_config_id).append(", ")
						.append("ignore_format = ").append(ignore_gatt_format)
						.append(", ").append("notify_on_start = ")
						.append(notify_on_start).append(", ")
						.append("indicate_on_start = ")
						.append(indicate_on_start).toString();
			}
			return ret_str;
		}

		/**
		 * Defaults: enabled, no property bits, no definitions and no slicing format (id -2).
		 */
		chara_info_t() {
			property = 0;
			enable = true;
			constant_data = null;
			variable_data = null;
			slicing_config = null;
			slicing_config_id = -2L;
			ignore_gatt_format = false;
			notify_on_start = false;
			indicate_on_start = false;
		}

		public final int getProperty() {
			return property;
		}

		public final ConstantValueDefs getConstantData() {
			return constant_data;
		}

		public void convert_from(Z3GattConfig.chara_info_t src_inf) {
			enable = src_inf.isEnable();
			property = src_inf.getProperty();
			// A writable entry gets empty constant definitions, as loadCharacteristics gives it, so
			// createErrorReport can read them before the characteristics are loaded.
			if (src_inf.getConstantData() != null) {
				constant_data = new ConstantValueDefs(
						src_inf.getConstantData());
			} else if ((property & 0x4c) > 0) {
				constant_data = new ConstantValueDefs();
			} else {
				constant_data = null;
			}
			// The old entry's variable definitions are not carried over; every converted entry
			// starts with an empty set. A slicing format is copied through CustomFormat's
			// constructor and keeps the old id.
			variable_data = new VariableValueDefs();
			if (src_inf.getSlicingConfig() != null) {
				slicing_config = new CustomFormat(
						src_inf.getSlicingConfig());
				slicing_config_id = src_inf.getSlicingConfigId();
			} else {
				slicing_config = null;
				slicing_config_id = -2L;
			}
			ignore_gatt_format = src_inf.isIgnoreGattFormat();
			notify_on_start = src_inf.isNotifyOnStart();
			indicate_on_start = src_inf.isIndicateOnStart();
		}

		/**
		 * Definitions are copied with copy_defs into this entry's own objects, which are reused
		 * when already present.
		 */
		public void copy_from(ZGattConfig_V2.chara_info_t src_inf) {
			enable = src_inf.enable;
			property = src_inf.property;
			if (src_inf.constant_data != null) {
				if (constant_data == null)
					constant_data = new ConstantValueDefs();
				constant_data.copy_defs(src_inf.constant_data);
			} else {
				constant_data = null;
			}
			if (src_inf.variable_data != null) {
				if (variable_data == null)
					variable_data = new VariableValueDefs();
				variable_data.copy_defs(src_inf.variable_data);
			} else {
				variable_data = null;
			}
			// The slicing format object is shared with the source, while the id is copied by
			// value.
			slicing_config = src_inf.slicing_config;
			slicing_config_id = src_inf.slicing_config_id;
			ignore_gatt_format = src_inf.ignore_gatt_format;
			notify_on_start = src_inf.notify_on_start;
			indicate_on_start = src_inf.indicate_on_start;
		}

		public final VariableValueDefs getVariableData() {
			return variable_data;
		}

		public final CustomFormat getSlicingConfig() {
			return slicing_config;
		}

		public final long getSlicingConfigId() {
			return slicing_config_id;
		}

		public final boolean isNotifyOnStart() {
			return notify_on_start;
		}

		public final boolean isIndicateOnStart() {
			return indicate_on_start;
		}

		public void set_enable(boolean target_enable) {
			enable = target_enable;
		}

		/**
		 * Keeps the object and its id in step: null clears the object and sets the id to -2.
		 */
		public void set_slicing_config(CustomFormat target_config) { // 通信記法　

			if (target_config == null) {
				slicing_config = null;
				slicing_config_id = -2L;
			} else {
				slicing_config = target_config;
				slicing_config_id = target_config.getId();
			}
		}

		public void set_notify_on_start(boolean target_onoff) { // 接続開始（通知有効化時）に　Notifyを実行
			notify_on_start = target_onoff;
		}

		public void set_indicate_on_start(boolean target_onoff) { // 接続開始（通知有効化時）に　Indicateを実行
			indicate_on_start = target_onoff;
		}

		/**
		 * Compares every stored field except the transient slicing_config and uses its id instead,
		 * so two entries pointing at the same format id are equal even before their formats are
		 * looked up. Null definitions equal only null definitions.
		 */
		@Override
		public boolean equals(Object comparanda) {
			{
				if (this == comparanda)
					return true;
				if (comparanda == null)
					return false;
				if (!(comparanda instanceof chara_info_t))
					return false;
				ZGattConfig_V2.chara_info_t chara_info = (ZGattConfig_V2.chara_info_t) comparanda;
				if (chara_info.enable != enable)
					return false;
				if (constant_data != null) {
					if (!constant_data.equals(chara_info.constant_data)) {
						return false;
					}
				} else if (chara_info.constant_data != null) {
					return false;
				}
				if (variable_data != null) {
					if (!variable_data.equals(chara_info.variable_data)) {
						return false;
					}
				} else if (chara_info.variable_data != null) {
					return false;
				}
				if (chara_info.property != property) {
					return false;
				}
				if (chara_info.slicing_config_id != slicing_config_id) {
					return false;
				}
				if (chara_info.ignore_gatt_format != ignore_gatt_format) {
					return false;
				}
				if (chara_info.notify_on_start != notify_on_start) {
					return false;
				}

				if (chara_info.indicate_on_start != indicate_on_start) {
					return false;
				}
				return true;
			}
		}

	}

	/**
	 * Message category keys for createErrorReport; the keys ending in "_" are followed by ":" and
	 * a row index.
	 */
	private static final String ERROR_CATEGORY_SLICING_CONFIG_ERROR = "ERROR_CATEGORY_SLICING_CONFIG_ERROR";
	private static final String ERROR_CATEGORY_SLICING_CONFIG_EMPTY = "ERROR_CATEGORY_SLICING_CONFIG_EMPTY";
	private static final String ERROR_CATEGORY_VARIABLE_VALUE_LABEL_EMPTY = "ERROR_CATEGORY_VARIABLE_VALUE_LABEL_EMPTY_";	
	private static final String ERROR_CATEGORY_SEND_BINARY_DATA_EMPTY = "ERROR_CATEGORY_SEND_BINARY_DATA_EMPTY_";	
	private static final String ERROR_CATEGORY_SEND_BINARY_LABEL_EMPTY = "ERROR_CATEGORY_SEND_BINARY_LABEL_EMPTY_";	
	private static final String ERROR_CATEGORY_SEND_STRING_DATA_EMPTY = "ERROR_CATEGORY_SEND_STRING_DATA_EMPTY_";	
	private static final String ERROR_CATEGORY_SEND_STRING_LABEL_EMPTY = "ERROR_CATEGORY_SEND_STRING_LABEL_EMPTY_";

}
