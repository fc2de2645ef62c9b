/*
 * Serializable SPP connection config identified by a UUID. It holds master and secure flags,
 * constant send definitions, variable definitions and a reference to a CustomFormat slicing
 * config. The reference is persisted only as slicing_config_id; the CustomFormat object is
 * transient and is resolved again after deserialization by had_violation_. had_violation_ searches
 * a stocker, then CustomFormatPicker, then the ConfigStore scratch config. One "new" config per
 * UUID is cached in a static map. createErrorReport returns null for the default settings, and
 * otherwise reports unresolved slicing and empty labels or data.
 */
package jp.co.quaralia.z3android.configuration;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import jp.co.quaralia.bluetooth.ApplicationBug;
import jp.co.quaralia.bluetooth.DeviceEnvironment;
import jp.co.quaralia.bluetooth.R;
import jp.co.quaralia.z3dv.widget.CustomFormatPicker;
import jp.co.quaralia.z3android.Z3SppConfig;

public class ZSppConfig_V2 extends ZConfig implements Serializable {
	private static final String TAG = "Z:CONF:ZSppConfig_V2";
	private static final long serialVersionUID = 1L;
	/**
	 * Holds one "new" template per UUID, created on first request and reused by
	 * ConfigStore.templateOf and by getName.
	 */
	private static Map special_new_configs = new TreeMap();
	/**
	 * Transient, so readObject rebuilds it from uuid_string.
	 */
	private transient UUID uuid = null;
	private String uuid_string = null;
	public boolean master = true;
	public boolean secure = false;
	//V2永続化
	private transient CustomFormat slicing_config = null;
	/**
	 * -2 means no slicing config. Any other value is a CustomFormat id that had_violation_
	 * resolves.
	 */
	private long slicing_config_id = -2;
	private ConstantValueDefs constant_data = null;
	private VariableValueDefs variable_data = new VariableValueDefs();

	/**
	 * A V1 Z3SppConfig is converted and a V2 object is returned as is. Any other type throws
	 * ApplicationBug.
	 */
	public static ZSppConfig_V2 convert_if_old_data_detected (Object eeprom) {
		if (eeprom instanceof Z3SppConfig) {
			return new ZSppConfig_V2((Z3SppConfig)eeprom);
		} else if (eeprom instanceof ZSppConfig_V2) {
			return (ZSppConfig_V2)eeprom;
		} else {
			throw new ApplicationBug("コンバート元に互換性がない");
		}
	}

	public static final ZSppConfig_V2 get_special_new_config(UUID uuid) {
		ZSppConfig_V2 rc = (ZSppConfig_V2)special_new_configs.get(uuid);
		if (null==rc) {
			rc = new ZSppConfig_V2(uuid);
			rc.set_name(DeviceEnvironment.getResources().getString(R.string.newstring_z3));
			special_new_configs.put(uuid, rc);
		}
		return rc;
	}

	public ZSppConfig_V2(UUID uuid) {
		this.uuid = uuid;
		uuid_string = uuid.toString();
		constant_data = new ConstantValueDefs();
	}

	public ZSppConfig_V2(Z3SppConfig v1) {
		super(v1);
		uuid = v1.getUuid();
		uuid_string = uuid.toString();
		master = v1.master;
		secure = v1.secure;
		if (null!=v1.getSlicingConfig())
		{
			slicing_config = new CustomFormat(v1.getSlicingConfig());
			slicing_config_id = v1.getSlicingConfig().get_id();
		}
		else
		{
			slicing_config = null;
			slicing_config_id = -2;
		}
		constant_data = new ConstantValueDefs(v1.getConstantData());
		variable_data = new VariableValueDefs(); //変数類はV2では消す。
	}
	private boolean had_violation_(ZConfigStocker stocker) {
		boolean had_violation = false;
		DeviceEnvironment.getInstance();
		ConfigStore store = ConfigStore.getInstance(DeviceEnvironment.getContext().getApplicationContext());
		// A null stocker, as passed by readObject, means the CustomFormat stocker from
		// ConfigStore.
		if (null==stocker) {
			stocker = store.getStocker(CustomFormat.getDefault());
		}
		int decl_idx = -1;
		// The first id match wins, in this order: the given stocker, then
		// CustomFormatPicker.formats, then the CustomFormat scratch config.
		if (0 <= (decl_idx = stocker.search_by_id(slicing_config_id))) {
			slicing_config = (CustomFormat)stocker.get(decl_idx);
		} else if (0 <= (decl_idx = CustomFormatPicker.indexOfFormatId(slicing_config_id))) {
			slicing_config = (CustomFormat)CustomFormatPicker.formats.get(decl_idx);
		} else {
			// loadScratchConfig also resets that scratch config's name on each of these calls.
			if (store.loadScratchConfig(CustomFormat.getDefault()).getId()==slicing_config_id) {
				slicing_config = (CustomFormat)store.loadScratchConfig(CustomFormat.getDefault());
			}
			else {//該当項目が見つかりません。
				had_violation = true;
				slicing_config_id = -2;
				slicing_config = null;
			}
		}
		return had_violation;
	}
	private void writeObject(java.io.ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}
	
