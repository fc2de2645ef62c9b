/*
 * Launches the format builder for one characteristic's slicing config under request code 12,
 * adding the list group index as EXTRA_EDITING_CHARACTERISTIC_IDX. characteristicConfig is set
 * before the launch, so it names the characteristic being edited when the result comes back.
 */
package jp.co.quaralia.bluetooth;

import android.content.Intent;

import jp.co.quaralia.z3android.configuration.ZGattConfig_V2;
import jp.co.quaralia.z3dv.widget.CustomFormatPicker;

/**
 * キャラクタリスティックのスライシング書式の編集画面の呼び出し
 */
final class SliceSettingHelper {
	// 編集中のキャラクタリスティック設定(結果の格納先)
	ZGattConfig_V2.chara_info_t characteristicConfig;
	// 書式の状態表示
	CustomFormatPicker presenter;
	private ZGattConfigEditFragment fragment;

	SliceSettingHelper(final ZGattConfigEditFragment frag) {
		this.fragment = frag;
		this.characteristicConfig = null;
		// The picker is created from frag.getActivity(), so the fragment must be attached first.
		this.presenter = new CustomFormatPicker(frag.getActivity(), null, true);
	}

	final boolean hasSlicingConfig(final ZGattConfig_V2.chara_info_t chara) {
		// chara must not be null; a characteristic with no slicing config gives false.
		return null != chara.getSlicingConfig();
	}

	/**
	 * 書式の編集画面を開く。結果はフラグメントの onActivityResult (12) に戻る。
	 * @param chara 対象のキャラクタリスティック設定
	 * @param groupIndex リスト上のグループ位置
	 */
	final void editSlicingConfig(final ZGattConfig_V2.chara_info_t chara, final int groupIndex) {
		// Stays set after the call, and a later call replaces it.
		this.characteristicConfig = chara;
		final Intent intent = CustomFormatBuilder.createIntent(fragment.getActivity(), presenter, chara.getSlicingConfig());
		intent.putExtra("EXTRA_EDITING_CHARACTERISTIC_IDX", groupIndex);
		// Shares request code 12 with the SPP format editor; the index extra is what ties the
		// result to a row.
		fragment.startActivityForResult(intent, 12);
	}
}
