/*
 * Turns Bluetooth adapter broadcasts into the logger's state codes. A scan-mode change becomes 4
 * for SCAN_MODE_NONE and 1 for any other mode. A state change becomes 0, 1, 3 or 4, and other
 * state values are ignored. changeState writes logger.state through setState and invalidates the
 * options menu only when the code actually changes, so a repeated broadcast does not rebuild the
 * menu.
 */
package jp.co.quaralia.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Bluetoothアダプタの状態とスキャンモードの変化を画面の状態に反映する。
状態: 0 起動中, 1 オン, 3 停止中, 4 オフ。
*/
final class ScanReceiver extends BroadcastReceiver {
    
    /** 画面本体 */
    private ZVisualLogger logger;
    
    
    
    /** コンストラクタ。
    @param host ZVisualLogger
    */
    ScanReceiver(final ZVisualLogger host){
        super();
        logger = host;
    }
    
    
    
    /** アダプタの状態またはスキャンモードの変化を受け取る。
    @param context コンテキスト
    @param intent 受け取ったインテント
    */
    @Override
    public final void onReceive(final Context context, final Intent intent){
        // A scan-mode intent is handled on its own and returns. Any other intent is read as a
        // state change, with ERROR as the default when the extra is missing.
        if(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(intent.getAction())){
            onScanModeChanged(intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_NONE));
            return;
        }
        switch(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)){
        case BluetoothAdapter.STATE_TURNING_ON:
            changeState(0);
            break;
        case BluetoothAdapter.STATE_ON:
            changeState(1);
            break;
        case BluetoothAdapter.STATE_TURNING_OFF:
            changeState(3);
            break;
        case BluetoothAdapter.STATE_OFF:
            changeState(4);
            break;
        // ERROR and any unlisted state leave the current state unchanged; this receiver never sets
        // code 2.
        default:
            break;
        }
    }
    
    
    
    /** スキャンモードから状態を決める。スキャンできない場合はオフとみなす。
    @param scanMode BluetoothAdapter.SCAN_MODE_*
    */
    final void onScanModeChanged(final int scanMode){
        // Any mode other than NONE counts as on. For example, SCAN_MODE_CONNECTABLE gives 1 and
        // SCAN_MODE_NONE gives 4.
        if(BluetoothAdapter.SCAN_MODE_NONE == scanMode){
            changeState(4);
        } else {
            changeState(1);
        }
    }
    
    
    
    /** 状態が変わった場合だけ設定し、メニューを作り直させる。
    @param state 新しい状態
    */
    private void changeState(final int state){
        // Compares with the logger's current state, so an unchanged code causes neither setState
        // nor a menu rebuild.
        if(state != logger.state){
            logger.setState(state);
            logger.invalidateOptionsMenu();
        }
    }
}
