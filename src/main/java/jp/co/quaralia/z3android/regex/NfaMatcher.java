/*
 * Runs a regex NFA over input bytes one at a time, keeping live paths in maps keyed by PathKey.
 * Each transitions[state][class] entry is either null for a dead end or an int array. The array's
 * first element is where the existing path moves, and each remaining element spawns a copied path.
 * step consumes one byte, moving paths from inQueue to outQueue and recording offsets through
 * context.markEnd and markStart; collectAccepted then keeps the paths that sit in the last state.
 * Dead paths return to context.statePool, which obtainPath and createPath draw from before
 * allocating.
 */
package jp.co.quaralia.z3android.regex;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import jp.co.quaralia.z3dv.util.BinaryCodec;

/**
 * <p>（正規表現の）非決定性有限オートマトン（NFA、non-deterministic finite automaton）
 * の実行オブジェクトの実装です。
 * <p>{@link RegexMatcher}のマッチング実行時に利用されます。
 * <p>初期化時には、状態ごと・文字クラスごとの遷移先状態一覧と、文字クラスを構成するバイトの一覧を与えます。
 * <p>マッチング実行時は、主に{@link NfaMatcher#step
 *  step}メソッドを利用してオートマトンを実行します。
 * <p>遷移先が複数ある場合は可能性のある経路を全て保持し、並行して進めます。
 * 同じキーを持つ経路が複数ある場合は、部分一致レジスタの内容から優先度の高い経路を残します。
 * </p>
 */
public final class NfaMatcher {

    /**
     * Supplies statePool, groupCount, debugWriter and the markStart and markEnd calls used while
     * stepping.
     */
    RegexMatcher context;

    /**
     * すべての状態について、おのおのの状態で、あたえられたシンボルに対して
     * 可能性のある遷移先状態一覧を保持します。
     */
    int[][][] transitions = null;

    /**
     * 遷移テーブルを検索する際に用いる、バイト値から
     * 文字クラスIDへの参照テーブルです。
     */
    private int[] charToClass = new int[256];

    /**
     * パラメータで指定された状態遷移データから状態遷移表を得ます。
     * @param symbols 文字クラスIDの順に並べたバイト値の一覧です。一覧にないバイト値は一覧の長さのIDになります。
     */
    public NfaMatcher(RegexMatcher context, int[][][] table, int[] symbols) {
        this.context = context;

        /*
         * 遷移テーブルは
         * ・状態idに対応したインデックス
         * ・バイトコードに対応する文字クラスID
         * の順で要素を参照します。
         */
        this.transitions = table;
        // Bytes not listed fall into class symbols.length, so each transition row needs
        // symbols.length + 1 entries.
        Arrays.fill(charToClass, symbols.length);
        // Each symbols entry indexes a 256-entry table, so it must lie in 0..255; e.g. symbols
        // {97, 98} puts byte 97 in class 0, byte 98 in class 1 and every other byte in class 2.
        for (int i = 0; symbols.length > i; i++) {
            // 文字クラスIDの参照方法
            // バイトコードがIDの配列の何番かに書かれている形状
            charToClass[symbols[i]] = i;
        }
    }

    /**
     * いずれかのシンボルを用いたステップ処理(step)によって分岐した新しい遷移状態を記録する
     * マッチング経路トレーサーを取得します。
     * 再利用可能なトレーサーがあればそれを使い、なければ新しく作成します。
     *
     * @param state 経路の現在の位置を示す遷移状態を指定します。
     * @param nextPosition 現在の部分一致レジスタの位置を指定します。
     * @return コピーされたマッチング経路トレーサーのインスタンスを返します。
     */
    private MatchPath obtainPath(int state, int nextPosition, Slot[] slotList) {
        // A pooled path keeps its own slots array, so only the values are copied, and slotList
        // must have the same length.
        MatchPath newRoute = (MatchPath) context.statePool.poll();

        if (newRoute == null) {
            newRoute = new MatchPath(state, nextPosition, slotList);

        } else {
            newRoute.state = state;
            newRoute.position = nextPosition;
            for (int i = 0; newRoute.slots.length > i; i++) {
                newRoute.slots[i].start = slotList[i].start;
                newRoute.slots[i].end = slotList[i].end;
            }
        }
        return newRoute;
    }

