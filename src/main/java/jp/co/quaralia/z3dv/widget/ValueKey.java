/*
 * A FormulaKey drawn as an orange rounded box with a dark red outline and the text "VAL"; its
 * letter is the Greek alpha. attachHost must run before drawLabel, because it takes the host's
 * text paint and sizes bounds from it. Until then getKeyWidth returns 0.
 */
package jp.co.quaralia.z3dv.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

public class ValueKey extends FormulaKey {
	public ValueKey(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
	}

	public ValueKey(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}
	public ValueKey(Context context){
		super(context);
		initPaints();
	}
	private RectF bounds = new RectF();
	private Paint strokePaint = new Paint();
	private Paint fillPaint = new Paint();
	private Paint textPaint = null;
	private void initPaints(){
		strokePaint.setColor(Color.argb(255, 133, 19, 6));
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(3);
		fillPaint.setColor(Color.argb(255, 255, 127, 42));
		fillPaint.setStyle(Paint.Style.FILL);
	}
	@Override
	final public float getKeyWidth(){
		return bounds.width();
	}
	/**
	 * Shifts the box right by offset only for this draw, then shifts it back so bounds stays at
	 * the origin. The text starts 9 pixels in, half of the 18-pixel padding, with its top 3 pixels
	 * down.
	 */
	final public void drawLabel(final Canvas canvas, float offset){
		bounds.offset(offset, 0);
		canvas.drawRoundRect(bounds, 10, 10, fillPaint);
		canvas.drawRoundRect(bounds, 10, 10, strokePaint);
		canvas.drawText("VAL", 9 + offset, 3 - textPaint.getFontMetrics().ascent, textPaint);
		bounds.offset(-offset, 0);
	}
	@Override
	final public void attachHost(final FormulaPainter paintHost){
		super.attachHost(paintHost);
		textPaint = paintHost.getPaint();
		bounds.left = 0;
		bounds.top = 0;
		// The width is the text width plus 18 and the height is the font's descent-to-ascent span
		// plus 6.
		bounds.right = textPaint.measureText("VAL") + 18 ;
		bounds.bottom = (textPaint.getFontMetrics().descent - textPaint.getFontMetrics().ascent) + 6 ;
	}
	@Override
	final public char getLetter(){
		return '\u03B1';
	}
}
