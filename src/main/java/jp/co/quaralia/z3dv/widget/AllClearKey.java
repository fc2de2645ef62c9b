package jp.co.quaralia.z3dv.widget;

import android.content.Context;
import android.util.AttributeSet;

/** タップした時に入力内容をすべて消去するキー<br>
 *
 */
public class AllClearKey extends ActionTextView {

	public AllClearKey( final Context context ) {
		super( context );
	}

	public AllClearKey( final Context context, final AttributeSet attrs ) {
		super( context, attrs );
	}

	public AllClearKey( final Context context, final AttributeSet attrs, final int defStyle ) {
		super( context, attrs, defStyle );
	}

	/**
	 * 全消去はonAllClearとして送る(BinaryREView, FormulaViewは全要素を消去する)
	 */
	@Override
	protected final void performAction( final EditKeyListener callback ) {
		// 全消去の要求
		callback.onAllClear();
	}// performAction( EditKeyListener )

}// class AllClearKey
