package jp.co.quaralia.bluetooth;

/**
 * 接続処理を行うスレッド。
 * 接続結果をDataSourceControllerのfinishConnectへ送って終了する
 */
final class ConnectThread extends Thread {

	private boolean cancelled = false;
	private int result = -1;
	private DataSourceController owner = null;

	ConnectThread(DataSourceController forOwner) {
		owner = forOwner;		
	}
	public final synchronized void cancel() {
		cancelled = true;		
	}
	/**
	 * 接続処理はこのコンテキストから同期的に呼び出される
	 * このコンテキストでのキャンセルと処理完了時のタイミングを調整
	 */
	@Override
	public final void run() {
		// connect runs outside the lock so that cancel is not blocked. The check and the
		// completion calls share the lock, so a cancel lands either before connectCancelled or
		// after finishConnect.
		result = owner.device.connect();
		synchronized(this) {
			if(cancelled == false) {
				owner.device.connectCompleted(result);
				owner.finishConnect(result);
			} else {
				owner.device.connectCancelled();
			}
		}
	}
}
