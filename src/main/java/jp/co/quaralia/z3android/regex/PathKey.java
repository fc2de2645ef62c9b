/*
 * Holds up to five ints, of which the first size are valid, and identifies a path when used as a
 * map key.
 */
package jp.co.quaralia.z3android.regex;

/**
 * 正規表現のオートマトン上の経路を検索するためのキーです。
 *
 */
final class PathKey implements Comparable {
    int size = 0;

    /**
     * キーの値です。先頭から size 個が有効です。
     */
    int[] values = new int[5];

    PathKey(MatchPath path) {
    }

    public final int compareTo(Object o) {
        PathKey ideal = (PathKey)o;
        // Orders first by size, then by the first differing value; e.g. [3,1] sorts before any
        // size-4 key.
        int diff = size - ideal.size;
        if (0 == diff) {
            for (int i = 0; size > i; i++) {
                diff = values[i] - ideal.values[i];
                if (0 != diff) {
                    break;
                }
            }
        }
        return diff;
    }

    public final boolean equals(Object obj) {
        if (null == obj
         || !(obj instanceof PathKey)) {
            return false;
        }
        PathKey compared = (PathKey)obj;
        if (size != compared.size) {
            return false;
        }
        // Only the first size values are compared, so stale entries beyond size never matter.
        for (int i = 0; size > i; i++) {
            if (values[i] != compared.values[i]) {
                return false;
            }
        }
        return true;
    }
}
