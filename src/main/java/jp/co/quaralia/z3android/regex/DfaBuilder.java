/*
 * Turns a pattern string into a parsed node tree through compile, then builds either a marked
 * matcher or a DFA from the tree's row tables. Both builders use collectReachable to follow
 * input-free moves and treat the last row as the final state. toMatcher also works out, for each
 * mark, the states where the mark is entered and left, which requires collectNodes to renumber the
 * marks first. An instance is usable only after compile has set root.
 */
package jp.co.quaralia.z3android.regex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;

import jp.co.quaralia.bluetooth.ApplicationBug;

/**
 * ＤＦＡ組み立て補助のクラス
 */
public final class DfaBuilder {
	/** デバッグ用プリンタ **/
	private DebugPrinter debugWriter = null;
	/** 正規表現をコンパイルして得られたツリー **/
	private RegexNode root = null;

	/**
	 * デフォルトコンストラクタ(外部からのインスタンス生成を抑制）
	 */
	private DfaBuilder() {
	}

	/**
	 * 文字列からの構築
	 * 
	 * @param regex
	 *            正規表現
	 * @return 組み立て補助オブジェクト
	 */
	public static DfaBuilder compile(String regex) throws RENotAcceptable {
		// RegexParser.compile throws RENotAcceptable undeclared; sneakyThrow passes it on
		// unwrapped, as declared here.
		try {
			RegexNode root;
			root = RegexParser.getInstance().compile(regex);
			DfaBuilder rv = new DfaBuilder();
			rv.root = root;
			return rv;
		} catch (Throwable e) {
			throw DfaBuilder.<RuntimeException> sneakyThrow(e);
		}
	}

	/**
	 * 検査例外を宣言せずにそのまま再送出する
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast is erased at runtime, so the original throwable propagates unchanged
		// whatever T is.
		throw (T) thrown;
	}

	/**
	 * 指定状態から遷移表をたどって到達できる状態を集める
	 * 
	 * @param transitionTable
	 *            遷移表
	 * @param start
	 *            開始状態
	 * @param set
	 *            到達できた状態を格納するセット
	 */
	private void collectReachable(int[][] transitionTable, int start, SortedSet set) {
		// Set.add returns false for a state already visited, which stops the walk on the cycles
		// that a closure creates.
		if (!set.add(start))
			return;
		if (transitionTable[start] == null)
			return;
		for (int i = 0; transitionTable[start].length > i; i++) {
			collectReachable(transitionTable, transitionTable[start][i], set);
		}
	}

	/**
	 * 最終状態以外で状態遷移を一つも持たないものを遷移セットから除去し、配列にする
	 * 
	 * @param set
	 *            対象となる遷移セット
	 * @param stateTable
	 *            状態遷移表
	 * @return 残った状態の配列
	 */
	private int[] filterStates(SortedSet set, int[][][] stateTable) {
		Iterator iter = set.iterator();
		int i = 0;
		while (iter.hasNext()) {
			i = (Integer) iter.next();
			// The final state, which is the table's last row, is always kept even though it
			// consumes nothing.
			if (stateTable.length - 1 == i)
				continue;
			int j = 0;
			for (j = 0; stateTable[i].length > j; j++) {
				if (stateTable[i][j] != null)
					break;
			}
			// j reaching the row length means every column is null, so the state neither consumes
			// a symbol nor is final; it is removed from the caller's set in place.
			if (stateTable[i].length == j)
				iter.remove();
		}
		int[] states = new int[set.size()];
		i = 0;
		iter = set.iterator();
		while (iter.hasNext()) {
			states[i] = (Integer) iter.next();
			i++;
		}
		return states;
	}

