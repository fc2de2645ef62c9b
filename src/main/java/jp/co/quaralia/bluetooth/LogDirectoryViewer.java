/*
 * Activity listing the log directory's files, sorted with FileNameComparator, one row per file
 * with name, modification time and a readable size. The adapter is rebuilt on creation and again
 * every time the window gains focus, so the list shows files added or removed in the meantime. If
 * the directory cannot be located or read, a toast is shown, RESULT_FIRST_USER is set and the
 * activity finishes.
 */
package jp.co.quaralia.bluetooth;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * ログディレクトリ内のファイルを一覧表示するためのアクティビティ
 *
 */
public class LogDirectoryViewer extends Activity {
	private static DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	/**
	 * columnKeys and viewIds pair by index: each row map key fills the view at the same index in
	 * log_file_info.
	 */
	private static final String[] columnKeys = { "LOG_NAME","DATE","SIZE" };
	private static final int[] viewIds = { R.id.log_name, R.id.date, R.id.size };
	File[] logFiles = null;
	private FileNameComparator fileComparator = new FileNameComparator();
	private LogFileList fileList = null;

	private ListAdapter buildAdapter() throws LogDirectoryError, IOException {
		final File directory = CsvLogger.getLogDirectory();
		logFiles = directory.listFiles();
		// 読めないディレクトリではnullが返る
		if (null == logFiles) {
			throw new IOException(getString(R.string.msg_log_dir_not_readable) + " : " + directory.getPath());
		}
		Arrays.sort(logFiles, fileComparator);
		List<Map<String, String>> data 
				= new ArrayList<Map<String, String>>(logFiles.length);
		for (int i = 0; i < logFiles.length; i++) {
			Map<String, String> row = new TreeMap<String, String>();
			row.put(columnKeys[0], logFiles[i].getName());
			row.put(columnKeys[1], dateFormat.format(
									new Date(logFiles[i].lastModified())));
			long size = logFiles[i].length();
			// Thresholds step by 1024. For example, 500 gives "500 bytes", 1536 gives "1.50 KB"
			// and 3145728 gives "3.00 MB".
			String sizeString = 1024 > size ?
										Long.toString(size)+" bytes" :
			1048576 > size ? String.format("%.2f KB", ((float) size / 1024)) :
			1073741824 > size ? String.format("%.2f MB",
				((float) size / 1048576)) : String.format("%.2f GB",
					((float) size / 1073741824));
			row.put(columnKeys[2], sizeString);
			data.add(row);
		}
		return new SimpleAdapter( this, data,
			R.layout.log_file_info, columnKeys, viewIds );
	}

	/** このアクティビティ作成時に呼び出される */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.log_dir_viewer);
		try {
			// LogFileList is created first because buildAdapter's result is set on its listView.
			fileList = new LogFileList( this, CsvLogger.getLogDirectory().getPath());
			fileList.listView.setAdapter(buildAdapter());
		} catch (IOException e) {
			Toast.makeText( getApplicationContext(), e.getMessage(),
			Toast.LENGTH_LONG ).show();
			setResult(RESULT_FIRST_USER);
			finish();
		} catch (LogDirectoryError e) {
			Toast.makeText( getApplicationContext(), e.get_log_error_msg(getResources()),
					Toast.LENGTH_LONG ).show();
			setResult(RESULT_FIRST_USER);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters the list from the discovery service's refreshables, but only when both the
		// environment and the service exist.
		DeviceEnvironment env = DeviceEnvironment.getInstance();
		if(env != null) {
			BluetoothDiscoveryService discovery = env.getDiscoveryService();
			if(discovery != null)
				discovery.removeRefreshable(fileList);
		}
		super.onDestroy();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		// Every item is reported as handled; only the home item finishes the activity.
		return true;
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Each focus gain rescans the directory, and errors take the same path as in onCreate.
		if(hasFocus) try {
			fileList.listView.setAdapter(buildAdapter());
		} catch (IOException e) {
			Toast.makeText( getApplicationContext(), e.getMessage(),
				Toast.LENGTH_LONG ).show();
			setResult(RESULT_FIRST_USER);
			finish();
		} catch (LogDirectoryError e) {
			Toast.makeText( getApplicationContext(), e.get_log_error_msg(getResources()),
					Toast.LENGTH_LONG ).show();
			setResult(RESULT_FIRST_USER);
			finish();
		}
	}
}
