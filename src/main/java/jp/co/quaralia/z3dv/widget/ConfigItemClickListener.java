package jp.co.quaralia.z3dv.widget;

import android.view.View;

import jp.co.quaralia.z3android.configuration.ZConfig;
import jp.co.quaralia.bluetooth.ApplicationBug;
import jp.co.quaralia.bluetooth.R;

/**
 * Routes clicks from the rows of a ZConfigAdapter. Each clickable view must carry its row index as
 * an Integer tag under itemData.
 */
final class ConfigItemClickListener implements View.OnClickListener
{
    private ZConfigAdapter adapter = null;
    
    ConfigItemClickListener( ZConfigAdapter owner )
    {
        adapter = owner;
    }
    
    @Override
    public final void onClick( View view )
    {
        int index = ( (Integer)view.getTag( R.id.itemData ) ).intValue();
        ZConfig config = adapter.getConfig( index );
        if ( R.id.downButton == view.getId() )
        {
            adapter.showDeleteDialog( config );
        }
        else if ( R.id.deviceName == view.getId() )
        {
            if ( adapter.listener != null )
            {
                adapter.listener.onConfigSelected( config, adapter.getItemType( index ) );
            }
        }
        else if ( R.id.upButton == view.getId() || R.id.deviceIcon == view.getId() )
        {
            // selectListener runs before listDialog is dismissed. Each step is skipped when its
            // field is null.
            if ( adapter.selectListener != null )
            {
                adapter.selectListener.onClick( adapter.listDialog, index );
            }
            if ( adapter.listDialog != null )
            {
                adapter.listDialog.dismiss();
            }
        }
        else
        {
            // Any view id not listed above is a wiring error and throws.
            throw new ApplicationBug( "イベントハンドラーが間違っている : " + view.getId() );
        }
    }
}
