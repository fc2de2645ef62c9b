package jp.co.quaralia.z3dv.widget;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import jp.co.quaralia.bluetooth.ApplicationBug;
import jp.co.quaralia.bluetooth.ConnectionListener;
import jp.co.quaralia.bluetooth.DataSourceController;
import jp.co.quaralia.bluetooth.ReadingListener;
import jp.co.quaralia.bluetooth.SensorReading;

/** en:<br>
 * <p> Handles touch events on a <code>GraphPlane</code> and clicks on its play button.</p>
 */
public final class GraphTouchHandler implements View.OnTouchListener, ConnectionListener, ReadingListener, PlaneCallback, View.OnClickListener, Comparable, ZoomListener {

	/** en:<br>
	 * <p> Order of colors to allocate to each graph line.</p>
	 */
	public static final int[] PALETTE = {
			Color.rgb( 0xFF, 0x7C, 0x00 ),
			Color.rgb( 0x3C, 0xB3, 0x71 ),
			Color.rgb( 0x1E, 0x90, 0xFF ),
			Color.rgb( 0xFF, 0x14, 0x93 )
	};

	// en: no touch in progress
	private static final int TOUCH_STILL = 0;

	// en: dragging the plane
	private static final int TOUCH_DRAG =  1;

	// en: moving the handle
	private static final int TOUCH_HANDLE = 2;

	/** 前回のタッチイベントで指が触れた位置 */
	private int lastRawX;

	/** 前回のタッチイベントで指が触れた位置 */
	private int lastRawY;

	/** 当該プレーンオブジェクト */
	GraphPlane plane;

	/** ドラッグ時にチェックを外すボタン */
	private TextCheckButton dragButton;

	/** データの自動再生ボタン */
	TextCheckButton playButton;

	// en: Listener to receive the selected value
	private ValueListener valueListener;

	// Listener to receive the handle time
	private TimeListener timeListener;

	/** en:<br>
	 * <p> Listeners notified by <code>notifyChannelCount</code>.</p>
	 */
	private ArrayList listeners;

	/** 取得したデータを格納するバッファ */
	RingBuffer pointBuffer;

	/** 現在抱えているタッチイベントのステータス */
	private int touchState;

	/** en:<br>
	 * <p> Lock held while the handle is being moved.</p>
	 */
	Lock touchLock;

	/** en:<br>
	 * <p> Lock held while a reading is added to the buffer.</p>
	 */
	Lock dataLock;

	/** en:<br>
	 * <p> Flag to determine data is updating or not.</p>
	 */
	boolean playing;

	/** en:<br>
	 * <p> Thread to play back data.</p>
	 */
	private DataPollThread playThread;

	/** Create new graph handler bound to corresponding plane and buttons.
	 *
	 * @param plane drawing plane
	 * @param dragButton button unchecked when the plane is dragged
	 * @param playButton toggle button to start/stop playback
	 */
	public GraphTouchHandler( 	final GraphPlane plane,
								final TextCheckButton dragButton,
								final TextCheckButton playButton ) {

		//--- Buffer of received readings
		pointBuffer = new RingBuffer( this, 4096 );

		// Another buffers/work areas
		lastRawX = 0;
		lastRawY = 0;
		this.plane = null;
		this.dragButton = null;

		//--- Listener callbacks
		valueListener = null;
		timeListener = null;
		listeners = new ArrayList();
		touchState = TOUCH_STILL;

		//--- Other lock object
		dataLock = new ReentrantLock();
		touchLock = new ReentrantLock();
		playing = false;
		this.playThread = null;

		//--- Bound other objects
		this.plane = plane;
		// plane and playButton are used right below, so neither may be null. The 4096 passed to
		// setOverlayCapacity matches the buffer capacity above.
		this.dragButton = dragButton;
		this.playButton = playButton;

		//--- Initialize bound plane
		this.plane.setOverlayCapacity( 4096 );

		//--- Listen button
		this.playButton.setOnClickListener( this );

	}//GraphTouchHandler

