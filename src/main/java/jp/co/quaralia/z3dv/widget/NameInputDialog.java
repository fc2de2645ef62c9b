/*
 * Holds the name-entry dialog that ZConfigAdapter uses for both new configs and renames. The
 * caller sets newItem and config and then calls beginEdit. The confirm logic lives in
 * NameInputConfirmListener, which reads nameEdit, errorText, owner, config and newItem from this
 * object directly.
 */
package jp.co.quaralia.z3dv.widget;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.method.SingleLineTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import jp.co.quaralia.z3android.configuration.ZConfig;
import jp.co.quaralia.bluetooth.ApplicationBug;
import jp.co.quaralia.bluetooth.DeviceEnvironment;
import jp.co.quaralia.bluetooth.R;

final class NameInputDialog implements DialogInterface.OnClickListener
{
    final ZConfigAdapter owner;
    private View contentView = null;
    EditText nameEdit = null;
    TextView errorText = null;
    private TextView hintText = null;
    AlertDialog dialog = null;
    boolean newItem = true;
    ZConfig config = null;
    
    NameInputDialog( ZConfigAdapter owner )
    {
        this.owner = owner;
        DeviceEnvironment env = DeviceEnvironment.getInstance();
        // This object becomes the dialog's button listener. hintText is hidden below because
        // errorText carries the hint.
        this.dialog = env.createConfirmDialog( owner.context, this );
        LayoutInflater inflater = LayoutInflater.from( dialog.getContext() );
        this.contentView = inflater.inflate( R.layout.z3android_config_string_selector, null );
        dialog.setView( contentView );
        dialog.setTitle( owner.resources.getString( R.string.config_name_new ) );
        this.nameEdit = (EditText)contentView.findViewById( R.id.z3android_config_string );
        this.errorText = (TextView)contentView.findViewById( R.id.z3android_config_error );
        this.hintText = (TextView)contentView.findViewById( R.id.z3android_config_hint );
        nameEdit.setMaxLines( 1 );
        nameEdit.setTransformationMethod( SingleLineTransformationMethod.getInstance() );
        this.hintText.setVisibility( View.GONE );
    }
    
    // 新規作成時は空欄、名前変更時は現在の名前を入れてダイアログを表示する
    void beginEdit()
    {
        // Prefills the current name only when renaming an existing config. A new item, or a
        // missing config, starts blank.
        if ( config != null && !newItem )
        {
            nameEdit.setText( config.getName(), TextView.BufferType.SPANNABLE );
        }
        else
        {
            nameEdit.setText( "" );
        }
        nameEdit.requestFocus();
        nameEdit.requestFocusFromTouch();
        errorText.setText( owner.resources.getString( R.string.config_name_input_hint ) );
        dialog.show();
        // AlertDialog buttons exist only after show(), and a listener set on the button itself
        // replaces the default dismissal on click. The dialog therefore stays open until
        // NameInputConfirmListener accepts the name.
        dialog.getButton( DialogInterface.BUTTON_POSITIVE ).setOnClickListener( new NameInputConfirmListener( this ) );
    }
    
    @Override
    public final void onClick( DialogInterface dialog, int which )
    {
        switch ( which )
        {
        case DialogInterface.BUTTON_POSITIVE :
            // Nothing to do here; the button listener attached in beginEdit handles confirmation.
            break;
        case DialogInterface.BUTTON_NEGATIVE :
            // Cancelling a rename does not call onDismissed; only an abandoned new item does.
            if ( owner.listener != null && newItem )
            {
                owner.listener.onDismissed();
            }
            dialog.dismiss();
            break;
        default :
            throw new ApplicationBug( "Unknown Button ID" );
        }
    }
}
