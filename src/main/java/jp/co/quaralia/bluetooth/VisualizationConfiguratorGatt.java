package jp.co.quaralia.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import jp.co.quaralia.z3android.configuration.ZGattConfig_V2;

/**
 * GATT 設定の編集画面. 呼び出し元 (リクエスト 14) に編集した設定を返す.
 */
public class VisualizationConfiguratorGatt extends Activity {
	// 編集中の設定
	ZGattConfig_V2 editingConfig = null;
	// 設定タイプ (0:スクラッチ, 2:保存済み)
	int configType = 0;
	ZGattConfigEditFragment editFragment = null;
	GattConfigHandler handler = null;
	// 結果
	Intent resultIntent = new Intent();
	BluetoothDevice device = null;
	Resources resources = null;
	// 取消時に戻す編集前の設定と内容
	private ZGattConfig_V2 startConfig = null;
	private ZGattConfig_V2 startContents = null;

	/**
	 * 設定タイプを変更する
	 * @param type 設定タイプ
	 */
	final void applyConfigType(final int type) {
		ZGattConfigEditFragment.checkStep(type);
		this.configType = type;
		invalidateOptionsMenu();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resources = getResources();
		final Intent intent = getIntent();
		editingConfig = (ZGattConfig_V2) intent.getSerializableExtra("EXTRA_EDITING_CONFIG");
		device = editingConfig.getDevice();
		configType = intent.getIntExtra("EXTRA_CONFIG_TYPE", 0);
		startConfig = editingConfig;
		startContents = (ZGattConfig_V2) editingConfig.cloneEmpty();
		// The result is OK from the start: leaving the screen keeps the edits.
		resultIntent.putExtra("EXTRA_EDITING_CONFIG", editingConfig);
		resultIntent.putExtra("EXTRA_CONFIG_TYPE", configType);
		setResult(RESULT_OK, resultIntent);
		editFragment = new ZGattConfigEditFragment();
		getFragmentManager().beginTransaction().add(android.R.id.content, editFragment).commit();
		getFragmentManager().executePendingTransactions();
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The fragment's view exists only after onActivityCreated.
		editFragment.initConfig(device, editingConfig.getServiceUuid());
		editFragment.setConfig(editingConfig);
		// The device's characteristics are listed with the config's settings (save reloads from the
		// fragment's config, so that is filled first).
		editFragment.getConfig();
		editFragment.save();
		handler = new GattConfigHandler(this, (byte) 0);
		editFragment.setCallback(handler);
		handler.updateHeader();
	}

	@Override
	protected void onDestroy() {
		DeviceEnvironment env = DeviceEnvironment.getInstance();
		if (env != null && env.getDiscoveryService() != null && handler != null) {
			env.getDiscoveryService().removeListener(handler);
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
		menu.findItem(R.id.menu_config_delete).setVisible(2 == configType);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.menu_config_new:
			handler.editorWidget.resetEditing();
			return true;
		case R.id.menu_config_rename:
			handler.editorWidget.beginEdit(editingConfig);
			return true;
		case R.id.menu_config_delete:
			handler.editorWidget.showDeleteDialog(editingConfig);
			return true;
		case R.id.menu_config_cancel:
			// The edits were stored as they were made; the config opened here gets its contents back.
			if (editingConfig == startConfig) {
				if (0 == configType) {
					handler.editorWidget.saveConfig(startContents);
				} else if (2 == configType) {
					handler.editorWidget.updateConfig(editingConfig, startContents);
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
