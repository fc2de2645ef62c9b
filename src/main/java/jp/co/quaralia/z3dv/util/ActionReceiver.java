/*
 * Broadcast receiver that forwards each received broadcast to the ActionListener given at
 * construction, ignoring context and intent.
 */
package jp.co.quaralia.z3dv.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ActionReceiver extends BroadcastReceiver {
	
	public ActionReceiver(ActionListener listener) {
		this.listener = listener;
	}
	
	private final ActionListener listener;
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		// A null listener makes receipt a no-op.
		if (listener != null) listener.onAction();
	}

}
