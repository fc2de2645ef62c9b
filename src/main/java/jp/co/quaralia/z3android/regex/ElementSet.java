/*
 * Builds automaton tables from an ordered list of child regex nodes. freezeFrom fills the list
 * once, and only after that does iterator give access to it; iterating too early or freezing twice
 * throws IllegalStateException. buildTransitions copies one child's state table into a combined
 * layout whose alphabet merges several children and whose state IDs are shifted by an offset.
 */
package jp.co.quaralia.z3android.regex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import jp.co.quaralia.z3android.R;
import jp.co.quaralia.bluetooth.ApplicationBug;
import jp.co.quaralia.bluetooth.DeviceEnvironment;

/**
 * 要素の列から新規のオートマトンを構築する正規表現ノードの基底クラスです。
 *
 */
public abstract class ElementSet extends RegexNode {

    /**
     * 要素一式
     */
    protected List elements = new ArrayList();

    protected boolean frozen = false;

    /**
     * 要素の遷移状態表のデータを、マージ後のアルファベットと状態IDのずれに合わせて振り替えます。
     *
     * @param element 振り替え元の要素
     * @param adoptedCharacters マージ後のアルファベット（昇順）
     * @param start 状態IDに加算するずれ
     * @return 状態ごとの遷移先一覧
     */
    protected static ArrayList buildTransitions(RegexNode element,
                                                   int[] adoptedCharacters,
                                                   int start) {
        ArrayList transTable = new ArrayList();

        int[][][] eleTransTable = element.getStateTable();
        int[] eleAlphabets = element.getAlphabet();

        /*
         * それぞれの状態について遷移先を振り替えます。
         */
        for (int i = 0; eleTransTable.length > i; i++) {
            // One column per merged character plus a final column for bytes outside the merged
            // alphabet, the same layout as the child's own rows.
            int[][] distrib = new int[adoptedCharacters.length + 1][];

            // アルファベット外の文字に対する遷移先で全列を初期化します。
            if (eleTransTable[i][eleAlphabets.length] == null) {
                for (int k = 0; adoptedCharacters.length >= k; k++) {
                    distrib[k] = null;
                }
            } else {
                for (int k = 0; adoptedCharacters.length >= k; k++) {
                    distrib[k] = new int[eleTransTable[i][eleAlphabets.length].length];
                    for (int u = 0; distrib[k].length > u; u++) {
                        // State IDs are shifted by start, e.g. target 2 with start 3 becomes 5.
                        distrib[k][u] = eleTransTable[i][eleAlphabets.length][u] + start;
                    }
                }
            }

            // 要素のアルファベットの各文字について、
            // マージ後のアルファベットでの位置へ遷移先を設定します。
            for (int k = 0; eleAlphabets.length > k; k++) {
                // adoptedCharacters must be sorted ascending for binarySearch; a negative result
                // means one of the child's characters is missing from the merge.
                int dist = Arrays.binarySearch(adoptedCharacters, eleAlphabets[k]);
                if (0 > dist) {
                    // アルファベットの構成に問題があると考えられます。
                    throw new ApplicationBug("マージされたバイトに含まれない要素を検知");
                }

                // このエレメントが持っている状態を更新してしまわないように領域を作成します。
                if (eleTransTable[i][k] == null) {
                    distrib[dist] = null;

                } else {
                    // Example: child alphabet {a}, merged {a,b}, start 3, row [[1],[2]] gives
                    // [[4],[5],[5]]: column a is overwritten here, and b and the other-byte column
                    // keep the shifted fallback.
                    distrib[dist] = new int[eleTransTable[i][k].length];
                    for (int u = 0; distrib[dist].length > u; u++) {
                        distrib[dist][u] = eleTransTable[i][k][u] + start;
                    }
                }
            }
            transTable.add(distrib);
        }
        return transTable;
    }

    public final boolean isFrozen() {
        return frozen;
    }

    /**
     * Drains the iterator into elements and then freezes; a null iterator leaves the list empty
     * but still freezes. Returns this for chaining.
     */
    public ElementSet freezeFrom(Iterator iEle) throws RENotAcceptable {
        if (frozen) {
            throw new IllegalStateException(DeviceEnvironment.getResources().getString(R.string.z3android_exception_racomplexrefreeze));
        }
        while (iEle != null
               && iEle.hasNext()) {
            elements.add(iEle.next());
        }
        frozen = true;
        return this;
    }

    public final Iterator iterator() {
        if (!frozen) {
            throw new IllegalStateException(DeviceEnvironment.getResources().getString(R.string.z3android_exception_racomplexrefre));
        }
        return elements.iterator();
    }
}
