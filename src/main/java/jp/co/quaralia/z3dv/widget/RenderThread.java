package jp.co.quaralia.z3dv.widget;

/**
 * Every 20 ms, holding the bitmap's lock, draws the bytes available at the start of the round.
 */
final class RenderThread extends Thread {
  private RawBinaryView view = null;
  boolean stopRequested = false;
  RenderThread(final RawBinaryView view) {
    super();
    this.view = view;
    stopRequested = false;
  }
  @Override
  public final void run() {
    while (!stopRequested) {
      if (view.bitmap != null) {
        synchronized (view.bitmap) {
          // Only this count is skipped afterwards, so bytes arriving during drawing wait for the
          // next round.
          int bytes = view.source.available(view.sourceLength);
          for (int loop = 0; (bytes > loop); loop++) {
            if (view.drawByte(view.source.peek(view.sourceLength, loop))) {
              synchronized (view.layoutPending) {
                view.layoutPending = true;
              }
            }
          }
          // 描画したバイト数だけ読み捨てる
          view.source.skip(view.sourceLength, bytes);
        }
      }
      try {
        sleep(20);
      } catch (InterruptedException ignorable) {
        
      }
    }
  }
}
