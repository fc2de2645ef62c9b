/*
 * Expandable list adapter with exactly one group. The group row is an AddRowHolder header with the
 * add button, and each child row is a ConfigChildHolder bound to one entry of
 * constants.getConstantDefs(). The holders and TextInputDialog read the package-private fields
 * directly. Changes go into that list, and ConfigListListener is told afterward. An empty list
 * still yields one child row so the no-item message can appear.
 */
package jp.co.quaralia.z3dv.widget;

import android.app.Fragment;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

import jp.co.quaralia.z3android.configuration.ConstantValueDefs;
import jp.co.quaralia.bluetooth.R;

public final class ConfigListAdapter extends BaseExpandableListAdapter
{
    Fragment fragment = null;
    Resources resources = null;//context.getResourceに同一
    ConstantValueDefs constants = null;
    ConfigListListener listener = null;
    Serializable tag = null;
    TextInputDialog childDialog = null;
    /**
     * One span pair shared by every row's text.
     */
    UnderlineSpan underlineSpan = new UnderlineSpan();
    StyleSpan italicSpan = new StyleSpan( Typeface.ITALIC );
    /**
     * Maps a position held as a String, such as "2", to the holder bound there. bindPosition fills
     * it and setBinaryData reads it.
     */
    Map childViews = new TreeMap();
    
    public ConfigListAdapter( Fragment fragment, ConstantValueDefs constants, ConfigListListener listener,
            Serializable tag )
    {
        this.constants = constants;
        this.fragment = fragment;
        this.listener = listener;
        this.tag = tag;
        this.resources = fragment.getActivity().getResources();
        // One dialog is built here and reused for every row edit.
        this.childDialog = new TextInputDialog( this );
    }
    
    public final void removeItem( int position )
    {
        // Only the list changes; the calling holder then fires onItemDeleted.
        this.constants.getConstantDefs().remove( position );
    }
    
    /**
     * Stores new binary text for a row, switches the row to binary mode and redraws its diagram. A
     * holder must already have been bound for the position, since the holder found in childViews
     * is used directly.
     */
    public final void setBinaryData( int position, String binData )
    {
        //データソースを変更
        ConstantValueDefs.constant_def_t def = (ConstantValueDefs.constant_def_t)this.constants.getConstantDefs().get(
                position );
        ConstantValueDefs.constant_def_t instance = (ConstantValueDefs.constant_def_t)def;
        instance.bin_data = binData;
        instance.binary = true;
        
        //バイナリーREの表示を変更
        String index = Integer.toString( position );
        ConfigChildHolder holder = (ConfigChildHolder)this.childViews.get( index );
        holder.binaryDisplay.setBinary( binData );
        holder.binaryDisplay.invalidate();
    }
    
    // =========================================================
    // ========== ExpandableListAdapter
    // =========================================================
    // 展開された項目のアイテムを返す
    @Override
    public final Object getChild( int groupPosition, int childPosition )
    {
        // Only group 0 exists, and childPosition must be a valid list index.
        if ( 0 == groupPosition )
        {
            return this.constants.getConstantDefs().get( childPosition );
        }
        else
        {
            throw new RuntimeException( "Invalid fixed data type" );
        }
    }
    
    // 展開された項目のIDを返す
    @Override
    public final long getChildId( int groupPosition, int childPosition )
    {
        // Ids are plain positions, which shift after removeItem; hasStableIds returns false to
        // match.
        return childPosition;
    }
    
    //グループに対応する子項目のビューを返す
    //convertView - 再利用可能なビュー。無い場合はnull
    @Override
    public final View getChildView( int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent )
    {
        ConfigChildHolder holder = null;
        // A new view gets a holder stored as its tag, and a recycled view reuses that holder.
        // bindPosition runs in both cases.
        if ( null == convertView )
        {
            LayoutInflater inflater = LayoutInflater.from( this.fragment.getActivity() );
            convertView = inflater.inflate( R.layout.z3android_config_list_element, null );
            holder = new ConfigChildHolder( this, convertView );
            convertView.setTag( holder );
        }
        else
        {
            holder = (ConfigChildHolder)convertView.getTag();
        }
        
        holder.bindPosition( childPosition );
        return convertView;
    }
    
    // 特定の親要素のアイテム数を返す
    @Override
    public final int getChildrenCount( int groupPosition )
    {
        if ( 0 == groupPosition )
        {
            int children = this.constants.getConstantDefs().size();
            // For example, 0 definitions give 1 row (the message), and 3 definitions give 3 rows.
            return 0 == children ? 1 : children;//メッセージの表示のために 0なら常に 1 を返す
        }
        else
        {
            throw new RuntimeException( "Invalid fixed data type" );
        }
    }
    
    //特定の親項目を返す（常にnull）
    @Override
    public final Object getGroup( int groupPosition )
    {
        return null;
    }
    
    //親の数を返す。
    @Override
    public final int getGroupCount()
    {
        return 1;
    }
    
    //特定の親項目のIDを返す
    @Override
    public final long getGroupId( int groupPosition )
    {
        return groupPosition;
    }
    
    //特定の親項目に対応する親項目のビューを返す
    @Override
    public final View getGroupView( int groupPosition, boolean isExpanded, View convertView, ViewGroup parent )
    {
        AddRowHolder holder = null;
        if ( null == convertView )
        {
            LayoutInflater inflater = LayoutInflater.from( this.fragment.getActivity() );
            convertView = inflater.inflate( R.layout.z3android_config_list_header, null );
            holder = new AddRowHolder( this, convertView );
            convertView.setTag( holder );
            // The group position is kept as a String tag on the header and refreshed whenever the
            // view is reused.
            convertView.setTag( R.id.z3android_config_list_group_position, "" + groupPosition );
        }
        else
        {
            holder = (AddRowHolder)convertView.getTag();
            convertView.setTag( R.id.z3android_config_list_group_position, "" + groupPosition );
        }
        holder.bindGroup( groupPosition, isExpanded );
        return convertView;
    }
    
    //IDは安定していない
    @Override
    public final boolean hasStableIds()
    {
        return false;
    }
    
    //子項目は選択不可
    @Override
    public final boolean isChildSelectable( int groupPosition, int childPosition )
    {
        return false;
    }
    
    //常に空ではない
    @Override
    public final boolean isEmpty()
    {
        // The header row with the add button is always present, so the list is never reported
        // empty.
        return false;
    }
}
