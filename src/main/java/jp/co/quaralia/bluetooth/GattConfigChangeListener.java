/*
 * Recomputes the fragment's validation report whenever the edited configuration changes, and
 * passes the configuration and report to the fragment's callback if one is set.
 */
package jp.co.quaralia.bluetooth;

import jp.co.quaralia.z3android.configuration.UuidValidationReport;
import jp.co.quaralia.z3dv.widget.SimpleChangeListener;

/**
 * 構成情報の変化をフラグメントのコールバックに通知するリスナ
 */
final class GattConfigChangeListener extends SimpleChangeListener {
	private ZGattConfigEditFragment fragment;
	/**
	 * コンストラクタ
	 * @param frag 通知先のフラグメント
	 */
	GattConfigChangeListener(final ZGattConfigEditFragment frag) {
		this.fragment = frag;
	}
	/**
	 * フック : 構成情報が変化したイベントを処理する
	 */
	@Override
	public final void onValueChanged() {
		fragment.getConfig();
		fragment.report = (UuidValidationReport) fragment.config.createErrorReport();
		// With no callback, the new report is still stored on the fragment.
		if (fragment.callback != null) {
			fragment.callback.onConfigChanged(fragment.config, fragment.report);
		}
	}
}
