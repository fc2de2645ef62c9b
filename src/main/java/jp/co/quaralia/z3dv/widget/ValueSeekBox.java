/*
 * Draggable marker view, drawn as a filled and outlined pentagon that points up, or left when
 * vertical. It positions itself inside its parent by calling layout around a clamped value.
 * Callers set the bounds with setMin and setMax and an offset with setOffset, then pass raw
 * coordinates to setValue. setValue subtracts the offset, clamps the result into min..max and
 * centres the view on it. The vertical flag comes from a "vertical" XML attribute with no
 * namespace.
 */
package jp.co.quaralia.z3dv.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import jp.co.quaralia.bluetooth.ApplicationBug;

public class ValueSeekBox extends View {
	public ValueSeekBox(Context context) {
		super(context);
		initPaints();
	}

	public ValueSeekBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		String v = attrs.getAttributeValue(null, "vertical");
		if (null != v)
			this.vertical = Boolean.parseBoolean(v);

		initPaints();
	}

	public ValueSeekBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		String v = attrs.getAttributeValue(null, "vertical");
		if (null != v)
			this.vertical = Boolean.parseBoolean(v);

		initPaints();
	}

	private void initPaints() {
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(DARK_BLUE);

		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(BLUE);

		textPaint.setColor(WHITE);
		// The size 24 is in raw pixels and is not scaled by density. The bounds of the two arrow
		// glyphs are measured once here and reused by onSizeChanged.
		textPaint.setTextSize(24);
		textPaint.getFontMetrics(fontMetrics);
		textPaint.getTextBounds("◀▶", 0, 2, textBounds);
	}

	/**
	 * Throws if the new maximum is below the current minimum. If the current value now exceeds the
	 * maximum, it is clamped and the view is laid out again at the new maximum.
	 */
	public final void setMax(int max) {
		if (max < minValue)
			throw new ApplicationBug("最大値より最小値のほうが大きい");

		maxValue = max;
		if (value > maxValue) {
			value = maxValue;
			// setValue subtracts the offset, so it is added back here.
			setValue(value + offset);
		}
	}

	public final void setMin(int min) {
		if (maxValue < min)
			throw new ApplicationBug("最大値より最小値のほうが大きい");

		minValue = min;
		if (value < minValue) {
			value = minValue;
			setValue(value + offset);
		}
	}

	/**
	 * 値を設定し、レイアウトを更新する。
	 *
	 * @param v
	 *        値
	 * @return 値を移動させたとき移動前よりも大きくなったらtrue、それ以外はfalse
	 */
	public final boolean setValue(int v) {
	    // The direction compares against the argument less the offset, before clamping.
	    boolean direction = value <= v - offset;

	    // Example: with offset 10, min 0, max 100 and a stored value of 50, setValue(80) tests 50
	    // <= 70, giving true, and centres the view on 70. setValue(200) gives 190, which is
	    // clamped to 100.
	    v = v - offset;

	    if(v > maxValue) {
	        value = maxValue;
		} else if(v < minValue) {
            value = minValue;
		} else {
	        value = v;
		}

		if (vertical) {
		    // Keeps the current size and centres it on value along the chosen axis. For example, a
		    // 40-pixel-tall vertical box at value 70 spans 50 to 90.
		    this.layout(getLeft(), value - (int)((getHeight() & 0x3fffffff) / 2.0f), getRight(), value + (int)((getHeight() & 0x3fffffff) / 2.0f));
		} else {
	        this.layout(value - (int)((getWidth() & 0x3fffffff) / 2.0f), getTop(), value + (int)((getWidth() & 0x3fffffff) / 2.0f), getBottom());
		}

        return direction;
    }

    public final void setOffset(int ofs) {
        offset = ofs;
    }

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawPath(path, fillPaint);
		canvas.drawPath(path, strokePaint);
        // The arrow text is drawn only in horizontal mode, although onSizeChanged computes its
        // position in both modes.
        if (!vertical) {
            canvas.drawText("◀▶", textX, textY, textPaint);
        }
    }

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		w = w & 0x3fffffff;

		// パスを使い五角形を作成する。前のサイズの五角形は消す。
		path.reset();
		if (!vertical) {
			path.moveTo(0, h - 1);
			path.lineTo(0, getPaddingTop());
			path.lineTo((float)w / (float)2.0f, 0);
			path.lineTo(w - 1, getPaddingTop());
			path.lineTo(w - 1, h - 1);
			path.close();

			// 文字の位置を調整する。
			textX = ((float)w - textBounds.right + textBounds.left) / 2.0f
					- textBounds.left;
			textY = ((float)(textBounds.bottom + h - textBounds.top)) / 2.0f
					- textBounds.bottom;
		} else {
			path.moveTo(w - getPaddingRight(), 0);
			path.lineTo(getPaddingLeft(), 0);
			path.lineTo(0, (float)h / (float)2.0f);
			path.lineTo(getPaddingLeft(), h);
			path.lineTo(w - getPaddingRight(), h);
			path.close();

			// 文字の位置を調整する。
			textX = ((float)w - textBounds.right + textBounds.left) / 2.0f
					- textBounds.left;
			textY = ((float)(textBounds.bottom + h - textBounds.top)) / 2.0f
					- textBounds.bottom;
		}
    }

	private Path path = new Path();
	private Paint fillPaint = new Paint();
	private Paint strokePaint = new Paint();
	private Paint textPaint = new Paint();
	private Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
	private Rect textBounds = new Rect();
	private float textY = 0.0f;
	private float textX = 0.0f;
	private boolean vertical = false;
	private int minValue = 0;
	private int maxValue = Integer.MAX_VALUE;
	private int value = 0;
	private int offset = 0;
	private static final int WHITE = Color.argb(0xff, 255, 255, 255);
	private static final int BLUE = Color.argb(0xff, 0, 0, 0xff);
	private static final int DARK_BLUE = Color.argb(0xff, 0, 0, 0xa0);
}
