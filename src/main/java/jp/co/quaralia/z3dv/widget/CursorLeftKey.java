package jp.co.quaralia.z3dv.widget;

import android.content.Context;
import android.util.AttributeSet;

/** タップした時にカーソルを左へ移動させるキー<br>
 *
 */
public class CursorLeftKey extends ActionTextView {

	public CursorLeftKey( final Context context ) {

		// このviewを生成するデフォルト・コンストラクタ
		super( context );

	}// このviewを生成するコンストラクタ

	public CursorLeftKey( final Context context, final AttributeSet attrs ) {

		// このviewを生成するオーバーライド・コンストラクタ
		super( context, attrs );

	}// このviewを生成するオーバーライド・コンストラクタ

	public CursorLeftKey( final Context context, final AttributeSet attrs, final int defStyle ) {

		// このviewを生成するオーバーライド・コンストラクタ
		super( context, attrs, defStyle );

	}// このviewを生成するオーバーライド・コンストラクタ

	/**
	 * Left movement is sent as onCursorLeft on the callback, which must not be null. FormulaView's
	 * onCursorLeft does nothing.
	 */
	@Override
	protected final void performAction( final EditKeyListener callback ) {

		// カーソル左移動の要求
		callback.onCursorLeft();

	}// performAction( EditKeyListener )

}// class CursorLeftKey
