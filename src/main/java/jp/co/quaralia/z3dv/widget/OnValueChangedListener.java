package jp.co.quaralia.z3dv.widget;

public interface OnValueChangedListener
{
    /**
     * Receives a changed value as three ints; the caller defines how they combine.
     */
    void onValueChanged( int currentInteger, int decimal, int digit );
}
