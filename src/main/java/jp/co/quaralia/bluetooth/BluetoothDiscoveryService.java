/*
 * Background service that owns the GATT connections, the service lists copied from them, the
 * notification flags chosen on screen, and the edition fields. Views register as Refreshable and
 * are redrawn on the main thread when the edition check finishes. Screens reach GATT reads, writes
 * and notifications through this service, which forwards them to WellPreparedGatt and records the
 * notification choices per connection. The maps are synchronized individually, so compound steps
 * on them take their own locks.
 */
package jp.co.quaralia.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Set;
import java.util.TreeSet;

import jp.co.quaralia.z3dv.util.ActionListener;
import jp.co.quaralia.z3dv.util.ActionReceiver;
import jp.co.quaralia.z3dv.util.BillingHelper;
import jp.co.quaralia.z3dv.util.BillingInventory;
import jp.co.quaralia.z3dv.util.EditionManager;
import jp.co.quaralia.z3dv.util.QueryInventoryFinishedListener;
import jp.co.quaralia.z3dv.util.SkuDetails;

/** Bluetoothの探索と機器の状態を受け持つサービス。DeviceEnvironmentが起動してバインドする。 */
public class BluetoothDiscoveryService extends Service {
	/** エディション (0 無料版, 1 確認済み無料版, 2 スタンダード) */
	int editionLevel = 0;
	/** 探索の状態 (2 = 有効なエディションを確認済み) */
	int state = 0;

	/** 再描画を受け取るビュー。文字列表現の順に並ぶ */
	private final Set<Refreshable> refreshables = new TreeSet<Refreshable>(new NamedItemComparator(this));
	/** ビューの再描画はメインスレッドで行う */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	@Override
	public IBinder onBind(final Intent intent) {
		// Each bind gets a new binder wrapping this service.
		return new DiscoveryBinder(this);
	}

	/** 接続済みのGATT (BluetoothDevice→WellPreparedGatt)。WellPreparedGattが登録・削除する */
	private final Map gattMap = Collections.synchronizedMap(new HashMap());
	/** サービス検出で見つかったサービスの一覧 (BluetoothDevice→List&lt;BluetoothGattService&gt;) */
	private final Map gattServices = Collections.synchronizedMap(new HashMap());
	/** 画面から切り替えた通知の状態 (WellPreparedGatt→Map&lt;UUID,Boolean&gt;) */
	private final Map notifications = Collections.synchronizedMap(new HashMap());

	/**
	 * サービス検出の済んだGATTのサービス一覧を控える。
	 * GATTはこの後で閉じられることがあるので、一覧を複製して持つ。
	 */
	public final void registerGatt(final BluetoothGatt gatt) {
		// Keyed by device, so a later discovery on the same device replaces the earlier list.
		gattServices.put(gatt.getDevice(), new ArrayList(gatt.getServices()));
	}

	/**
	 * デバイスのGATT接続を返す。無ければ接続してサービス検出の完了まで待つ(呼び出し元のスレッドは止まる)。
	 */
	final WellPreparedGatt getGatt(final BluetoothDevice device) throws WellPreparedGatt.ZGattError {
		WellPreparedGatt gatt = (WellPreparedGatt) gattMap.get(device);
		if (null == gatt) {
			// The new connection is not put into gattMap here; the map is passed in so the
			// connection can manage its own entry.
			gatt = new WellPreparedGatt(this, device, gattMap);
		}
		return gatt;
	}

	/** 接続したGATTからUUIDのサービスを返す。 */
	public final BluetoothGattService getGattService(final BluetoothDevice device, final UUID uuid) throws WellPreparedGatt.ZGattError {
		// Called only to make sure a connection exists; its result is unused, and the lookup below
		// goes to the copied service list.
		getGatt(device);
		final List services = (List) gattServices.get(device);
		if (null != services) {
			for (final Object service : services) {
				if (uuid.equals(((BluetoothGattService) service).getUuid())) {
					return (BluetoothGattService) service;
				}
			}
		}
		// Reached both when no list was recorded for the device and when no service in it has the
		// requested UUID.
		throw new WellPreparedGatt.ZGattError(WellPreparedGatt.ZGattError.SERVICE_UNAVAILABLE);
	}

