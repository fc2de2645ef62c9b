/*
 * Tracks one NFA path: the current state, the index of the capture register now being filled, and
 * registers holding start and end offsets, with -1 meaning unset. Both key methods write into the
 * single PathKey the path owns. A key must therefore be used before the next key call on the same
 * path rewrites it. isPreferredOver ranks two paths by comparing their registers from the first
 * one onward.
 */
package jp.co.quaralia.z3android.regex;

/**
 * ＮＦＡのマッチング経路トレーサーです。
 * 現在の状態、現在の部分一致レジスタの位置、部分一致レジスタの内容を保持します。
 *
 */
public final class MatchPath {

    /**
     * 現在どのオートマトンのノードに居るかを示す数値です。
     */
    public int state = 0;

    /**
     * 現在の部分一致レジスタの位置
     */
    public int position = 0;

    /**
     * 部分一致レジスタ
     */
    public Slot[] slots = null;

    /**
     * 経路を識別するキーを保持するフィールドです。
     */
    private PathKey key = new PathKey(this);

    /**
     * 部分一致レジスタが未設定の経路を作成します。
     * @param state
     * @param slotCount 部分一致レジスタの数
     */
    public MatchPath(int state, int slotCount) {
        // Every register starts unset (-1) in its own Slot object.
        this.state = state;
        this.position = 0;
        slots = new Slot[slotCount];
        for (int i = 0; slots.length > i; i++) {
            slots[i] = new Slot();
            slots[i].start = -1;
            slots[i].end = -1;
        }
    }

    /**
     * 指定された部分一致レジスタの内容をコピーした経路を作成します。
     * @param state
     * @param nextPosition
     * @param slotList
     */
    public MatchPath(int state, int nextPosition, Slot[] slotList) {
        this.state = state;
        this.position = nextPosition;
        this.slots = new Slot[slotList.length];
        // Values are copied into new Slot objects, so the new path never shares registers with
        // slotList.
        for (int i = 0; slots.length > i; i++) {
            this.slots[i] = new Slot();
            this.slots[i].start = slotList[i].start;
            this.slots[i].end = slotList[i].end;
        }
    }

    /**
     * 状態、位置、直近の部分一致レジスタの内容から経路を識別するキーを取得します。
     * 返されるインスタンスはこの経路で共有されます。
     * @return
     */
    public final PathKey getKey() {
        key.values[0] = state;
        key.values[1] = position;
        // There are three key shapes. If the current register exists and has started, the key has
        // size 4 and adds position and its start. Otherwise, at position 0 the key is only state
        // and position (size 2). In every other case it has size 5 and adds the previous
        // register's index, start and end. Example: state 3, position 1, register 1 unset and
        // register 0 = 2:5 gives [3,1,0,2,5]. Values past size can be stale and are ignored by
        // equals and compareTo.
        if (slots.length > position
              && -1 != slots[position].start) {
            key.size = 4;
            key.values[2] = position;
            key.values[3] = slots[position].start;
        } else if (position == 0) {
            key.size = 2;
        } else {
            key.size = 5;
            key.values[2] = position - 1;
            key.values[3] = slots[position - 1].start;
            key.values[4] = slots[position - 1].end;
        }
        return key;
    }

    /**
     * この経路が別の経路より優先度が高いか否かを判断します。
     * 部分一致レジスタの状態から判断します。
     * @param target
     * @return
     */
    public final boolean isPreferredOver(MatchPath target) {
        // アドレスレジスタの内容を先頭から比較し、
        // 最初に差のあったレジスタで優先度を判断します。
        for (int i = 0; slots.length > i; i++) {
            // この部分枝で何も一致が見つかっていない場合は
            // とりあえず優先度評価の「同点」の判定です。
            if (-1 == slots[i].start
             && -1 == target.slots[i].start
             && -1 == slots[i].end
             && -1 == target.slots[i].end) {
                continue;
            }

            // The first register where the two paths differ decides the ranking: an unset start
            // loses, an earlier start wins, and with equal starts the later end wins, e.g. 2:7
            // beats 2:5.
            if (-1 == slots[i].start) {
                // 評価元の現在の経路が一致していないのでアウトです。
                return false;
            } else if (-1 == target.slots[i].start) {
                return true;
            } else {
                // 評価元の現在の経路が一致遂行中の経路です。
                // 比較用の経路と明らかに動作が優位か否かを判断します。
                if (this.slots[i].start == target.slots[i].start) {
                    if (this.slots[i].end == target.slots[i].end) {
                        continue;
                    }
                    return this.slots[i].end > target.slots[i].end;
                }
                return this.slots[i].start < target.slots[i].start;
            }
        }
        // Identical registers return false, so a tie never ranks this path above the other.
        return false;
    }

    /**
     * 状態と位置だけから経路を識別するキーを取得します。
     * 返されるインスタンスはこの経路で共有されます。
     * @return
     */
    public final PathKey getPartialKey() {
        key.size = 2;
        key.values[0] = state;
        key.values[1] = position;
        return key;
    }

    public final boolean equals(Object o) {
        if (null == o
         || !(o instanceof MatchPath)) {
            return false;
        }
        MatchPath target = (MatchPath)o;
        // Position is not compared; only state and every register count.
        if (target.state != state) {
            return false;
        }
        for (int i = 0; slots.length > i; i++) {
            if (target.slots[i].start != slots[i].start
             || target.slots[i].end != slots[i].end) {
                return false;
            }
        }
        return true;
    }

    public final String toString() {
        // Produces text such as ST<3>/MMP<1>/M0<2:5>/M1<-1:-1>.
        String dstr = "ST<" + state + ">/MMP<" + position + ">";
        for (int i = 0; slots.length > i; i++) {
            dstr += "/M" + i + "<" + slots[i].start
                 + ":" + slots[i].end + ">";
        }
        return dstr;
    }
}