	/** en:<br>
	 * <p> Notify the reading at the handle position to the value listener.</p>
	 * @param forward if true, look up the index at the handle, else the index before it
	 */
	void notifyValue( final boolean forward ) {

		//--- Nothing to do without overlay or listener
		if( ( plane.getPlaneOverlay() == null ) || ( valueListener == null ) )
			return;

		//--- No readings: notify no value
		if( pointBuffer.isEmpty() ) {
			// An empty buffer still notifies the listener, with null, so its display can clear.
			valueListener.onValueSelected( null );
			return;
		}//if

		//--- Index of the reading at the handle position
		long itemIndex;
		if( forward ) {
			// forward reads the reading at the handle, otherwise the one before it. onTouch picks
			// the direction from the sign of the move.
			itemIndex = plane.getPlaneOverlay().indexAt( plane.getHandleX() );
		} else {
			itemIndex = plane.getPlaneOverlay().indexBefore( plane.getHandleX() );
		}

		//--- Look up the reading when the index is valid
		SensorReading value = null;
		// A negative index or one past the overlay size leaves value null, and the listener is
		// told null.
		if( ( 0L <= itemIndex ) && ( plane.getPlaneOverlay().size() > itemIndex ) ) {
			value = pointBuffer.get( itemIndex );
		}//if( ( 0L <= itemIndex ) && ( plane.getPlaneOverlay().size() > itemIndex ) )

		//--- Notify valid (or null) value.
		valueListener.onValueSelected( value );

	}//notifyValue

	/** en:<br>
	 * <p> Notify the handle time to listener. </p>
	 */
	private void notifyPosition() {

		// The time listener is optional; without one, handle and drag moves only redraw.
		if( timeListener != null )
			timeListener.onTimeChanged( plane.getHandleTime() );

	}//notifyPosition

	/** en:<br>
	 * <p> Terminate immediately current touch activity.</p>
	 */
	public final synchronized void stop() {

		//--- Release lock held for handle moving
		switch( touchState ) {
		// Only the handle state holds touchLock. Unlocking in any other state, or from a thread
		// other than the one that locked in onTouch, throws IllegalMonitorStateException.
		case TOUCH_HANDLE:
			touchLock.unlock();
		}//switch

		//--- Transition to idle
		touchState = TOUCH_STILL;

	}//stop

	/** Notify the given channel count to all registered listeners.
	 *
	 * @param channels channel count to notify
	 */
	public final void notifyChannelCount( final int channels ) {

		// Every element must be a ChannelCountListener; addListener only accepts those. Listeners
		// are called in the order they were added.
		for( final Iterator p = listeners.iterator(); p.hasNext(); ) {
			( ( ChannelCountListener )p.next() ).onChannelCountChanged( channels );
		}//for( final Iterator p = listeners.iterator(); p.hasNext(); )

	}//notifyChannelCount

	/** en:<br>
	 * <p> Put a read value into internal buffer.</p>
	 */
	@Override
	public final synchronized void onReading( final SensorReading reading ) {

		//--- Lock data list
		dataLock.lock();

		//--- Put into buffer
		pointBuffer.append( reading );

		//--- Unlock data list
		dataLock.unlock();

	}//onReading

	/**
	 * Required by ConnectionListener and not used here, as are onConnecting, onReady and onScanning.
	 */
	@Override
	public final void onDataReceived( final DataSourceController source ) {
		// THIS OBJECT NEVER USE THIS METHOD !!!!
	}//onDataReceived

	/** en:<br>
	 * <p> Set listener for selected value.</p>
	 * @param listener listener of value selection
	 */
	public final void setValueListener( final ValueListener listener ) {
		this.valueListener = listener;
	}//setValueListener

	/** en:<br>
	 * <p> Set listener for handle time.</p>
	 * @param listener listener of handler position
	 */
	public final void setTimeListener( final TimeListener listener ) {
		this.timeListener = listener;
	}//setTimeListener

	/** en:<br>
	 * <p> Add listener notified by <code>notifyChannelCount</code>.</p>
	 * @param listener listener to add
	 * @return false if already added
	 */
	public final boolean addListener( final ChannelCountListener listener ) {

		//--- duplication check
		if( listeners.contains( listener ) )
			return false;

		//--- add new one
		listeners.add( listener );
		// Duplicates are detected with equals, so a listener added twice is notified only once.
		return true;

	}//addListener

	/**
	 * 何もしない。
	 */
	@Override
	public final void onClosing() { /* Do nothing intently... */ }

