/*
 * Turns display messages into calls on its RawViewController, run on the thread whose looper this
 * Handler was created on: START_DISPLAY starts the view, STOP_DISPLAY stops it.
 */
package jp.co.quaralia.z3dv.widget;

import android.os.Handler;
import android.os.Message;

import jp.co.quaralia.bluetooth.ApplicationBug;

final class ControllerHandler extends Handler {
	private RawViewController owner = null;

	ControllerHandler(RawViewController c) {
		owner = c;
	}

	final static public int START_DISPLAY = 2;
	final static public int STOP_DISPLAY = 3;

	@Override
	public final void handleMessage(Message msg) {
		switch(msg.what) {

		case START_DISPLAY:
			owner.startDisplay();
			break;
		case STOP_DISPLAY:
			owner.stopDisplay();
			break;
		default:
			// Any other message code is treated as a programming error.
			throw new ApplicationBug("無効なビュー更新メッセージ");
		}
	}
}
