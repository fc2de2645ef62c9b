package jp.co.quaralia.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Comparator;

/** GATTキャラクタリスティックのUUIDによる並び順を指定する。
*/
final class GattUuidComparator implements Comparator {
    
    /** 実際の比較処理。
    UUIDの比較結果をそのまま用いる。
    @param a Characteristic1
    @param b Characteristic2
    @return a > bの場合に正、a == bの場合に0、a < bの場合に負を返す。
    */
    @Override
    public final int compare(final Object a, final Object b){
        final BluetoothGattCharacteristic one;
        final BluetoothGattCharacteristic two;
        // Anything other than a characteristic throws ClassCastException.
        one = (BluetoothGattCharacteristic) a;
        two = (BluetoothGattCharacteristic) b;
        // UUID.compareTo compares the two halves as signed longs, so a UUID with the top bit set
        // sorts before one starting with 0, unlike string order.
        return one.getUuid().compareTo(two.getUuid());
    }
}
