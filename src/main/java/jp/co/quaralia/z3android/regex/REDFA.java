/*
 * Runs a table-driven DFA over a byte stream, following several candidate matches at once so the
 * start of a match can be reported. The constructor turns a sorted map of state objects to rows of
 * target-state names into an integer table with one column per symbol plus a last column for any
 * other byte. A caller uses reset, addStartPath where a match may begin and consume per byte;
 * consume advances every live path, records an accepting path's start in matchStart and swaps the
 * two path sets. Paths reaching the same state are merged, keeping the earliest start.
 */
package jp.co.quaralia.z3android.regex;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeSet;

import jp.co.quaralia.bluetooth.ApplicationBug;
import jp.co.quaralia.z3dv.util.BinaryCodec;

/**
 * 正規表現のDFAアルゴリズムクラス。テーブル駆動型遷移アルゴリズムを実装
 */
public final class REDFA
{
	/**
	 * Optional debug output; consume and path_set_t print only when it is set.
	 */
	@SuppressWarnings("unused")
	DebugPrinter trace = null;

	private dfa_state_t[] states = null;
	/**
	 * One row per state and symbols.length + 1 columns; -1 marks no transition from a
	 * non-accepting state, -2 from an accepting one.
	 */
	private int[][] transitions = null;
	private int[] symbols = null;
	int[] acceptStates = null;

	private int stepCount = 0;
	/**
	 * The two sets swap roles each step through currentPaths and nextPaths, so neither is
	 * reallocated.
	 */
	private SortedSet pathSetA = new path_set_t();
	private SortedSet pathSetB = new path_set_t();
	private SortedSet currentPaths = null;
	private SortedSet nextPaths = null;

	private int[] symbolIndex = new int[256];

	/**
	 * Integer.MAX_VALUE means no path accepted on the last consumed byte.
	 */
	private int matchStart = Integer.MAX_VALUE;

	/**
	 * コンストラクタ。状態ごとの遷移先状態名の表と入力記号の配列を取る
	 * 
	 * @param states_trans
	 *            状態をキー、遷移先の状態名の配列を値とする表
	 * @param symbols
	 *            入力記号の配列
	 */
	public REDFA(SortedMap states_trans, int[] symbols) {

		// すべての状態名を取り出して状態の配列に保持
		Set state_set = states_trans.keySet();

		Set accept_states = new TreeSet();

		this.states = new dfa_state_t[state_set.size()];

		ArrayList state_names = new ArrayList(state_set.size());
		Iterator state_iter = state_set.iterator();
		for (int si = 0; state_iter.hasNext(); si++) {
			this.states[si] = (dfa_state_t) state_iter.next();
			// getName and isAccepting throw unless every key state was initialized beforehand.
			state_names.add(this.states[si].getName());

			if (this.states[si].isAccepting()) {
				accept_states.add(si);
			}
		}

		/* 受理状態リストを構築 */

		Iterator iter = accept_states.iterator();
		this.acceptStates = new int[accept_states.size()];

		for (int ai = 0; iter.hasNext(); ai++) {
			this.acceptStates[ai] = (Integer) iter.next();
		}

		/* acceptStatesが、BINARY_SEARCHされるのでソートする */
		Arrays.sort(this.acceptStates);

		/* 状態遷移表について、その要素に状態番号を折り込む */

		int[][] state_trans_indexes;
		{// 状態名の2次元配列を作成
			String[] state_names2 = (String[]) state_names.toArray(new String[state_set
					.size()]);
			// A SortedMap returns values() in key order, so row i of the name table belongs to
			// states[i].
			String[][] state_trans_names = (String[][]) states_trans.values()
					.toArray(new String[states_trans.values().size()][]);

			state_trans_indexes = (int[][]) Array.newInstance(int.class,
					new int[] { state_names2.length, symbols.length + 1 });
			// 状態遷移表の文字列インデックスを数値インデックスに変換して新しい表を作成
			for (int i = 0; state_names2.length > i; i++) {
				// The inclusive bound visits the other-byte column, so every row must hold
				// symbols.length + 1 entries.
				for (int j = 0; symbols.length >= j; j++) {
					if (null != state_trans_names[i][j]) {
						// A name not found among the keys means the table refers to a state that
						// does not exist.
						int idx = state_names.indexOf(state_trans_names[i][j]);
						if (0 > idx) {
							throw new ApplicationBug("存在しない状態名が遷移表にセットされている:"
									+ state_trans_names[i][j]);
						}
						state_trans_indexes[i][j] = idx;
					}
					// 遷移先がない場合、受理状態なら-2、それ以外は-1
					else if (0 <= Arrays.binarySearch(this.acceptStates, i)) {
						// Both markers are negative, so consume ends the path either way.
						state_trans_indexes[i][j] = -2;
					}
					else {
						state_trans_indexes[i][j] = -1;
					}
				}
			}
		}

		// 状態遷移表を一旦内部クラスにセット
		this.transitions = state_trans_indexes;

		// 入力記号の配列をセット
		this.symbols = symbols;

		this.reset();

		// Filling with symbols.length first sends every byte not in symbols to the last column;
		// e.g. symbols {0x41, 0x42} give columns 0 and 1 for those bytes and 2 for all others. A
		// duplicate symbol keeps its later index.
		Arrays.fill(this.symbolIndex, symbols.length);

		for (int i = 0; i < symbols.length; i++) {
			this.symbolIndex[symbols[i]] = i;
		}

	}

