/*
 * Single-method callback that ActionReceiver invokes whenever it receives a broadcast.
 */
package jp.co.quaralia.z3dv.util;

public interface ActionListener {
	
	public void onAction();

}