    /**
     * 指定された状態の、初期化されたマッチング経路トレーサーを取得します。
     * 再利用可能なトレーサーがあればそれを使い、なければ新しく作成します。
     *
     * @param state 経路の現在の位置を示す遷移状態を指定します。
     * @return 部分一致レジスタが未設定のマッチング経路トレーサーを返します。
     */
    MatchPath createPath(int state) {
        int i = 0;
        // A reused path keeps its register count, so pooled paths must have context.groupCount
        // registers.
        MatchPath newRoute = (MatchPath) context.statePool.poll();
        if (newRoute == null) {
            newRoute = new MatchPath(state, context.groupCount);
        } else {
            // Resets a pooled path to position 0 with every register unset, the same as a freshly
            // constructed one.
            newRoute.state = state;
            newRoute.position = 0;
            for (; newRoute.slots.length > i; i++) {
                newRoute.slots[i].start = -1;
                newRoute.slots[i].end = -1;
            }
        }
        return newRoute;
    }

    /**
     * 経路一覧から受理状態（最後の状態）に達した経路を取り出し、
     * 部分キーごとに優先度の高い経路を受理経路一覧へ登録します。
     *
     * @param paths 経路一覧です。処理後は空になります。
     * @param accepted 受理経路一覧です。処理前にクリアされます。
     */
    void collectAccepted(Map paths, Map accepted) {
        // Every entry is removed from paths during the scan, so paths ends empty whether or not a
        // route is accepted.
        Iterator iQueue = paths.values().iterator();
        accepted.clear();
        while (iQueue.hasNext()) {
            MatchPath route = (MatchPath)iQueue.next();
            iQueue.remove();
            if (context.debugWriter != null) {
                context.debugWriter.print("[NFA PATH] " + route.toString());
            }
            // Only the highest state index, transitions.length - 1, counts as accepting.
            if (transitions.length - 1 != route.state) {
                if (context.debugWriter != null) {
                    context.debugWriter.println(" : 受理じゃない");
                }
                continue;
            }
            if (context.debugWriter != null) {
                context.debugWriter.print(" : 受理");
            }
            // Accepted routes compete per state and position only; register contents are not part
            // of this key.
            MatchPath likeliness = (MatchPath)accepted.get(route.getPartialKey());
            if (likeliness == null) {
                accepted.put(route.getPartialKey(), route);
                if (context.debugWriter != null) {
                    context.debugWriter.println(" : 新しい部分一致キー");
                }
                continue;
            }
            // A tie keeps the route already stored, since isPreferredOver returns false on equal
            // registers.
            if (route.isPreferredOver(likeliness)) {
                MatchPath replaced = (MatchPath)accepted.put(route.getPartialKey(), route);
                if (context.debugWriter != null) {
                    context.debugWriter.println(" : " + replaced.toString() + "を淘汰");
                }
                continue;
            }
            if (context.debugWriter != null) {
                MatchPath p = (MatchPath)accepted.get(route.getPartialKey());
                context.debugWriter.println(" : " + p.toString() + "のほうが優先");
            }
        }
    }

    /**
     * 経路の部分一致レジスタの状態から、同じキーを持つ既存の経路より優先度が高いかを判断します。
     * @param queue キーごとの経路一覧
     * @param step 判定する経路
     * @return 同じキーの経路がないか、判定する経路の優先度が高い場合はtrueを返します。
     */
    private static boolean isPreferred(Map queue, MatchPath step) {
        // 同じ遷移状態、同じキーを持つ経路について
        // アドレスレジスタの内容を比較し、優先度の低いと判断されたパターンは
        // 処理を破棄ます。
        int sl = 0;

        // 対応する次状態の可能性経路を取得します。
        MatchPath likeliness = (MatchPath)queue.get(step.getKey());

        // ↓Mapに合致する経路があった場合
        if (likeliness != null) {
            // 現在の部分一致レジスタより前の状態において
            // どの経路に優位性があるかを判断します。
            if (step.slots.length > step.position && -1 == step.slots[step.position].start
                || step.slots.length == step.position) {
                sl = step.position - 1;
            } else {
                sl = step.position;
            }
            // Only registers before sl decide the ranking here. When the current register has not
            // started, or position is past the last register, sl stops one earlier; e.g. position
            // 2 with register 2 unset compares only register 0. At position 0 with nothing
            // started, sl is -1 and the loop is skipped.
            for (int i = 0; sl > i; i++) {
                // この部分枝で何も一致が見つかっていない場合は
                // とりあえず優先度評価の「同点」の判定です。
                if (-1 == step.slots[i].start
                 && -1 == likeliness.slots[i].start
                 && -1 == step.slots[i].end
                 && -1 == likeliness.slots[i].end) {
                    continue;
                }

                if (-1 == step.slots[i].start) {
                    // 評価元の現在の経路が一致していないのでアウトです。
                    return false;
                }
                if (-1 == likeliness.slots[i].start) {
                    return true;
                } else {
                    // 評価元の現在の経路が一致遂行中の経路です。
                    // 比較用の経路と明らかに動作が優位か否かを判断します。
                    if (step.slots[i].start == likeliness.slots[i].start) {
                        // Equal start and end fall through to the next register rather than
                        // deciding.
                        if (step.slots[i].end != likeliness.slots[i].end) {
                            return step.slots[i].end > likeliness.slots[i].end;
                        }
                    } else {
                        return step.slots[i].start < likeliness.slots[i].start;
                    }
                }
            }
            // 現在の部分一致レジスタが未開始であれば既存の経路を優先します。
            if (step.slots.length > step.position && -1 == step.slots[step.position].start
            ||   (step.slots.length == step.position)) {
                // When all earlier registers tie, an unstarted or absent current register keeps
                // the existing path; otherwise the earlier current start wins, e.g. start 2 beats
                // start 4.
                return false;
            }
            return step.slots[step.position].start < likeliness.slots[step.position].start;
        }

        // No path has this key yet, so the new path is always taken.
        return true;
    }