	/**
	 * 状態を初期化する
	 */
	public final void reset() {
		// Leaves no paths, so consume has nothing to advance until addStartPath is called.
		this.pathSetA.clear();
		this.pathSetB.clear();
		this.currentPaths = this.pathSetA;
		this.nextPaths = this.pathSetB;
		this.stepCount = 0;
		this.matchStart = Integer.MAX_VALUE;
	}

	/**
	 * このDFAに1バイトを入力する
	 * 
	 * @return 継続中のパスが残っている場合はtrue
	 */
	public final boolean consume(byte bt) {
		/* 次候補セットのクリーン */
		this.nextPaths.clear();

		final java.util.Iterator itr = this.currentPaths.iterator();

		// Reset on every call, so getMatchStart describes only the byte just consumed.
		matchStart = Integer.MAX_VALUE;

		if (null != this.trace) {
			this.trace.println("----- DATA : "
					+ BinaryCodec.toHex(bt));
		}

		// すべての現在のパスからさらに先の状態に移動
		for (int pn = 0; itr.hasNext(); pn++) {
			// Each path is removed as it is read; the same object is updated in place and re-added
			// to nextPaths if it survives.
			DfaState st = (DfaState) itr.next();

			/* 移動したパスは常に削除 */
			itr.remove();

			if (null != this.trace) {
				this.trace.print("PATH " + pn + " ST : " + st.stateId + " -> ");
			}

			// The signed byte is offset by 128 to index valueTable, and symbolIndex turns that
			// value into the column.
			st.stateId = this.transitions[st.stateId][this.symbolIndex[BinaryCodec.valueTable[bt + 128]]];

			if (null != this.trace) {
				this.trace.print("STATE : " + st.stateId);
			}

			// 受理状態かどうかマーキングする
			if (st.accepting = (0 <= Arrays.binarySearch(this.acceptStates,
					st.stateId))) {
				if (null != this.trace) {
					this.trace.print(" : ACCEPT(START:" + st.startPos + ")");
				}
				// Reached when the assignment in the condition marks the path accepting; with
				// several, the last in the set's iteration order sets matchStart.
				matchStart = st.startPos;
			}

			// 特殊な状態でない場合は次ステップに遷移
			if (0 <= st.stateId && (false == this.nextPaths.add(st))) {
				if (null != this.trace) {
					this.trace.print(" : 統合消滅");
				}
			}

			if (null != this.trace) {
				this.trace.println((st.stateId < 0) ? " : 終了済み" : "");
			}
		}

		this.stepCount++;

		// False means every path has ended, though matchStart may still hold a start from this
		// byte.
		boolean nextAvailable = (nextPaths.size() != 0);

		// 次候補とのパス集合を交代
		SortedSet tmp = this.currentPaths;
		this.currentPaths = this.nextPaths;
		this.nextPaths = tmp;

		return nextAvailable;

	}

	/**
	 * 直前のREDFA#consumeで受理状態に達したパスの開始位置を返す
	 * 
	 * @return 受理状態の場合、その開始位置。不成立の場合、Integer.MAX_VALUE
	 */
	public final int getMatchStart() {
		return this.matchStart;
	}

	/**
	 * 今までDFAに入力したバイトの数を返す
	 * 
	 * @return 入力済みバイト数
	 */
	public final int getStepCount() {
		return this.stepCount;
	}

	/**
	 * 現在の位置から始まる始点パスを追加する
	 */
	public final void addStartPath() {

		// The current step count is passed to the new path as its position.
		this.currentPaths.add(new DfaState(this, stepCount));

	}

	/**
	 * DFAの状態オブジェクト
	 */
	public static class dfa_state_t extends TreeSet
	{
		// --------------------------------------------------------
		// シリアルバージョン番号
		// --------------------------------------------------------
		private static final long serialVersionUID = 1L;

		// --------------------------------------------------------
		// 受理状態かどうか
		// --------------------------------------------------------
		private boolean accepts = false;

		// --------------------------------------------------------
		// 状態名
		// --------------------------------------------------------
		String name = null;

		// --------------------------------------------------------
		// 状態配列(整数の配列に変換)
		// --------------------------------------------------------
		private int[] state_array = null;

