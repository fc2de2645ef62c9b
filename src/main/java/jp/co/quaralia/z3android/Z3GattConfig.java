/*
 * Holds the configuration for one GATT service on one Bluetooth device, with a chara_info_t per
 * characteristic UUID that records enable state, property bits, constant data, a slicing config
 * reference and start-time notify and indicate choices. Only the device address, service UUID and
 * chara_infos are serialized. readObject rebuilds the BluetoothDevice from the default adapter and
 * rebuilds chara_uuids from the map keys, and each chara_info_t re-links its slicing config
 * through ConfigStocker. getOrCreate caches one placeholder per service@address key, and get_name
 * compares against that placeholder to pick the new-entry label. The foreign_key_check overloads
 * reset dangling slicing references to the -2 marker.
 */
package jp.co.quaralia.z3android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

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

import jp.co.quaralia.bluetooth.DeviceEnvironment;

public class Z3GattConfig extends Z3Config implements Serializable {
	private static final String TAG = "Z3:Z3GattConfig";

	private static final long serialVersionUID = 1L;

	/**
	 * Static cache of placeholder configs keyed by buildKey strings; as a static field it is never
	 * serialized and lasts for the process.
	 */
	private static Map special_new_configs = new TreeMap();

	private transient BluetoothDevice device = null;
	private String device_address = null;
	private UUID service_uuid = null;
	/**
	 * Index order for get_chara_by_index, always rebuilt from chara_infos keys, so it follows the
	 * TreeMap's ascending UUID order.
	 */
	private transient List chara_uuids = new ArrayList();
	private transient SortedMap chara_map = null;
	private Map chara_infos = new TreeMap();

	/**
	 * Private, so instances come only from getOrCreate; d must be non-null because its address is
	 * read at once.
	 */
	private Z3GattConfig(BluetoothDevice d, UUID s_uuid){
		this.device = d;
		this.device_address = device.getAddress();
		this.service_uuid = s_uuid;
		this.chara_infos.clear();
		chara_uuids.clear();
	}

	/**
	 * Produces the service UUID string, '@', then the device address, so the same service on two
	 * devices gives two keys.
	 */
	private static String buildKey(BluetoothDevice device, UUID service_uuid){
		return service_uuid.toString()+"@"+device.getAddress();
	}

	/**
	 *
	 *　書き込み・読み込み用メソッド
	 *
	 */
	private void readObject(ObjectInputStream in)
	throws IOException,ClassNotFoundException{
		// Restores device_address, service_uuid and chara_infos; the transient fields are filled
		// in by the steps below.
		in.defaultReadObject();
		DeviceEnvironment.getInstance();
		BluetoothAdapter defaultBluetoothAdapter = DeviceEnvironment.getDefaultBluetoothAdapter();
		// The transient device is looked up again by its stored address, so the default adapter
		// must be available when configs are read.
		this.device = defaultBluetoothAdapter.getRemoteDevice(this.device_address);
		// A stream holding a null map would otherwise leave every later lookup failing.
		if(this.chara_infos == null){
			this.chara_infos = new TreeMap();
		}
		// Field initializers do not run during deserialization, so this transient list would be
		// null without this rebuild.
		this.chara_uuids = new ArrayList();
		for(Iterator i =this.chara_infos.keySet().iterator();i.hasNext();){
			this.chara_uuids.add(i.next());
		}
	}

	/**
	 * Writes only non-transient fields; chara_map is not written and stays unset after reading.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}

	/**
	 *
	 * デバイスとサービスUUIDから一意のキーを生成して返す。
	 * @return
	 */
	@Override
	public final String get_key(){
		// Relies on device being non-null, which readObject guarantees by looking it up again.
		return buildKey(this.device,this.service_uuid);
	}

	/**
	 * Casting means a non-GATT Z3Config throws ClassCastException. Entries for UUIDs already
	 * present are updated in place, new UUIDs get fresh chara_info_t objects, and entries found
	 * only in this config are kept rather than removed.
	 */
	@Override
	public void copy_config(Z3Config cfg){
		//GatConfigは互換性のあるconfig同士でコピーする。
		Z3GattConfig gatt_cfg = (Z3GattConfig)cfg;

		device_address = gatt_cfg.device_address;
		device = gatt_cfg.device;
		service_uuid = gatt_cfg.service_uuid;

		UUID u;

		for(Iterator i = gatt_cfg.chara_infos.keySet().iterator();i.hasNext();){
			u = (UUID)i.next();
			chara_info_t old_info = (chara_info_t)gatt_cfg.chara_infos.get(u);
			Object obj = chara_infos.get(u);
			chara_info_t new_info = null;
			if(obj == null){
				//新規UUIDだった場合のみ追加処理
				new_info = new chara_info_t();
			}else{
				new_info = (chara_info_t)obj;
			}
			new_info.copy_from(old_info);
			chara_infos.put(u,new_info);
		}

		// The index list is rebuilt from the merged keys so get_chara_by_index sees every UUID.
		chara_uuids.clear();
		for(Iterator i =this.chara_infos.keySet().iterator();i.hasNext();){
			this.chara_uuids.add(i.next());
		}
	}

