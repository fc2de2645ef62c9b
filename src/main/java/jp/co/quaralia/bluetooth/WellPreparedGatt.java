/*
 * Turns Android's asynchronous GATT callbacks into blocking calls on one connection. The
 * constructor connects and blocks until service discovery succeeds or the link drops. readValue,
 * writeValue and setNotification each issue a request while holding this object's monitor, then
 * wait. The matching callback stores the GATT status in the shared status field and notifies the
 * waiter. Discovery adds this wrapper to the caller's map keyed by device. A disconnect removes
 * it, closes the GATT, wakes every waiter and broadcasts an intent.
 */
package jp.co.quaralia.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

public final class WellPreparedGatt extends BluetoothGattCallback {
	/**
	 * Carries one of the five error codes plus the GATT status when one is known. Status stays -1
	 * when only a code is given.
	 */
	public static class ZGattError extends java.lang.Exception {
		public final static int PERIPHERAL_NOT_READY = 1;
        public final static int SERVICE_UNAVAILABLE = 2;
        public final static int CHARA_WRITE_ERROR = 3;
        public final static int CHARA_READ_ERROR = 4;
        public final static int DESC_WRITE_ERROR = 5;
		
		/** @serial */
		private int error_code = -1;
		/** @serial */
		private int system_status = -1;

		public ZGattError(int error) {
			super("Gatt Error occured.");
			this.error_code = error;
		}		

        public ZGattError(int error, int status) {
			super("Gatt Error occured with status.");
			this.error_code = error;
            this.system_status = status;
		}		

		@SuppressWarnings("javadoc")
		public final int getMessageResId() {
			// DESC_WRITE_ERROR has no case of its own, so it and any unknown code get the default
			// message.
			switch(error_code) {
                case CHARA_WRITE_ERROR:
                    return R.string.z3msg_chara_write_error;
			    case CHARA_READ_ERROR:
                    return R.string.z3msg_chara_read_error;
                case PERIPHERAL_NOT_READY:
                    return R.string.z3msg_gatt_peri_not_ready;
                case SERVICE_UNAVAILABLE:
                    return R.string.z3msg_gatt_service_unavailable;
                default:
					return R.string.z3msg_default_gatt_error;
			}
		}
	}
	
	/**
	 * Raw map from BluetoothDevice to this wrapper. It is filled in onServicesDiscovered and
	 * emptied of this device on disconnect or on an interrupted constructor wait.
	 */
	private Map gattMap = null;
	private BluetoothGatt gatt = null;
	private GattConnection listener = null;
	private Context context = null;
	private Thread waitingThread = null;
	private boolean disconnected = false;
	/** Set by onServicesDiscovered, so a discovery that ends before the constructor waits is not missed. */
	private boolean discovered = false;
	
	/**
	 * Reset to -1 before each request. A value still at -1 after a wait means no callback arrived,
	 * either because of a timeout or a wake-up from disconnect, so it never equals GATT_SUCCESS.
	 */
	private int status = -1;
	private BluetoothGattCharacteristic lastReadCharacteristic = null;
	
	@SuppressWarnings("javadoc")
	public WellPreparedGatt(Context baseContext, BluetoothDevice device, Map gattMap) throws ZGattError {
		super();
		
		if(null == gattMap) throw new NullPointerException("Map is null when constructing WellPreparedGatt.");
		
		this.gattMap = gattMap;
		context = baseContext;
		
		// The false argument asks for a direct connection rather than an automatic one. All
		// callbacks for the returned gatt come to this object and may start arriving before the
		// synchronized block below.
		gatt = device.connectGatt(baseContext, false, this);
		
		// サービス検出の完了、または切断による割込みまで待機する。
		synchronized(this) {
			// Recorded under the monitor, which the disconnect callback also holds to interrupt, so
			// only the wait below is ever interrupted.
			waitingThread = Thread.currentThread();
			try {
				// Untimed: only the notify from onServicesDiscovered or the interrupt sent on
				// disconnect ends this wait. A discovery or disconnect that came first skips it.
				if(!discovered && !disconnected) wait();
			} catch (IllegalMonitorStateException e) {
			} catch (InterruptedException e) {
				// The interrupt only comes from the disconnect callback, which has already set
				// disconnected, so the check below then throws.
				gattMap.remove(device);
			}
			// Only the wait above is released by a disconnect; later disconnects leave this thread alone.
			waitingThread = null;
		}
		
		// 待機中に切断された場合は呼び出し元にエラーを返す。
		if(disconnected) {
		    // By this point the disconnect callback has already closed the gatt and removed the
		    // map entry.
		    throw new ZGattError(ZGattError.PERIPHERAL_NOT_READY);
		}
	}
	
