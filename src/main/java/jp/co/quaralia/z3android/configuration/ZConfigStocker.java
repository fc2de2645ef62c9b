/*
 * Holds a serializable list of ZConfig records, grouped under a type-name key, with a counter for
 * handing out new ids. It converts older stocker formats into this form: the public ConfigStocker
 * constructor builds CustomFormat records, and the static convert either migrates a
 * Z3ConfigStocker or re-attaches the template to an already-deserialized instance. The template
 * and the listener set are transient, so after reading, readObject rebuilds the listeners and
 * convert must supply the template before getNewConfig is used. Removal notices fan out from
 * remove_message to each registered stocker, and each of those checks its own items.
 */
package jp.co.quaralia.z3android.configuration;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import jp.co.quaralia.z3android.ConfigStocker;
import jp.co.quaralia.z3android.SlicingConfig;
import jp.co.quaralia.z3android.Z3ConfigStocker;
import jp.co.quaralia.z3android.Z3GattConfig;
import jp.co.quaralia.z3android.Z3SppConfig;
import jp.co.quaralia.bluetooth.ApplicationBug;

/**
 * Ordering by key lets stockers be kept in the TreeSet of remove listeners.
 */
public class ZConfigStocker extends ArrayList implements Serializable, Comparable {
	private static final String TAG = "Z:CONF:ZConfigStocker";	// LOG
	
