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
	 * Right movement is sent as onCursorRight on the callback, which must not be null. FormulaView's
	 * onCursorRight does nothing.
	 */
	@Override
	protected final void performAction( final EditKeyListener callback ) {

		// カーソル右移動の要求
		callback.onCursorRight();

	}// performAction( EditKeyListener )

}// class CursorRightKey
