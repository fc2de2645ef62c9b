/*
 * Runs the GATT config editor. onCreate reads a ZGattConfig_V2 from EXTRA_EDITING_CONFIG, takes
 * the device from that config, starts editing and adds the edit fragment at once. onPostCreate
 * then sets up the fragment with the device and service UUID, loads the config into it, fills it
 * back and saves. It creates a GattConfigHandler last, whose editorWidget serves the base class's
 * menu actions. getEditorWidget needs that handler, so the menu actions depend on onPostCreate
 * having run.
 */
package jp.co.quaralia.bluetooth;

import android.content.Intent;
import android.os.Bundle;

import jp.co.quaralia.z3android.configuration.ZConfig;
import jp.co.quaralia.z3android.configuration.ZGattConfig_V2;
import jp.co.quaralia.z3dv.widget.ZConfigAdapter;

/**
 * GATT 設定の編集画面. 呼び出し元 (リクエスト 14) に編集した設定を返す.
 */
public class VisualizationConfiguratorGatt extends VisualizationConfigurator {
	// 編集中の設定
	ZGattConfig_V2 editingConfig = null;
	ZGattConfigEditFragment editFragment = null;
	GattConfigHandler handler = null;

	/**
	 * 設定タイプを変更する
	 * @param type 設定タイプ
	 */
	final void applyConfigType(final int type) {
		ZGattConfigEditFragment.checkStep(type);
		this.configType = type;
		// Makes onPrepareOptionsMenu run again so rename and delete match the new type.
		invalidateOptionsMenu();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resources = getResources();
		final Intent intent = getIntent();
		editingConfig = (ZGattConfig_V2) intent.getSerializableExtra("EXTRA_EDITING_CONFIG");
		// Unlike the SPP editor, this takes the device from the config rather than from an intent
		// extra.
		device = editingConfig.getDevice();
		beginEditing(editingConfig);
		editFragment = new ZGattConfigEditFragment();
		getFragmentManager().beginTransaction().add(android.R.id.content, editFragment).commit();
		// Runs the add now, so the fragment is attached before onPostCreate uses it.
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
		// getHandler and getEditorWidget have nothing to work with until this point.
		handler = new GattConfigHandler(this, (byte) 0);
		editFragment.setCallback(handler);
		handler.updateHeader();
	}

	@Override
	ZConfig getEditingConfig() {
		return editingConfig;
	}

	@Override
	Refreshable getHandler() {
		return handler;
	}

	@Override
	ZConfigAdapter getEditorWidget() {
		return handler.editorWidget;
	}
}
