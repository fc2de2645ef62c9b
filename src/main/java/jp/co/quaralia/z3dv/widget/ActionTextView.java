/*
 * A text view that sends each click on itself to the abstract performAction, passing whatever
 * EditKeyListener setTarget last stored; subclasses define what the action does.
 */
package jp.co.quaralia.z3dv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

abstract public class ActionTextView extends TextView implements View.OnClickListener {
	private EditKeyListener target = null;

	public ActionTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnClickListener(this);
	}

	public ActionTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}
	public ActionTextView(Context context){
		super(context);
		setOnClickListener(this);
	}
	abstract protected void performAction(EditKeyListener target);

	public final void setTarget(final EditKeyListener callback){
		target = callback;
	}
	@Override
	public void onClick(View arg0) {
		// target stays null until setTarget is called, so performAction must accept a null
		// listener.
		performAction(target);
	}
}
