/*
 * ZConfigAdapter for the GATT configs of one device and service UUID. The stocker and the default
 * config both come from the special config for that pair. configs is then replaced by a static
 * list that every instance of this class shares.
 */
package jp.co.quaralia.z3dv.widget;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.co.quaralia.z3android.configuration.ConfigStore;
import jp.co.quaralia.z3android.configuration.ZGattConfig_V2;

public final class GattConfigDialog extends ZConfigAdapter
{
    private static List sharedList = new ArrayList();
    
    public GattConfigDialog( Context context, ConfigActionListener actionListener, boolean select, BluetoothDevice device,
            UUID serviceUUID )
    {
        super( context, actionListener, ConfigStore.getInstance( context.getApplicationContext() ).getStocker(
                ZGattConfig_V2.getOrCreateSpecialConfig( device, serviceUUID ) ), ZGattConfig_V2
                .getOrCreateSpecialConfig( device, serviceUUID ), false );
        this.configs = sharedList;
    }
}
