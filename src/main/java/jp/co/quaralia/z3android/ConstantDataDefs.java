/*
 * Holds two lists of labelled constants, one for strings and one for binary data, and each entry
 * is a pair of label and data strings. The lists are raw and hold constant_string_def_t and
 * constant_binary_def_t objects respectively. copy_defs makes this object mirror another one in
 * place, reusing existing entry objects where it can. equals compares both lists entry by entry,
 * and the label checks let callers reject a label that is already in use.
 */
package jp.co.quaralia.z3android;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Container for various constant data definitions.
 */
public class ConstantDataDefs implements Serializable{
	/**
	 * Raw list of constant_string_def_t. The getters hand out this list itself, so changes callers
	 * make through it change this object.
	 */
	private List constant_string_defs = new ArrayList();
	private List constant_binary_defs = new ArrayList();
	private static final String TAG = "Z3:ConstantDataDefs";
	private static final long serialVersionUID = 1;

	public final List get_binary_defs(){return constant_binary_defs;}
	public final List get_string_defs(){return constant_string_defs;}

	/**
	 * Exact, case-sensitive match against each binary label. name_new must not be null, because
	 * equals is called on it.
	 */
	public boolean binary_label_exists(String name_new){
		Iterator it = constant_binary_defs.iterator();
		while(it.hasNext()){
			constant_binary_def_t def = (constant_binary_def_t)it.next();
			if(name_new.equals(def.label)) return true;
		}
		return false;
	}

	/**
	 * @param source 定数データの定義。コピー元。nullの場合は、自分を空にする。
	 * 無駄な生成と削除をしないよう、差分で更新する。
	 */
	public void copy_defs(ConstantDataDefs source){
		if(null == source){
			constant_binary_defs.clear();
			constant_string_defs.clear();
		}else{
			//文字列
			int i;
			// Existing indexes are overwritten and indexes past the current size are appended.
			// Example: target has 5 entries and source has 3, so indexes 0 to 2 are overwritten
			// and the loop exits with i = 3.
			for(i = 0;i < source.constant_string_defs.size();++i){
				//コピー元
				constant_string_def_t source_def = (constant_string_def_t)source.constant_string_defs.get(i);
				//コピー先。上書き変更か新規追加を区別
				if(constant_string_defs.size() > i){
					((constant_string_def_t)constant_string_defs.get(i)).label = source_def.label;
					((constant_string_def_t)constant_string_defs.get(i)).data = source_def.data;
				}else{
					//末尾に追加
					constant_string_def_t to_add = new constant_string_def_t();
					to_add.label = source_def.label;
					to_add.data = source_def.data;
					constant_string_defs.add(to_add);
				}
			}
			//要らない分を削除
			while(i < constant_string_defs.size()){
				// Each removal shifts the tail down, so index i is removed again until the size
				// drops to i. In the example above, this removes the old entries 3 and 4.
				constant_string_defs.remove(i);
			}

			//バイナリ
			for(i = 0;i < source.constant_binary_defs.size();++i){
				//コピー元
				constant_binary_def_t source_def = (constant_binary_def_t)source.constant_binary_defs.get(i);
				//コピー先。上書き変更か新規追加を区別
				if(constant_binary_defs.size() > i){
					((constant_binary_def_t)constant_binary_defs.get(i)).label = source_def.label;
					((constant_binary_def_t)constant_binary_defs.get(i)).data = source_def.data;
				}else{
					//末尾に追加
					constant_binary_def_t to_add = new constant_binary_def_t();
					to_add.label = source_def.label;
					to_add.data = source_def.data;
					constant_binary_defs.add(to_add);
				}
			}
			//要らない分を削除
			while(i < constant_binary_defs.size()){
				constant_binary_defs.remove(i);
			}
		}
	}

	@Override
	public boolean equals(Object obj){
		if(this == obj) return true;
		if(null == obj) return false;
		if(!(obj instanceof ConstantDataDefs)) return false;
		ConstantDataDefs to_check = (ConstantDataDefs)obj;

		// List.equals checks the sizes and then each pair of entries with their equals, so the
		// order of entries matters.
		if(!constant_string_defs.equals(to_check.constant_string_defs)){
			return false;
		}
		if(!constant_binary_defs.equals(to_check.constant_binary_defs)){
			return false;
		}
		return true;
	}

	public boolean string_label_exists(String name_new){
		Iterator it = constant_string_defs.iterator();
		while(it.hasNext()){
			constant_string_def_t def = (constant_string_def_t)it.next();
			if(name_new.equals(def.label)) return true;
		}
		return false;
	}

	/**
	 * Container for binary constant data definitions.
	 */
	public static class constant_binary_def_t implements Serializable{
		/** ラベル。*/public String label = "";
		/** データ。*/public String data = "";
		private static final long serialVersionUID = 1;
		/**
		 * Value equality on label and data. It is what makes the List.equals call in
		 * ConstantDataDefs.equals compare contents instead of references.
		 */
		@Override
		public boolean equals(Object obj){
			if(this == obj) return true;
			if(null == obj) return false;
			if(!(obj instanceof constant_binary_def_t)) return false;
			constant_binary_def_t to_check = (constant_binary_def_t)obj;

			if(!to_check.label.equals(label)) return false;
			if(!to_check.data.equals(data)) return false;
			return true;
		}
	}

	/**
	 * Container for string constant data definitions.
	 */
	public static class constant_string_def_t implements Serializable{
		/** ラベル。*/public String label = "";
		/** データ。*/public String data = "";
		private static final long serialVersionUID = 1;
		/**
		 * Same value equality as the binary entry. A string entry never equals a binary entry,
		 * even when label and data match.
		 */
		@Override
		public boolean equals(Object obj){
			if(this == obj) return true;
			if(null == obj) return false;
			if(!(obj instanceof constant_string_def_t)) return false;
			constant_string_def_t to_check = (constant_string_def_t)obj;

			if(!to_check.label.equals(label)) return false;
			if(!to_check.data.equals(data)) return false;
			return true;
		}
	}
}