		// --------------------------------------------------------
		// DFAの状態名の接頭辞定数
		// --------------------------------------------------------
		private static final String STATE_NAME_PREFIX = "ST";

		/**
		 * 状態名を返す。すでにセットされていればそれを、なければ例外をスローする
		 * 
		 * @return 状態名の文字列
		 */
		public final String getName() {
			if (null == name) {
				throw new ApplicationBug("まだDFAの状態オブジェクトのセットが完了していない");
			}
			return name;
		}

		// ----------------------------------------------------------------------
		// 初期状態を意味する値
		// ----------------------------------------------------------------------
		public static final int STATE_ATTR_INITIAL = 0;

		// ----------------------------------------------------------------------
		// 通常状態を意味する値
		// ----------------------------------------------------------------------
		public static final int STATE_ATTR_NORMAL = 1;

		// ----------------------------------------------------------------------
		// この状態が空集合であることを意味する値
		// ----------------------------------------------------------------------
		public static final int STATE_ATTR_EMPTY = 10;

		// ----------------------------------------------------------------------
		// この属性値が未セットであることを意味する値
		// ----------------------------------------------------------------------
		public static final int STATE_ATTR_INVALID = 100;

		// ----------------------------------------------------------------------
		// 状態のソートキーとして専用の値
		// ----------------------------------------------------------------------
		int attribute_as_sort_key = STATE_ATTR_INVALID;

		/**
		 * 状態オブジェクトを初期化する。状態名は含まれる番号から作られる
		 * 
		 * @param attribute_as_sort_key
		 *            状態の属性値
		 * @param accepts
		 *            受理状態の場合true
		 */
		public final void initialize(int attribute_as_sort_key, boolean accepts) {

			if (null != this.name) {
				throw new ApplicationBug("DFAの状態オブジェクトはすでにセット完了している");
			}

			// An empty set becomes ST_EMPTY and stays non-accepting whatever accepts says.
			if (0 == this.size()) {
				this.name = "ST_EMPTY";
				this.attribute_as_sort_key = STATE_ATTR_EMPTY;
			}
			else {
				this.accepts = accepts;

				this.attribute_as_sort_key = attribute_as_sort_key;

				this.name = STATE_NAME_PREFIX;
				this.state_array = new int[this.size()];

				int i = 0;
				Iterator iter = this.iterator();
				while (iter.hasNext()) {
					Integer sp = (Integer) iter.next();
					// e.g. a set holding 3 and 1 is named "ST_1_3", since the TreeSet iterates
					// integers in ascending order.
					this.name += "_" + sp.toString();
					this.state_array[i++] = sp;
				}
			}
		}

		/**
		 * この状態が受理状態であるかを返す
		 * 
		 * @return 受理状態の場合true
		 */
		public final boolean isAccepting() {
			// STATE_ATTR_INVALID remains until initialize runs, so this detects an uninitialized
			// state.
			if (STATE_ATTR_INVALID == attribute_as_sort_key) {
				throw new ApplicationBug("まだDFAの状態オブジェクトのセットが完了していない");
			}
			return this.accepts;
		}

		/**
		 * この状態が指定の番号を含む場合trueを返す
		 */
		public boolean contains(int pathNo) {
			return super.contains(pathNo);
		}

	}

	/**
	 * アルゴリズム内でポインタ代わりに使うパスのセット
	 */
	class path_set_t extends TreeSet
	{
		// シリアルバージョン
		private static final long serialVersionUID = 1L;

		public path_set_t() {
			// Ordering comes from DfaStateOrder bound to the enclosing DFA, so these sets exist
			// only within an REDFA.
			super(new DfaStateOrder(REDFA.this));
		}

		@Override
		public boolean add(Object obj) {
			return this.add((DfaState) obj);
		}

		/**
		 * 同じ状態でかつ大きめのパス情報は捨てる
		 */
		public boolean add(DfaState p) {

			// floor gives the greatest element not above p in the comparator's order, the only
			// neighbour checked for the same state.
			DfaState prev = (DfaState) this
					.floor(p);

			boolean result = true;

			if (null == prev || prev.stateId != p.stateId) {

				result = super.add(p);

			/*
			 * 同じ状態があった場合は、小さい開始位置を優先する
			 */
			}
			else if (prev.startPos > p.startPos) {
				if (null != trace) {
					trace.print(" : 短いパスを置き換え");
				}
				// The earlier-starting path replaces the existing one, keeping the longer match
				// for this state.
				super.remove(prev);
				result = super.add(p);
			}
			else {
				if (null != trace) {
					trace.print(" : より長いパスに統合");
				}
				// e.g. existing start 2 and new start 5 in the same state: the new path is dropped
				// and consume reports it as merged.
				result = false;
			}

			return result;
		}

	}

}
