/*
 * Custom view that draws a long value as text, right-aligned and vertically centred in its bounds.
 * Both setValue and onSizeChanged recompute the text origin from the current text bounds, and
 * onDraw only paints the text at that stored origin. A nonzero setFixedHeight forces the measured
 * height.
 */
package jp.co.quaralia.z3dv.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import jp.co.quaralia.bluetooth.DeviceEnvironment;
import jp.co.quaralia.bluetooth.R;

/**
 * 数値を右寄せで表示するメータ。
 *
 */
public class ValueMeter extends android.view.View {
    public ValueMeter(Context context) {
        super(context);
        initPaint(context);
    }

    public ValueMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    public ValueMeter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint(context);
    }

    /**
     * Derives the baseline origin from the text's tight bounds: x puts the glyphs' right edge at
     * w, and y centres the box on h/2. Example: bounds left 1, right 41, top -12 and bottom 0 in a
     * 100x40 view give x = 100 - 40 - 1 = 59 and y = 20 + 6 - 0 = 26.
     */
    private void updateTextPosition(int w, int h) {
        paint.getTextBounds(text, 0, text.length(), textBounds);
        textX = w - (textBounds.right - textBounds.left) - textBounds .left;
        textY = h / 2.0f + ((textBounds.bottom - textBounds.top) / 2.0f)
                - textBounds.bottom;
    }

    private void initPaint(Context context) {
        resources = context.getApplicationContext().getResources();
        paint.setColor(DeviceEnvironment.getColor(resources,
                R.color.valuemeter_text));

        final float density = DeviceEnvironment.getInstance().getDensity();
        // The text size is 16 multiplied by the density that DeviceEnvironment reports.
        final float size = 16.0f * density;
        paint.setTextSize(size);
        paint.setAntiAlias(true);
    }

    public final void setFixedHeight(int height) {
        fixedHeight = height;
    }

    public final void setValue(long value){
        this.text = Long.toString(value);
        // The position is recomputed for the new text before invalidating, because onSizeChanged
        // runs only when the size itself changes.
        this.updateTextPosition(this.getWidth() & 0x3fffffff,
                this.getHeight() & 0x3fffffff);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawText(text, textX, textY, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Zero means no fixed height, so normal measuring applies. Otherwise the height is forced
        // and the width takes the spec's size whatever its mode.
        if (0 == fixedHeight) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                    fixedHeight);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        this.updateTextPosition(w & 0x3fffffff, h & 0x3fffffff);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    private Paint paint = new Paint();
    private Rect textBounds = new Rect();
    private float textX = 0.0f;
    private float textY = 0.0f;
    private String text = Long.toString(0);
    private int fixedHeight = 0;
    private Resources resources = null;
}
