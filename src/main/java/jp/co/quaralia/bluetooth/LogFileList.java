/*
 * Wraps the activity's standard list view and shows the log directory path above it; refresh
 * redraws the rows.
 */
package jp.co.quaralia.bluetooth;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ログディレクトリのファイル一覧の表示部分。一覧の中身はLogDirectoryViewerが作る。
 */
final class LogFileList implements Refreshable {
	/** ファイル一覧 */
	public final ListView listView;

	/**
	 * コンストラクタ。一覧の上にディレクトリのパスを表示する。
	 * @param activity 一覧を持つ画面
	 * @param path ログディレクトリのパス
	 */
	LogFileList(final Activity activity, final String path) {
		// The activity's content view must already be set and contain android.R.id.list and
		// R.id.log_dir_path.
		listView = (ListView) activity.findViewById(android.R.id.list);
		((TextView) activity.findViewById(R.id.log_dir_path)).setText(path);
	}

	/** 一覧を描き直す。 */
	@Override
	public final void refresh() {
		// invalidateViews redraws the visible rows from the adapter's current data.
		listView.invalidateViews();
	}
}