	@Override
	public final synchronized void onZoomChanged( final int action ) {

		//--- Return on plane is absent
		if( plane == null )
			return;

		//--- Notify value after zooming
		if( plane.onZoom( action ) ) {
			// The value is re-notified only when the plane reports the zoom took effect, and only
			// for actions 0 and 1.
			if( ( 0 == action ) || ( 1 == action ) )
				notifyValue( true );
		}//if( plane.onZoom( action ) )

	}//onZoomChanged

	@Override
	public final void onConnecting( final DataSourceController source ) {
		// THIS OBJECT NEVER USE THIS METHOD !!!!
	}

	/** en:<br>
	 * <p> Clear buffer of readings, and the overlay.</p>
	 */
	public final synchronized void rewind() {

		//--- Destroy readings
		pointBuffer.reset();

		//--- Reset overlay
		plane.getPlaneOverlay().reset();

	}//rewind

	@Override
	public final void onReady( final DataSourceController source ) {
		// THIS OBJECT NEVER USE THIS METHOD !!!!
	}//onReady

	/** Assign comparator function for this class.
	 *
	 * @param other Another instance in compared
	 * @return negative integer or zero or positive integer
	 */
	@Override
	public final int compareTo( final Object other ) {
		// Ordering is by toString text only, so two different handlers can compare equal. other
		// must not be null.
		return toString().compareTo( other.toString() );
	}//compareTo

	/** en:<br>
	 * <p> Stop playback thread and release the plane.</p>
	 */
	public final synchronized void shutdown() {

		//--- Stop playback thread
		if( playThread != null ) {
			// Set the stop flag and interrupt, then join so the thread has exited before the plane
			// is recycled. An interrupt while joining is swallowed and the reference is dropped
			// anyway.
			try {
				playThread.setStopRequested( true );
				playThread.interrupt();
				playThread.join();
			} catch (InterruptedException ie ) { }
			playThread = null;
		}//if( playThread != null )

		//--- Release buffer slots (a late reading is then ignored)
		pointBuffer.releaseSlots();

		//--- Destroy bound canvas
		plane.recycle();

	}//shutdown

	@Override
	public final void onScanning( final DataSourceController source ) {
		// THIS OBJECT NEVER USE THIS METHOD !!!!
	}

	/** en:<br>
	 * <p> Set the playback flag; the playback thread clears it when it ends.</p>
	 * @param polling true while the playback thread runs
	 */
	final void setPolling( final boolean polling ) {
		playing = polling;
	}//setPolling

	/** en:<br>
	 * <p> Start or stop playback on click of <code>playButton</code>.</p>
	 */
	@Override
	public final void onClick( final View v ) {

		//--- Ignore other views
		if( playButton != v )
			return;

		//--- Play/pause exclusive mode
		synchronized( playButton ) {
			if( playing ) {

				//--- Stop thread
				if( playThread != null ) {

					playThread.setStopRequested(  true );
					playThread.interrupt();
					playButton.setChecked( false );

				}//if( playThread != null )

			} else {

				//--- Wait for previous thread
				try {

					// Wait for any earlier thread to finish before starting a new one, so at most
					// one playback thread polls the buffer.
					if( playThread != null ) {

						playThread.setStopRequested(  true );
						playThread.join();
						playThread = null;

					}//if( playThread != null )

				}//try
				catch (InterruptedException ie ) { }

				//--- Start new playback thread
				playThread = new DataPollThread( this );
				// The thread is started before the button and flag change, inside the playButton
				// lock shared with onTouch.
				playThread.start();

				//--- Pressed into button
				playButton.setChecked( true );
				playing = true;

			}//else( playing )
		}//synchronized( playButton )

	}//onClick

