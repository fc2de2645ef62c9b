package jp.co.quaralia.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.util.Comparator;

/** Bluetoothデバイスの並び順を指定する。
*/
final class BluetoothAddressComparator implements Comparator {
    
    /** 実際の比較処理。
    アドレスを単に文字列として比較した結果をそのまま用いる。
    @param a Serial1
    @param b Serial2
    @return a > bの場合に正、a == bの場合に0、a < bの場合に負を返す。
    */
    @Override
    public final int compare(final Object a, final Object b){
        final BluetoothDevice one;
        final BluetoothDevice two;
        // Any object that is not a BluetoothDevice throws ClassCastException, and null throws
        // NullPointerException.
        one = (BluetoothDevice) a;
        two = (BluetoothDevice) b;
        // Addresses share one fixed-length hex format, so string order matches numeric order.
        return one.getAddress().compareTo(two.getAddress());
    }
}
