/*
 * Binds one child row of ConfigListAdapter to a constant definition and routes the row's clicks.
 * getChildView makes one holder per inflated view and calls bindPosition each time the view is
 * reused. bindPosition tags the clickable views with the row index, registers the holder in
 * childViews, and fills, shows or hides the views. onClick reads the index back from the tag and
 * then does one of four things: deletes the row, toggles binary mode, opens the adapter's
 * TextInputDialog, or starts the binary editor activity.
 */
package jp.co.quaralia.z3dv.widget;

import android.content.Intent;
import android.text.Spannable;
import android.view.View;
import android.widget.TextView;

import java.io.Serializable;

import jp.co.quaralia.z3android.configuration.ConstantValueDefs;
import jp.co.quaralia.bluetooth.BinaryREBuilder;
import jp.co.quaralia.bluetooth.R;

final class ConfigChildHolder implements View.OnClickListener
{
    private ConfigListAdapter adapter;
    private TextView headerText = null;
    private View contentView = null;
    private TextView labelText = null;
    private TextView strText = null;
    private TextView binaryText = null;
    /**
     * Package-private because ConfigListAdapter.setBinaryData reaches it through childViews to
     * redraw a row in place.
     */
    BinaryREDisplay binaryDisplay = null;
    private TextCheckButton binaryCheck = null;
    private View deleteButton = null;
    
    public ConfigChildHolder( ConfigListAdapter adapter, View convertView )
    {
        this.adapter = adapter;
        this.headerText = null;
        this.contentView = null;
        this.labelText = null;
        this.strText = null;
        this.binaryText = null;
        this.binaryDisplay = null;
        this.binaryCheck = null;
        this.deleteButton = null;
        
        // headerText holds the message shown in place of the content when the list is empty.
        // binaryText is the prompt view used for both the missing-binary and the missing-text
        // message.
        this.headerText = (TextView)convertView.findViewById( R.id.z3android_config_list_noitem );
        this.binaryText = (TextView)convertView.findViewById( R.id.z3android_config_list_data );
        this.contentView = convertView.findViewById( R.id.z3android_config_list_content );
        this.labelText = (TextView)convertView.findViewById( R.id.z3android_config_list_title );
        this.strText = (TextView)convertView.findViewById( R.id.z3android_config_list_text );
        this.binaryDisplay = (BinaryREDisplay)convertView.findViewById( R.id.z3android_config_list_diagram );
        this.binaryCheck = (TextCheckButton)convertView.findViewById( R.id.z3android_config_list_check );
        this.deleteButton = convertView.findViewById( R.id.z3android_config_list_delete );
        
        // All six views share this listener, and onClick reads the row index tag from the clicked
        // view, so bindPosition must run before any click.
        this.binaryText.setOnClickListener( this );
        this.labelText.setOnClickListener( this );
        this.strText.setOnClickListener( this );
        this.binaryDisplay.setOnClickListener( this );
        this.binaryCheck.setOnClickListener( this );
        this.deleteButton.setOnClickListener( this );
    }
    
