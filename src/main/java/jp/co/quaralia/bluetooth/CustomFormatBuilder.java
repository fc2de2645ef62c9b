/*
 * Edits one custom format supplied through createIntent: either the given format or the picker's
 * screen-buffer one, together with its type. onCreate copies the incoming intent and sets it as
 * the OK result up front. It then gives the fragment the controller as its callback and loads the
 * format before enabling listeners. The options menu shows rename and delete only when mode is 2,
 * and menu actions go through the handler shared with CustomFormatManager.
 */
package jp.co.quaralia.bluetooth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import jp.co.quaralia.z3android.configuration.CustomFormat;
import jp.co.quaralia.z3dv.widget.CustomFormatPicker;

/**
 * 通信設定の画面から呼ばれ，切り出しに使うカスタムフォーマットを編集するアクティビティ画面
 * @category UI
 */
public class CustomFormatBuilder extends Activity {

	CustomFormatEditFragment fragment = null;

	CustomFormatBuilderController controller = null;

	/** 編集中のフォーマット */
	CustomFormat format = null;

	/** 編集中のフォーマットの種別（0: 画面バッファ, 1: 組み込み, 2: 保存済み） */
	int mode = 0;

	/** 結果として返すIntent（呼び出し元のIntentの写し） */
	Intent intent = null;

	/**
	 * 書式を編集するこの画面のIntent (要求12)。書式が無ければpickerの画面バッファの書式を編集する。
	 * @param context 呼び出し元
	 * @param picker 書式の状態表示
	 * @param format 書式 (未設定はnull)
	 */
	static Intent createIntent(Context context, CustomFormatPicker picker, CustomFormat format) {
		// When format is null, the picker's header config is edited instead, and typeOf classifies
		// whichever one was chosen.
		final CustomFormat target = null != format ? format : (CustomFormat) picker.getHeaderConfig();
		final Intent intent = new Intent(context, CustomFormatBuilder.class);
		intent.putExtra("EXTRA_EDITING_CONFIG", target);
		intent.putExtra("EXTRA_CONFIG_TYPE", picker.typeOf(target));
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_format_edit);
		fragment = (CustomFormatEditFragment) getFragmentManager()
				.findFragmentById(R.id.custom_format_fragment);
		// EXTRA_EDITING_CHARACTERISTIC_IDXなど，呼び出し元の値はそのまま返る
		intent = new Intent(getIntent());
		format = (CustomFormat) intent.getSerializableExtra("EXTRA_EDITING_CONFIG");
		mode = intent.getIntExtra("EXTRA_CONFIG_TYPE", 0);
		// Set before any edit, so leaving by back or home still reports RESULT_OK with the copied
		// extras.
		setResult(RESULT_OK, intent);

		controller = new CustomFormatBuilderController(this, (byte) 0);
		fragment.setCallback(controller);
		fragment.loadFormat(format);
		fragment.setListenersEnabled(true);
		fragment.setEditableState(mode);
		// Relies on the controller constructor having set up nameText.
		controller.nameText.setText(format.getName());
	}

	void setMode(int aMode) {
		mode = aMode;
		// 名前の変更と削除の表示は種別で決まる
		invalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.custom_format, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// 名前の変更と削除は保存済みのフォーマットだけ
		menu.findItem(R.id.menu_format_rename).setVisible(2 == mode);
		menu.findItem(R.id.menu_format_delete).setVisible(2 == mode);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return CustomFormatManager.onFormatMenuItem(controller.picker, format, item.getItemId())
					|| super.onOptionsItemSelected(item);
		}
	}
}
