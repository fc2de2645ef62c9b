/*
 * Binds one BinarySource to a RawBinaryView and a ValueMeter and reacts to connection events. Data
 * arrival posts START_DISPLAY and readiness posts STOP_DISPLAY through a ControllerHandler, so the
 * view starts and stops on that handler's thread. The callback returned by getCallback applies the
 * view's pending layout and sets the meter to the source's end position.
 */
package jp.co.quaralia.z3dv.widget;

import android.os.Handler;

import jp.co.quaralia.bluetooth.BinarySource;
import jp.co.quaralia.bluetooth.ConnectionListener;
import jp.co.quaralia.bluetooth.DataSourceController;

public final class RawViewController implements ConnectionListener, Comparable{
	private RawBinaryView rawView = null;
	private ValueMeter meter = null;
	private UpdateHandler callback = new ControllerStepCallback(this);
	private Handler handler = new ControllerHandler(this);
	private BinarySource binarySource = null;
	public RawViewController(final ValueMeter meter, TextCheckButton register, final RawBinaryView view, BinarySource makeSource){
		rawView = view;
		this.meter = meter;
		binarySource = makeSource;
	}
	final public UpdateHandler getCallback(){
		return callback;
	}
	public final void releaseBitmap(){
		rawView.releaseBitmap();
	}
	/**
	 * Stops the renderer before the bitmap it draws into is released.
	 */
	public final void clear(){
		stopDisplay();
		releaseBitmap();
	}
	final public void refreshMeter(){
		rawView.applyPendingLayout();
		// The meter shows the source's end position; startDisplay set it to 0 when display began.
		meter.setValue(binarySource.getEnd());
	}
	@Override
	public final void onDataReceived(DataSourceController client){
		handler.sendEmptyMessage(ControllerHandler.START_DISPLAY);
	}
	@Override
	public final void onClosing(){
	}
	@Override
	public final void onConnecting(DataSourceController client){
	}
	@Override
	public final void onReady(DataSourceController client){
		handler.sendEmptyMessage(ControllerHandler.STOP_DISPLAY);
	}
	@Override
	public final void onScanning(DataSourceController client){
	}
	public final void startDisplay(){
		// The view starts its renderer now if it has a bitmap, or later in onSizeChanged.
		rawView.setSource(binarySource);
		meter.setValue(0L);
	}
	public final void stopDisplay(){
		rawView.stopRendering();
	}
	@Override
	public final int compareTo(Object c){
		return toString().compareTo(((ConnectionListener)c).toString());
	}
}
