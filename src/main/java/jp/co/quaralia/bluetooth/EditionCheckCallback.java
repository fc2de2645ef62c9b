/*
 * Handles the inventory query result for the edition check. A missing billingHelper or a failed
 * query only finishes the check. Otherwise, if "standard_edition" details exist and isSubscribed
 * reports true, editionLevel is raised to 2 before finishing. A NeedNewVersion exception shows a
 * toast and finishes with the level unchanged. On each path shown, finishEditionCheck is called
 * exactly once.
 */
package jp.co.quaralia.bluetooth;

import jp.co.quaralia.z3dv.util.BillingInventory;
import jp.co.quaralia.z3dv.util.BillingResult;
import jp.co.quaralia.z3dv.util.EditionManager;
import jp.co.quaralia.z3dv.util.QueryInventoryFinishedListener;
import jp.co.quaralia.z3dv.util.SkuDetails;

/** エディションチェック時の購読確認に利用する。
*/
class EditionCheckCallback implements
QueryInventoryFinishedListener {
    
    /** 購読情報を持つサービス */
    final BluetoothDiscoveryService service;
    
    
    
    /** コンストラクタ。
    @param mgs BluetoothDiscoveryService
    */
    EditionCheckCallback(final BluetoothDiscoveryService mgs){
        super();
        service = mgs;
    }
    
    
    
    /** 購読品目情報が入手完了。
    @param billingResult 問い合わせ結果。
    @param inventory 購読品目情報。
    */
    @Override
    public void onQueryInventoryFinished(final BillingResult billingResult, final BillingInventory inventory){
        final SkuDetails details;
        // The helper is checked before the result, so a missing helper finishes the check whatever
        // the query returned.
        if(null == service.billingHelper){
            service.finishEditionCheck();
        } else if(billingResult.isFailure()){
            service.finishEditionCheck();
        } else {
            details = inventory.getSkuDetails("standard_edition");
            // With no details for the item, or when isSubscribed returns false, editionLevel keeps
            // its earlier value.
            if(null          != details){
                try {
                    if(true == BluetoothDiscoveryService.isSubscribed(details)){
                        service.editionLevel
                            = 2;
                    }
                } catch(final EditionManager.NeedNewVersion exception){
                    DeviceEnvironment.getInstance().showToast(R.string.error_subscription_newer_version);
                    service.finishEditionCheck();
                    // The early return keeps finishEditionCheck from running a second time below.
                    return;
                }
            }
            service.finishEditionCheck();
        }
    }
}
