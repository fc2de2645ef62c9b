/*
 * On each change, refreshes the fragment's config through getConfig, builds a new validation
 * report, and passes both to the callback if one is set. The report is not kept anywhere.
 */
package jp.co.quaralia.bluetooth;

import jp.co.quaralia.z3android.configuration.ValidationReport;
import jp.co.quaralia.z3dv.widget.SimpleChangeListener;

/**
 * SPP 構成情報の変化をフラグメントのコールバックに通知するリスナ
 */
final class SppConfigChangeListener extends SimpleChangeListener {
	private ZSppConfigEditFragment fragment;
	/**
	 * コンストラクタ
	 * @param frag 通知先のフラグメント
	 */
	SppConfigChangeListener(final ZSppConfigEditFragment frag) {
		this.fragment = frag;
	}
	/**
	 * フック : 構成情報が変化したイベントを処理する
	 */
	@Override
	public final void onValueChanged() {
		// getConfig runs before the report is built, so the report reflects whatever getConfig
		// leaves in fragment.config.
		fragment.getConfig();
		final ValidationReport report = fragment.config.createErrorReport();
		if (fragment.callback != null) {
			fragment.callback.onConfigChanged(fragment.config, report);
		}
	}
}
