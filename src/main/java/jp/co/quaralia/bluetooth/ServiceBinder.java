package jp.co.quaralia.bluetooth;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/** サービスへのBindに使う。
接続されたサービスへの参照を保持する。
*/
final class ServiceBinder implements ServiceConnection {
    
    /** 参照を保持する環境 */
    private DeviceEnvironment host;
    
    
    
    /** コンストラクタ。
    @param device DeviceEnvironment
    */
    ServiceBinder(final DeviceEnvironment device){
        super();
        host = device;
    }
    
    
    
    /** 接続到達。サービスクラスへの参照を保存する。
    @param name コンポーネント名
    @param service サービス
    */
    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service){
        // The binder is assumed to be a DiscoveryBinder; any other binder throws
        // ClassCastException.
        host.discoveryService = ((DiscoveryBinder) service).getService();
    }
    
    
    
    /** 切断。サービスへの参照を破棄する。
    @param name コンポーネント名
    */
    @Override
    public final void onServiceDisconnected(final ComponentName name){
        // Cleared so that users of discoveryService see null once the connection is lost.
        host.discoveryService = null;
    }
}
