/*
 * Timer task that flips blinkOn on each run and asks the view to redraw through postInvalidate,
 * which may be called from the timer thread.
 */
package jp.co.quaralia.z3dv.widget;

import java.util.TimerTask;

final class BlinkTask extends TimerTask
{
    private BinaryREView view = null;
    boolean blinkOn = false;
    
    BlinkTask( BinaryREView view )
    {
        this.view = view;
    }
    
    @Override
    public final synchronized void run()
    {
        this.blinkOn = !this.blinkOn;
        this.view.postInvalidate();
    }
}