	@SuppressWarnings("javadoc")
	public final void disconnect() {
		// Asynchronous. Cleanup happens later, when onConnectionStateChange reports
		// STATE_DISCONNECTED.
		gatt.disconnect();
	}
	
	@SuppressWarnings("javadoc")
	public final void setNotification(BluetoothGattCharacteristic chara, boolean enable) throws ZGattError {
        // Enables or disables local delivery of changes first. If that fails, the descriptor is
        // never written.
        if(!gatt.setCharacteristicNotification(chara, enable)) {
            throw new ZGattError(ZGattError.DESC_WRITE_ERROR);
        }
        
        // デバイス側のNotification機能ON/OFFのため、対応するDescriptorの値を変更
        BluetoothGattDescriptor desc = chara.getDescriptor(ServiceUuidNames.CLIENT_CHARACTERISTIC_CONFIG);
        // Writing the client characteristic configuration descriptor is what switches
        // notifications on the peripheral itself.
        if(enable) {
            desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            desc.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }

        // Descriptorの書き込み発行
        synchronized(this) {
            // The write is issued while holding the monitor, so the notify from onDescriptorWrite
            // cannot arrive before this thread is waiting. Reset to -1 so a wait ended by a
            // disconnect reports DESC_WRITE_ERROR.
            status = -1;
            if(!gatt.writeDescriptor(desc)) throw new ZGattError(ZGattError.DESC_WRITE_ERROR);
            try {
                // No timeout here, unlike the read and write calls. Only the notify from
                // onDescriptorWrite or the notifyAll sent on disconnect ends this wait.
                wait();
            } catch (IllegalMonitorStateException e) {
            } catch (InterruptedException e) {
                throw new ZGattError(ZGattError.PERIPHERAL_NOT_READY);
            }
        }
        // A disconnect during the wait leaves status at -1, so this throws DESC_WRITE_ERROR with
        // status -1.
        if(status != BluetoothGatt.GATT_SUCCESS) throw new ZGattError(ZGattError.DESC_WRITE_ERROR, status);        
	}
	
	@SuppressWarnings("javadoc")
	public final void setListener(GattConnection l) {
		listener = l;
	}

    @SuppressWarnings("javadoc")
    public final byte[] readValue(BluetoothGattCharacteristic chara) throws ZGattError {
        
        synchronized(this) {
            status = -1;
            if(!gatt.readCharacteristic(chara)) throw new ZGattError(ZGattError.CHARA_READ_ERROR);
            try {
                // Waits up to 5000 ms. If onCharacteristicRead never fires, status stays -1 and
                // the check below throws CHARA_READ_ERROR carrying -1.
                wait(5000);
            } catch (IllegalArgumentException e) {
                throw new ApplicationBug("The timeout value is neagative.");
            } catch (IllegalMonitorStateException e) {
            } catch (InterruptedException e) {
                throw new ZGattError(ZGattError.PERIPHERAL_NOT_READY);
            }
        }
        
        if(status != BluetoothGatt.GATT_SUCCESS) throw new ZGattError(ZGattError.CHARA_READ_ERROR, status);
        
        // Takes the value from the characteristic object handed to the read callback, not from the
        // argument.
        return lastReadCharacteristic.getValue();
    }
    
