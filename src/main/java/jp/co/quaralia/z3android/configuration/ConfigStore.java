/*
 * Keeps one process-wide cache of ZConfigStocker collections and scratch configs, each keyed by a
 * config's type name, and saves them with Java serialization to app-private files named from that
 * key. getInstance restores the saved key list and loads the stocker for each key. getStocker
 * loads or creates a stocker the first time it is asked for one, and links it to the stocker of
 * its getNewConfig as a remove listener. saveStocker writes one stocker and then rewrites the key
 * list. Scratch configs use a separate SCRATCH file prefix. Failures fall back to new stockers or
 * copies, and some of them show a Toast.
 */
package jp.co.quaralia.z3android.configuration;

import android.content.Context;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

import jp.co.quaralia.bluetooth.DeviceEnvironment;
import jp.co.quaralia.bluetooth.R;
import jp.co.quaralia.z3android.ConfigStocker;

public final class ConfigStore {
	private static ConfigStore instance = null;
	private Context context = null;
	/**
	 * Maps a type name to its ZConfigStocker. Fallback stockers made after a failed read are
	 * cached too, so the file is not read again until reset.
	 */
	private TreeMap stockers = new TreeMap();
	private TreeMap scratchConfigs = new TreeMap();
	/**
	 * Holds the type names written by saveKeyList, which rebuilds this list from the keys of
	 * stockers; loadInstance reads it back.
	 */
	private List keyList = new ArrayList();

	private ConfigStore() {
	}

