package jp.co.quaralia.z3dv.widget;

public abstract interface OnIndexSelectedListener
{
    /**
     * Receives the index the user selected.
     */
    void onIndexSelected( int index );
}
