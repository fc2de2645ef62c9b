/*
 * Repeatedly draws the logger's graph plane onto its surface: it locks a canvas, calls drawPlane,
 * then posts the canvas. The loop ends only once stopped is set, and an interrupt only cuts a
 * sleep short.
 */
package jp.co.quaralia.bluetooth;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

/** グラフの再描画を繰り返し行うスレッド。
描画できた場合は待たずに次の描画を行い、
キャンバスが得られない場合は30 ms待つ。
*/
final class RenderThread extends Thread {
    
    /** ロガー本体 */
    private ZVisualLogger logger;
    
    /** 処理を停止する場合true */
    volatile boolean stopped = false;
    
    
    
    /** コンストラクタ。
    @param logger ZVisualLogger
    */
    RenderThread(final ZVisualLogger logger){
        super();
        this.logger = logger;
        stopped = false;
    }
    
    
    
    /** 停止要求を設定する。
    @param b 停止する場合true
    */
    final void setStopRequested(final boolean b){
        // stopped is volatile, so the loop sees the change. It is checked only between frames, so
        // a frame already being drawn is completed and posted.
        stopped = b;
    }
    
    
    
    /** 実際の処理を行う。
    */
    @Override
    public final void run(){
        SurfaceHolder holder;
        Canvas canvas;
        while(!stopped){
            holder = logger.controller.graphPlane.getHolder();
            if(holder != null){
                canvas = holder.lockCanvas();
                if(canvas != null){
                    logger.controller.graphPlane.drawPlane(canvas);
                    // Every canvas that was locked is unlocked and posted before the loop goes on.
                    holder.unlockCanvasAndPost(canvas);
                    continue;
                }
            }
            try {
                sleep(30L);
            } catch(final InterruptedException exception){
                /* ignored */
            }
        }
    }
}