	/**
	 * マークごとの進入状態と終了状態の組を作る
	 * 
	 * @return マークごとの状態セット、マークが無い場合はnull
	 */
	private StateSets[] buildGroupSets() {
		StateSets rv[] = null;
		NodeSpan markerNodes[] = root.getMarkers();
		if (markerNodes == null)
			return null;
		NodeSpan spanMarkers[] = new NodeSpan[markerNodes.length];
		// collectNodes renumbers the marked nodes in depth-first order, so rv[i] belongs to the
		// i-th marked node in that order.
		ArrayList nodes = collectNodes();

		rv = new StateSets[markerNodes.length];
		int i = 0;
		OUTER: for (Iterator iter = nodes.iterator(); iter.hasNext();) {
			RegexNode node = (RegexNode) iter.next();
			int j = 0;
			for (j = 0; markerNodes.length > j; j++) {
				if (node == markerNodes[j].node) {
					spanMarkers[i] = markerNodes[j];
					break;
				}
			}
			if (markerNodes.length == j) {
				throw new ApplicationBug("トラバースして取得したマークと開始インデックス付きのマークリストの内容が一致しない");
			}
			rv[i] = new StateSets();
			SortedSet states = new TreeSet();
			// マークの開始。The walk stops at the mark's end row, so only states before the end
			// enter the mark. Inside a closure the end leads back into the mark, so a state may
			// both enter and leave it, and the matcher keeps the first repetition.
			states.add(spanMarkers[i].end);
			collectReachable(root.getTransitions(), spanMarkers[i].start, states);
			states.remove(spanMarkers[i].end);
			// The return value is dropped because the call trims states in place, and that trimmed
			// set is copied into enterStates below.
			filterStates(states, root.getStateTable());
			SortedSet leaveStates = new TreeSet();
			// Leave states are every state reachable from the mark's end row without input,
			// filtered the same way as the enter states.
			collectReachable(root.getTransitions(), spanMarkers[i].end, leaveStates);
			rv[i].leaveStates = filterStates(leaveStates, root.getStateTable());
			rv[i].enterStates = new int[states.size()];
			j = 0;
			for (Iterator iter2 = states.iterator(); iter2.hasNext();) {
				rv[i].enterStates[j] = (Integer) iter2.next();
				j++;
			}
			i++;
		}
		return rv;
	}

	/**
	 * マッチャを組み立てる
	 * 
	 * @return マッチャ
	 * @throws RENotAcceptable
	 *             取り出す箇所が指定されていない場合
	 */
	public final RegexMatcher toMatcher() throws RENotAcceptable {
		if (root == null)
			throw new ApplicationBug("トップ要素がnull");
		int[] alphabet = root.getAlphabet();
		int[][] transitionTable = root.getTransitions();
		int[][][] stateTable = root.getStateTable();
		ArrayList stateTransitionTable = new ArrayList();
		SortedSet allStates = new TreeSet();

		// These are the states reachable from row 0 without input that either consume a symbol or
		// are final; they are passed to RegexMatcher as its start states.
		collectReachable(transitionTable, 0, allStates);
		int[] endPointStates = filterStates(allStates, stateTable);

		// The loop stops before the final row, which gets an all-null row below so that the table
		// keeps transitionTable's length.
		for (int i = 0; transitionTable.length - 1 > i; i++) {
			int[][] states = new int[alphabet.length + 1][];
			for (int j = 0; alphabet.length >= j; j++) {
				int[] reachable = stateTable[i][j];
				if (reachable == null)
					continue;
				SortedSet allReachables = new TreeSet();
				for (int k = 0; reachable.length > k; k++) {
					collectReachable(transitionTable, reachable[k], allReachables);
				}
				// Each entry lists the filtered states reachable after reading column j's symbol
				// and then following input-free moves; null columns stay null.
				states[j] = filterStates(allReachables, stateTable);
			}
			stateTransitionTable.add(states);
		}
		stateTransitionTable.add(new int[alphabet.length + 1][]);

		// 状態遷移表用のデータ型として入れ直す
		int[][][] stTable = new int[stateTransitionTable.size()][][];
		
		
		StateSets[] groupSets = buildGroupSets();
		// A pattern without any mark yields no group sets and is rejected.
		if(groupSets == null) throw new RENotAcceptable("カッコで取り出す箇所を指定してください");
		return new RegexMatcher((int[][][]) stateTransitionTable.toArray(stTable), endPointStates, alphabet,groupSets);
	}

