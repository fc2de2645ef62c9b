package jp.co.quaralia.z3dv.widget;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.co.quaralia.z3android.configuration.ConfigStore;
import jp.co.quaralia.z3android.configuration.ZSppConfig_V2;

/**
 * Config list for one SPP service UUID.
 */
public final class SppConfigDialog extends ZConfigAdapter
{
    private static List sharedList = new ArrayList();
    
    public SppConfigDialog( Context context, ConfigActionListener actionListener, boolean select, UUID serviceUUID )
    {
        super( context, actionListener, ConfigStore.getInstance( context.getApplicationContext() ).getStocker(
                ZSppConfig_V2.get_special_new_config( serviceUUID ) ), ZSppConfig_V2
                .get_special_new_config( serviceUUID ), false );
        // Swaps in a static list shared by every SppConfigDialog, replacing whatever the super
        // constructor set.
        this.configs = sharedList;
    }
}
