package jp.co.quaralia.z3dv.widget;

import android.content.Context;
import android.util.AttributeSet;

/** タップした時にカーソル直前の要素を削除するキー<br>
 *
 */
public class BackSpaceKey extends ActionTextView {

	public BackSpaceKey( final Context context ) {
		super( context );
	}

	public BackSpaceKey( final Context context, final AttributeSet attrs ) {
		super( context, attrs );
	}

	public BackSpaceKey( final Context context, final AttributeSet attrs, final int defStyle ) {
		super( context, attrs, defStyle );
	}

	/**
	 * 後退削除はonBackSpaceとして送る(BinaryREView, FormulaViewはカーソル直前を削除する)
	 */
	@Override
	protected final void performAction( final EditKeyListener callback ) {
		// 後退削除の要求
		callback.onBackSpace();
	}// performAction( EditKeyListener )

}// class BackSpaceKey
