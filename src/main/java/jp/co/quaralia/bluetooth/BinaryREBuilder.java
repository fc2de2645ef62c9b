/*
 * Keypad screen for entering a binary regular expression, with the editing itself delegated to
 * BinaryREController. onCreate reads the caller's request code and builds the result intent, which
 * echoes the caller's tag and data index. onWindowFocusChanged passes the caller's expression to
 * the controller exactly once, guarded by expressionApplied.
 */
package jp.co.quaralia.bluetooth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * バイナリ正規表現（101: パターン、102: 終端、103: 定数のバイナリデータ）を
 * キーパッドで入力するためのアクティビティ画面
 * @category UI
 */
public class BinaryREBuilder extends Activity {

	BinaryREController controller = null;

	/** 呼び出し元のリクエストコード（101, 102, 103） */
	int requestMode = 0;

	Intent resultIntent = new Intent();

	/**
	 * 呼び出し元の式をビューに適用済みか
	 */
	private boolean expressionApplied = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.binary_re_builder);
		requestMode = getIntent().getIntExtra("Z3_DATA_VISUALIZER_EXTRA_REQUEST_CODE", 0);
		// 定数の編集（103）では、どの定数の結果かを示す識別子をそのまま返す
		resultIntent.putExtra("Z3_DATA_VISUALIZER_EXTRA_RESULT_GENERAL_TAG",
				getIntent().getSerializableExtra("Z3_DATA_VISUALIZER_EXTRA_RESULT_GENERAL_TAG"));
		// A missing index is echoed back as -1, so the caller can tell that no index was given.
		resultIntent.putExtra("Z3_DATA_VISUALIZER_EXTRA_RESULT_DATA_IDX",
				getIntent().getIntExtra("Z3_DATA_VISUALIZER_EXTRA_RESULT_DATA_IDX", -1));
		controller = new BinaryREController(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// 初回のみ、呼び出し元から渡された式を適用する（描画バッファはレイアウト後でないと作れない）
		if (expressionApplied == false) {
			controller.setExpression(
					getIntent().getStringExtra("Z3_DATA_VISUALIZER_EXTRA_RESULT_BINARY_RE"));
			expressionApplied = true;
		}
	}
}
