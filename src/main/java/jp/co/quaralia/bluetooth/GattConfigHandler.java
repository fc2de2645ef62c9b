/*
 * Drives the edit screen for one GATT configuration in VisualizationConfiguratorGatt. The
 * constructor sets up the action bar header and opens a GattConfigDialog seeded with the device
 * and service UUID of configurator.editingConfig, so editingConfig must be set before
 * construction. Dialog callbacks then update editingConfig, the result intent, the edit fragment
 * and the header, with configurator.configType choosing how a change is applied. Discovery-service
 * notifications re-lay out the fragment through refresh.
 */
package jp.co.quaralia.bluetooth;

import android.app.ActionBar;
import jp.co.quaralia.z3dv.util.AppHelper;
import android.view.View;
import android.widget.TextView;

import jp.co.quaralia.z3dv.widget.ConfigActionListener;
import jp.co.quaralia.z3dv.widget.ConfigListener;
import jp.co.quaralia.z3dv.widget.GattConfigDialog;
import jp.co.quaralia.z3android.configuration.ValidationReport;
import jp.co.quaralia.z3android.configuration.ZConfig;
import jp.co.quaralia.z3android.configuration.ZGattConfig_V2;

/**
 * Gatt 設定の編集.
 */
final class GattConfigHandler implements Refreshable, ConfigListener, ConfigActionListener
{
	// 親画面
	private VisualizationConfiguratorGatt configurator;
	// 編集ウィンドウ
	GattConfigDialog editorWidget;
	// ヘッダー
	private View headerView;
	private TextView nameText;
	private TextView summaryText;
	private TextView statusText;

	/**
	 * コンストラクタ.
	 * @param host 親画面
	 */
	private GattConfigHandler(VisualizationConfiguratorGatt host)
	{
		// 親画面の設定
		this.configurator = host;
		// 子供たちの初期化
		this.editorWidget = null;
		this.headerView = null;
		this.nameText = null;
		this.summaryText = null;
		this.statusText = null;
		// アクションバーの設定
		ActionBar actionBar = host.getActionBar();
		actionBar.setIcon(R.drawable.zm_bl);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setCustomView(R.layout.z_edit_head);
		// ヘッダの取得
		this.headerView = actionBar.getCustomView();
		// 編集ウィンドウを開く
		this.editorWidget = new GattConfigDialog(this.configurator, this, false, this.configurator.editingConfig.getDevice(),
				this.configurator.editingConfig.getServiceUuid());
		// ヘッダ内の編集標識の取得
		this.nameText = (TextView)headerView.findViewById(R.id.header_status_name);
		this.summaryText = (TextView)headerView.findViewById(R.id.header_status_summary);
		this.statusText = (TextView)headerView.findViewById(R.id.header_status_jugde);
		// デバイスイベントに聞き耳を立てる
		DeviceEnvironment.getInstance().getDiscoveryService().addRefreshable(this);
		// 再描画
		this.refreshFragment();
	}

	/**
	 * コンストラクタ.
	 * @param host 親画面
	 * @param unused 未使用
	 */
	GattConfigHandler(VisualizationConfiguratorGatt host, byte unused)
	{
		// Package-visible entry point; the byte is ignored and all setup happens in the private
		// constructor.
		this(host);
	}

	/**
	 * Fragmentの再描画を伴う画面更新処理
	 */
	private void refreshFragment()
	{
		AppHelper.measureStatusBarHeight(this.configurator);
		// Fragment の表示を更新させる
		this.configurator.editFragment.updateListPadding();
		// Requires the edit fragment's view to exist; requestLayout re-measures it after the list
		// padding changes.
		this.configurator.editFragment.getView().requestLayout();
		return;
	}

	/**
	 * ヘッダ部分のテキストを入れ替える.
	 */
	final void updateHeader()
	{
		String deviceName = this.configurator.device.getName();
		// A device with no name yet shows a waiting placeholder. Example: name "Sensor" and
		// service name "X" give "Sensor [X] " with a trailing space.
		if(null == deviceName) {
			deviceName = configurator.resources.getString(R.string.wait_identifing_device);
		}
		String connType = ServiceUuidNames.getName(this.configurator.editingConfig.getServiceUuid(),
				this.configurator.resources.getString(R.string.endpoint_type_name));
		// ヘッダーの点灯
		this.nameText.setText(deviceName + " [" + connType + "] ");
		// 設定名を表示
		this.summaryText.setText(this.configurator.editingConfig.getName());
		return;
	}

	@Override
	public final void refresh()
	{
		this.refreshFragment();
	}

	@Override
	public final void onConfigDeleted(ZConfig config)
	{
		// 編集対象設定の変更
		this.configurator.editingConfig = (ZGattConfig_V2)config;
		this.configurator.applyConfigType(2);
		// 編集中の設定を結果に格納
		this.configurator.resultIntent.putExtra("EXTRA_EDITING_CONFIG", this.configurator.editingConfig);
		ZGattConfigEditFragment.setEnabled(false);
		// 再描画
		this.configurator.editFragment.refresh();
		ZGattConfigEditFragment.setEnabled(true);
		ZGattConfigEditFragment.checkStep(this.configurator.configType);
		// ネームプレートに通知
		this.configurator.handler.updateHeader();
		return;
	}

	@Override
	public final void onConfigSelected(ZConfig config, int position)
	{
		throw new ApplicationBug("このオペレーションはここでは使われないはず");
	}

	@Override
	public final void onConfigChanged(ZConfig config, ValidationReport report)
	{
		// Type 0 saves through the dialog and copies the values into editingConfig. Type 2 has the
		// dialog update editingConfig from the change. Type 1 returns early, so the status label
		// stays as it was. Any other type throws ApplicationBug.
		switch(this.configurator.configType) {
			case 0:
				this.editorWidget.saveConfig(config);
				this.configurator.editingConfig.copy_config(config);
				break;
			case 1:
				// 何もしない
				return;
			case 2:
				this.editorWidget.updateConfig(this.configurator.editingConfig, config);
				break;
			default:
				throw new ApplicationBug("設定タイプが不正");
		}
		// ヘッダに変更を通知
		this.statusText.setVisibility(View.VISIBLE);
		this.editorWidget.applyStyleForType(this.configurator.configType, this.statusText, report);
		return;
	}

	@Override
	public final void onEditCancelled()
	{
		// 編集を破棄させて親画面を戻る
		this.configurator.editingConfig = null;
		this.configurator.resultIntent.removeExtra("EXTRA_EDITING_CONFIG");
		this.configurator.finish();
		return;
	}

	@Override
	public final void onConfigSaved(ZConfig config)
	{
		// Only the name is taken from the saved config; the header is redrawn to show it.
		this.configurator.editingConfig.set_name(config.getName());
		this.configurator.handler.updateHeader();
		return;
	}

	@Override
	public final void onDismissed()
	{
		// 何もしない
	}
}
