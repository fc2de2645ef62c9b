package jp.co.quaralia.z3dv.widget;

/**
 * Passed to ActionTextView2.performAction; the subclass picks which callback a click triggers.
 */
public abstract interface ActionListener
{
    void onStart();
    
    void onStop();
    
    void onReset();
}
