/*
 * Runs when billing setup ends. Only a successful result with a non-null billingHelper acts: it
 * sets the service's editionLevel to 1, turns on the helper's debug logging, registers the
 * service's purchaseReceiver for purchase-update broadcasts, then starts an inventory query
 * answered by the service's inventoryListener. A failed result or a null helper leaves the service
 * unchanged.
 */
package jp.co.quaralia.bluetooth;

import android.content.IntentFilter;

import jp.co.quaralia.z3dv.util.BillingResult;
import jp.co.quaralia.z3dv.util.OnIabSetupFinishedListener;

/** IABサービスの設定が終了したタイミングでの処理。<br/>
設定に問題ない場合に購読情報の問い合わせを行う。
 */
final class BillingSetupListener implements OnIabSetupFinishedListener {
    
    /** サービス本体 */
    private BluetoothDiscoveryService service;
    
    
    /** コンストラクタ
     @param mgs サービス本体
     */
    BillingSetupListener(final BluetoothDiscoveryService mgs){
        super();
        service = mgs;
    }
    
    
    /** IAB に対して購読状態の問い合わせ要求。
     */
    @Override
    public final void onIabSetupFinished(final BillingResult result){
        if(true == result.isSuccess()){
            if(null != service.billingHelper){
                service.editionLevel
                = 1;
                service.billingHelper.setDebugLogging(
                    true, "IAB DEBUG");
                service.registerReceiver(
                    service.purchaseReceiver,
                    new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED"));
                service.billingHelper.queryInventory(
                        service.inventoryListener);
            }
        }
    }
}
