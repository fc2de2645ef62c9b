/*
 * Drives an on, off or blinking indicator through a BlinkListener, on the Looper of the thread
 * that built the Handler. setState first cancels the pending BlinkRunnable. It then reports on or
 * off once, or for state 3 starts a 300 ms tick chain that lasts while state stays 3.
 */
package jp.co.quaralia.z3dv.widget;

import android.os.Handler;

import jp.co.quaralia.bluetooth.ApplicationBug;

public class BlinkController
{
    BlinkRunnable blinkRunnable = null;
    int state = 1;
    Handler handler = new Handler();
    final BlinkListener listener;
    
    public BlinkController( BlinkListener listener )
    {
        if ( listener == null )
        {
            throw new ApplicationBug( "ブリンカーのハンドラはnullではいけない" );
        }
        this.listener = listener;
    }
    
    // 1:点灯 2:消灯 3:点滅
    public void setState( int state )
    {
        this.state = state;
        // blinkRunnable always holds the one pending runnable, so this ends any running chain. For
        // example, setState(3) at 0 ms gives ticks at 300 and 600 ms, and setState(2) at 700 ms
        // stops them and calls onBlinkOff.
        handler.removeCallbacks( blinkRunnable );
        switch ( state )
        {
        case 1 :
            listener.onBlinkOn();
            break;
        case 2 :
            listener.onBlinkOff();
            break;
        case 3 :
            blinkRunnable = new BlinkRunnable( this );
            handler.postDelayed( blinkRunnable, 300 );
            break;
        default :
            throw new ApplicationBug( "インジケータのステータス値がおかしい" );
        }
    }
}
