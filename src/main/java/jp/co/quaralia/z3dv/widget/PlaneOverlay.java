package jp.co.quaralia.z3dv.widget;

import android.graphics.Canvas;
import android.graphics.Paint;

import jp.co.quaralia.bluetooth.SensorReading;

/**
 * グラフ平面のデータ線を描くレイヤー<br>
 * 受け取った測定値を直近 plane.overlayCapacity 件まで保持し、チャネルごとに1本の折れ線を描く。
 * 座標はプロット用ビットマップの座標系で、平面の timeToX / valueToY で求める。
 * インデックスは reset からの通算で、RingBuffer の通算インデックスと一致する。
 */
final class PlaneOverlay {

	/** 描画先の平面 */
	private GraphPlane plane;

	/** 保持できる点の数 */
	private int capacity;

	/** reset から受け取った点の通算数 */
	private long count = 0;

	/** 各点の時刻 */
	private long[] times;

	/** 各点のチャネルごとの値 */
	private float[][] values;

	/** チャネルごとの座標と線色 */
	private PlotBuffer[] lines;

	/** 折れ線の線分座標の作業域 */
	private float[] segments;

	/** フォーカスカーソルの示す通算インデックス (-1 で非表示) */
	private long focusIndex = -1;

	/**
	 * コンストラクタ
	 *
	 * @param plane 描画先の平面 (overlayCapacity に保持数を設定済みであること)
	 */
	PlaneOverlay(final GraphPlane plane) {
		this.plane = plane;
		capacity = plane.overlayCapacity;
		times = new long[capacity];
		values = new float[GraphTouchHandler.PALETTE.length][capacity];
		lines = new PlotBuffer[GraphTouchHandler.PALETTE.length];
		for (int loop = 0; lines.length > loop; loop++) {
			lines[loop] = new PlotBuffer();
			lines[loop].xCoords = new float[capacity];
			lines[loop].yCoords = new float[capacity];
			lines[loop].paint.setColor(GraphTouchHandler.PALETTE[loop]);
			lines[loop].paint.setStrokeWidth(2f);
			lines[loop].paint.setAntiAlias(true);
		}
		segments = new float[4 * capacity];
	}

	/**
	 * 測定値を追加する。値は複製して保持する (読み取り元は同じオブジェクトを使い回す)。
	 *
	 * @param reading 測定値
	 */
	final synchronized void add(final SensorReading reading) {
		int slot = (int) (count % capacity);
		times[slot] = reading.timestamp.getTimeInMillis();
		for (int loop = 0; lines.length > loop; loop++) {
			values[loop][slot] = reading.values[loop];
		}
		place(slot);
		count++;
	}

	/**
	 * 1点の座標を平面の現在の縮尺で求める
	 *
	 * @param slot 保持位置
	 */
	private void place(final int slot) {
		float x = plane.timeToX(times[slot]);
		for (int loop = 0; lines.length > loop; loop++) {
			lines[loop].xCoords[slot] = x;
			lines[loop].yCoords[slot] = plane.valueToY(values[loop][slot]);
		}
	}

	/**
	 * 縮尺が変わったので、保持している全点の座標を求め直す
	 */
	final synchronized void refresh() {
		for (long index = first(); count > index; index++) {
			place((int) (index % capacity));
		}
	}

	/**
	 * 平面の原点の移動に合わせて全点を平行移動する
	 *
	 * @param dx 横移動量
	 * @param dy 縦移動量
	 */
	final synchronized void shift(final int dx, final int dy) {
		for (long index = first(); count > index; index++) {
			int slot = (int) (index % capacity);
			for (int loop = 0; lines.length > loop; loop++) {
				lines[loop].xCoords[slot] += dx;
				lines[loop].yCoords[slot] += dy;
			}
		}
	}

	/**
	 * チャネル数 (plane.channelCount) 本の折れ線と、フォーカスカーソルを描く
	 *
	 * @param canvas プロット用ビットマップの座標系に合わせたキャンバス
	 */
	final synchronized void draw(final Canvas canvas) {
		int channels = Math.min(plane.channelCount, lines.length);
		for (int loop = 0; channels > loop; loop++) {
			PlotBuffer line = lines[loop];
			int used = 0;
			for (long index = first() + 1; count > index; index++) {
				int from = (int) ((index - 1) % capacity);
				int to = (int) (index % capacity);
				segments[used++] = line.xCoords[from];
				segments[used++] = line.yCoords[from];
				segments[used++] = line.xCoords[to];
				segments[used++] = line.yCoords[to];
			}
			if (0 < used) {
				canvas.drawLines(segments, 0, used, line.paint);
			}
			if (0 <= focusIndex && first() <= focusIndex && count > focusIndex) {
				int slot = (int) (focusIndex % capacity);
				canvas.drawCircle(line.xCoords[slot], line.yCoords[slot], 6f, line.paint);
			}
		}
	}

	/**
	 * 点を全て捨てる
	 */
	final synchronized void reset() {
		count = 0;
		focusIndex = -1;
	}

	/**
	 * フォーカスカーソルを隠す
	 */
	final synchronized void hide() {
		focusIndex = -1;
	}

	/**
	 * 指定X座標かその右にある最初の点を選ぶ
	 *
	 * @param x プロット用ビットマップのX座標
	 * @return 通算インデックス、なければ-1
	 */
	final synchronized long indexAt(final int x) {
		long found = -1;
		for (long index = count - 1; first() <= index; index--) {
			if (x > lines[0].xCoords[(int) (index % capacity)]) {
				break;
			}
			found = index;
		}
		focusIndex = found;
		return found;
	}

	/**
	 * 指定X座標かその左にある最後の点を選ぶ
	 *
	 * @param x プロット用ビットマップのX座標
	 * @return 通算インデックス、なければ-1
	 */
	final synchronized long indexBefore(final int x) {
		long found = -1;
		for (long index = count - 1; first() <= index; index--) {
			if (x >= lines[0].xCoords[(int) (index % capacity)]) {
				found = index;
				break;
			}
		}
		focusIndex = found;
		return found;
	}

	/**
	 * @return reset から受け取った点の通算数
	 */
	final synchronized long size() {
		return count;
	}

	/**
	 * @return 保持している最古の点の通算インデックス
	 */
	private long first() {
		return Math.max(0L, count - capacity);
	}
}
