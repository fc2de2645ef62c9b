/*
 * Drives one device through numbered states and tells the registered ConnectionListeners about
 * each move. Connecting and scanning run on ConnectThread and ScanThread, which post their outcome
 * through StateHandler so that dispatchState runs on the handler's thread. Reading after a
 * connection is handed to TaskController. dispatchState checks the previous state before it
 * assigns the new one, so each inner switch sees where the device came from.
 */
package jp.co.quaralia.bluetooth;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * 特定デバイスの接続と読み取り(抽出）に関する状態取得や制御をするためのクラス
 *
 */
public final class DataSourceController {
	// 状態 0:READY 1:接続中 2:DISCONNECT 3:ACTIVE 4:DESTROYING 5:SCAN
	int state = 0;
	private Set listeners = new TreeSet();
	TaskController taskController = new TaskController();
	DeviceConnection device = null;
	// スレッド用タスク
	private ConnectThread connectThread = null;
	ScanThread scanThread = null;
	/**
	 * 状態通知用のハンドラー
	 *
	 */
	StateHandler stateHandler
					= new StateHandler(this);

	public DataSourceController(DeviceConnection forDevice) {
		device = forDevice;
	}

	/**
	 * デバイスの状態を更新して、その状態の変化に対応する処理を行う
	 * @param newState
	 */
	void dispatchState(int newState) {
		Iterator i = listeners.iterator();

		switch (newState) {
		// READY is accepted from connecting, disconnect, active or scan. Arriving from READY
		// itself or from DESTROYING throws, and the state is left unchanged.
		case 0:
			switch(state) {
			case 1:
			case 2:
			case 3:
			case 5:
				while (i.hasNext())
					((ConnectionListener) i.next()).onReady(this);
				break;
			default:
				throw new RuntimeException("\u30b9\u30c6\u30fc\u30c8\u30a8\u30e9\u30fcatREADY");
			}
			break;
		case 1:
			while (i.hasNext())
				((ConnectionListener) i.next()).onConnecting(this);
			break;
		// DISCONNECT is only accepted from ACTIVE. Read tasks are cancelled before listeners hear
		// onClosing.
		case 2:
			switch (state) {
			case 3:
				taskController.cancel();
				while (i.hasNext())
					((ConnectionListener) i.next()).onClosing();
				break;
			default:
				throw new RuntimeException("\u30b9\u30c6\u30fc\u30c8\u30a8\u30e9\u30fc:ACTIVE\u3067\u306a\u3044\u306e\u306bDISCONNECT");
			}
			break;
		case 3:
			while (i.hasNext())
				((ConnectionListener) i.next()).onDataReceived(this);
			break;
		// DESTROYING stops whatever the previous state had running: the connect thread, the read
		// tasks or the scan thread. READY and DISCONNECT need no cleanup, and no listener is
		// notified.
		case 4:
			switch (state) {
			case 0:
			case 2:
				break;
			case 1:
				if (connectThread != null)
					connectThread.cancel();
				break;
			case 3:
				taskController.cancel();
				break;
			case 5:
				if (scanThread != null)
					scanThread.cancel();
				break;
			default:
				throw new RuntimeException("\u30b9\u30c6\u30fc\u30c8\u30a8\u30e9\u30fc at DESTROYING");
			}
			break;
		// SCAN is only legal from READY. The break inside the if skips the throw below.
		case 5:
			if (state == 0) {
				while (i.hasNext())
					((ConnectionListener) i.next()).onScanning(this);
				break;
			}
			throw new RuntimeException("\u30b9\u30c6\u30fc\u30c8\u30a8\u30e9\u30fc:READY\u3058\u3083\u306a\u3044\u72b6\u614b\u304b\u3089SCAN");
		}
		state = newState;
	}

	/**
	 * Tells the device the reason. If a destroy is pending, it sets state 6 directly, so no
	 * listener hears about it. Otherwise it returns to READY through dispatchState.
	 */
	private void abortWithError(int reason) {
		device.abort(reason);
		if (4 == state) {
			// 廃棄リクエストが来ている状態での中断
			state = 6;
		} else {
			// 接続エラーによる状態変更の場合は復帰する状態へ遷移発行
			dispatchState(0);
		}
	}

	public final DeviceConnection getDevice() {
		return device;
	}

	/**
	 * Called by ConnectThread after a connect that was not cancelled. A nonzero code, or any
	 * exception while starting the read tasks, posts READY. Success posts ACTIVE, and the handler
	 * applies it later.
	 */
	public final void finishConnect(int err_no) {
		connectThread = null;
		device.notifyConnectResult(err_no);
		if (err_no != 0) {
			// 何らかのエラーによって処理に失敗した場合、即アイドル状態へ
			stateHandler.sendState(0);
		} else try {
			taskController.start(device);
			stateHandler.sendState(3);
		} catch (Exception e) {
			stateHandler.sendState(0);
		}
	}

	public final void addListener(ReadingListener l) {
		taskController.addListener(l);
	}

	/**
	 * A new listener is told the current state at once, so it need not wait for the next
	 * transition. DESTROYING and any unlisted state produce no call.
	 */
	public final void addStateListener(ConnectionListener l) {
		listeners.add(l);
		/*
		 * ステートリスナーを登録する場合は、登録オブジェクトに対して現在の状態を知らせる
		 */
		switch (state) {
		case 0:
			l.onReady(this);
			break;
		case 1:
			l.onConnecting(this);
			break;
		case 2:
			l.onClosing();
			break;
		case 3:
			l.onDataReceived(this);
			break;
		case 5:
			l.onScanning(this);
			break;
		}
	}

	public final int getState() {
		return state;
	}

	public final void removeListener(ReadingListener l) {
		taskController.removeListener(l);
	}

	/**
	 * 接続キャンセル
	 */
	public final void cancel() {
		// Only DISCONNECT, ACTIVE and DESTROYING do anything. In ACTIVE the read tasks stop before
		// the device disconnects, and the abort reason is 3 instead of 0.
		switch (state) {
		case 2:
			device.disconnect();
			abortWithError(0);
			break;
		case 3:
			// 読み取り活動中に切断
			taskController.cancel();
			device.disconnect();
			abortWithError(3);
			break;
		case 4:
			device.disconnect();
			abortWithError(0);
			break;
		}
	}

	public final void destroy() {
		dispatchState(4);
	}

	public final void disconnect() {
		dispatchState(2);
	}

	/**
	 * 相手側からの切断。読み取り中なら読み取りを止めてREADYへ戻す。それ以外の状態では何もしない。
	 */
	public final void onDisconnected() {
		if (3 == state) {
			cancel();
		}
	}

	/**
	 * The scan thread is started before SCAN is dispatched, so the thread may already be running
	 * when listeners hear onScanning.
	 */
	public final void startScan() {
		if (state == 0) {
			scanThread = new ScanThread(this);
			scanThread.start();
			dispatchState(5);
		} else
			throw new RuntimeException("\u30b9\u30c6\u30fc\u30c8\u30a8\u30e9\u30fc:READY\u3058\u3083\u306a\u3044\u72b6\u614b\u304b\u3089start_scan");
	}

	public final void stopScan() {
		scanThread.cancel();
	}

	/**
	 * Connecting is dispatched before the thread starts, so listeners always hear onConnecting
	 * before ConnectThread can report a result.
	 */
	public final void connect() {
		dispatchState(1);
		// 接続スレッド処理の開始
		connectThread = new ConnectThread(this);
		connectThread.start();
	}
}
