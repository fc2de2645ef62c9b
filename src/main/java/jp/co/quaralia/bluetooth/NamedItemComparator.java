package jp.co.quaralia.bluetooth;

import java.util.Comparator;

/** 文字列表現だけを比較する比較オブジェクト。
 */
final class NamedItemComparator implements Comparator {
    
    /** コンストラクタ
     @param service 対象サービス
     */
    NamedItemComparator(final BluetoothDiscoveryService service){
        super();
    }
    
    /** 実際の比較処理。nullは先頭に並ぶ。
     @param a 比較対象1
     @param b 比較対象2
     @return a > bの場合に正、a == bの場合に0、a < bの場合に負を返す。
     */
    @Override
    public final int compare(final Object a, final Object b){
        final Refreshable itemA;
        final Refreshable itemB;
        itemA = (Refreshable) a;
        itemB = (Refreshable) b;
        // A null sorts before every non-null item, and two nulls are equal.
        if(null   == itemA){
            if(null == itemB){
                return 0;
            } else {
                return -1;
            }
        } else {
            if(null == itemB){
                return 1;
            }
        }
        // Items whose strings match compare as 0, so a sorted set keeps only one of them.
        return itemA.toString().compareTo(itemB.toString());
    }
    
    /** 同値判定。
     @param b 比較対象
     @return 同一のオブジェクトである場合にtrue
     */
    @Override
    public final boolean equals(final Object b){
        if(null == b){
            return false;
        } else if(false == b instanceof NamedItemComparator){
            return false;
        }
        return this == b;
    }
}
