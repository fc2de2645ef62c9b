package jp.co.quaralia.z3dv.widget;

import android.os.Handler;
import android.os.Message;

import jp.co.quaralia.bluetooth.ApplicationBug;

public abstract class UpdateHandler extends Handler {
    public abstract void size();

    /**
     * Queues message 1, so size() runs later on this handler's thread rather than inside the
     * caller.
     */
    public final void hasNext() {
        sendEmptyMessage(1);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                size();
                break;

            // Only message 1 is expected; any other code throws ApplicationBug.
            default:
                throw new ApplicationBug("無効なビュー更新メッセージ");
        }
    }
}
