package jp.co.quaralia.z3dv.widget;

/**
 * Passed to ByteActionTextView.performAction; the subclass picks which callback a click triggers.
 */
public abstract interface ByteActionListener
{
    void onIncrement();
    
    void onDecrement();
    
    void onReset();
}
