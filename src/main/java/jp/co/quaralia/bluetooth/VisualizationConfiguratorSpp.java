/*
 * Runs the SPP config editor. onCreate takes the Bluetooth device from an intent extra and a
 * ZSppConfig_V2 from EXTRA_EDITING_CONFIG, starts editing and adds the edit fragment at once.
 * onPostCreate sets up the fragment with the config's UUID, loads the config, attaches an
 * SppConfigHandler as the callback and only then turns on the fragment's listeners. The handler's
 * editorWidget serves the base class's menu actions.
 */
package jp.co.quaralia.bluetooth;

import android.content.Intent;
import android.os.Bundle;

import jp.co.quaralia.z3android.configuration.ZConfig;
import jp.co.quaralia.z3android.configuration.ZSppConfig_V2;
import jp.co.quaralia.z3dv.widget.ZConfigAdapter;

/**
 * SPP 設定の編集画面. 呼び出し元 (リクエスト 14) に編集した設定を返す.
 */
public class VisualizationConfiguratorSpp extends VisualizationConfigurator {
	// 編集中の設定
	ZSppConfig_V2 editingConfig = null;
	ZSppConfigEditFragment editFragment = null;
	SppConfigHandler handler = null;

	/**
	 * 設定タイプを変更する
	 * @param type 設定タイプ
	 */
	final void applyConfigType(final int type) {
		ZSppConfigEditFragment.checkStep(type);
		this.configType = type;
		// Makes onPrepareOptionsMenu run again so rename and delete match the new type.
		invalidateOptionsMenu();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resources = getResources();
		final Intent intent = getIntent();
		// The caller must put the device in this extra; VisualizerHelper sets it from
		// host.classicDevice.
		device = intent.getParcelableExtra("Z3_DATA_VISUALIZER_EXTRA_SELECTED_DATA_SOURCE_BLUETOOTH_DEVICE");
		editingConfig = (ZSppConfig_V2) intent.getSerializableExtra("EXTRA_EDITING_CONFIG");
		beginEditing(editingConfig);
		editFragment = new ZSppConfigEditFragment();
		getFragmentManager().beginTransaction().add(android.R.id.content, editFragment).commit();
		// Runs the add now, so the fragment is attached before onPostCreate uses it.
		getFragmentManager().executePendingTransactions();
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The fragment's view and format holder exist only after onActivityCreated.
		editFragment.initConfig(editingConfig.getUuid());
		editFragment.setConfig(editingConfig);
		handler = new SppConfigHandler(this, (byte) 0);
		editFragment.setCallback(handler);
		// Turned on last, after the config is loaded and the callback is set.
		editFragment.setListeners(true);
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
