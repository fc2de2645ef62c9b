package jp.co.quaralia.z3dv.widget;

import android.os.Handler;
import android.os.Message;

import jp.co.quaralia.bluetooth.ApplicationBug;

public abstract class UpdateHandler extends Handler {
    public abstract void onUpdate();

    /**
     * Queues message 1, so onUpdate() runs later on this handler's thread rather than inside the
     * caller.
     */
    public final void requestUpdate() {
        sendEmptyMessage(1);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                onUpdate();
                break;

            // Only message 1 is expected; any other code throws ApplicationBug.
            default:
                throw new ApplicationBug("無効なビュー更新メッセージ");
        }
    }
}
