/*
 * Holds how received data is sliced: a text pattern string, a binary pattern string, a pattern
 * type of 0 or 1, a terminator, a translate formula, and data-type codes for text fields and
 * binary fields. Identity depends only on the id, because equals compares ids while same_contents
 * compares the settings. A shared special profile with id -1 stands for a new profile and shows a
 * localized name. The transient field-type arrays are written and read by custom serialization
 * with a length prefix. The binary codes and the text codes are separate sets whose values overlap
 * from 1 to 5.
 */
package jp.co.quaralia.z3android;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import jp.co.quaralia.z3android.formula.TranslateFormula;
import jp.co.quaralia.bluetooth.ApplicationBug;
import jp.co.quaralia.bluetooth.PatternSpec;
import jp.co.quaralia.bluetooth.DeviceEnvironment;

/**
 * フレームなどのスライス方法の設定。
 */
public class SlicingConfig implements Serializable{
	/** 特殊な新規設定プロファイル。*/
	private static SlicingConfig special_new_config = null;
	/**
	 * フィールドの型は、未定義。
	 */
	public static final int FIELD_UNDEFINED = 0;
	/** 1バイト分のバイナリ。*/
	public static final int FIELD_BINARY_BYTE = 1;
	/** リトルエンディアン形式の2バイト分のバイナリ。*/
	public static final int FIELD_BINARY_2_LITTLE_ENDIAN = 2;
	/** ビッグエンディアン形式の2バイト分のバイナリ。*/
	public static final int FIELD_BINARY_2_BIG_ENDIAN = 3;
	/** リトルエンディアン形式の4バイト分のバイナリ。*/
	public static final int FIELD_BINARY_4_LITTLE_ENDIAN = 4;
	/** ビッグエンディアン形式の4バイト分のバイナリ。*/
	public static final int FIELD_BINARY_4_BIG_ENDIAN = 5;
	/** リトルエンディアン形式のIEEE754標準のバイナリ単精度浮動小数点。*/
	public static final int FIELD_BINARY_FLOAT_LITTLE_ENDIAN = 6;
	/** ビッグエンディアン形式のIEEE754標準のバイナリ単精度浮動小数点。*/
	public static final int FIELD_BINARY_FLOAT_BIG_ENDIAN = 7;
	/** リトルエンディアン形式のIEEE754標準のバイナリ倍精度浮動小数点。*/
	public static final int FIELD_BINARY_DOUBLE_LITTLE_ENDIAN = 8;
	/** ビッグエンディアン形式のIEEE754標準のバイナリ倍精度浮動小数点。*/
	public static final int FIELD_BINARY_DOUBLE_BIG_ENDIAN = 9;
	/** 小数点つきの数列であるUTF-8文字列。*/
	public static final int FIELD_BINARY_UTF8_AS_DECIMAL_FLOAT = 10;
	/** 10進数の整数であるUTF-8文字列。*/
	public static final int FIELD_BINARY_UTF8_AS_DECIMAL_INTEGER = 11;
	/** 8進数の整数であるUTF-8文字列。*/
	public static final int FIELD_BINARY_UTF8_AS_OCTAL_INTEGER = 12;
	/** 16進数の整数であるUTF-8文字列。*/
	public static final int FIELD_BINARY_UTF8_AS_HEXADECIMAL_INTEGER = 13;
	/** 進数を自動判別する整数であるUTF-8文字列。*/
	public static final int FIELD_BINARY_UTF8_AS_AUTO_INTEGER = 14;
	/** 小数点つきの数列である数字列。*/
	public static final int FIELD_NUM_STRING_AS_DECIMAL_FLOAT = 1;
	/** 整数である数字列。*/
	public static final int FIELD_NUM_STRING_AS_DECIMAL_INTEGER = 2;
	/** 整数である数字列。ただし、8進で表現される。*/
	public static final int FIELD_NUM_STRING_AS_OCTAL_INTEGER = 3;
	/** 整数である数字列。ただし、16進で表現される。*/
	public static final int FIELD_NUM_STRING_AS_HEXADECIMAL_INTEGER = 4;
	/** 整数である数字列。ただし、進数を自動判別する。*/
	public static final int FIELD_NUM_STRING_AS_AUTO_INTEGER = 5;
	/** フィールド数の既定値。*/
	private static final int NUM_FIELD_TYPES = 1;
	private static final String TAG = "Z3:SlicingConfig";