	/**
	 * グラフ平面上のタッチ操作を処理する。
	 * ハンドル上でのタッチはハンドルの移動、それ以外は平面のドラッグとして扱う。
	 */
	@Override
	public final synchronized boolean onTouch( final View v, final MotionEvent event ) {

		// Stays false for other views and for events that do not change the touch state.
		boolean consumed = false;

		//--- Ignore non-accepted event
		if( v != plane )
			return consumed;

		//--- Action transition of plane moving
		if( event.getAction() == MotionEvent.ACTION_MOVE ) {

		    //--- Not consumed unless dragging or moving the handle
		    if(     ( TOUCH_HANDLE != touchState ) && ( TOUCH_DRAG != touchState ) )
		    	return consumed;

		    //--- Get distance (dx,dy) between current and last event
		    int distanceX = ( int )event.getRawX() - lastRawX;
		    // The deltas use raw screen coordinates, so moving the view during a gesture does not
		    // distort them.
		    int distanceY = ( int )event.getRawY() - lastRawY;

		    if( TOUCH_DRAG == touchState ) {

		    	//--- Drag mode: uncheck drag button and scroll the plane
		    	dragButton.setChecked(  false );

		    	// スクロール
		        plane.scrollBy( distanceX, distanceY );

				// 位置の通知
				notifyPosition();

		    } else {
		    	//--- Handle mode: move the handle
		    	plane.moveHandle( distanceX );
		    	// A move of zero or more to the right looks up the reading at the handle; a move
		    	// to the left looks up the one before it.
		    	notifyValue( distanceX >= 0 );

				// 位置の通知
				notifyPosition();

		    }//else( TOUCH_HANDLE == touchState )

			// ラストタッチ位置の更新
		    lastRawX = ( int )event.getRawX();
		    lastRawY = ( int )event.getRawY();

		}//01 if( event.getAction() == MotionEvent.ACTION_MOVE )

		//--- Handling touching down
		else if( event.getAction() == MotionEvent.ACTION_DOWN ) {

			//--- Fail-safe to detect illegal state
			if( touchState != TOUCH_STILL )
				throw new ApplicationBug( "DOWNイベント時の状態が不正" );

			//--- Hold last position (as reference)
			lastRawX = ( int )event.getRawX();
			// The reference point is reset on every DOWN, so the first MOVE measures from the
			// touch start.
			lastRawY = ( int )event.getRawY();

			//--- Touched on the handle
			if( plane.containsPoint( ( int )event.getX(), ( int )event.getY() ) ) {

				touchState = TOUCH_HANDLE;
				// The lock is held from DOWN on the handle until UP, CANCEL or stop(). An ApplicationBug
				// is thrown if DOWN arrives while a touch is still active.
				touchLock.lock();

			}//if( plane.containsPoint( ( int )event.getX(), ( int )event.getY() ) )

			//--- Touched on free area not on handle
			else {

				//--- Stop playback
				synchronized( playButton ) {
					// Touching outside the handle stops playback under the same lock onClick uses,
					// so the two cannot race.
					if( playing ) {
						if( playThread != null ) {

							playThread.setStopRequested(  true );
							playThread.interrupt();
							playButton.setChecked( false );

						}//if( playThread != null )
					}//if( playing )
				}//synchronized( playButton )

				//--- Hide focus cursor
				if( plane.getPlaneOverlay() != null )
					plane.getPlaneOverlay().hide();

				//--- Commit deselect event
				if( valueListener != null ) {
					// The listener is told to clear its selection, since the focus cursor is
					// hidden above.
					valueListener.onDeselect( );
				}//if( valueListener != null )

				//--- DRAGモードへ
				touchState = TOUCH_DRAG;
				// commitState runs once per drag start, before any MOVE scrolls the plane.
				plane.commitState();

			}//else

		}//02 else if( event.getAction() == MotionEvent.ACTION_DOWN )

		//--- Handling touching up, or the system cancelling the gesture
		else if( event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL ) {

			// lastRawX here is the position from the last MOVE, so the direction reflects only the
			// final movement.
			switch( touchState ) {
			case TOUCH_DRAG:

				//--- Finish dragging
				plane.resetView();

				//--- Set value
				notifyValue( ( ( int )event.getRawX() - lastRawX ) >= 0 );

				//--- Notify position
				notifyPosition();
				break;

			case TOUCH_HANDLE:

				//--- Finish handle moving
				touchLock.unlock();
				break;

			default:
				// An UP or CANCEL with no active touch is not consumed, and the state is unchanged.
				return consumed;

			}//switch( touchState )

			touchState = TOUCH_STILL;

		}//02 else if( event.getAction() == MotionEvent.ACTION_UP )

		// Every other action path, including DOWN, counts as consumed.
		consumed = true;
		return consumed;

	}// onTouch

}// class GraphTouchHandler
