/*
 * Lists custom formats in an action-bar spinner and edits the selected one in the shared
 * CustomFormatEditFragment, with CustomFormatManagerController as the fragment's callback.
 * refreshSummary loads the chosen row into the fragment and sets its editability from the row
 * type. It then triggers validation and a menu refresh, except for row type 3, which starts naming
 * a new format instead. onFormatMenuItem maps save-as, rename and delete onto the picker and is
 * reused by CustomFormatBuilder.
 */
package jp.co.quaralia.bluetooth;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import jp.co.quaralia.z3android.configuration.CustomFormat;
import jp.co.quaralia.z3dv.widget.CustomFormatPicker;

/**
 * メインメニューの「カスタムフォーマット」から開く，カスタムフォーマットの一覧と編集の画面
 * @category UI
 */
public class CustomFormatManager extends Activity {

	CustomFormatEditFragment fragment = null;

	CustomFormatManagerController controller = null;

	/** スピナーで選択中のフォーマット */
	CustomFormat selectedFormat = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_format_edit);
		fragment = (CustomFormatEditFragment) getFragmentManager()
				.findFragmentById(R.id.custom_format_fragment);
		// アクションバーにフォーマット選択のスピナーと概要を置く
		ActionBar actionBar = getActionBar();
		actionBar.setIcon(R.drawable.ic_custom_formats);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM |
			ActionBar.DISPLAY_SHOW_HOME);
		actionBar.setCustomView(R.layout.custom_format_selector);

		controller = new CustomFormatManagerController(this, (byte) 0);
		fragment.setCallback(controller);
	}

	/**
	 * スピナーで選択された行のフォーマットを編集画面に読み込み，概要の表示を更新する。
	 * 末尾の行（種別3）は新しいフォーマットの名前入力を始める。
	 * @param manager 対象の画面
	 */
	static void refreshSummary(CustomFormatManager manager) {
		final int position = manager.controller.spinner.getSelectedItemPosition();
		final int type = manager.controller.adapter.getItemType(position);
		if (3 == type) {
			manager.controller.adapter.resetEditing();
			// No format is loaded in this case, so selectedFormat and the fragment keep the
			// previous row's values.
			return;
		}
		manager.selectedFormat = (CustomFormat) manager.controller.adapter.getConfig(position);
		// Listeners are off only during loadFormat, so field changes made by loading are not
		// passed to the controller as edits.
		manager.fragment.setListenersEnabled(false);
		manager.fragment.loadFormat(manager.selectedFormat);
		manager.fragment.setListenersEnabled(true);
		// 組み込みのフォーマット（種別1）は編集できない
		manager.fragment.setEditableState(type);
		// 検証と概要のスタイル設定（CustomFormatManagerController.onConfigChanged）
		manager.fragment.updateToActivity();
		manager.invalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.custom_format, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// 名前の変更と削除は保存済みのフォーマットだけ
		final boolean saved = null != selectedFormat
				&& 2 == controller.adapter.typeOf(selectedFormat);
		menu.findItem(R.id.menu_format_rename).setVisible(saved);
		menu.findItem(R.id.menu_format_delete).setVisible(saved);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Falls back to the superclass for ids other than the three format actions; selectedFormat
		// may still be null here.
		return onFormatMenuItem(controller.adapter, selectedFormat, item.getItemId())
				|| super.onOptionsItemSelected(item);
	}

	/**
	 * フォーマットのメニュー（新規保存・名前の変更・削除）を一覧のダイアログで始める。
	 * CustomFormatBuilderと共通。
	 * @return 処理したメニューならtrue
	 */
	static boolean onFormatMenuItem(CustomFormatPicker list, CustomFormat format, int itemId) {
		switch (itemId) {
		// Each handled case returns true at once, after starting the action on the picker.
		case R.id.menu_format_save_as:
			list.beginCopy(format);
			return true;
		case R.id.menu_format_rename:
			list.beginEdit(format);
			return true;
		case R.id.menu_format_delete:
			list.showDeleteDialog(format);
			return true;
		default:
			return false;
		}
	}
}