    // =========================================================
    // ========== ヘルパー関数
    // =========================================================
    // 項目の内容を各ビューに反映する
    private void bindDefinition( ConstantValueDefs.constant_def_t definition )
    {
        //値が空の場合は既定のメッセージを表示
        String label = definition.label;
        // A null or empty label shows the default edit prompt, underlined and italic. A real label
        // is only underlined.
        String label_default = adapter.resources.getString( R.string.config_message_edit_label );
        if ( label == null || "".equals( label ) )
        {
            this.labelText.setText( label_default );
            Spannable label_spannable = (Spannable)this.labelText.getText();
            // Each span covers the whole text, from 0 to its length. getSpanFlags returns 0 while
            // the span is not yet attached to this text. The same two span objects come from the
            // adapter and are reused for every row.
            label_spannable.setSpan( this.adapter.underlineSpan, 0, label_default.length(), label_spannable
                    .getSpanFlags( this.adapter.underlineSpan ) );
            label_spannable.setSpan( this.adapter.italicSpan, 0, label_default.length(), label_spannable
                    .getSpanFlags( this.adapter.italicSpan ) );
            this.labelText.setText( label_spannable, TextView.BufferType.SPANNABLE );
        }
        else
        {
            this.labelText.setText( label );
            Spannable label_spannable = (Spannable)this.labelText.getText();
            label_spannable.setSpan( this.adapter.underlineSpan, 0, label.length(), label_spannable
                    .getSpanFlags( this.adapter.underlineSpan ) );
            this.labelText.setText( label_spannable, TextView.BufferType.SPANNABLE );
        }
        
        this.binaryCheck.setChecked( definition.binary );
        
        String binary = definition.bin_data;
        String binary_default = adapter.resources.getString( R.string.config_message_create_binary );
        if ( binary == null || "".equals( binary ) )
        {
            // The diagram is reset to an empty binary and redrawn even outside binary mode, so a
            // recycled row never shows the previous row's diagram.
            this.binaryDisplay.setBinary( "" );
            this.binaryDisplay.invalidate();
            // バイナリモードではバイナリーRE作成のメッセージを表示
            if ( true == definition.binary )
            {
                // Only binary mode writes the create-binary prompt here. In text mode the string
                // branch below may put its own prompt into the same binaryText view.
                this.binaryText.setText( binary_default );
                Spannable binary_spannable = (Spannable)this.binaryText.getText();
                binary_spannable.setSpan( this.adapter.underlineSpan, 0, binary_default.length(), binary_spannable
                        .getSpanFlags( this.adapter.underlineSpan ) );
                binary_spannable.setSpan( this.adapter.italicSpan, 0, binary_default.length(), binary_spannable
                        .getSpanFlags( this.adapter.italicSpan ) );
                this.binaryText.setText( binary_spannable, TextView.BufferType.SPANNABLE );
            }
        }
        else
        {
            // バイナリーREがある場合
            this.binaryDisplay.setBinary( binary );
            this.binaryDisplay.invalidate();
        }
        
        // When the current mode already has data, binaryText keeps whatever it held before.
        // updateVisibility hides it in that case, so the two methods must run together.
        String str = definition.str_data;
        String str_default = adapter.resources.getString( R.string.config_message_create_data );
        if ( str == null || "".equals( str ) )
        {
            // Cleared so a recycled row keeps no old string.
            this.strText.setText( "" );
            // テキストモードではデータ作成のメッセージを表示
            if ( false == definition.binary )
            {
                // Example: binary false with str_data empty puts the italic create-data prompt in
                // binaryText, and updateVisibility then shows only binaryText.
                this.binaryText.setText( str_default );
                Spannable str_spannable = (Spannable)this.binaryText.getText();
                str_spannable.setSpan( this.adapter.underlineSpan, 0, str_default.length(), str_spannable
                        .getSpanFlags( this.adapter.underlineSpan ) );
                str_spannable.setSpan( this.adapter.italicSpan, 0, str_default.length(), str_spannable
                        .getSpanFlags( this.adapter.italicSpan ) );
                this.binaryText.setText( str_spannable, TextView.BufferType.SPANNABLE );
            }
        }
        else
        {
            this.strText.setText( str );
            Spannable str_spannable = (Spannable)this.strText.getText();
            str_spannable.setSpan( this.adapter.underlineSpan, 0, str.length(), str_spannable
                    .getSpanFlags( this.adapter.underlineSpan ) );
            this.strText.setText( str_spannable, TextView.BufferType.SPANNABLE );
        }
    }
    
    /**
     * Starts BinaryREBuilder through the fragment, so the result returns to the fragment's
     * onActivityResult with request code 103. The intent also carries 103, the adapter tag and the
     * row index. It adds the binary text as well when binaryDisplay has some, as last set by
     * bindDefinition or setBinaryData.
     */
    private void openBinaryEditor( int definition_index )
    {
        Intent intent = new Intent( this.adapter.fragment.getActivity(), BinaryREBuilder.class );
        intent.putExtra( "Z3_DATA_VISUALIZER_EXTRA_REQUEST_CODE", 103 );
        String str = this.binaryDisplay.getText();
        if ( str != null )
        {
            intent.putExtra( "Z3_DATA_VISUALIZER_EXTRA_RESULT_BINARY_RE", str );
        }
        intent.putExtra( "Z3_DATA_VISUALIZER_EXTRA_RESULT_GENERAL_TAG", this.adapter.tag );
        intent.putExtra( "Z3_DATA_VISUALIZER_EXTRA_RESULT_DATA_IDX", definition_index );
        this.adapter.fragment.startActivityForResult( intent, 103 );
    }
    
    /**
     * Picks which of the three content views is visible. Binary mode shows binaryDisplay when
     * bin_data is non-empty, and text mode shows strText when str_data is non-empty. Otherwise
     * only the binaryText prompt is shown; for example, binary true with bin_data "" shows only
     * binaryText.
     */
    private void updateVisibility( ConstantValueDefs.constant_def_t definition )
    {
        boolean binary_check = definition.binary;
        if ( true == binary_check )
        {
            // バイナリ入力モード
            String binary = definition.bin_data;
            if ( binary == null || "".equals( binary ) )
            {
                this.binaryDisplay.setVisibility( View.GONE );
                this.strText.setVisibility( View.GONE );
                this.binaryText.setVisibility( View.VISIBLE );
            }
            else
            {
                this.binaryDisplay.setVisibility( View.VISIBLE );
                this.strText.setVisibility( View.GONE );
                this.binaryText.setVisibility( View.GONE );
            }
        }
        else
        {
            // テキストモード
            String str = definition.str_data;
            if ( str == null || "".equals( str ) )
            {
                this.binaryDisplay.setVisibility( View.GONE );
                this.strText.setVisibility( View.GONE );
                this.binaryText.setVisibility( View.VISIBLE );
            }
            else
            {
                this.binaryDisplay.setVisibility( View.GONE );
                this.strText.setVisibility( View.VISIBLE );
                this.binaryText.setVisibility( View.GONE );
            }
        }
        // bindPosition hides contentView for an empty list, and this view may be recycled from
        // that state, so it is shown again here.
        this.contentView.setVisibility( View.VISIBLE );
    }
    
