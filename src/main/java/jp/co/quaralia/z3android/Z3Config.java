/*
 * Abstract base for named settings identified by id and kept in a Z3ConfigStocker. Subclasses
 * supply the stock key, copying, content comparison, and checks against a removed SlicingConfig or
 * against the whole SlicingConfig stock. Equality compares only ids, and toString falls back to a
 * localized unnamed text when no name is set.
 */
package jp.co.quaralia.z3android;

import android.content.Context;
import android.content.res.Resources;

import java.io.Serializable;

import jp.co.quaralia.bluetooth.ApplicationBug;
import jp.co.quaralia.bluetooth.DeviceEnvironment;

/**
 * 設定。設定をつくるときの基底クラス。
 */
public abstract class Z3Config implements Serializable{

	private static final String TAG = "Z3:Z3Config";
	private static final long serialVersionUID = 1;
	/**
	 * -1 until set_id assigns a non-negative id. -10 marks a temporary config.
	 */
	private long id = -1L;
	/** 設定プロファイルにつける名前。*/
	private String name = null;

	public Z3Config(){}

	/**
	 * Keeps the id, so the copy equals the original. The name is taken through get_name, so a
	 * subclass override of get_name decides the copied name.
	 */
	public Z3Config(Z3Config other){
		id = other.id;
		name = other.get_name();
	}

	protected final void set_temporary_id(){
		id = -10L;
	}
	public final long get_id(){return id;}

	/**
	 * ストックを分けるキーを返す。
	 * @return キー。
	 */
	abstract public String get_key();

	abstract public void copy_config(Z3Config config);

	/**
	 * 名前を返す。
	 * @return 名前。
	 */
	public String get_name(){
		return name;
	}

	@Override
	public boolean equals(Object obj){
		//同一参照かどうか
		if(this == obj) return true;
		//nullでないか。
		if(null == obj) return false;
		//型が一緒か。
		if(!(obj instanceof Z3Config)) return false;
		//プロパティを比較
		Z3Config to_check = (Z3Config)obj;
		// Only the id decides equality. Content is compared by same_contents.
		if(this.id != to_check.id) return false;
		return true;
	}

	/**
	 * Slicingconfigが消去されたときに呼ばれる。
	 * 外部キーのつながりを刈って、無効化する。
	 * @param settings_removed 消去された設定。
	 * @return 外部キーがSlicingconfigを参照していたときtrue。
	 */
	public abstract boolean foreign_key_check(SlicingConfig settings_removed);

	/**
	 * ConfigStockerに対して外部キーを確認する。
	 * @param settings_removed 設定のストック。
	 * @return 確認の結果。
	 */
	public abstract boolean foreign_key_check(ConfigStocker settings_removed);
	
	public abstract boolean same_contents(Z3Config config);

	/**
	 * Final and rejects negative ids, which keeps -1 and -10 as markers.
	 */
	protected final void set_id(long id_new){
		if(0 > id_new){
			throw new ApplicationBug("設定のIDに負の数は許されない:" + id_new);
		}
		id = id_new;
	}

	/**
	 * 名前をセットする。
	 * @param name_new 名前。
	 */
	final public void set_name(String name_new){
		name = name_new;
	}

	/**
	 * 名前を返す。表示に使用される。
	 * @return 名前。ただし、名前がない場合は、名無しを示す文字列。
	 */
	@Override
	final public String toString(){
		Resources rsrc;
		if(null == name){
			//名無し
			DeviceEnvironment.getInstance();
			Context con = DeviceEnvironment.getContext();
			rsrc = con.getResources();
			return rsrc.getString(R.string.unnamed);
		}else{
			return name;
		}
	}
}