	/**
	 * ＤＦＡを組み立てる
	 * 
	 * @return ＤＦＡ
	 */
	public final REDFA toDfa() {
		if (root == null)
			throw new ApplicationBug("トップ要素がnull");
		int[] alphabet = root.getAlphabet();
		int[][] transitionTable = root.getTransitions();
		int[][][] stateTable = root.getStateTable();
		int[] targets;
		List todoStates = new ArrayList();
		SortedMap rv = new TreeMap(new DfaStateComparator());
		REDFA.dfa_state_t current, newState;

		newState = new REDFA.dfa_state_t();
		// newState collects NFA states as a SortedSet, and it accepts when it holds the final row.
		collectReachable(transitionTable, 0, newState);
		if (newState.contains(transitionTable.length - 1)) {
			newState.initialize(REDFA.dfa_state_t.STATE_ATTR_INITIAL, true);
		} else {
			newState.initialize(REDFA.dfa_state_t.STATE_ATTR_INITIAL, false);
		}
		todoStates.add(newState);
		String[] newMove;
		SortedSet move;
		for (int j = 0; todoStates.size() > j; j++) {
			current = (REDFA.dfa_state_t) todoStates.get(j);
			newMove = new String[alphabet.length + 1];
			for (int k = 0; alphabet.length >= k; k++) {
				move = new REDFA.dfa_state_t();
				for (Iterator iter2 = current.iterator(); iter2.hasNext();) {
					targets = stateTable[(Integer) iter2.next()][k];
					if (targets == null)
						continue;
					for (int i = 0; targets.length > i; i++) {
						move.add(targets[i]);
					}
				}
				newState = new REDFA.dfa_state_t();
				for (Iterator iter2 = move.iterator(); iter2.hasNext();) {
					collectReachable(transitionTable, (Integer) iter2.next(), newState);
				}
				if (newState.size() != 0) {
					if (newState.contains(transitionTable.length - 1)) {
						newState.initialize(REDFA.dfa_state_t.STATE_ATTR_NORMAL, true);
					} else {
						newState.initialize(REDFA.dfa_state_t.STATE_ATTR_NORMAL, false);
					}
					newMove[k] = newState.getName();
					// A set equal to one already queued is not added again, which keeps the number
					// of queued states finite.
					if (!todoStates.contains(newState)) {
						todoStates.add(newState);
					}
				}
			}
			// rv is ordered by DfaStateComparator, first by attribute and then by name, so a
			// repeated key means the same state was processed twice.
			if (rv.put(current, newMove) != null) {
				throw new ApplicationBug("DFAの状態が遷移表に重複して追加されようとしていた:" + current.getName());
			}
		}

		return new REDFA(rv, alphabet);
	}

	/**
	 * マークされた要素を深さ優先で集め、番号を振り直す
	 * 
	 * @return マークされた要素のリスト、トップ要素が無い場合はnull
	 */
	public final ArrayList collectNodes() {
		ArrayList leaves = new ArrayList();
		if (root == null)
			return null;
		Stack st = new Stack();
		int no = 0;
		RegexNode node;
		// This is an iterative depth-first walk: the stack holds one iterator per ElementSet being
		// visited, and each node is numbered before its children, which is preorder.
		if (root instanceof ElementSet)
			st.push(((ElementSet) root).iterator());
		if (-1 != root.index) {
			// The root, when marked, takes number 0, and later marked nodes get 1, 2 and so on in
			// visit order, overwriting their previous index.
			root.index = 0;
			leaves.add(root);
			no = 1;
		}
		while (!st.empty()) {
			Iterator iter = (Iterator) st.peek();
			if (iter.hasNext()) {
				node = (RegexNode) iter.next();
				if (node instanceof ElementSet)
					st.push(((ElementSet) node).iterator());
				if (-1 != node.index) {
					node.index = no;
					no++;
					leaves.add(node);
				}
				continue;
			}
			st.pop();
		}
		return leaves;
	}
}
