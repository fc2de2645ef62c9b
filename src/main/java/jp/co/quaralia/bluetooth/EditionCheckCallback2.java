/*
 * Handles the end of a billing inventory query for the discovery service. The service's state
 * becomes 2 only when a billing helper exists, the query succeeded and the edition check passes.
 * Every path ends in updateDiscoveryState, so the service re-evaluates itself even when the check
 * fails. A NeedNewVersion exception shows a toast before that call.
 */
package jp.co.quaralia.bluetooth;

import jp.co.quaralia.z3dv.util.BillingInventory;
import jp.co.quaralia.z3dv.util.BillingResult;
import jp.co.quaralia.z3dv.util.EditionManager;
import jp.co.quaralia.z3dv.util.QueryInventoryFinishedListener;

final class EditionCheckCallback2 implements QueryInventoryFinishedListener {
	EditionCheckCallback2(BluetoothDiscoveryService parent) {
		service = parent;
	}

	public final void onQueryInventoryFinished(BillingResult r, BillingInventory p) {
		if (null == service.billingHelper) {
			BluetoothDiscoveryService.updateDiscoveryState(service);
			return;
		}

		if (r.isFailure()) {
			BluetoothDiscoveryService.updateDiscoveryState(service);
			return;
		}

		try {
			if (!BluetoothDiscoveryService.isEditionValid(p)) {
				BluetoothDiscoveryService.updateDiscoveryState(service);
				return;
			}
		} catch (EditionManager.NeedNewVersion ex) {
				DeviceEnvironment.getInstance();
					DeviceEnvironment.showToast(R.string.msg_need_new_version);
						BluetoothDiscoveryService.updateDiscoveryState(service);
							return;
		}

		// State 2 is set before the update, so updateDiscoveryState sees the valid edition.
		service.state = 2;
			BluetoothDiscoveryService.updateDiscoveryState(service);
				return;
	}

	private BluetoothDiscoveryService service;
}
