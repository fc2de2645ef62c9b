package jp.co.quaralia.z3dv.widget;

import android.view.View;
import android.widget.AdapterView;

import jp.co.quaralia.z3android.configuration.ZConfig;
import jp.co.quaralia.bluetooth.ApplicationBug;
import jp.co.quaralia.bluetooth.R;

/**
 * Routes clicks from the rows of a ZConfigAdapter. Each clickable view must carry its row index as
 * an Integer tag under itemData.
 */
final class ConfigItemClickListener implements View.OnClickListener
{
    private ZConfigAdapter dialog = null;
    
    ConfigItemClickListener( ZConfigAdapter owner )
    {
        dialog = owner;
    }
    
    @Override
    public final void onClick( View view )
    {
        int index = ( (Integer)view.getTag( R.id.itemData ) ).intValue();
        ZConfig config = dialog.getConfig( index );
        if ( R.id.downButton == view.getId() )
        {
            dialog.showDeleteDialog( config );
        }
        else if ( R.id.deviceName == view.getId() )
        {
            if ( dialog.listener != null )
            {
                dialog.listener.onConfigSelected( config, dialog.getItemType( index ) );
            }
        }
        else if ( R.id.upButton == view.getId() || R.id.deviceIcon == view.getId() )
        {
            AdapterView.OnItemSelectedListener itemSelectedListener = dialog.itemSelectedListener;
            // restoreMethod runs before davedDialog is dismissed. Each step is skipped when its
            // field is null.
            if ( dialog.restoreMethod != null )
            {
                dialog.restoreMethod.onClick( dialog.davedDialog, index );
            }
            if ( dialog.davedDialog != null )
            {
                dialog.davedDialog.dismiss();
            }
        }
        else
        {
            // Any view id not listed above is a wiring error and throws.
            throw new ApplicationBug( "イベントハンドラーが間違っている : " + view.getId() );
        }
    }
}
