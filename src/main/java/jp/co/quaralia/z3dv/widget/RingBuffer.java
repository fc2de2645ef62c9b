/*
 * Fixed ring of reusable SensorReading slots, addressed by a running count of appends. append
 * copies each reading into slot writeIndex mod capacity and also adds it to the owner's plane
 * overlay. get accepts only indices still held, and latest returns the newest reading or null.
 */
package jp.co.quaralia.z3dv.widget;

import jp.co.quaralia.bluetooth.ApplicationBug;
import jp.co.quaralia.bluetooth.SensorReading;

final class RingBuffer {
  private GraphTouchHandler owner = null;
  SensorReading[] slots;
  long writeIndex;
  long capacity;
  RingBuffer(final GraphTouchHandler handler, final int size) {
    owner = handler;
    slots = null;
    writeIndex = 0;
    capacity = 0;
    // Doubles from 2 until the value equals size or reaches 1 << 17, so only powers of two from 2
    // to 65536 pass; for example, 3, 1 and 131072 all throw.
    int newCapacity = 2;
    while (((1 << 17) > newCapacity)) {
      if (newCapacity == size) {
        break;
      }
      newCapacity <<= 1;
    }
    if ((1 << 17) == newCapacity) {
      throw new ApplicationBug("2以上の2の倍数のサイズ、かつ64k以下を指定しなければならない");
    }
    capacity = size;
    slots = new SensorReading[size];
    for (int loop = 0; (size > loop); loop++) {
      slots[loop] = new SensorReading();
    }
  }
  /**
   * 指定インデックスのデータを取得
   * @param index 通算インデックス
   * @return データ
   */
  SensorReading get(final long index) {
    if (index >= writeIndex) {
      throw new ApplicationBug("まだ存在していないインデックス:" + index);
    }
    // Only the last capacity indices are held; with capacity 8 and writeIndex 10, the valid
    // indices are 2 through 9.
    if (index < writeIndex - capacity) {
      throw new ApplicationBug("もう消えているデータを参照" + index);
    }
    // The mask works as a modulo because capacity is a power of two: index 10 with capacity 8 uses
    // slot 2.
    return slots[(int) ((capacity - 1) & index)];
  }
  /**
   * データを追加
   * @param value データ
   */
  final synchronized void append(final SensorReading value) {
    // Once releaseSlots has run, appends are silently ignored.
    if (slots != null) {
      // The reading is copied into the existing slot object, so callers may reuse their reading
      // after append returns.
      slots[(int) (writeIndex & (capacity - 1))].copyFrom(value);
      writeIndex++;
      owner.plane.getPlaneOverlay().add(value);
    }
  }
  void reset() {
    // Only the count is cleared; the slots keep their old contents until they are overwritten.
    writeIndex = 0;
  }
  void releaseSlots() {
    slots = null;
  }
  boolean isEmpty() {
    return 0 == writeIndex;
  }
  /**
   * 最後に追加されたデータ。空ならnull
   */
  SensorReading latest() {
    return (0 == writeIndex) ? null : slots[(int) ((writeIndex - 1) & (capacity - 1))];
  }
}
