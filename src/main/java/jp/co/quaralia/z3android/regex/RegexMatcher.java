/*
 * Runs a marked match over bytes. The constructor turns each mark's enter and leave states into
 * per-state bit masks and fills a pool of reusable MatchPath objects. restart seeds the current
 * map with one path per start state and records mark starts; match then feeds each byte to
 * NfaMatcher.step, swapping the two maps, and gathers the accepted paths. currentStates is filled
 * only by restart, so restart must come before each match.
 */
package jp.co.quaralia.z3android.regex;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import jp.co.quaralia.bluetooth.ApplicationBug;
import jp.co.quaralia.z3dv.util.BinaryCodec;

/**
 * マーク付きの正規表現マッチャ
 */
public final class RegexMatcher {

	/**
	 * マークごとのビットマスク
	 */
	static final int[] BIT_MASKS = { 0X1, 0X2, 0X4, 0X8, 0X10, 0X20, 0X40, 0X80, 0X100, 0X200, 0X400, 0X800, 0X1000, 0X2000,
			0X4000, 0X8000, 0X10000, 0X20000, 0X40000, 0X80000, 0X100000, 0X200000, 0X400000, 0X800000, 0X1000000, 0X2000000,
			0X4000000, 0X8000000, 0X10000000, 0X20000000, 0X40000000, Integer.MIN_VALUE };

	/** ＤＥＢＵＧ用プリンタ */
	DebugPrinter debugWriter = null;
	/** 真のオートマトン */
	private NfaMatcher tracker = null;
	private int[] startMasks = null;
	int[] endMasks = null;
	private int[] startStates = null;
	private Map currentStates = new TreeMap();
	private Map nextStates = new TreeMap();
	/**
	 * A pool of MatchPath objects, filled with 1000 in the constructor and refilled by restart up
	 * to that size.
	 */
	Deque statePool = new ArrayDeque(1000);
	int groupCount = 0;

	/**
	 * コンストラクタ
	 * 
	 * @param table
	 *            状態遷移表
	 * @param startStates
	 *            開始状態
	 * @param resvSymbols
	 *            アルファベット
	 * @param groupSets
	 *            マークごとの進入状態と終了状態
	 */
	public RegexMatcher(int[][][] table, int[] startStates, int[] resvSymbols,StateSets[] groupSets) {
		if (groupSets == null)
			throw new ApplicationBug("マークが指定されていない");
		groupCount = groupSets.length;
		tracker = new NfaMatcher(this, table, resvSymbols);
		this.startStates = startStates;

		for (int i = 0; 1000 > i; i++) {
			statePool.offer(new MatchPath(i, groupCount));
		}
		// Each pooled path is put into both maps once and returned to the tail of the pool; the
		// maps are cleared right after, so only the pool is kept.
		for (int i = 0; 1000 > i; i++) {
			MatchPath st = (MatchPath) statePool.pop();
			currentStates.put(st.getKey(), st);
			nextStates.put(st.getKey(), st);
			statePool.offer(st);
		}
		currentStates.clear();
		nextStates.clear();

		// Each state row gets one mask. Example: if groups 0 and 1 both enter state 3,
		// startMasks[3] becomes 0x3.
		startMasks = new int[tracker.getTransitions().length];
		endMasks = new int[tracker.getTransitions().length];
		Arrays.fill(startMasks, 0);
		Arrays.fill(endMasks, 0);
		if (groupSets != null) {
			for (int i = 0; groupSets.length > i; i++) {
				for (int j = 0; groupSets[i].enterStates.length > j; j++) {
					// Bit i of a state's mask stands for group i; BIT_MASKS has 32 entries, so at
					// most 32 groups fit.
					startMasks[groupSets[i].enterStates[j]] |= BIT_MASKS[i];
				}
				for (int j = 0; groupSets[i].leaveStates.length > j; j++) {
					endMasks[groupSets[i].leaveStates[j]] |= BIT_MASKS[i];
				}
			}
		}
	}

	/**
	 * マークの終了となる状態を受信した際のマーク終了インデックスの設定
	 * 
	 * @param statePath
	 *            通過遷移状態
	 * @param index
	 *            マーク終了インデックスとして現在の位置
	 */
	final void markEnd(MatchPath statePath, int index) {
		for (int i = 0; groupCount > i; i++) {
			if (0 == (BIT_MASKS[i] & endMasks[statePath.state]))
				continue;
			// An end already recorded is kept, so only the first leave counts. The end itself is
			// written only when the mark's start was recorded.
			if (-1 != statePath.slots[i].end)
				continue;
			statePath.position = i + 1;
			if (-1 != statePath.slots[i].start) {
				statePath.slots[i].end = index;
				if (debugWriter != null)
					debugWriter.print(" : MARK " + i + " IDX<" + index + "> END");
			}
		}
	}

	/**
	 * マークが含まれる状態を受信した際のマークインデックスの取得
	 * 
	 * @param statePath
	 *            通過遷移状態
	 * @param index
	 *            マークインデックスとして現在の位置
	 */
	final void markStart(MatchPath statePath, int index) {
		for (int i = 0; groupCount > i; i++) {
			if (0 == (BIT_MASKS[i] & startMasks[statePath.state]))
				continue;
			// Only the first entry sets the start, so a mark inside a closure keeps its first
			// repetition.
			if (-1 != statePath.slots[i].start)
				continue;
			statePath.slots[i].start = index;
			statePath.position = i;
			if (debugWriter != null)
				debugWriter.print(" : MARK " + i + " <IDX " + index + "> START");
		}
	}

	public final int getGroupCount(){
		return groupCount;
	}
	/**
	 * マッチング
	 * 
	 * @param src
	 *            対象となるバッファ
	 * @return マッチした経路、マッチしなかった場合はnull
	 */
	public final Collection match(ByteBuffer src) {
		int[] startStatesCursor = startStates;
		Map currentStates = this.currentStates;
		Map nextStates = this.nextStates;
		// The absolute get(i) reads from position to limit without moving the buffer's position.
		for (int i = src.position(), ln = src.limit(); ln > i; i++) {
			byte datum = src.get(i);

			if (debugWriter != null) {
				debugWriter.println("------");
				debugWriter.println("DATA " + i + " : " + BinaryCodec.toHex(datum));
			}

			// A step that returns false ends the match at once with null.
			if (!tracker.step(currentStates, nextStates, datum, i)) {
				return null;
			}
			Map swap = currentStates;
			currentStates = nextStates;
			nextStates = swap;
		}
		// The result is read from nextStates after this call, and values() is a live view of that
		// map, so the next restart clears the returned collection.
		tracker.collectAccepted(currentStates, nextStates);
		// An empty buffer runs no step, and the result then comes only from collectAccepted.
		return nextStates.size() == 0 ? null : nextStates.values();
	}

	/**
	 * スタック空間を再利用可能にしてリセット
	 * @param index 次の位置
	 */
	public final void restart(int index) {
		Iterator iter = currentStates.values().iterator();
		// Paths beyond the pool's limit of 1000 are not returned to it.
		while (iter.hasNext() && 1000 > statePool.size()) {
			statePool.offer(iter.next());
		}
		iter = nextStates.values().iterator();
		while (iter.hasNext() && 1000 > statePool.size()) {
			statePool.offer(iter.next());
		}
		currentStates.clear();
		nextStates.clear();

		MatchPath st = null;
		for (int i = 0; startStates.length > i; i++) {
			st = tracker.createPath(startStates[i]);
			markStart(st, index);
			currentStates.put(st.getKey(), st);
		}
	}
}
