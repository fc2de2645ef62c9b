/*
 * Owns the reading listeners and the one ReadTask that runs while a device is connected. start
 * replaces the task with one built from the device's data hubs, and cancel stops it.
 */
package jp.co.quaralia.bluetooth;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.quaralia.z3android.regex.RENotAcceptable;

/**
 * 接続中に動作する項目取得タスクの管理と中断などの制御を行うクラス。<br>
 * ReadTaskはこのクラスから生成する。
 *
 */
public final class TaskController {

	/** 読み取り値を受け取るリスナー */
	List listeners = new ArrayList();

	/** 接続された状態で値を読み取るタスク */
	private ReadTask task = null;

	/** リンク対象 */
	DeviceConnection device = null;

	public final void cancel() {
		// Without a task, the device is asked to stop reading instead. This requires start to have
		// run at least once so that device is set.
		if(task != null)
			task.cancel(true);
		else device.stopReading();
	}
	public final void addListener(ReadingListener l) {
		if(listeners != null && listeners.contains(l) == false) {
			listeners.add(l);
		}
	}
	/** デバイスからデータの受け取り先を取得して読み取りタスクを開始する <br> */
	public final void start(DeviceConnection from) throws IOException, RENotAcceptable {
		device = from;
		DataHub[] dataCatchers = device.getDataHubs();
		// A null hub array leaves task null, so no read task runs and cancel falls back to the
		// device.
		task = null;
		if(dataCatchers != null) {
			task = new ReadTask(this, dataCatchers);
			task.execute(100);
		}
	}
	public final void removeListener(ReadingListener l) {
		listeners.remove(l);
	}

}
