/*
 * Keeps one shared list of SlicingConfig profiles for the whole process and stores it as a single
 * serialized object in the app's private file storage. get_instance calls restore, which loads the
 * list from that file only while the shared instance is still null. If the file is missing or
 * cannot be read, restore starts a new list that holds just the special new-profile entry, and a
 * read failure also shows a toast. IDs come from a counter that is serialized along with the list.
 * ConfigRemover listeners are kept only in memory and are told by remove_message when a config has
 * been removed.
 */
package jp.co.quaralia.z3android;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * 通信設定のストック。
 */
public class ConfigStocker extends ArrayList<SlicingConfig>implements Serializable{
	/**
	 * Transient, so it is null after deserialization and restore() recreates it. Listeners are
	 * held by identity, so any ConfigRemover can be added, and only the same object twice counts
	 * as one.
	 */
	private transient Set<ConfigRemover> name_change_remove_listeners = Collections.newSetFromMap(new IdentityHashMap<ConfigRemover, Boolean>());
	/**
	 * Stays null until restore runs, and restore never replaces it once set.
	 */
	private static ConfigStocker instance = null;
	private static final long serialVersionUID = 1L;
	private static final String TAG = "Z3:ConfigStocker";
	private static final String FILE_NAME_IN_STORAGE = "PersistentConfigStocker";
	/**
	 * Serialized with the list, so IDs continue from the saved value after a restore instead of
	 * starting again at 0.
	 */
	private long next_id = 0;

	/**
	 * コンストラクタ。
	 */
	public ConfigStocker(){
		// A new stocker starts with the shared special profile at index 0, whose id is -1.
		super.add(SlicingConfig.get_special_config());
	}

	/**
	 * 設定名変化リスナーを追加する。
	 * @param listener リスナー。
	 */
	public void add_name_change_remove_listener(ConfigRemover listener){
		name_change_remove_listeners.add(listener);
	}

	/**
	 * このクラスのインスタンスを返す。
	 * @return このクラスのインスタンス。
	 */
	public static ConfigStocker get_instance(Context context){
		// Only the first call reads the file. Later calls return the same object whatever context
		// is passed.
		restore(context);
		return instance;
	}

	/**
	 * アプリケーションごとに1つだけインスタンスを生成する。
	 * 2度目以降は、生成済みのものを使う。
	 * @param context コンテキスト。
	 */
	public static void restore(Context context){
		if(null == instance){
			Resources rsrc = context.getResources();
			try(FileInputStream file_input = context.openFileInput(FILE_NAME_IN_STORAGE)){
				ObjectInputStream obj_input = new ObjectInputStream(file_input);
				instance = (ConfigStocker)obj_input.readObject();
				// Deserialization skips the transient listener set, so it comes back empty here
				// and every listener must register again.
				instance.name_change_remove_listeners = Collections.newSetFromMap(new IdentityHashMap<ConfigRemover, Boolean>());
				obj_input.close();
			}catch (FileNotFoundException e){
				//ねーよ初回じゃん
				instance = new ConfigStocker();
			}catch (ClassNotFoundException e){
				//クラスが見つからん。エラー。初期化
				String error_start_again = rsrc.getString(R.string.error_classCNF);
				Toast.makeText(context, error_start_again, Toast.LENGTH_SHORT).show();
				instance = new ConfigStocker();
			}catch (IOException e){
				// Any other read error, including a corrupt stream, also throws away the stored
				// data and starts from a fresh list.
				String error_start_again = rsrc.getString(R.string.error_reading_config_file);
				Toast.makeText(context, error_start_again, Toast.LENGTH_SHORT).show();
				instance = new ConfigStocker();
			}
		}
	}

	/**
	 * Static helper that lets package code mark a config as temporary, which sets its id to -10.
	 */
	public static void set_temporary_id(SlicingConfig config){
		config.set_temporary_id();
	}

	/**
	 * The id that the next set_new_id call will assign.
	 */
	public final long get_next_id(){
		return next_id;
	}

	/**
	 * 設定が消去されたことをリスナーに通知する。
	 * @param config 消去された設定。
	 */
	public void remove_message(SlicingConfig config){
		// Every listener is notified, each with the same removed config.
		Iterator<ConfigRemover> it = name_change_remove_listeners.iterator();
		while(it.hasNext()){
			ConfigRemover listener = it.next();
			//通知
			listener.config_remove(config);
		}
	}

	/**
	 * 設定名が変更時に、メッセージ受信するリスナーを削除する。
	 * @param listener リスナー。
	 */
	public void remove_name_change_remove_listener(ConfigRemover listener){
		name_change_remove_listeners.remove(listener);
	}

	/**
	 * 設定ページのストックの永続化を保存する。
	 * @param context コンテキスト。
	 */
	public void save(Context context){
		// MODE_PRIVATE replaces the whole file. The object written is the static shared instance.
		// A failure only shows a toast and throws nothing to the caller.
		try(FileOutputStream file_output = context.openFileOutput(FILE_NAME_IN_STORAGE, Context.MODE_PRIVATE)){
			ObjectOutputStream obj_output = new ObjectOutputStream(file_output);
			obj_output.writeObject(instance);
			obj_output.close();
		}catch (IOException e){
			Resources rsrc = context.getResources();
			String save_set_ng = rsrc.getString(R.string.error_couldnt_save_settings);
			Toast.makeText(context, save_set_ng, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Linear scan that returns the index of the first entry whose id matches, or -1 if none does.
	 * For example, search_by_id(-1) returns 0 while the special profile is the first entry.
	 */
	public int search_by_id(long id){
		int result = 0;
		Iterator<SlicingConfig> it = this.iterator();
		while(true == it.hasNext()){
			SlicingConfig config_searching = it.next();
			if(id == config_searching.get_id()) return result;
			++result;
		}
		return -1;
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
			Iterator<SlicingConfig> it = this.iterator();
			while(true == it.hasNext()){
				SlicingConfig config_searching = it.next();
				// get_name on the special profile returns the localized new-profile name, so that
				// entry is matched by its display name and not by a stored name.
				if(name.equals(config_searching.get_name())) return result;
				++result;
			}
		}
		return -1;
	}

	/**
	 * Post-increment: if next_id is 3, the config gets id 3 and the counter moves to 4. set_id
	 * rejects negative values, and the counter starts at 0.
	 */
	public void set_new_id(SlicingConfig config){
		config.set_id(next_id++);
	}
}