    // =========================================================
    // ========== イベントハンドラ
    // =========================================================
    public final void bindPosition( int position )
    {
        // The index goes on every clickable view as a String under one shared key, and onClick
        // parses it back with Integer.parseInt.
        String index = Integer.toString( position );
        this.deleteButton.setTag( R.id.z3android_config_dialog_list, index );
        this.labelText.setTag( R.id.z3android_config_dialog_list, index );
        this.strText.setTag( R.id.z3android_config_dialog_list, index );
        this.binaryText.setTag( R.id.z3android_config_dialog_list, index );
        this.binaryDisplay.setTag( this.adapter.tag );
        this.binaryDisplay.setTag( R.id.z3android_config_dialog_list, index );
        this.binaryDisplay.setTag( R.id.z3android_config_dialog_list_child, index );
        this.binaryCheck.setTag( R.id.z3android_config_dialog_list, index );
        // setBinaryData finds the holder by this string key, so a row must be bound before its
        // binary data can be set.
        this.adapter.childViews.put( index, this );
        
        // With no definitions getChildrenCount still reports one row, so position 0 arrives here.
        // The list is not indexed in that case, and the row shows only headerText.
        if ( 0 == this.adapter.constants.getConstantDefs().size() )
        {
            this.headerText.setVisibility( View.VISIBLE );
            this.contentView.setVisibility( View.GONE );
        }
        else
        {
            this.headerText.setVisibility( View.GONE );
            ConstantValueDefs.constant_def_t definition = (ConstantValueDefs.constant_def_t)this.adapter.constants
                    .getConstantDefs().get( position );
            bindDefinition( definition );
            updateVisibility( definition );
        }
    }
    
    @Override
    public final void onClick( View view )
    {
        // The definition is fetched before the view is identified, so every listened view needs
        // the index tag, the delete button included.
        int index = Integer.parseInt( (String)view.getTag( R.id.z3android_config_dialog_list ) );
        ConstantValueDefs.constant_def_t definition = (ConstantValueDefs.constant_def_t)this.adapter.constants
                .getConstantDefs().get( index );
        
        if ( R.id.z3android_config_list_delete == view.getId() )
        {
            // removeItem changes only the list; the listener is told afterward.
            this.adapter.removeItem( index );
            this.adapter.listener.onItemDeleted();
        }
        else if ( R.id.z3android_config_list_check == view.getId() )
        {
            // The click is forwarded to the check button's own onClick before its state is read,
            // since this holder registered itself as the button's listener.
            binaryCheck.onClick( view );
            boolean isChecked = binaryCheck.isChecked();
            
            if ( true == isChecked )
            {
                definition.binary = true;
            }
            else
            {
                definition.binary = false;
            }
            
            // The row is rebound at once so it switches between the diagram and string views, and
            // then onBinaryChanged fires.
            bindDefinition( definition );
            updateVisibility( definition );
            this.adapter.listener.onBinaryChanged();
        }
        else if ( R.id.z3android_config_list_title == view.getId() )
        {
            String initialText = definition.label;
            // Label edit: nameMode is true, which hides the delete view whatever allowDelete is.
            adapter.childDialog.show( initialText, !definition.binary, true, index );
        }
        else if ( R.id.z3android_config_list_text == view.getId() )
        {
            String initialText = definition.str_data;
            adapter.childDialog.show( initialText, true, false, index );
        }
        else if ( R.id.z3android_config_list_data == view.getId() )
        {
            boolean isChecked = definition.binary;
            if ( !isChecked )
            {//テキストモードでは文字列を入力
                // In text mode the placeholder opens an empty string edit. In binary mode it opens
                // the binary editor, as a diagram click does.
                adapter.childDialog.show( "", true, false, index );
            }
            else
            {//バイナリ入力モードではバイナリーREの編集画面を開く
                this.openBinaryEditor( index );
            }
        }
        else if ( R.id.z3android_config_list_diagram == view.getId() )
        {
            this.openBinaryEditor( index );
        }
    }
}
