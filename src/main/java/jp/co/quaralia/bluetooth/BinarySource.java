/*
 * Shared ring buffer of received bytes: one writer appends while several readers each keep an
 * independent absolute cursor, all under one lock that is notified on every append and reset.
 * Positions count bytes since the session began and are mapped into the ring modulo totalSize. A
 * reader whose cursor has fallen behind the oldest kept byte is moved up to it. Readers look with
 * available, peek or getBuffer and advance only through consume.
 */
package jp.co.quaralia.bluetooth;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 受信バイト列の共有キュー。
 * ReaderThreadが追記し、区切り・パーサ・生ログ・生データ表示がそれぞれの読み出しIDで読む。
 * 直近totalSizeバイトをリングに保持し、古いデータは上書きされる。
 */
public final class BinarySource {
	/** 1レコードの復号に使う作業バッファの大きさ。区切りパターンの一致開始位置の上限でもある。 */
	public static final int BUFFER_SIZE = 4096;
	/** リングに保持するバイト数 */
	public static final int totalSize = 65536;

	private final Object lock = new Object();
	private final byte[] ring = new byte[totalSize];
	/** 受信開始からの累計バイト数(次に書き込む絶対位置) */
	private long end = 0;
	/** 読み出しIDごとの、次に読む絶対位置 */
	private final List<Long> cursors = new ArrayList<Long>();

	/** 追記のたびにnotifyAllされる同期オブジェクト */
	public final Object lock() {
		return lock;
	}

	/**
	 * 新しいセッションを始める。データを捨て、登録済みの読み出しIDは先頭に戻す
	 * (停止途中のスレッドが古いIDで読んでも例外にならないよう、IDは残す)。
	 */
	public final void prepare() {
		synchronized (lock) {
			end = 0;
			for (int i = 0; i < cursors.size(); ++i) {
				cursors.set(i, Long.valueOf(0L));
			}
			lock.notifyAll();
		}
	}

	/** 使い終わったキューを空にする。 */
	public final void release() {
		prepare();
	}

	/** 受信データを追記し、待っている読み手を起こす。 */
	public final void append(final byte[] data, final int offset, final int length) {
		synchronized (lock) {
			for (int i = 0; i < length; ++i) {
				// Example: with end 65530 and length 10, bytes go to slots 65530 to 65535 and then
				// 0 to 3, overwriting the oldest data.
				ring[(int) ((end + i) % totalSize)] = data[offset + i];
			}
			end += length;
			lock.notifyAll();
		}
	}

	/**
	 * 独立した読み出しIDを登録する。その時点以降に追記されたデータが読める。
	 * @return 読み出しID
	 */
	public final int register() {
		synchronized (lock) {
			cursors.add(Long.valueOf(end));
			return cursors.size() - 1;
		}
	}

	/** 保持している最古のデータの絶対位置 */
	public final long getStart() {
		synchronized (lock) {
			// For end 70000 this gives 4464; until the ring first fills it stays 0.
			return Math.max(0L, end - totalSize);
		}
	}

	/** 最新データの次の絶対位置(受信開始からの累計バイト数) */
	public final long getEnd() {
		synchronized (lock) {
			return end;
		}
	}

	/** 絶対位置indexのバイト */
	public final byte entryAt(final long index) {
		synchronized (lock) {
			return ring[(int) (index % totalSize)];
		}
	}

	/** 読み出しIDの読み出し位置。上書きされた分は読み飛ばす。 */
	private long position(final int id) {
		return Math.max(cursors.get(id).longValue(), getStart());
	}

	/** 読み出しIDの未消費バイト数 */
	public final int available(final int id) {
		synchronized (lock) {
			// The cast holds because the difference is at most totalSize.
			return (int) (end - position(id));
		}
	}

	/** 読み出しIDの未消費部分の先頭からi番目のバイト */
	public final byte peek(final int id, final int i) {
		synchronized (lock) {
			return entryAt(position(id) + i);
		}
	}

	/** 読み出しIDの未消費部分をnバイト消費する。 */
	public final void consume(final int id, final int n) {
		synchronized (lock) {
			// Clamped to end so that a reader never gets ahead of the written data.
			cursors.set(id, Long.valueOf(Math.min(end, position(id) + n)));
		}
	}

	/**
	 * 読み出しIDの未消費部分の複製。呼ぶたびに新しいバッファを返す。
	 * 配列を持ち(arrayOffset()は0)、positionが未消費部分の先頭、remaining()が未消費バイト数。
	 * 読み出し位置はconsumeするまで進まない。
	 */
	public final ByteBuffer getBuffer(final int id) {
		synchronized (lock) {
			final long from = position(id);
			final byte[] copy = new byte[(int) (end - from)];
			for (int i = 0; i < copy.length; ++i) {
				copy[i] = ring[(int) ((from + i) % totalSize)];
			}
			return ByteBuffer.wrap(copy);
		}
	}
}