	private static final long serialVersionUID = 2;
	/**
	 * Starts at -1, the same id as the special profile. Until set_id runs, a new config therefore
	 * equals the special one, and get_name returns the new-profile name for it.
	 */
	private long id = -1L;
	/** 設定プロファイルにつける名前。*/
	private String name = null;
	/**
	 * Transient and not set by readObject, so it is null after deserialization.
	 */
	private transient PatternSpec pattern = null;

	/** スライス方法の指定文字列。*/
	private String pattern_string = "";
	/** バイナリのスライス方法の指定文字列。*/
	private String binary_pattern_string = "";
	private Z3Terminator terminator = new Z3Terminator();
	/**
	 * Only 0 or 1, as set_pattern_type enforces.
	 */
	private int pattern_type = 0;
	/** 特殊なフィールドの定義、テキスト形式。*/
	private transient int[] field_types = {0, 0, 0, 0};
	/** 特殊なフィールドの定義、バイナリ形式。*/
	private transient int[] binary_field_types = {0, 0, 0, 0};
	private TranslateFormula translate_formula = new TranslateFormula();

	/**
	 * 特殊な新規設定プロファイルを返す。初回の呼び出しで生成する。
	 * @return 特殊な設定プロファイル。
	 */
	public static final SlicingConfig get_special_config(){
		// Created once, on the first call, and that call needs DeviceEnvironment resources to be
		// available.
		if(null == special_new_config){
			special_new_config = new SlicingConfig();
			special_new_config.set_name(DeviceEnvironment.getResources().getString(R.string.config_set_new_name));
			special_new_config.id = -1L;
		}
		return special_new_config;
	}

	/**
	 * transientなフィールド型の配列を、要素数とともに読み込む。
	 */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException{
		// Reads the non-transient fields first, then a count followed by that many ints for each
		// array, in the same order writeObject wrote them.
		ois.defaultReadObject();

		int num_fields = -1;
		try{
			// A failed read leaves num_fields at -1, and any count of zero or less becomes
			// NUM_FIELD_TYPES, which is 1, before the array is created.
			num_fields = ois.readInt();
		}catch(Exception e){}
		if(0 >= num_fields){
			num_fields = NUM_FIELD_TYPES;
		}
		field_types = new int[num_fields];
		//保存済みのデータを読み込む
		for(int i = 0;i < num_fields;++i){
			field_types[i] = ois.readInt();
		}

		try{
			// If this read fails, num_fields keeps the count of the text array from above.
			num_fields = ois.readInt();
		}catch(Exception e){}
		if(0 >= num_fields){
			num_fields = NUM_FIELD_TYPES;
		}
		binary_field_types = new int[num_fields];
		for(int i = 0;i < num_fields;++i){
			binary_field_types[i] = ois.readInt();
		}
	}

	/**
	 * transientなフィールド型の配列を、要素数とともに書き込む。
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException{
		// Writes the default fields, then the text array length and values, then the binary array
		// length and values. With the default arrays this writes 4 followed by four zeros, twice.
		oos.defaultWriteObject();
		oos.writeInt(field_types.length);
		for(int i = 0;i < field_types.length;++i){
			oos.writeInt(field_types[i]);
		}
		oos.writeInt(binary_field_types.length);
		for(int i = 0;i < binary_field_types.length;++i){
			oos.writeInt(binary_field_types[i]);
		}
	}

	/**
	 * -10 marks a temporary config. set_id cannot produce it because set_id refuses negative ids.
	 */
	protected final void set_temporary_id(){
		id = -10L;
	}
	public final long get_id(){return id;}

	/**
	 * 他の設定をコピーする。IDと名前はそのままで、それ以外のプロパティを変更する。
	 * @param other 他の設定。
	 */
	public void copy_config(SlicingConfig other){
		// Copies everything except id and name. Only index 0 of each field-type array is copied,
		// and the terminator and formula are updated through their copy methods instead of being
		// shared.
		terminator.copy_from(other.terminator);
		pattern_type = other.pattern_type;
		binary_pattern_string = other.binary_pattern_string;
		pattern_string = other.pattern_string;
		field_types[0] = other.field_types[0];
		binary_field_types[0] = other.binary_field_types[0];
		translate_formula.copy_translate_formula(other.translate_formula);
	}

	/**
	 * 名前を返す。
	 * @return 名前。
	 */
	public final String get_name(){
		Resources rsrc;
		// The special check goes through equals, which compares only ids, so any config with id -1
		// reports the localized new-profile name instead of its stored name.
		if(this.equals(get_special_config())){
			DeviceEnvironment.getInstance();
			Context con = DeviceEnvironment.getContext();
			rsrc = con.getResources();
			return rsrc.getString(R.string.config_set_new_name);
		}else{
			return name;
		}
	}

