/*
 * A text view that flips a checked flag on each click and shows it by text colour: red when
 * checked, grey otherwise. setChecked sets the flag without a click.
 */
package jp.co.quaralia.z3dv.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class TextCheckButton extends TextView implements View.OnClickListener{
	private boolean checked = false;
	private static final int checkedColor = Color.argb(255, 178, 34, 34);
	private static final int uncheckedColor = Color.argb(255,176,176,176);
	public TextCheckButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public TextCheckButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TextCheckButton(Context context) {
		super(context);
		init();
	}
	private void init(){
		// The view is its own click listener, so calling setOnClickListener again replaces the
		// toggle.
		this.setOnClickListener(this);
		updateColor();
	}
	private void updateColor(){
		if(checked){
			setTextColor(checkedColor);
		}else{
			setTextColor(uncheckedColor);
		}
	}
	final public void setChecked(boolean value){
		checked = value;
		updateColor();
	}
	final public boolean isChecked(){
		return checked;
	}
	@Override
	public void onClick(View arg0) {
		checked = !checked;
		updateColor();
	}
}