	@Override
	public final String get_name(){
		// getOrCreate adds a placeholder to the static cache if none exists, so asking a name can
		// populate the cache.
		if(this.equals(getOrCreate(device,service_uuid))){
			DeviceEnvironment.getInstance();
			return DeviceEnvironment.getContext().getResources().getString(R.string.configuration_description_new_service_entry);
		}else{
			return super.get_name();
		}
	}

	/**
	 *
	 * 内部保存はチェックせずにそのままチャラデータ設定を返す。
	 * @return
	 */
	public final Map getCharaInfos() {
		// Returns the live map, so changes made by callers alter this config directly.
		return chara_infos;
	}


	public final UUID getServiceUuid() {
		return service_uuid;
	}

	/**
	 * The first call for a service@address key creates and names the placeholder; later calls with
	 * the same address and service UUID return that same instance, even for a different
	 * BluetoothDevice object.
	 */
	public static final Z3GattConfig getOrCreate(BluetoothDevice d,UUID uuid){
		Z3GattConfig cfg = (Z3GattConfig)special_new_configs.get(buildKey(d, uuid));
		if(cfg == null){
			cfg = new Z3GattConfig(d,uuid);
			cfg.set_name(DeviceEnvironment.getResources().getString(R.string.configuration_description_new_service_entry));
			special_new_configs.put(buildKey(d, uuid),cfg);
		}
		return cfg;
	}



	/**
	 * 参照している区切り設定がConfigStockerに存在しない場合、参照を無効値に戻す。
	 */
	@Override
	public boolean foreign_key_check(ConfigStocker stock){
		boolean ret = false;

		for(Iterator i = chara_infos.keySet().iterator();i.hasNext();){
			chara_info_t info = (chara_info_t)chara_infos.get(i.next());
			// Only non-negative ids are looked up; the -2 marker and other negatives are skipped.
			if(0 <= info.slicing_config_id){
				// A negative search result means the stocker has no config with this id; returns
				// true if any entry was reset.
				if(stock.search_by_id(info.slicing_config_id) < 0){
					info.slicing_config_id = -2;
					info.slicing_config = null;
					ret = true;
				}
			}
		}

		return ret;

	}



	/**
	 * 指定された区切り設定を参照している場合、参照を無効値に戻す。
	 */
	@Override
	public boolean foreign_key_check(SlicingConfig s){
		boolean ret = false;

		for(Iterator i = chara_infos.keySet().iterator();i.hasNext();){
			chara_info_t info = (chara_info_t)chara_infos.get(i.next());
			// Every entry is checked, so several characteristics pointing at the same slicing
			// config are all reset.
			if(info.slicing_config_id == s.get_id()){
				info.slicing_config_id = -2;
				info.slicing_config = null;
				ret = true;
			}
		}

		return ret;

	}




	public final BluetoothDevice getDevice() {
		return device;
	}

	/**
	 *
	 * インデックスに対応するcharacteristicを返す。
	 * @param position
	 * @return
	 */
	public BluetoothGattCharacteristic get_chara_by_index(int position) {
		// Turns the index into a UUID through chara_uuids and then fetches it from chara_map;
		// position must lie within chara_uuids.
		return ((BluetoothGattCharacteristic)chara_map.get(chara_uuids.get(position)));
	}

	public chara_info_t get_chara_info(UUID chara_uuid){
		// Returns null for a UUID that has no entry.
		return ((chara_info_t)chara_infos.get(chara_uuid));
	}


	/**
	 * Per-characteristic settings; equals compares every serialized field and uses the slicing id,
	 * not the transient object.
	 */
	public static class chara_info_t implements Serializable{
		private static final long serialVersionUID = 1L;				//SERIAL VERSION

		private int property = 0;										//UUIDチャラクタリスティックのプロパティ値保存用のメンバ:この値はbitmapである。値の詳細はBluetoothGattCharacteristic中で調べる。

		private boolean enable = true;								//チャラクタリスティックごとの有効無効状況

		private ConstantDataDefs constant_data = null;					//チャラクタリスティックごとの固定値情報

		transient SlicingConfig slicing_config = null;					//IDから関連付けられた区切り設定
		long slicing_config_id = -2;									//区切り設定のIDを保持する（-2のとき：無効値）

		private boolean ignore_gatt_format = false;						//Gatt用エンコードを無視してDOWN sliceのchunkbuffer内容をそのまま送信するか
		private boolean notify_on_start = false;						//開始時にNOTIFY設定を送信する。
		private boolean indicate_on_start = false;						//開始時にINDICATE設定を送信する。

		chara_info_t(){}

