/*
 * Moves state changes onto the Handler's looper thread. sendState wraps the state in a message,
 * and handleMessage passes it to the owner's dispatchState.
 */
package jp.co.quaralia.bluetooth;

import android.os.Handler;
import android.os.Message;

/**
 * 別スレッドからの状態変更をメインスレッドに渡すためのハンドラー
 *
 */
final class StateHandler extends Handler {

	private DataSourceController owner = null;

	StateHandler(DataSourceController app) {
		owner = app;
	}

	public final void sendState(int state) {
		Message message = new Message();
		message.what = 1;
		message.arg1 = state;
		sendMessage(message);		
	}
	@Override
	public final void handleMessage(Message msg) {
		switch(msg.what) {
		case 1:
			owner.dispatchState(msg.arg1);
			break;
		default:
			// Any message code other than the one sendState sets is treated as a bug.
			throw new ApplicationBug("\u7121\u52b9\u306a\u30d3\u30e5\u30fc\u66f4\u65b0\u30e1\u30c3\u30bb\u30fc\u30b8");
		}
	}
}
