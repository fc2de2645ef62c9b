/*
 * One capture register with start and end offsets, -1 when unset; equality compares both fields.
 */
package jp.co.quaralia.z3android.regex;

/**
 * NFAにおける経路マッチング状態を保持する部分一致レジスタです。
 *
 */
public final class Slot {
    public int start = -1;
    public int end = -1;
    public final boolean equals(Object o) {
        if (null == o
         || !(o instanceof Slot)) {
            return false;
        }
        Slot target = (Slot)o;
        return target.start == start && target.end == end;
    }
}
