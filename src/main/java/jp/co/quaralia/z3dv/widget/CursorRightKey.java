package jp.co.quaralia.z3dv.widget;

import android.content.Context;
import android.util.AttributeSet;

/** タップした時にカーソルを右へ移動させるキー<br>
 *
 */
public class CursorRightKey extends ActionTextView {

	public CursorRightKey( final Context context ) {

		// このviewを生成するデフォルト・コンストラクタ
		super( context );

	}// このviewを生成するコンストラクタ

	public CursorRightKey( final Context context, final AttributeSet attrs ) {

		// このviewを生成するオーバーライド・コンストラクタ
		super( context, attrs );

	}// このviewを生成するオーバーライド・コンストラクタ

	public CursorRightKey( final Context context, final AttributeSet attrs, final int defStyleAttr) {

		// このviewを生成するオーバーライド・コンストラクタ
		super( context, attrs, defStyleAttr);

	}// このviewを生成するオーバーライド・コンストラクタ

	/**
	 * Right movement is sent as onResume on the callback, which must not be null. FormulaView's
	 * onResume does nothing.
	 */
	@Override
	protected final void performAction( final ValueCallback callback ) {

		// カーソル右移動の要求
		callback.onResume();

	}// performAction( ValueCallback )

}// class CursorRightKey
