/*
 * Exception holding a string resource id and a path, so the user-facing text is resolved from
 * resources only when it is shown.
 */
package jp.co.quaralia.bluetooth;

import android.content.res.Resources;

/**
 * ログを格納するためのディレクトリ作成時のエラーを示す継承例外。
 *
 */
public class LogDirectoryError extends Exception {
	private static final String TAG = "Z:LogDirectoryError";
	private int error_id = 0;
	private String error_path = "";
	public LogDirectoryError(int err_id,String filepath) {
		super("Log Directory Error : "+filepath);
		error_id = err_id;
		error_path = filepath;
	}
	/**
	 * リソースを用いてエラーメッセージの詳細項目を取得する
	 * @param resources リソース
	 * @return エラーメッセージ
	 */
	public String get_log_error_msg(Resources resources) {
		// error_id must name an existing string resource.
		return resources.getString(error_id)+" : "+error_path;
	}

}
