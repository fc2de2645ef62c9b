/*
 * Callbacks from BlinkController for steady on, steady off and each blink tick.
 */
package jp.co.quaralia.z3dv.widget;

public abstract interface BlinkListener
{
    void onBlinkOn();
    
    void onBlinkOff();
    
    void onBlinkTick();
}
