package jp.co.quaralia.bluetooth;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/** ZVisualLoggerからサービスへのBindに使う。
接続されたサービスへの参照を保持する。
*/
final class ServiceConnectionListener implements ServiceConnection {
    
    /** 参照を保持する画面 */
    private ZVisualLogger host;
    
    
    
    /** コンストラクタ。
    @param logger ZVisualLogger
    */
    ServiceConnectionListener(final ZVisualLogger logger){
        super();
        host = logger;
    }
    
    
    
    /** 接続到達。サービスクラスへの参照を保存する。
    @param name コンポーネント名
    @param service サービス
    */
    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service){
        host.discoveryService = ((DiscoveryBinder) service).getService();
    }
    
    
    
    /** 切断。サービスへの参照を破棄する。
    @param name コンポーネント名
    */
    @Override
    public final void onServiceDisconnected(final ComponentName name){
        host.discoveryService = null;
    }
}