    /**
     * パラメータで指定された遷移状態から、あたえられたシンボルに対してステップを進め、
     * 新しい遷移状態を発見し通路情報を待ち行列から置き換えます。
     */
    public final boolean step(Map inQueue,
                              Map outQueue,
                              byte symbol,
                              int inPosition) {

        // 事前処理
        outQueue.clear();

        // 通路一覧を網羅します。
        Iterator iQueue = inQueue.values().iterator();
        boolean ret = false;
        while (iQueue.hasNext()) {
            MatchPath route = (MatchPath)iQueue.next();
            iQueue.remove();

            if (context.debugWriter != null) {
                context.debugWriter.println("[NFA PATH] " + route.toString());
            }

            // 次状態の可能性を取得します。
            int[] next = transitions[route.state][charToClass[BinaryCodec.valueTable[symbol + 128]]];
            if (next != null) {
                // Branches from index 1 are copied first, from the route's registers as they stand
                // before this step, so the copies never see the marks made on the original below.
                for (int i = 1; next.length > i; i++) {
                    // 遷移状態を移す前に、通路に派生する通路を生成します。
                    MatchPath nextCopy = obtainPath(next[i], route.position, route.slots);
                    if (context.debugWriter != null) {
                        context.debugWriter.print("\t-> [NEW path] " + nextCopy.toString());
                    }

                    // 可能性のある遷移状態の可能性のある開始位置を
                    // 通路に記録します。
                    context.markEnd(nextCopy, inPosition + 1);
                    // Both marks use one past inPosition.
                    context.markStart(nextCopy, inPosition + 1);

                    // A copy that loses to a stored path with the same key is not put into
                    // outQueue.
                    if (isPreferred(outQueue, nextCopy)) {
                        MatchPath likeliness = (MatchPath)outQueue.put(nextCopy.getKey(), nextCopy);
                        if (context.debugWriter != null) {
                            context.debugWriter.println(likeliness != null ? " : " + likeliness.toString() + "を淘汰" : " : 新しい部分一致キー");
                        }
                    } else {
                        if (context.debugWriter != null) {
                            MatchPath p = (MatchPath)outQueue.get(nextCopy.getKey());
                            context.debugWriter.println(" : " + p.toString() + "のほうが優先");
                        }
                    }

                }

                // The original route is reused for the first target instead of being copied.
                route.state = next[0];

                if (context.debugWriter != null) {
                    context.debugWriter.print("\t-> [ORIGINAL path] " + route.toString());
                }

                // いままでの移動元にも状態をマークします。
                context.markEnd(route, inPosition + 1);
                context.markStart(route, inPosition + 1);

                // 元の通路を登録します。
                if (isPreferred(outQueue, route)) {
                    MatchPath likeliness = (MatchPath)outQueue.put(route.getKey(), route);
                    if (context.debugWriter != null) {
                        context.debugWriter.println(likeliness != null ? " : " + likeliness.toString() + "を淘汰" : " : 新しい部分一致キー");
                    }
                } else {
                    if (context.debugWriter != null) {
                        MatchPath p = (MatchPath)outQueue.get(route.getKey());
                        context.debugWriter.println(" : " + p.toString() + "のほうが優先");
                    }
                }

                ret = true;

            } else {
                // それ以上進めないパターンです。
                // 経路記録を取り消します。
                if (context.debugWriter != null) {
                    context.debugWriter.println("\t-> 行き詰まり");
                }

                // もうオペレーションがありえない経路のインスタンスを再利用のため戻します。
                if (1000 > context.statePool.size()) {
                    context.statePool.offer(route);
                }

                // Both branches set ret, so step returns false only when inQueue was empty.
                ret = true;
            }
        }
        return ret;
    }

    /**
     * 遷移規則配列を返します。
     */
    public final int[][][] getTransitions() {
        // Returns the table given to the constructor, not a copy.
        return transitions;
    }
}