	public static ConfigStore getInstance(Context context) {
		if (instance == null) {
			// The instance is set before the loop below. A getInstance call made while stockers
			// deserialize, as ZSppConfig_V2.readObject does, therefore returns this object instead
			// of starting a second load.
			instance = loadInstance(context.getApplicationContext());
			instance.context = context.getApplicationContext();
			// 保存済みのキー一覧にあるStockerを読み込み、削除通知先の登録も済ませる
			for (Object key : new ArrayList(instance.keyList)) {
				// Each key is turned back into a template config whose getTypeName equals the key,
				// so getStocker opens the same file.
				instance.getStocker(templateOf((String)key));
			}
		}
		return instance;
	}
	/**
	 * Drops the cache. The next getInstance reads the key list and the stockers it lists again.
	 */
	public static void reset() {
        instance = null;
	}
	private static ConfigStore loadInstance(Context context) {
		if (instance != null) {
			return instance;
		}
		ConfigStore rc = new ConfigStore();
		// A missing file is not an error: the store starts with an empty key list.
		try (FileInputStream fileInputStream = context.openFileInput("FILE_NAME_PREFIX##VisualizationConfigKeyList")) {
			ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
			rc.keyList = (List)objectInputStream.readObject();
			objectInputStream.close();
		} catch (FileNotFoundException e) {
		} catch (ClassNotFoundException e) {
			Toast.makeText(context, context.getResources().getString(R.string.error_cannot_load_config_data_retry), Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			Toast.makeText(context, context.getResources().getString(R.string.error_cannot_load_config_retry), Toast.LENGTH_SHORT).show();
		}
		return rc;
	}

	/**
	 * キー(getTypeNameの値)から、そのStockerのひな形を得る。
	 * CustomFormatはクラス名、SPPはUUID、GATTは"<service uuid>@<device address>"。
	 */
	private static ZConfig templateOf(String key) {
		// CustomFormat is matched first, because the '@' test below sends every other key without
		// '@' to a UUID parse.
		if (CustomFormat.getDefault().getTypeName().equals(key)) return CustomFormat.getDefault();
		int at = key.indexOf('@');
		if (0 > at) return ZSppConfig_V2.get_special_new_config(UUID.fromString(key));
		// The key is split at its first '@': the text after it is looked up as a remote device,
		// and the text before it is parsed as the service UUID.
		return ZGattConfig_V2.getOrCreateSpecialConfig(
				DeviceEnvironment.getDefaultBluetoothAdapter().getRemoteDevice(key.substring(at + 1)),
				UUID.fromString(key.substring(0, at)));
	}

	private void saveKeyList() {
		Iterator iter = stockers.keySet().iterator();
		keyList.clear();
		while (iter.hasNext()) {
			keyList.add(iter.next());
		}

		// With no stockers, the key list file is left as it was.
		if (keyList.size() != 0) {
			try (FileOutputStream fileOutputStream = context.openFileOutput("FILE_NAME_PREFIX##VisualizationConfigKeyList", Context.MODE_PRIVATE)) {
				ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
				objectOutputStream.writeObject(keyList);
				objectOutputStream.close();
			} catch (IOException e) {
				Toast.makeText(context, context.getResources().getString(R.string.error_cannot_save_config_key_retry), Toast.LENGTH_SHORT).show();
			}
		}
	}
	public final ZConfig loadScratchConfig(ZConfig container) {
		String type_key = container.getTypeName();
		ZConfig rc = (ZConfig)scratchConfigs.get(type_key);
		if (null==rc) {
			DeviceEnvironment.getInstance();
			try (FileInputStream fileInputStream = DeviceEnvironment.getContext().openFileInput("FILE_NAME_PREFIX##SCRATCH##" + type_key)) {
				ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
				rc = (ZConfig)objectInputStream.readObject();
				// The loaded config is checked only when duplicate() is non-null. For
				// ZSppConfig_V2 this is the CustomFormat stocker, which clears slicing references
				// that cannot be resolved.
				if (null!=rc.duplicate()) rc.foreign_key_check(getStocker(rc.duplicate()));
			} catch (ClassNotFoundException e) {
	            // A file that is missing or unreadable yields a copy of the container, and the
	            // cache keeps that copy.
	            rc = container.copy();
			} catch (IOException e) {
	            rc = container.copy();
			}
			scratchConfigs.put(container.getTypeName(), rc);
		}
		// The name is reset on every call, whether the config came from the cache or not.
		rc.set_name(DeviceEnvironment.getResources().getString(R.string.newstring));
		return rc;
	}

	public final void saveStocker(String typeName) {
		ZConfigStocker stocker = (ZConfigStocker)stockers.get(typeName);
		if (stocker != null) {
			try (FileOutputStream fileOutputStream = context.openFileOutput("FILE_NAME_PREFIX##" + typeName, Context.MODE_PRIVATE)) {
				ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
				objectOutputStream.writeObject(stocker);
				objectOutputStream.close();
			} catch (IOException e) {
				Toast.makeText(context, context.getResources().getString(R.string.error_cannot_save_config_retry), Toast.LENGTH_SHORT).show();
				// Returns before saveKeyList, so the key list file is not rewritten after a failed
				// write.
				return;
			}
			saveKeyList();
		}
	}

	public final ZConfigStocker getStocker(ZConfig container) {
		String type_key = container.getTypeName();
		ZConfigStocker stocker = (ZConfigStocker)stockers.get(type_key);
		if (stocker == null) {
			DeviceEnvironment.getInstance();
			try (FileInputStream fileInputStream = DeviceEnvironment.getContext().openFileInput("FILE_NAME_PREFIX##" + type_key)) {
				ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
				stocker = ZConfigStocker.convert(objectInputStream.readObject(),container);
				if (null!=stocker.getNewConfig()) {
					// Loads the declared type's stocker first, which may recurse. It then
					// registers this stocker to hear removals from it and checks each loaded
					// config against it.
					ZConfigStocker declared_types = getStocker(stocker.getNewConfig());
					declared_types.add_remove_listener(stocker);
					for (ZConfig tmp : (Iterable<ZConfig>)stocker) {
						tmp.foreign_key_check(declared_types);
					}
				}
			} catch (FileNotFoundException e) {
				// With no file, a CustomFormat stocker is seeded from ConfigStocker, and any other
				// type is built from its container.
				if (container instanceof CustomFormat) {
					DeviceEnvironment.getInstance();
					ConfigStocker parent_stocker = ConfigStocker.get_instance(DeviceEnvironment.getContext());
					stocker = new ZConfigStocker(parent_stocker);
				} else {
					stocker = new ZConfigStocker(container);
				}
			} catch (ClassNotFoundException e) {
				// An unreadable file is replaced by a fresh stocker, and no Toast is shown.
				stocker = new ZConfigStocker(container);
			} catch (IOException e) {
				stocker = new ZConfigStocker(container);
			}
			stockers.put(container.getTypeName(), stocker);
		}
		return stocker;
	}

	/**
	 * Registers every stocker that has a new config with the CustomFormat stocker. The keys are
	 * copied first, since getStocker may load that stocker into the map during the loop.
	 */
	public final void addRemoveListeners() {
		for(String key:(List<String>)new ArrayList(stockers.keySet())) {
			ZConfigStocker v = (ZConfigStocker)stockers.get(key);
			if (null!=v.getNewConfig()) {
				// The CustomFormat stocker is fetched on each pass and loaded if it is not cached
				// yet.
				getStocker(CustomFormat.getDefault()).add_remove_listener(v);
			}
		}
	}

	public final void saveScratchConfig(String key) {
		ZConfig scratchConfig = (ZConfig)scratchConfigs.get(key);
		// Keys that loadScratchConfig never cached are skipped silently. Scratch files are never
		// added to the key list.
		if (scratchConfig != null) {
			try (FileOutputStream fileOutputStream = context.openFileOutput("FILE_NAME_PREFIX##SCRATCH##" + key,
																				Context.MODE_PRIVATE)) {
				ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
				objectOutputStream.writeObject(scratchConfig);
				objectOutputStream.close();
			} catch (IOException e) {
	            Toast.makeText(context, context.getResources().getString(R.string.error_cannot_save_config_retry), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/** Walks a copy of the keys, as addRemoveListeners does. */
	public final void removeRemoveListeners() {
		for(String key:(List<String>)new ArrayList(stockers.keySet())) {
			ZConfigStocker v = (ZConfigStocker)stockers.get(key);
			if (null!=v.getNewConfig()) {
				getStocker(CustomFormat.getDefault()).remove_remove_listener(v);
			}
		}
	}
}