	/** Characteristicの通知を切り替える。 */
	public final void setNotification(final WellPreparedGatt gatt, final BluetoothGattCharacteristic chara, final boolean enable) throws WellPreparedGatt.ZGattError {
		// The device call runs first, so if it throws, the recorded flag is left unchanged.
		gatt.setNotification(chara, enable);
		// The lock makes get-or-create of the per-connection map atomic, so two threads cannot
		// each create a map and lose a flag.
		synchronized (notifications) {
			Map states = (Map) notifications.get(gatt);
			if (null == states) {
				states = new HashMap();
				notifications.put(gatt, states);
			}
			states.put(chara.getUuid(), Boolean.valueOf(enable));
		}
	}

	/** 接続中のGATTでの通知の状態。切り替えていなければdefaultValue(接続開始時の設定)を返す。 */
	public final boolean isNotificationEnabled(final BluetoothDevice device, final UUID uuid, final boolean defaultValue) {
		// If the device has no entry in gattMap, the lookup key is null, no states are found and
		// the default is returned.
		final Map states = (Map) notifications.get(gattMap.get(device));
		final Boolean state = null == states ? null : (Boolean) states.get(uuid);
		return null == state ? defaultValue : state.booleanValue();
	}

	/** Characteristicの値を読む。 */
	public final byte[] readCharacteristic(final WellPreparedGatt gatt, final BluetoothGattCharacteristic chara) throws WellPreparedGatt.ZGattError {
		return gatt.readValue(chara);
	}

	/** Characteristicに値を書き込み、書き込んだ値を返す。 */
	public final byte[] writeCharacteristic(final WellPreparedGatt gatt, final BluetoothGattCharacteristic chara, final byte[] value) throws WellPreparedGatt.ZGattError {
		return gatt.writeValue(chara, value);
	}

	/** 現在のエディションを返す。 */
	public final int getEdition() {
		return editionLevel;
	}

	/** 再描画の受け手を登録する。 */
	public final void addRefreshable(final Refreshable view) {
		synchronized (refreshables) {
			refreshables.add(view);
		}
	}

	/** 再描画の受け手を外す。 */
	public final void removeRefreshable(final Refreshable view) {
		synchronized (refreshables) {
			refreshables.remove(view);
		}
	}

	/** エディションの確認を終え、登録されたビューをメインスレッドで再描画させる。 */
	final void finishEditionCheck() {
		// Views are redrawn from the main looper whatever thread calls this.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				final ArrayList<Refreshable> views;
				synchronized (refreshables) {
					// The set is copied under its lock so a view can add or remove itself during
					// refresh without disturbing the loop.
					views = new ArrayList<Refreshable>(refreshables);
				}
				for (final Refreshable view : views) {
					view.refresh();
				}
			}
		});
	}

	/** 課金サービスの補助。設定が成功した場合だけ問い合わせに使われる */
	BillingHelper billingHelper = null;
	/** 購入の更新を受け取る。課金サービスの設定が成功してから登録される */
	BroadcastReceiver purchaseReceiver = null;
	/** 購読品目の問い合わせ結果の受け手 */
	QueryInventoryFinishedListener inventoryListener = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// エディションの確認。課金サービスの設定が済むとBillingSetupListenerが購読品目を問い合わせ、
		// 結果をEditionCheckCallbackが受ける。購入が更新されるとEditionCheckCallback2で確かめ直す
		billingHelper = new BillingHelper(this);
		inventoryListener = new EditionCheckCallback(this);
		// billingHelper is read when a broadcast arrives rather than now, and it is already
		// assigned above.
		purchaseReceiver = new ActionReceiver(new ActionListener() {
			@Override
			public void onAction() {
				billingHelper.queryInventory(new EditionCheckCallback2(BluetoothDiscoveryService.this));
			}
		});
		billingHelper.startSetup(new BillingSetupListener(this));
	}

	/**
	 * 購読品目が有効な購読であるかを返す。購入の内容(ペイロードと署名)を検証する部分は再現されていないので、
	 * どの品目も購読とは認めない。
	 */
	static boolean isSubscribed(final SkuDetails details) throws EditionManager.NeedNewVersion {
		return false;
	}

	/** 購読品目の一覧にスタンダード版の有効な購読があるかを返す。 */
	static boolean isEditionValid(final BillingInventory inventory) throws EditionManager.NeedNewVersion {
		// Only the standard_edition item is checked.
		return isSubscribed(inventory.getSkuDetails("standard_edition"));
	}

	/** エディションの確認結果を反映し、登録されたビューをメインスレッドで再描画させる。 */
	static void updateDiscoveryState(final BluetoothDiscoveryService service) {
		// Only schedules the view refresh; editionLevel and state are not changed here.
		service.finishEditionCheck();
	}
}