	/**
	 * 正規表現スライス、エンコード済み＝テキスト形式の正規表現を返す。
	 * @return エンコード済み＝テキスト形式の正規表現。
	 */
	public final String get_pattern_string(){
		return pattern_string;
	}

	@Override
	public boolean equals(Object obj){
		//同一参照かどうか
		if(this == obj) return true;
		//nullでないか。
		if(null == obj) return false;
		//型が一緒か。
		if(!(obj instanceof SlicingConfig)) return false;
		//プロパティを比較
		SlicingConfig to_check = (SlicingConfig)obj;
		// Only the id decides equality, so two configs with different names or patterns but the
		// same id are equal. same_contents compares the settings.
		if(this.id != to_check.id) return false;
		return true;
	}

	public final String get_binary_pattern_string(){
		return binary_pattern_string;
	}

	public final PatternSpec get_pattern(){
		return pattern;
	}

	/**
	 * バイナリ正規表現のフィールドのデータ型を返す。
	 * @param index フィールドのインデックス。
	 * @return FIELD_BINARY_BYTEなど。
	 */
	public int get_binary_field_type(int index){
		// The index is not range-checked. The default arrays hold 4 entries, and after
		// deserialization an array may hold as few as 1.
		return binary_field_types[index];
	}

	/**
	 * 文字列検索のフィールドのデータ型を返す。
	 * @param index フィールドのインデックス。
	 * @return FIELD_NUM_STRING_AS_DECIMAL_INTEGER/FIELD_NUM_STRING_AS_HEXADECIMAL_INTEGERなど。
	 */
	public int get_field_type(int index){
		return field_types[index];
	}

	public final Z3Terminator get_terminator(){
		return terminator;
	}

	public final TranslateFormula get_translate_formula(){
		return translate_formula;
	}
	
	/**
	 * メッセージスライスの正規表現の方式を返す。
	 * @return スライスの正規表現の方式。
	 */
	public final int get_pattern_type(){
		return pattern_type;
	}

	/**
	 * Compares the settings and ignores id and name. Like copy_config, it compares only index 0 of
	 * each field-type array.
	 */
	public boolean same_contents(SlicingConfig other){
		if(!terminator.same_contents(other.terminator)) return false;
		if(pattern_type != other.pattern_type) return false;
		if(!other.pattern_string.equals(pattern_string)) return false;
		if(!other.binary_pattern_string.equals(binary_pattern_string)) return false;
		if(other.field_types[0] != field_types[0]) return false;
		if(other.binary_field_types[0] != binary_field_types[0]) return false;
		if(!other.translate_formula.equals(translate_formula)) return false;
		return true;
	}

	public void set_binary_pattern_string(String binary_pattern_string){
		this.binary_pattern_string = binary_pattern_string;
	}

	protected void set_id(long id_new){
		// Refusing negative ids keeps -1 for the special profile and -10 for temporary configs.
		if(0 > id_new) throw new ApplicationBug("設定のIDに負の数は許されない:" + id_new);
		id = id_new;
	}

	/**
	 * 名前をセットする。
	 * @param name_new 名前。
	 */
	public void set_name(String name_new){
		name = name_new;
	}

	public void set_pattern_string(String s){
		pattern_string = s;
	}

	/**
	 * @param type 正規表現のタイプ。0か1。
	 */
	public void set_pattern_type(int type){
		switch(type){
		case 0:
		case 1:
			pattern_type = type;
			break;
		default:
			throw new ApplicationBug("正規表現のタイプが不正");
		}
	}

	public void set_translate_formula(TranslateFormula formula){
		// Stores the given object itself, while copy_config copies the formula's contents into the
		// existing one.
		translate_formula = formula;
	}

	/**
	 * 名前を返す。表示に使用される。
	 * @return 名前。ただし、名前がない場合は、名無しを示す文字列。特殊な設定プロファイルの場合は、その表示名。
	 */
	@Override
	public String toString(){
		Resources rsrc;
		// The null name is checked first. So a new config with id -1 and no name shows the unnamed
		// text, and only a named config with id -1 shows the new-profile text.
		if(null == name){
			//名無し
			DeviceEnvironment.getInstance();
			Context con = DeviceEnvironment.getContext();
			rsrc = con.getResources();
			return rsrc.getString(R.string.unnamed);
		}else{
			if(equals(get_special_config())){
				//特殊なフラグ
				DeviceEnvironment.getInstance();
				Context con = DeviceEnvironment.getContext();
				rsrc = con.getResources();
				return rsrc.getString(R.string.config_set_new_name);
			}else{
				//名前がある
				return name;
			}
		}
	}

}
