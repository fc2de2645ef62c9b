/*
 * Handles the main screen's config-list actions. showConfigList shows configDialog in an
 * AlertDialog. Picking the new-config row (type 3) resets editing, and picking any other row opens
 * that config in an editor. onConfigSelected uses the SPP editor for host.mode 2 or 4, passing
 * host.classicDevice, and the GATT editor for 3 or 5. It sends the config and its type under
 * request code 14. configDialog must be set before showConfigList runs.
 */
package jp.co.quaralia.bluetooth;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import jp.co.quaralia.z3android.configuration.ZConfig;
import jp.co.quaralia.z3dv.widget.ConfigActionListener;
import jp.co.quaralia.z3dv.widget.ZConfigAdapter;

/**
 * メイン画面の設定操作の受け手。選択中のデバイスの設定一覧 (configDialog) を持ち、
 * 設定の選択で設定編集画面 (要求14) を開く。
 */
final class VisualizerHelper implements ConfigActionListener {
	/** 画面本体 */
	private final ZVisualLogger host;
	/** 選択中のサービスの設定一覧 */
	ZConfigAdapter configDialog = null;

	VisualizerHelper(final ZVisualLogger logger) {
		host = logger;
	}

	/**
	 * テキストを他のアプリに送る。
	 * @param text 送る文字列
	 */
	final void shareText(final String text) {
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		// createChooser shows the app picker; a null title is allowed.
		host.startActivity(Intent.createChooser(intent, null));
	}

	/**
	 * 設定を編集画面で開く。結果は ZVisualLogger.onActivityResult (要求14) に戻る。
	 * @param config 設定
	 * @param position 設定の種別 (ZConfigAdapter.getItemType)
	 */
	@Override
	public final void onConfigSelected(final ZConfig config, final int position) {
		final Intent intent;
		switch (host.mode) {
		case 2:
		case 4:
			intent = new Intent(host, VisualizationConfiguratorSpp.class);
			intent.putExtra("Z3_DATA_VISUALIZER_EXTRA_SELECTED_DATA_SOURCE_BLUETOOTH_DEVICE", host.classicDevice);
			break;
		case 3:
		case 5:
			intent = new Intent(host, VisualizationConfiguratorGatt.class);
			break;
		default:
			// Any other mode throws, so this may only be called while a Bluetooth source is
			// selected.
			throw new ApplicationBug("データソースがBTでない");
		}
		intent.putExtra("EXTRA_EDITING_CONFIG", config);
		// The editor reads this as EXTRA_CONFIG_TYPE, where 2 enables rename and delete and 0 or 2
		// decides how cancel restores the config.
		intent.putExtra("EXTRA_CONFIG_TYPE", position);
		host.startActivityForResult(intent, 14);
	}

	/**
	 * 設定一覧を表示する。選んだ設定を編集画面で開く。最後の行 (種別3) は新しい設定を作る。
	 */
	final void showConfigList() {
		final DialogInterface.OnClickListener select = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// Type 3 is the new-config row; it starts a new config instead of opening one.
				if (3 == configDialog.getItemType(which)) {
					configDialog.resetEditing();
				} else {
					onConfigSelected(configDialog.getConfig(which), configDialog.getItemType(which));
				}
			}
		};
		// The shown dialog and the same click listener are handed to configDialog.
		configDialog.setDialog(new AlertDialog.Builder(host).setAdapter(configDialog, select).show(), select);
	}

	@Override
	public final void onConfigSaved(final ZConfig config) {
	}

	/**
	 * 設定が追加された: 新しい設定を編集画面で開く。
	 */
	@Override
	public final void onConfigDeleted(final ZConfig config) {
		// Opens the given config in the editor as type 2, the saved type.
		onConfigSelected(config, 2);
	}

	/**
	 * 設定一覧から設定が削除された: 一覧と選択中の設定の表示を更新する。
	 */
	@Override
	public final void onEditCancelled() {
		configDialog.notifyDataSetChanged();
		// Modes 2 and 4 redraw the SPP device; any other mode takes the GATT branch.
		if (2 == host.mode || 4 == host.mode) {
			host.controller.showSppDevice(host.classicDevice);
		} else {
			host.controller.showGattDevice(host.gattDevice);
		}
	}

	@Override
	public final void onDismissed() {
	}
}
