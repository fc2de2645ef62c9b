/*
 * Binds the single group header row of ConfigListAdapter, which has an expand/collapse icon, a
 * fixed title and an add button. ConfigListAdapter.getGroupView makes one holder per inflated
 * header view and calls bindGroup each time the row is drawn. A click on the add button appends a
 * new definition to the adapter's constant list and reports it through the adapter's
 * ConfigListListener.
 */
package jp.co.quaralia.z3dv.widget;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.quaralia.z3android.configuration.ConstantValueDefs;
import jp.co.quaralia.bluetooth.ApplicationBug;
import jp.co.quaralia.bluetooth.R;

final class AddRowHolder implements View.OnClickListener
{
    private ConfigListAdapter adapter;
    private TextView titleText = null;
    private TextView addButton = null;
    private ImageView iconView = null;
    
    public AddRowHolder( ConfigListAdapter adapter, View convertView )
    {
        this.adapter = adapter;
        this.titleText = (TextView)convertView.findViewById( R.id.z3android_config_list_header_label );
        this.addButton = (TextView)convertView.findViewById( R.id.z3android_config_list_header_button );
        this.iconView = (ImageView)convertView.findViewById( R.id.z3android_config_list_header_icon );
        this.addButton.setOnClickListener( this );
    }
    
    public final void bindGroup( int groupPosition, boolean isExpanded )
    {
        // The adapter has exactly one group, so any position other than 0 is rejected.
        if ( 0 != groupPosition )
        {
            throw new RuntimeException( "Invalid fixed data type" );
        }
        //展開状態に応じてアイコンを切り替える
        if ( true == isExpanded )
        {
            this.iconView.setImageResource( R.drawable.ic_ab_up_top );
        }
        else
        {
            this.iconView.setImageResource( R.drawable.ic_ab_down_top );
        }
        this.titleText.setText( adapter.resources.getString( R.string.config_item_add_label ) );
    }
    
    // =========================================================
    // ========== イベントハンドラ
    // =========================================================
    @Override
    public final void onClick( View view )
    {
        // The new definition starts in text mode (binary = false). It is appended to the list
        // before onItemAdded fires, so the listener already sees it.
        ConstantValueDefs.constant_def_t new_def = new ConstantValueDefs.constant_def_t();
        if ( R.id.z3android_config_list_header_button == view.getId() )
        {
            new_def.binary = false;
            adapter.constants.getConstantDefs().add( new_def );
            adapter.listener.onItemAdded();
        }
        else
        {
            throw new ApplicationBug( "クリックハンドラが間違っている" );
        }
    }
}
