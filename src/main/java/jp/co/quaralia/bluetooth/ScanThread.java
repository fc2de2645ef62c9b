/*
 * Runs a device scan on its own thread, then reports the outcome under its own lock. On success it
 * starts the read tasks and posts ACTIVE through the owner's StateHandler; otherwise it posts
 * READY unless the owner is destroying. cancel and isCancelled share that lock.
 */
package jp.co.quaralia.bluetooth;

import java.io.IOException;

import jp.co.quaralia.z3android.regex.RENotAcceptable;

public final class ScanThread extends Thread {
	
	private boolean cancelled = false;
	private int result = -1;
	private DataSourceController owner = null;

	public ScanThread(DataSourceController forOwner) {
		owner = forOwner;	
	}
	public final synchronized void cancel() {
		cancelled = true;
	}
	public final synchronized boolean isCancelled() {
		return cancelled;
	}
	@Override
	public final void run() {
		result = owner.device.scan(this);
		synchronized(this) {
			if(cancelled == false) {
				owner.device.scanCompleted(result);
				result = owner.device.getErrorCode();
				if(result == 0) {
					try {
						owner.taskController.start(owner.device);							
					} catch (Exception e) {
						// A failure to start reading turns the zero result into 7 for an
						// IOException or 8 for RENotAcceptable. Any other exception leaves it
						// zero, so ACTIVE is still posted.
						if(e instanceof IOException)
							result = 7;
						if(e instanceof RENotAcceptable)
							result = 8;
					}
				}
				owner.device.notifyScanResult(result);
				if(result == 0) {
					owner.stateHandler.sendState(3);
				} else {
					if(owner.state != 4)
						owner.stateHandler.sendState(0);
				}
				owner.scanThread = null;
			} else {
				owner.device.scanCancelled();
				result = owner.device.getErrorCode();
				owner.device.notifyScanResult(result);
				if(result == 0) {
					owner.stateHandler.sendState(3);
				} else {
					if(owner.state != 4)
						owner.stateHandler.sendState(0);
				}
				owner.scanThread = null;
			}
		}
	}
}