	private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		uuid = UUID.fromString(uuid_string);
		// The returned flag is ignored here. An id with no match is simply reset to -2 and
		// slicing_config becomes null.
		had_violation_(null);
		// Objects written without these fields get empty definitions instead of null.
		if (null==constant_data) constant_data = new ConstantValueDefs();
		if (null==variable_data) variable_data = new VariableValueDefs();
	}

	public final UUID getUuid() {
		return uuid;
	}

	public final CustomFormat getSlicingConfig() {
		return slicing_config;
	}

	@Override
	public final ZConfig copy() {
		// The copy shares slicing_config and uuid. copy_defs fills its own definition objects, and
		// it gets a new name and is marked invalid.
		ZSppConfig_V2 x = new ZSppConfig_V2(uuid);
		x.copy_config(this);
		x.set_name(DeviceEnvironment.getResources().getString(R.string.newstring));
		x.markInvalid();
		return x;
	}

	@Override
	public void copy_config(ZConfig z) {
		ZSppConfig_V2 v = (ZSppConfig_V2)z;
		master = v.master;
		secure = v.secure;
		slicing_config = v.slicing_config;
		slicing_config_id = v.slicing_config_id;
		uuid = v.uuid;
		uuid_string = v.uuid_string;
		constant_data.copy_defs(v.constant_data);
		variable_data.copy_defs(v.variable_data);
	}

	@Override
	public final boolean isValid() {
		return true;
	}

	@Override
	public final String getTypeName() {
		// Equals uuid_string, so it serves as the ConfigStore key and as the file name suffix.
		return uuid.toString();
	}

	@Override
	public final ZConfig duplicate() {
		// Makes ConfigStore check scratch configs of this type against the CustomFormat stocker.
		return CustomFormat.getDefault();
	}	
	
	/**
	 * キーが合致したときだけ無効にする。　
	 *
	 * @param scratch_config 削除対象
	 * @return true変更点あり、false変更点なし
	 */
	@Override
	public boolean foreign_key_check(ZConfig scratch_config) {
		boolean rc = false;
		// Example: if slicing_config_id is 7 and the removed config's id is 7, the reference is
		// cleared to -2 and true is returned.
		if (slicing_config_id == scratch_config.getId()) {
			rc = true;
			slicing_config_id = -2;
			slicing_config = null;
		}
		return rc;
	}

	@Override
	public boolean foreign_key_check(ZConfigStocker stocker) {
		return had_violation_(stocker);
	}

	@Override
	public final ValidationReport createErrorReport() {
		ValidationReport rc = null;
		boolean isDefault // このときだけエラーがない
			= master
			&& secure==false
			&& -2l==slicing_config_id
			&& constant_data.isEmpty()
			&& variable_data.isDefault();
		// For the default settings the method returns null rather than an empty report.
		if (!isDefault) {
			rc = new ValidationReport();
			// -9〜-1 以外の ID のときだけスライシング設定を検査する
			if (0<=slicing_config_id || -10>=slicing_config_id) {
				// Example: an id of 4 or -12 reaches this check, while -2 does not.
				// createErrorReport is called a second time in the next branch.
				if (null == slicing_config.createErrorReport()) {
					rc.addResourceMessage(
						"ERROR_CATEGORY_SLICING_CONFIG_EMPTY",
						R.string.ERROR_CATEGORY_SLICING_CONFIG_EMPTY
					);
				} else if (0 != slicing_config.createErrorReport().size()) {
					rc.addResourceMessage(
						"ERROR_CATEGORY_SLICING_CONFIG_ERROR",
						R.string.ERROR_CATEGORY_SLICING_CONFIG_ERROR
					);
				}
			}
			// Category keys end in ':' plus the definition's index, so each empty field is
			// reported per entry. For example, an empty label on the third string constant gives
			// "ERROR_CATEGORY_SEND_STRING_LABEL_EMPTY_:2".
			int constant_idx = 0;
			for (ConstantValueDefs.constant_def_t i : (List<ConstantValueDefs.constant_def_t>)constant_data.getConstantDefs()) {
				if (i.binary) {
					if ("".equals(i.label))
					rc.addResourceMessage(
							"ERROR_CATEGORY_SEND_BINARY_LABEL_EMPTY_" + ":" + constant_idx,
	 						R.string.ERROR_CATEGORY_SEND_BINARY_LABEL_EMPTY
					);
					if ("".equals(i.bin_data))
					rc.addResourceMessage(
							"ERROR_CATEGORY_SEND_BINARY_DATA_EMPTY_"+ ":" + constant_idx,
	 						R.string.ERROR_CATEGORY_SEND_BINARY_DATA_EMPTY
					);
				} else {
					if ("".equals(i.label))
					rc.addResourceMessage(
							"ERROR_CATEGORY_SEND_STRING_LABEL_EMPTY_"+ ":" + constant_idx,
	 						R.string.ERROR_CATEGORY_SEND_STRING_LABEL_EMPTY
					);
					if ("".equals(i.str_data))
					rc.addResourceMessage(
							"ERROR_CATEGORY_SEND_STRING_DATA_EMPTY_"+ ":" + constant_idx,
	 						R.string.ERROR_CATEGORY_SEND_STRING_DATA_EMPTY
					);

				}
				constant_idx++;
			}
			int variable_idx = 0;
			for (VariableValueDefs.variable_def_t i : (List<VariableValueDefs.variable_def_t>)variable_data.getVariableDefs()) {
				if ("".equals(i.label))
				rc.addResourceMessage(
						"ERROR_CATEGORY_VARIABLE_VALUE_LABEL_EMPTY_"+  ":" + variable_idx,
 						R.string.ERROR_CATEGORY_VARIABLE_VALUE_LABEL_EMPTY
				);	
				variable_idx++;
			}
		}
		return rc;
	}
	
	@Override
	public final String describe(){
		return "(ID:" + getId() + ", NAME:" + getName() + ")";
	}

	public final ConstantValueDefs getConstantData() {
		return constant_data;
	}

	@Override
	public final ZConfig cloneEmpty() {
		ZSppConfig_V2 replica = new ZSppConfig_V2(uuid);
		replica.copy_config(this);
		return replica;
	}

	@Override
	public boolean same_contents(ZConfig z) {
		// Compares the slicing reference by id only, not by its resolved CustomFormat; the id and
		// name from ZConfig are not compared.
		ZSppConfig_V2 rhs_ = (ZSppConfig_V2) z;
	
		return uuid_string.equals(rhs_.uuid_string)
  && master == rhs_.master
		&& secure == rhs_.secure
		&& slicing_config_id == rhs_.slicing_config_id
		&& (constant_data != null ? constant_data.equals(rhs_.constant_data)
				: rhs_.constant_data == null)
		&& (variable_data != null ? variable_data.equals(rhs_.variable_data)
				: rhs_.variable_data == null);
	}
	
	public void set_slicing_config(CustomFormat v) {
		if (null==v) {
			slicing_config = null;
			// A null format is stored as the -2 "no selection" id.
			slicing_config_id = -2l;
		} else {
			slicing_config = v;
			slicing_config_id = v.getId();
		}
	}

	@Override
	public final String getName() {
		// Compares with equals against the special config for this UUID, creating it if absent.
		// For that config the fixed "new" name is returned.
		if (equals(get_special_new_config(uuid))) {
			DeviceEnvironment.getInstance();
			return DeviceEnvironment.getContext().getResources().getString(R.string.newstring_z3);
		} else {
			return super.getName();
		}
	}
}
