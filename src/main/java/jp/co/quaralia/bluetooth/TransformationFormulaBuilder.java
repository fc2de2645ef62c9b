/*
 * Activity hosting a FormulaEditorHandler for a transformation formula. The formula passed in the
 * intent extra is loaded on the first window focus change. When the activity finishes without
 * being canceled, onPause saves the formula and sets the activity result.
 */
package jp.co.quaralia.bluetooth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import jp.co.quaralia.z3android.formula.FormulaNotAcceptable;

/**
 *  カスタムフォーマットで抽出した値をシーケンスと項目位置を指定して
 *  数式でバインドするためのアクティビティ画面
 * @category UI
 */
public class TransformationFormulaBuilder extends Activity {

	FormulaEditorHandler formulaTask = null;

	Intent resultIntent = new Intent();

	/**
	 * 数式をアクティビティに適用済みか
	 */
	private boolean formulaApplied = false;
	boolean canceled = false;

	/**
	 * 取消済みとして記録する（onPauseで結果を上書きしない）
	 * @param canceled 取消したならtrue
	 */
	void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The result defaults to RESULT_OK with the shared resultIntent. onPause replaces it only
		// when it tries to save.
		setResult(RESULT_OK, resultIntent);
		setContentView(R.layout.transformation_formula);

		formulaTask = new FormulaEditorHandler(this, (byte) 0);
	}
	@Override
	protected void onDestroy() {
		DeviceEnvironment env = DeviceEnvironment.getInstance();
		if(env != null) {
			BluetoothDiscoveryService discovery = env.getDiscoveryService();
			// Unregisters the editor handler from the discovery service's refreshables when the
			// environment and service exist.
			if(discovery != null)
			discovery.removeRefreshable(formulaTask);
		}
		super.onDestroy();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Home is consumed without finishing. Any other item id throws ApplicationBug.
				return true;
			default:
				throw new ApplicationBug("\u30e1\u30cb\u30e5\u30fc\u30b3\u30de\u30f3\u30c9\u304c\u4e0d\u6b63");
		}
	}
	/**
	 * 終了時に数式を保存して結果を設定する
	 */
	@Override
	protected void onPause() {
		// Saves only when the activity is finishing and was not canceled. A rejected formula
		// returns RESULT_CANCELED and shows the message.
		if(isFinishing() && !canceled) {
			/* ActivityResultで返す値を整える */
			try {
				formulaTask.saveFormula();
				setResult(RESULT_OK, resultIntent);
			} catch (FormulaNotAcceptable e) {
				setResult(RESULT_CANCELED);
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
		super.onPause();
	}
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Focus changes repeat, so formulaApplied keeps later focus gains from loading the intent
		// extra again.
		super.onWindowFocusChanged(hasFocus);
		// 初回のみ、呼び出し元から渡された数式を適用する
		if(formulaApplied == false) {
			FormulaEditorHandler.loadFormula(formulaTask,
					getIntent().getCharSequenceExtra("Z3_DATA_VISUALIZER_EXTRA_RESULT_FORMULA"));
			formulaApplied = true;			
		}
	}
}
