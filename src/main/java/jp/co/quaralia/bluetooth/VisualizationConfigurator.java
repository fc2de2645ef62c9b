/*
 * Serves as the base activity for the SPP and GATT config editors. beginEditing reads configType
 * from the intent, keeps the opened config and a cloneEmpty copy of it, and sets RESULT_OK with
 * the config, so leaving normally returns it to the caller. The options menu sends new, rename,
 * delete and cancel to the ZConfigAdapter that the subclass supplies. Cancel hands startContents
 * back through saveConfig or updateConfig and then returns RESULT_CANCELED. onDestroy unregisters
 * the subclass's handler from the discovery service.
 */
package jp.co.quaralia.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.res.Resources;
import android.view.Menu;
import android.view.MenuItem;

import jp.co.quaralia.z3android.configuration.ZConfig;
import jp.co.quaralia.z3dv.widget.ZConfigAdapter;

/**
 * SPP / GATT 設定の編集画面に共通の部分. 呼び出し元 (リクエスト 14) に編集した設定を返し,
 * メニューから新規保存・名前の変更・削除・取消を行う.
 */
abstract class VisualizationConfigurator extends Activity {
	// 設定タイプ (0:スクラッチ, 2:保存済み)
	int configType = 0;
	// 結果
	Intent resultIntent = new Intent();
	BluetoothDevice device = null;
	Resources resources = null;
	// 取消時に戻す編集前の設定と内容
	private ZConfig startConfig = null;
	private ZConfig startContents = null;

	/** 編集中の設定 */
	abstract ZConfig getEditingConfig();

	/** 探索サービスに登録した設定ハンドラ (作られる前は null) */
	abstract Refreshable getHandler();

	/** 設定ハンドラの設定一覧 (保存・名前の変更・削除のダイアログを持つ) */
	abstract ZConfigAdapter getEditorWidget();

	/**
	 * 開いた設定を取消に備えて控え, 結果を OK にしておく (画面を離れても編集は残る).
	 * @param config 開いた設定
	 */
	final void beginEditing(final ZConfig config) {
		// Defaults to 0 when the caller sets no type.
		configType = getIntent().getIntExtra("EXTRA_CONFIG_TYPE", 0);
		startConfig = config;
		// Taken here, before any editing; the cancel action hands this copy back.
		startContents = config.cloneEmpty();
		resultIntent.putExtra("EXTRA_EDITING_CONFIG", config);
		resultIntent.putExtra("EXTRA_CONFIG_TYPE", configType);
		// The result is OK from the start, so Back or home also return the config as edited; only
		// cancel replaces it.
		setResult(RESULT_OK, resultIntent);
	}

	@Override
	protected void onDestroy() {
		DeviceEnvironment env = DeviceEnvironment.getInstance();
		// Each link is checked because the subclass creates its handler only in onPostCreate, and
		// getHandler is null before that.
		if (env != null && env.getDiscoveryService() != null && getHandler() != null) {
			env.getDiscoveryService().removeRefreshable(getHandler());
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.config_editor, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Only a saved config can be renamed or deleted.
		menu.findItem(R.id.menu_config_rename).setVisible(2 == configType);
		// Delete follows the same rule as rename: it shows only for configType 2.
		menu.findItem(R.id.menu_config_delete).setVisible(2 == configType);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Finishes with the RESULT_OK set in beginEditing.
			finish();
			return true;
		case R.id.menu_config_new:
			getEditorWidget().resetEditing();
			return true;
		case R.id.menu_config_rename:
			getEditorWidget().beginEdit(getEditingConfig());
			return true;
		case R.id.menu_config_delete:
			getEditorWidget().showDeleteDialog(getEditingConfig());
			return true;
		case R.id.menu_config_cancel:
			// The edits were stored as they were made; the config opened here gets its contents back.
			if (getEditingConfig() == startConfig) {
				// Type 0 saves startContents, type 2 updates the stored config with it, and any
				// other type restores nothing.
				if (0 == configType) {
					getEditorWidget().saveConfig(startContents);
				} else if (2 == configType) {
					getEditorWidget().updateConfig(getEditingConfig(), startContents);
				}
			}
			setResult(RESULT_CANCELED);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
