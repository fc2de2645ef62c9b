package jp.co.quaralia.z3dv.widget;

public abstract interface OnToggleListener
{
    /**
     * Receives the new checked state after each toggle.
     */
    void onToggled( boolean checked );
}
