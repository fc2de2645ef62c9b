/*
 * A list of Z3Config items of a single kind, whose key and class are fixed by the first item.
 * Stocks sort by that key. As a ConfigRemover, it asks each item to drop references to a removed
 * SlicingConfig. IDs come from its own counter.
 */
package jp.co.quaralia.z3android;

import java.io.Serializable;
import java.util.ArrayList;

public class Z3ConfigStocker extends ArrayList implements Serializable, Comparable, ConfigRemover{


	private static final String TAG = "Z3:Z3ConfigStocker";
	private static final long serialVersionUID = 1;
	private String key = null;
	private Class item_class = null;

	private long next_id = 0;

	/**
	 * first_item must not be null. It sets the key and item_class, which never change afterwards.
	 */
	public Z3ConfigStocker(Z3Config first_item){
		key = first_item.get_key();
		item_class = first_item.getClass();
		super.add(first_item);
	}

	public static void set_temporary_id(Z3Config config){
		config.set_temporary_id();
	}

	public final Class get_item_class(){
		return item_class;
	}

	public final long get_next_id(){
		return next_id;
	}

	public final String get_key(){
		return key;
	}

	@Override
	public int compareTo(Object another){
		// Raw Comparable bridge. Any argument that is not a Z3ConfigStocker fails the cast.
		return compareTo((Z3ConfigStocker)another);
	}

	public int compareTo(Z3ConfigStocker another){
		// Ordered by key.
		return this.key.compareTo(another.key);
	}

	@Override
	public boolean config_remove(SlicingConfig settings_removed){
		// Every item is checked with no early exit, so all references are pruned. The result is
		// true if any item referred to the removed config.
		boolean result = false;
		for(Z3Config item_to_seek : (ArrayList<Z3Config>)this){
			if(item_to_seek.foreign_key_check(settings_removed)){
				result = true;
			}
		}
		return result;
	}

	/**
	 * 名前を指定して、設定プロファイルを検索する。
	 * 大文字と小文字は区別される。
	 * @param name 設定名。nullの場合は、見つからない扱い。
	 * @return 見つかった設定のリストの序数。見つからないときは、-1。
	 */
	public int search_by_name(String name){
		if(null != name){

			int result = 0;
			for(Z3Config item_to_seek : (ArrayList<Z3Config>)this){
				if(name.equals(item_to_seek.get_name())) return result;
				++result;
			}
		}
		return -1;
	}

	public void set_new_id(Z3Config config){
		// Post-increment, as in ConfigStocker: the item gets the current next_id and the counter
		// moves up by one.
		config.set_id(next_id++);
	}
}
