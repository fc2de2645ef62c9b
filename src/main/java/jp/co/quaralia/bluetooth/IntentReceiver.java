package jp.co.quaralia.bluetooth;

import android.content.Intent;

/**
 * Callback for objects that are handed an Intent to act on.
 */
public interface IntentReceiver {
	void handleIntent(Intent intent);
}
