/*
 * Background loop that, about every 50 ms, takes the newest reading from the owner's point buffer
 * and scrolls the owner's plane to it, and calls notifyValue(true) when scrollTo returns true. The
 * data lock is taken before the touch lock and released after it, and tryLock skips a busy tick
 * instead of waiting for it. The loop runs until setStopRequested(true); it then clears the
 * owner's polling state while holding the play button's monitor.
 */
package jp.co.quaralia.z3dv.widget;

import jp.co.quaralia.bluetooth.SensorReading;

final class DataPollThread extends Thread {
  private GraphTouchHandler owner = null;
  boolean stopRequested = false;
  
  DataPollThread(final GraphTouchHandler handler) {
    super();
    owner = handler;
  }
  final void setStopRequested(final boolean b) {
    stopRequested = b;
  }
  @Override
  public final void run() {
    while (!stopRequested) {
      if (owner.dataLock.tryLock()) {
        if (owner.touchLock.tryLock()) {
          SensorReading lastPoint = owner.pointBuffer.latest();
          if (owner.plane.scrollTo(lastPoint)) {
            owner.notifyValue(true);
          }
          owner.touchLock.unlock();
        }
        owner.dataLock.unlock();
      }
      try {
        sleep(50);
      } catch (InterruptedException ignorable) {
        
      }
    }
    synchronized (owner.playButton) {
      owner.setPolling(false);
    }
  }
}
