/*
 * Keeps the slicing format chosen for an SPP config, which is null until one is set, together with
 * a CustomFormatPicker. edit() opens the format builder with both of them under request code 12,
 * so the result goes back to the fragment.
 */
package jp.co.quaralia.bluetooth;

import jp.co.quaralia.z3android.configuration.CustomFormat;
import jp.co.quaralia.z3dv.widget.CustomFormatPicker;

/**
 * SPP 設定のスライシング書式の保持と編集画面の呼び出し
 */
final class FormatHolder {
	// 選択中の書式(未設定はnull)
	CustomFormat format;
	// 書式の状態表示
	CustomFormatPicker statusPresenter;
	private ZSppConfigEditFragment fragment;

	private FormatHolder(final ZSppConfigEditFragment frag) {
		this.fragment = frag;
		this.format = null;
		// The picker is built from frag.getActivity(), so the fragment must already be attached
		// when this holder is created.
		this.statusPresenter = new CustomFormatPicker(frag.getActivity(), null, true);
	}

	/**
	 * The byte argument is ignored; this constructor only forwards to the private one.
	 */
	FormatHolder(final ZSppConfigEditFragment frag, byte unused) {
		this(frag);
	}

	final boolean hasFormat() {
		return null != format;
	}

	/**
	 * 書式の編集画面を開く。結果はフラグメントの onActivityResult (12) に戻る。
	 */
	final void edit() {
		fragment.startActivityForResult(CustomFormatBuilder.createIntent(fragment.getActivity(), statusPresenter, format), 12);
	}
}
