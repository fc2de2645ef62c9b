package jp.co.quaralia.z3dv.widget;

public interface OnValueChangedListener
{
    /**
     * Receives the view's width and its left and right padding after a size change.
     */
    void onValueChanged( int width, int paddingLeft, int paddingRight );
}
