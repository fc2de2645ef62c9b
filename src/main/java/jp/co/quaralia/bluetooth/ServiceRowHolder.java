package jp.co.quaralia.bluetooth;

import android.widget.TextView;

/** サービス選択ダイアログの一行のビューを保持する。
*/
final class ServiceRowHolder {
    
    /** サービス名 */
    TextView nameView;
    /** 状態表示 */
    TextView statusView;
    /** UUID */
    TextView addressView;
    
    
    
    /** コンストラクタ。
    @param adapter 行を作るアダプタ
    */
    ServiceRowHolder(final ServiceListAdapter adapter){
        super();
    }
}
