/*
 * Abstract connection that fixes the order of the connect, scan and read steps and leaves each
 * step to subclasses. Most of its final methods are thin hooks that forward to one abstract
 * operation. ConnectThread, for example, calls connectCompleted after a normal connect and
 * connectCancelled when cancel arrived during it.
 */
package jp.co.quaralia.bluetooth;

import java.io.IOException;

import jp.co.quaralia.z3android.regex.RENotAcceptable;

/**
 * デバイスとの接続の基底クラス。<br>
 * 接続(ConnectThread)・待ち受け(ScanThread)・読み取り(TaskController)の手順をここで決め、
 * 各段階の処理は派生クラス(SppConnection, GattConnection)が実装する。
 */
public abstract class DeviceConnection {
	/** 一回分の待ち受け。0:接続された 1:待ち受けできない 2:タイムアウト/失敗 5:キャンセル済み */
	public abstract int listen(ScanThread scanThread);
	/** 次のデータを読み取ってreadingに入れる。読めた場合true */
	public abstract boolean readData(SensorReading reading);
	/** 読み取りを開始し、データの受け取り先を返す。受け取り先が無い場合null */
	public abstract DataHub[] openStreams() throws IOException, RENotAcceptable;
	public abstract void close();
	public abstract void onCancelled(int resultCode);
	/** 接続する。0:成功 それ以外:エラーコード */
	public abstract int connect();
	public abstract void cancelConnection();
	public abstract void logScanError(int errorCode);
	/** 待ち受けの中止 */
	public abstract void stop();
	/** 待ち受けの結果を記録する */
	public abstract void setErrorCode(int errorCode);
	public abstract int getErrorCode();
	public abstract void logConnectError(int errorCode);
	public abstract void disconnect();
	public abstract void logDisconnectError(int errorCode);

	/**
	 * 接続されるかキャンセルされるまで待ち受けを繰り返す(ScanThreadから呼ばれる)。
	 * @return 最後のlistenの結果
	 */
	public final int scan(final ScanThread scanThread) {
		int result;
		do {
			// Only result 2 repeats, and only while not cancelled. Example: results 2, 2, 0 return
			// 0 after three listens, and a 2 seen after cancellation is returned as 2.
			result = listen(scanThread);
		} while (2 == result && !scanThread.isCancelled());
		return result;
	}

	/** 待ち受けが終わった */
	public final void scanCompleted(final int result) {
		setErrorCode(result);
	}

	/** 待ち受けがキャンセルされた */
	public final void scanCancelled() {
		stop();
	}

	/** 待ち受けと読み取り開始の結果 */
	public final void notifyScanResult(final int result) {
		logScanError(result);
	}

	/** 接続処理が終わった(結果はfinishConnectが扱う) */
	public final void connectCompleted(final int result) {
	}

	/** 接続処理の後でキャンセルされていた場合、繋がったものを閉じる */
	public final void connectCancelled() {
		// Reached when cancel arrived while connect was still running, so whatever was opened is
		// handed to cancelConnection.
		cancelConnection();
	}

	/** 接続の結果 */
	public final void notifyConnectResult(final int result) {
		logConnectError(result);
	}

	/** 接続を閉じて終える */
	public final void abort(final int reason) {
		// Closes first, so the reason is logged after the connection is gone.
		close();
		logDisconnectError(reason);
	}

	/** データの受け取り先(読み取りの開始) */
	public final DataHub[] getDataHubs() throws IOException, RENotAcceptable {
		return openStreams();
	}

	/** 読み取りタスクが無い場合の読み取り停止 */
	public final void stopReading() {
		disconnect();
	}
}
