/*
 * Runs one blink tick. While the controller is still in state 3, it fires onBlinkTick and posts a
 * fresh runnable 300 ms later, storing it in the controller so setState can cancel it.
 */
package jp.co.quaralia.z3dv.widget;

final class BlinkRunnable implements Runnable
{
    private BlinkController controller = null;
    
    BlinkRunnable( BlinkController controller )
    {
        this.controller = controller;
    }
    
    @Override
    public final void run()
    {
        // 点滅状態の間だけ 300ms ごとに繰り返す
        if ( 3 == controller.state )
        {
            controller.listener.onBlinkTick();
            controller.blinkRunnable = new BlinkRunnable( controller );
            controller.handler.postDelayed( controller.blinkRunnable, 300 );
        }
    }
}
