/*
 * Every intervalMs it asks one part of the logger's controller to update, chosen by viewState.
 * States 1 and 3 go to the source controller's callback, and states 2 and 4 to the status view's
 * invalidate callback. Any other state throws ApplicationBug out of run, which ends this thread.
 * The constructor rejects a non-positive interval. Only setting stopped ends the loop.
 */
package jp.co.quaralia.bluetooth;

/** 観測値関係の各ビューの状態を定期的に更新するスレッド。
ビューの状態に応じて更新対象を切り替える。
*/
final class StateUpdateThread extends Thread {
    
    /** ロガー本体 */
    private ZVisualLogger logger;
    
    /** 処理を停止する場合true */
    volatile boolean stopped = false;
    
    /** 処理の実行間隔 (ms) */
    private long intervalMs = -1;
    
    
    
    /** コンストラクタ。
    @param logger ZVisualLogger
    @param interval 更新間隔 (ミリ秒)
    */
    StateUpdateThread(final ZVisualLogger logger, final long interval){
        super();
        this.logger = logger;
        stopped = false;
        intervalMs = interval;
        // The interval is checked after it is stored. For example, 0 or -5 throws ApplicationBug,
        // so no thread object with a bad interval is handed back.
        if(0 >= intervalMs){
            throw new ApplicationBug("インターバルは正の数値が必要");
        }
    }
    
    
    
    /** 停止要求を設定する。
    @param b 停止する場合true
    */
    final void setStopRequested(final boolean b){
        // stopped is volatile. The loop reads it only once per cycle, so stopping can take up to
        // one interval.
        stopped = b;
    }
    
    
    
    /** 実際の処理を行う。
    */
    @Override
    public final void run(){
        while(!stopped){
            // viewState is read again on every pass, so a state change takes effect on the next
            // cycle.
            switch(logger.controller.viewState){
            case 1 :
            case 3 :
                logger.controller.sourceController.getCallback().requestUpdate();
                break;
            case 2 :
            case 4 :
                logger.controller.statusView.getInvalidateCallback().requestUpdate();
                break;
            default :
                throw new ApplicationBug("ビューの状態が不正。");
            }
            try {
                // An interrupt only shortens this sleep, and the loop continues.
                sleep(intervalMs);
            } catch(final InterruptedException exception){
                /* ignored */
            }
        }
    }
}
