/*
 * Shows an expandable list with the default group arrow removed, and replaces the parent's height
 * limit with a fixed large cap when measuring, so the list is sized by its rows.
 */
package jp.co.quaralia.z3dv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

public class GattCharacteristicListView extends ExpandableListView {

    public GattCharacteristicListView(Context context) {
        super(context);
        this.setGroupIndicator(null);
    }

    public GattCharacteristicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setGroupIndicator(null);
    }

    public GattCharacteristicListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setGroupIndicator(null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST 10000 lets the list report the full height of its rows, up to 10000 pixels,
        // whatever limit the parent passed in.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(10000, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