		/**
		 * 参照している区切り設定のIDがConfigStockerにあるか確認し、なければ無効値に戻す。
		 */
		private void readObject(ObjectInputStream in)
		throws IOException,ClassNotFoundException{
			// Re-links the transient slicing_config by id after reading, so the ConfigStocker must
			// be obtainable from the DeviceEnvironment context at that point.
			in.defaultReadObject();
			DeviceEnvironment.getInstance();
			ConfigStocker cfg_stocker = ConfigStocker.get_instance(DeviceEnvironment.getContext());
			int position = cfg_stocker.search_by_id(this.slicing_config_id);

			// When the stocker has no such id, the reference is reset to the -2 marker rather than
			// left dangling.
			if(0 > position){
				this.slicing_config_id = -2;
				this.slicing_config = null;
			}else{
				this.slicing_config = (SlicingConfig)cfg_stocker.get(position);
			}
		}

		/**
		 * constant_data is copied into this info's own ConstantDataDefs, created when missing,
		 * instead of taking from's reference; slicing_config is shared by reference.
		 */
		public void copy_from(Z3GattConfig.chara_info_t from){
			this.enable = from.enable;
			this.property = from.property;
			if(from.constant_data != null){
				if(this.constant_data == null){
					//コピー先にデータがない場合は作る。
					this.constant_data = new ConstantDataDefs();
				}
				//コピー先のSET自身にコピー元の内容を反映させる。
				this.constant_data.copy_defs(from.constant_data);
			}else{
				this.constant_data = null;
			}

			this.slicing_config = from.slicing_config;
			this.slicing_config_id = from.slicing_config_id;

			this.ignore_gatt_format = from.ignore_gatt_format;
			this.notify_on_start = from.notify_on_start;
			this.indicate_on_start = from.indicate_on_start;

		}

		public void set_enable(boolean enable) {
			this.enable = enable;
		}



		public final boolean isEnable() {
			return enable;
		}

		public final int getProperty() {
			return property;
		}


		/**
		 * 内部保存はチェックせずにそのままの設定を返す。
		 */
		public final ConstantDataDefs getConstantData() {
			return constant_data;
		}

		/**
		 * Keeps the object and its id in step; null clears both back to the -2 marker.
		 */
		public void set_slicing_config(SlicingConfig config){
			if(config == null){
				this.slicing_config = null;
				this.slicing_config_id = -2;
			}else{
				this.slicing_config = config;
				this.slicing_config_id = this.slicing_config.get_id();
			}
		}

		public final long getSlicingConfigId() {
			return slicing_config_id;
		}

		public final SlicingConfig getSlicingConfig() {
			return slicing_config;
		}

		/**
		 * 変化の有無を確認するためにEqualsを定義しておく
		 * @param obj
		 * @return
		 */
		@Override
		public boolean equals(Object obj){
			if(this == obj) return true;
			if(obj == null) return false;
			if(!(obj instanceof Z3GattConfig.chara_info_t)) return false;
			Z3GattConfig.chara_info_t o1 = (Z3GattConfig.chara_info_t)obj;
			if(o1.enable != this.enable) return false;
			// Null on both sides counts as equal; otherwise ConstantDataDefs.equals decides.
			if(this.constant_data != null){
				if(!this.constant_data.equals(o1.constant_data)) return false;
			}else{
				if(o1.constant_data != null) return false;
			}
			if(o1.property != this.property) return false;
			// Comparing ids rather than objects keeps an info equal to its copy after
			// deserialization has re-linked the reference.
			if(o1.slicing_config_id != this.slicing_config_id) return false;

			if(o1.ignore_gatt_format != this.ignore_gatt_format) return false;
			if(o1.notify_on_start != this.notify_on_start) return false;
			if(o1.indicate_on_start != this.indicate_on_start) return false;

			return true;
		}

		public final boolean isIgnoreGattFormat() {
			return ignore_gatt_format;
		}
		public void set_ignore_gatt_format(boolean ignore_gatt_format) {
			this.ignore_gatt_format = ignore_gatt_format;
		}
		public final boolean isNotifyOnStart() {
			return notify_on_start;
		}
		public void set_notify_on_start(boolean notify_on_start) {
			this.notify_on_start = notify_on_start;
		}
		public final boolean isIndicateOnStart() {
			return indicate_on_start;
		}
		public void set_indicate_on_start(boolean indicate_on_start) {
			this.indicate_on_start = indicate_on_start;
		}


	}


	//設定変化検出用チェック
	@Override
	public boolean same_contents(Z3Config cfg){
		// Change detection rests only on chara_infos map equality, checked per UUID with
		// chara_info_t.equals; device and service UUID are not compared, and a non-GATT argument
		// throws ClassCastException.
		Z3GattConfig o1 = (Z3GattConfig)cfg;

		if(!this.chara_infos.equals(o1.chara_infos)){
			return false;
		}

		return true;
	}
}