	private static final long    serialVersionUID = 1L;
	private       String key              = null;
	private       Class  item_class       = null;
	/**
	 * The value the next set_new_id call assigns; readObject recomputes it from the stored ids.
	 */
	private       long   next_id          = 0;
	/*--------------------------------------------------------------------------
	| 削除通知先リスト
	--------------------------------------------------------------------------*/
	private transient Set remove_listeners  = new TreeSet();	// 削除を通知するStocker一覧
	/*--------------------------------------------------------------------------
	| 新規追加時のひな形
	--------------------------------------------------------------------------*/
	private transient ZConfig special_new_config = null;
	/*--------------------------------------------------------------------------
	| ConfigStockerから変換するコンストラクタ
	--------------------------------------------------------------------------*/
	public ZConfigStocker(ConfigStocker r) {
		key    = CustomFormat.getDefault().getTypeName();
		next_id= r.get_next_id();
		//--------------------------------------------------------------------
		for(SlicingConfig s_config: (Iterable<SlicingConfig>) r) {
			// The special template entry is skipped so it is not carried over as a real record.
			if(!SlicingConfig.get_special_config().equals(s_config)) {
				add(new CustomFormat(s_config));
			}
		}
		//--------------------------------------------------------------------
		try {
			// Loaded by name, so a wrong name surfaces as ApplicationBug rather than
			// ClassNotFoundException.
			item_class = Class.forName("jp.co.quaralia.z3android.configuration.CustomFormat");
		} catch (ClassNotFoundException e) {
			throw new ApplicationBug("コンバート先のクラス指定が不正", e);
		}
		// The template is transient, so it has to be set here at construction.
		special_new_config = CustomFormat.getDefault();
	}
	/*--------------------------------------------------------------------------
	| Z3ConfigStockerから変換するコンストラクタ
	--------------------------------------------------------------------------*/
	private ZConfigStocker(Z3ConfigStocker r, ZConfig special_new_config) {
		key     = r.get_key();
		next_id = r.get_next_id();
		//--------------------------------------------------------------------
		if(Z3SppConfig.class.getName().equals(r.get_item_class().getName())) {
			for(Z3SppConfig z3config: (Iterable<Z3SppConfig>) r) {
				// A record equal to the per-UUID template for its own UUID is treated as the
				// template and dropped.
				if(!Z3SppConfig.get_special_new_config(z3config.getUuid()).equals(z3config)) {
					add(new ZSppConfig_V2(z3config));
				}
			}
			//----------------------------------------------------------------
			try {
				item_class = Class.forName("jp.co.quaralia.z3android.configuration.ZSppConfig_V2");
			} catch (ClassNotFoundException e) {
				throw new ApplicationBug("コンバート先のクラス指定が不正", e);
			}
			this.special_new_config = special_new_config;
		} else if(Z3GattConfig.class.getName().equals(r.get_item_class().getName())) {
			for(Z3GattConfig z3config: (Iterable<Z3GattConfig>) r) {
				// Likewise, a record equal to the template for its device and service UUID is
				// dropped.
				if(!Z3GattConfig.getOrCreate(z3config.getDevice(), z3config.getServiceUuid()).equals(z3config)) {
					add(new ZGattConfig_V2(z3config));
				}
			}
			//----------------------------------------------------------------
			try {
				item_class = Class.forName("jp.co.quaralia.z3android.configuration.ZGattConfig_V2");
			} catch (ClassNotFoundException e) {
				throw new ApplicationBug("コンバート先のクラス指定が不正", e);
			}
			this.special_new_config = special_new_config;
		} else {
			// Only SPP and GATT item classes can be migrated; any other class stops construction.
			throw new ApplicationBug("移行するためのレコードの型が不正");
		}
	}
	/*--------------------------------------------------------------------------
	| シリアライザ
	--------------------------------------------------------------------------*/
	private void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException {
		//--------------------------------------------------------------------
		in.defaultReadObject();
		/*==========================================================================
		| idが負のレコードを取り除き、
		| 残ったレコードの最大id + 1を次に設定するidとする
		==========================================================================*/
		long max_id = 0;
		// An explicit iterator is used so records can be removed while looping; for example, ids
		// 3, -1, 7 leave 3 and 7.
		for(Iterator iterator = iterator(); iterator.hasNext();) {
			long id = ((ZConfig)iterator.next()).getId();
			if(0 > id) {
				iterator.remove();
			} else if(max_id < id) {
				max_id = id;
			}
		}
		// Continuing the example, next_id becomes 8; an empty list gives 1, since max_id starts at
		// 0.
		next_id = max_id + 1;
		//--------------------------------------------------------------------
		remove_listeners  = new TreeSet();
	}
	/*======================================================================
	| ゲッター
	======================================================================*/
	public final ZConfig getNewConfig() {
		// Returns a duplicate so callers can edit it without changing the template; after
		// deserialization the template is only present once convert has run.
		return special_new_config.duplicate();
	}
	/*======================================================================
	| 実装メソッド
	======================================================================*/
	public void add_remove_listener(ZConfigStocker target)  { remove_listeners.add(target);
	}
	@Override
	public int compareTo(Object target) {
		// Any argument that is not a ZConfigStocker fails the cast.
		return compareTo((ZConfigStocker)target);
	}
	public int compareTo(ZConfigStocker target) {
		// Two stockers with the same key compare equal, so the TreeSet of listeners keeps only one
		// of them.
		return this.key.compareTo(target.key);
	}
	public boolean config_remove(ZConfig config) {
		boolean ret = false;
		// Every item is checked without stopping early, and the result is true if any check
		// returned true.
		for(Object item: this) {
			if(((ZConfig)item).foreign_key_check(config)) {
				ret = true;
			}
		}
		return ret;
	}
	public void remove_message(ZConfig config) {
		// The per-listener results are ignored.
		for(Object item: remove_listeners) {
			((ZConfigStocker)item).config_remove(config);
		}
	}
	public void remove_remove_listener(ZConfigStocker target) {
		remove_listeners.remove(target);
	}
	/*----------------------------------------------------------------------
	| IDで検索
	----------------------------------------------------------------------*/
	public int search_by_id(long id) {
		// Returns the list index of the first record with the given id, or -1 if there is none.
		int k = 0;
		for(ZConfig r: (Iterable<ZConfig>) this) {
			if(id == r.getId()) return k;
			++k;
		}
		return -1;
	}
	/*----------------------------------------------------------------------
	| 名前で検索
	----------------------------------------------------------------------*/
	public int search_by_name(String target) {
		// A null name never matches and returns -1.
		if(null != target) {
			int k = 0;
			for(ZConfig r: (Iterable<ZConfig>) this) {
				if(target.equals(r.getName())) return k;
				++k;
			}
		}
		return -1;
	}
	public void set_new_id(ZConfig config) {
		// Post-increment hands out the current value and then advances it; with next_id 8, the
		// config gets 8 and next_id becomes 9.
		config.set_id(next_id++);
	}
	/*======================================================================
	| インターフェイス
	======================================================================*/
	/*----------------------------------------------------------------------
	| コンストラクタ
	----------------------------------------------------------------------*/
	public ZConfigStocker(ZConfig special_new_config) {
		this.key    = special_new_config.getTypeName();
		// item_class is taken from the template's runtime class.
		this.item_class = special_new_config.getClass();
		this.special_new_config = special_new_config;
	}
	/*----------------------------------------------------------------------
	| 変換
	----------------------------------------------------------------------*/
	public static ZConfigStocker convert(Object old, ZConfig special_new_config) {
		if(old instanceof Z3ConfigStocker) {
			return new ZConfigStocker((Z3ConfigStocker)old, special_new_config);
		} else if(old instanceof ZConfigStocker) {
			((ZConfigStocker)old).special_new_config = special_new_config;
			// The same instance is returned, now with the template set.
			return (ZConfigStocker)old;
		} else {
			// Inputs of any other type are rejected.
			throw new ApplicationBug("コンバートのためのクラス指定が不正");
		}
	}
}