    @SuppressWarnings("javadoc")
    public final byte[] writeValue(BluetoothGattCharacteristic chara, byte[] value) throws ZGattError {
        // The value must be stored on the characteristic before writeCharacteristic, because the
        // write sends whatever the characteristic holds.
        chara.setValue(value);
        
        synchronized(this) {
            status = -1;
            if(!gatt.writeCharacteristic(chara)) throw new ZGattError(ZGattError.CHARA_WRITE_ERROR);
            try {
                wait(5000);
            } catch (IllegalArgumentException e) {
                throw new ApplicationBug("The timeout value is neagative.");
            } catch (IllegalMonitorStateException e) {
            } catch (InterruptedException e) {
                throw new ZGattError(ZGattError.PERIPHERAL_NOT_READY);
            }
        }
        
        // A 5000 ms timeout or a disconnect leaves status at -1, which is reported here as
        // CHARA_WRITE_ERROR.
        if(status != BluetoothGatt.GATT_SUCCESS) throw new ZGattError(ZGattError.CHARA_WRITE_ERROR, status);
        
        return chara.getValue();
    }    
	
	@SuppressWarnings("javadoc")
	public final void clearListener() {
		listener = null;
	}
	
	/*
	 * BluetoothGattCallback の実装 --- begin
	 */
	
    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Every change on any characteristic sends the same notifyChanged(true). The new value is
        // not passed on, and nothing happens while the listener is cleared.
        if(null != listener) {
            listener.notifyChanged(true);
        }
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt,
                                    BluetoothGattCharacteristic characteristic,
                                    int status) {
        // Both fields are set before notify, so the woken readValue sees the status and the
        // characteristic from this callback.
        this.status = status;
        lastReadCharacteristic = characteristic;
        synchronized(this) {
            notify();
        }
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic, int status) {
        this.status = status;
        synchronized(this) {
            notify();
        }
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Discovery is started only after a connect. Its result arrives in onServicesDiscovered,
        // which releases the constructor.
        if(newState == BluetoothGatt.STATE_CONNECTED) {
        	gatt.discoverServices();
        } else if(newState == BluetoothGatt.STATE_DISCONNECTED) {
        	// Set before the wake-up so the woken constructor sees it and throws
        	// PERIPHERAL_NOT_READY.
        	disconnected = true;
        	
        	// Removes this device's entry, undoing the put made after discovery.
        	gattMap.remove(gatt.getDevice());
        	
            // BLEシステム内部のリソース回収。
            gatt.close();
            
            // コンストラクタで接続待ちしているスレッドを解放する。それ以外の待機中の要求も起こす。
        	synchronized(this) {
        		// waitingThread is non-null only while the constructor waits, so that thread is
        		// interrupted. Otherwise notifyAll wakes any pending read, write or descriptor
        		// wait, which then finds status -1 and throws its own error.
        		if (null != waitingThread) waitingThread.interrupt();
        		else notifyAll();
        	}

            // GATTの切断イベント通知。
        	Intent intent = (new Intent("jp.co.quaralia.z3dv.datasource.Z3_ACTION_GATT_DISCONNECTED")).putExtra(
        			BluetoothDevice.EXTRA_DEVICE, this.gatt.getDevice());
        	// Receivers get the disconnected device under EXTRA_DEVICE.
        	context.sendBroadcast(intent);
        }
    }

    @Override
    public final void onDescriptorRead(BluetoothGatt gatt,
                                    BluetoothGattDescriptor descriptor,
                                    int status) {
        // nop
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt,
                                   BluetoothGattDescriptor descriptor,
                                   int status) {
        // The descriptor value is read but not used.
        descriptor.getValue();
        this.status = status;
        synchronized(this) {
            notify();
        }
    }
    
    @Override
    public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // nop
    }

    @Override
    public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        // nop
    }

    @Override
    public final void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        // nop
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // On a failed discovery the constructor is not notified here. It is released later through
        // the disconnect path, by interrupt.
        if(status != BluetoothGatt.GATT_SUCCESS) {
            gatt.disconnect();
        } else {
        	if(disconnected) {
        		// nop
        	} else {
	        	// 切断済みでなければMapに登録する。
	        	gattMap.put(gatt.getDevice(), this);
        	}
        	
        	// Notify
        	DeviceEnvironment instance = DeviceEnvironment.getInstance();
        	BluetoothDiscoveryService service = instance.getDiscoveryService();
        	// The discovery service receives the gatt whether or not the device was added to the
        	// map.
        	service.registerGatt(gatt);
        	synchronized(this) {
        		// Set under the monitor, so the constructor's check-then-wait cannot miss this
        		// notify.
        		discovered = true;
                notify();
            }
        }
    }

	/*
	 * BluetoothGattCallback の実装 --- end
	 */
	
}
