/*
 * Edit dialog that ConfigListAdapter creates once and reuses for every row's label and string
 * data. show stores the mode, the delete permission, the original text and the row position in
 * fields. It sets the title, hint and delete visibility, shows the dialog, and then hands the
 * positive button to a LabelEditClickListener built on this object.
 */
package jp.co.quaralia.z3dv.widget;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import jp.co.quaralia.bluetooth.DeviceEnvironment;
import jp.co.quaralia.bluetooth.R;

final class TextInputDialog
{
    final ConfigListAdapter adapter;
    EditText inputEdit = null;
    private TextView deleteButton = null;
    TextView messageText = null;
    private View contentView = null;
    AlertDialog dialog = null;
    boolean nameMode;
    boolean allowDelete;
    String originalText;
    int position;
    
    public TextInputDialog( ConfigListAdapter adapter )
    {
        this.adapter = adapter;
        this.inputEdit = null;
        this.deleteButton = null;
        this.messageText = null;
        this.contentView = null;
        this.dialog = null;
        DeviceEnvironment env = DeviceEnvironment.getInstance();
        // Created with no button listener; confirmation goes through the listener attached in
        // show.
        this.dialog = env.createConfirmDialog( this.adapter.fragment.getActivity(), null );
        LayoutInflater inflater = LayoutInflater.from( this.dialog.getContext() );
        this.contentView = inflater.inflate( R.layout.z3android_config_string_selector, null );
        this.dialog.setView( this.contentView );
        this.inputEdit = (EditText)contentView.findViewById( R.id.z3android_config_string );
        this.deleteButton = (TextView)contentView.findViewById( R.id.z3android_config_hint );
        this.messageText = (TextView)contentView.findViewById( R.id.z3android_config_error );
    }
    
    public final void show( String initialText, boolean allowDelete, boolean nameMode, int position )
    {
        // A null initialText leaves whatever text the field held from the previous show.
        if ( initialText != null )
        {
            this.inputEdit.setText( initialText, TextView.BufferType.SPANNABLE );
        }
        
        this.nameMode = nameMode;
        this.allowDelete = allowDelete;
        this.originalText = initialText;
        this.position = position;
        // The delete view is shown only for plain text edits that allow deleting. A label edit
        // (nameMode) hides it, and so does allowDelete false. ConfigChildHolder's string and
        // placeholder clicks pass allowDelete true and nameMode false, so those edits show it.
        if ( this.nameMode || !this.allowDelete )
        {
            this.deleteButton.setVisibility( View.GONE );
        }
        else
        {
            //テキスト編集時のみ表示
            this.deleteButton.setVisibility( View.VISIBLE );
        }
        this.inputEdit.requestFocus();
        this.inputEdit.requestFocusFromTouch();
        
        if ( nameMode )
        {
            this.dialog.setTitle( this.adapter.resources.getString( R.string.config_text_edit_label ) );
            this.messageText.setText( this.adapter.resources.getString( R.string.config_hint_edit_label ) );
        }
        else
        {
            this.dialog.setTitle( this.adapter.resources.getString( R.string.config_string_title ) );
            this.messageText.setText( this.adapter.resources.getString( R.string.config_string_hint ) );
        }
        //初期化が済み次第、ダイアログを表示する
        this.dialog.show();
        // getButton returns the button only after show(), and a listener set on it replaces the
        // default dismissal, so the listener is reattached on every show.
        Button button = this.dialog.getButton( DialogInterface.BUTTON_POSITIVE );
        button.setOnClickListener( new LabelEditClickListener( this ) );
    }
}
