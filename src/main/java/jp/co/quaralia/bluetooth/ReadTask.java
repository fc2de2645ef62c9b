/*
 * Runs a background loop that polls owner.device.readData. On success it stamps the time on the
 * reading and hands the same SensorReading object to each listener; otherwise it sleeps
 * interval[0] milliseconds.
 */
package jp.co.quaralia.bluetooth;

import android.os.AsyncTask;

/**
 * 接続中にデバイスから値を読み取り、TaskControllerのリスナーへ渡すタスク。<br>
 * 引数は読める値が無い時に待つ間隔(ミリ秒)。cancelされるまで続ける。
 */
final class ReadTask extends AsyncTask<Integer, Void, Void> {
	private TaskController owner = null;
	/** 読み取り値。リスナーへは同じオブジェクトを渡す */
	private SensorReading reading = new SensorReading();

	/**
	 * @param hubs 接続が開いたデータの受け取り先。読み取りは接続のreadDataがこれを使って行う
	 */
	ReadTask(final TaskController owner, final DataHub[] hubs) {
		this.owner = owner;
	}

	@Override
	protected final Void doInBackground(final Integer... interval) {
		// Cancellation is checked once per pass, so stopping can lag by up to one sleep interval.
		while (!isCancelled()) {
			if (owner.device.readData(reading)) {
				reading.updateTimestamp();
				// リスナーの追加・削除はメインスレッドで行われるので複製を回す
				for (final Object l : owner.listeners.toArray()) {
					((ReadingListener) l).onReading(reading);
				}
			} else {
				try {
					// The task must be executed with an interval argument, since interval[0] is
					// read on every idle pass.
					Thread.sleep(interval[0].longValue());
				} catch (final InterruptedException e) {
					// An interrupt during the sleep, as from cancel(true), ends the loop.
					break;
				}
			}
		}
		return null;
	}
}
