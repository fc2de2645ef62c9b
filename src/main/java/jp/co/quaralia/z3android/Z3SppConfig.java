/*
 * Holds one SPP service configuration keyed by its UUID: client or server role, secure flag, an
 * optional slicing config held by id, and constant data. The UUID is serialized as uuid_string and
 * rebuilt in readObject, which also re-links the slicing config through ConfigStocker and supplies
 * empty constant data when the stream has none. get_special_new_config caches one placeholder per
 * UUID, and get_name shows the new-entry label for it. set_slicing_config and both
 * foreign_key_check overloads keep the slicing object and id in step, with -2 as the unset marker.
 */
package jp.co.quaralia.z3android;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import jp.co.quaralia.bluetooth.DeviceEnvironment;

/**
 * this class include property of SPP Service and Client.
 *
 */
public class Z3SppConfig extends Z3Config implements Serializable {
	private static final String TAG = "Z3:Z3SppConfig";
	private static final long serialVersionUID = 2L;

	/**
	 * Static placeholder cache keyed by UUID objects and ordered by UUID comparison; it is never
	 * serialized.
	 */
	private static Map special_new_configs = new TreeMap();

	/**
	 * Transient; uuid_string carries the value through serialization.
	 */
	private transient UUID uuid = null;
	private String uuid_string = null;
	public boolean master = true;										//CLIENT/SERVER指定
	public boolean secure = false;										//secure/insecure指定

	private transient SlicingConfig slicing_config = null;					//IDから関連付けられた区切り設定
	private long slicing_config_id = -2;								//区切り設定のID（-2のとき：無効値）

	private ConstantDataDefs constant_data = new ConstantDataDefs();

	/**
	 * u must be non-null because its string form is taken at once.
	 */
	public Z3SppConfig(UUID u){
		this.uuid = u;
		this.uuid_string = uuid.toString();
	}



	/**
	 * 参照している区切り設定がConfigStockerに存在しない場合、参照を無効値に戻す。
	 */
	@Override
	public boolean foreign_key_check(ConfigStocker stock){
		boolean ret = false;
		// Only a non-negative id is looked up; if the stocker lacks it, the reference is reset and
		// true is returned.
		if(0 <= slicing_config_id){
			if(stock.search_by_id(slicing_config_id) < 0){
				slicing_config_id = -2;
				slicing_config = null;
				ret = true;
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
		// Returns true only when this config referenced s and was reset.
		if(slicing_config_id == s.get_id()){
			slicing_config_id = -2;
			slicing_config = null;
			ret = true;
		}
		return ret;

	}



	/**
	 *
	 * 書き込み・読み込み用メソッド
	 *
	 */
	private void readObject(ObjectInputStream in)
	throws IOException,ClassNotFoundException{
		in.defaultReadObject();
		// UUID.fromString throws on a null uuid_string, so a stream without it cannot be read.
		this.uuid = UUID.fromString(this.uuid_string);

		DeviceEnvironment.getInstance();
		ConfigStocker cfg_stocker = ConfigStocker.get_instance(DeviceEnvironment.getContext());
		// Same re-linking as chara_info_t: an id the stocker lacks falls back to -2, so the
		// ConfigStocker must be reachable at read time.
		int position = cfg_stocker.search_by_id(this.slicing_config_id);

		if(0 > position){
			this.slicing_config_id = -2;
			this.slicing_config = null;
		}else{
			this.slicing_config = (SlicingConfig)cfg_stocker.get(position);
		}

		// Field initializers do not run during deserialization, so a stream without constant_data
		// would leave it null here.
		if(constant_data == null){
			//スキーマアップデート
			this.constant_data = new ConstantDataDefs();
		}


	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}


	@Override
	public final String get_key(){
		return this.uuid.toString();
	}

	/**
	 * A non-SPP argument throws ClassCastException. Every field is overwritten, but constant_data
	 * is copied into this config's own object by copy_defs, so the two configs keep separate
	 * instances.
	 */
	@Override
	public void copy_config(Z3Config cfg){
		//SppConfigは互換性のあるconfig同士でコピーする。
		Z3SppConfig spp_cfg = (Z3SppConfig)cfg;

		master = spp_cfg.master;
		secure = spp_cfg.secure;
		slicing_config = spp_cfg.slicing_config;
		slicing_config_id = spp_cfg.slicing_config_id;
		uuid = spp_cfg.uuid;
		uuid_string = spp_cfg.uuid_string;
		constant_data.copy_defs(spp_cfg.constant_data);
	}

	@Override
	public final String get_name(){
		// get_special_new_config creates and caches a placeholder if none exists, so asking a name
		// can add to the static cache.
		if(this.equals(get_special_new_config(uuid))){
			DeviceEnvironment.getInstance();
			return DeviceEnvironment.getContext().getResources().getString(R.string.configuration_description_new_service_entry);
		}else{
			return super.get_name();
		}
	}

	public final UUID getUuid() {
		return uuid;
	}



	public final SlicingConfig getSlicingConfig() {
		return slicing_config;
	}




	/**
	 * Same UUID always returns the same cached instance; the first request creates and names it.
	 */
	public static final Z3SppConfig get_special_new_config(UUID u){
		Z3SppConfig cfg = (Z3SppConfig)special_new_configs.get(u);
		if(cfg == null){
			cfg = new Z3SppConfig(u);
			cfg.set_name(DeviceEnvironment.getResources().getString(R.string.configuration_description_new_service_entry));
			special_new_configs.put(u,cfg);
		}
		return cfg;
	}



	/**
	 * 内部保存はチェックせずにそのままの固定値設定を返す。
	 */
	public final ConstantDataDefs getConstantData() {
		return constant_data;
	}



	//設定変化検出用チェック
	@Override
	public boolean same_contents(Z3Config cfg){
		// Compares the UUID by string, both flags, the slicing id and constant data; the name is
		// not compared.
		Z3SppConfig spp_cfg = (Z3SppConfig)cfg;

		if(!this.uuid_string.equals(spp_cfg.uuid_string))return false;
		if(this.master != spp_cfg.master)return false;
		if(this.secure != spp_cfg.secure)return false;
		if(this.slicing_config_id != spp_cfg.slicing_config_id)return false;
		if(this.constant_data != null){
			if(!this.constant_data.equals(spp_cfg.constant_data)) return false;
		}else{
			if(spp_cfg.constant_data != null) return false;
		}

		return true;
	}


	/**
	 * null clears both fields to the -2 marker; otherwise the id is taken from the given config.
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

}
