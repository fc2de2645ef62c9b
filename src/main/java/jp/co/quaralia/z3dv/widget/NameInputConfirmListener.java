/*
 * Validates the config name typed into a NameInputDialog when its positive button is pressed. The
 * checks run in order: a leading asterisk, then an empty name after trimming, then a name another
 * stored config already uses. Each failure writes a message to errorText, refocuses the field and
 * leaves the dialog open. A valid name either renames the dialog's config or stores an empty clone
 * under that name. Either way the owner's listener is notified and the dialog is dismissed.
 */
package jp.co.quaralia.z3dv.widget;

import android.view.View;

import jp.co.quaralia.z3android.configuration.ZConfig;
import jp.co.quaralia.bluetooth.R;

final class NameInputConfirmListener implements View.OnClickListener
{
    private NameInputDialog nameDialog = null;
    
    NameInputConfirmListener( NameInputDialog dialog )
    {
        nameDialog = dialog;
    }
    
    // ##########################################################
    // ########## OnClickListener
    // ##########################################################
    @Override
    public final void onClick( View view )
    {
        // Surrounding spaces are dropped, so "  a " is checked and saved as "a", and a blank entry
        // counts as empty.
        String configName = nameDialog.nameEdit.getText().toString().trim();
        
        if ( configName.startsWith( "*" ) )
        {
            nameDialog.errorText.setText( nameDialog.owner.context.getApplicationContext().getResources().getString(
                    R.string.config_error_invalid_name ) );
            nameDialog.nameEdit.requestFocus();
            nameDialog.nameEdit.requestFocusFromTouch();
        }
        else if ( configName.length() == 0 )
        {
            nameDialog.errorText.setText( nameDialog.owner.context.getApplicationContext().getResources().getString(
                    R.string.config_error_empty_name ) );
            nameDialog.nameEdit.requestFocus();
            nameDialog.nameEdit.requestFocusFromTouch();
        }
        else if ( -1 != nameDialog.owner.stocker.search_by_name( configName )
                && ( true == nameDialog.newItem || !( (ZConfig)nameDialog.owner.stocker
                        .get( nameDialog.owner.stocker.search_by_name( configName ) ) ).equals( nameDialog.config ) ) )
        {
            //入力された名前を持つ、別のコンフィグがすでに登録されている
            nameDialog.errorText.setText( nameDialog.owner.context.getApplicationContext().getResources().getString(
                    R.string.config_error_duplicate_name ) );
            nameDialog.nameEdit.requestFocus();
            nameDialog.nameEdit.requestFocusFromTouch();
        }
        else
        {
            // Reached when search_by_name gives -1, or when, for a rename, the name belongs to
            // this same config. For example, renaming "A" to "A" passes.
            if ( false == nameDialog.newItem )
            {
                nameDialog.owner.renameConfig( nameDialog.config, configName );
                if ( nameDialog.owner.listener != null )
                {
                    nameDialog.owner.listener.onConfigSaved( nameDialog.config );
                }
                nameDialog.dialog.dismiss();
            }
            else
            {
                ZConfig config = null; //追加対象のインスタンス
                // With no source config, the clone is based on the owner's defaultConfig.
                if ( nameDialog.config == null )
                {
                    config = nameDialog.owner.defaultConfig.cloneEmpty();
                }
                else
                {
                    config = nameDialog.config.cloneEmpty();
                }
                config.set_name( configName );//ユーザー入力された名前に変更
                // The config is added before onConfigDeleted (the "added" report) fires, so listeners
                // see it already stored.
                nameDialog.owner.addConfig( config );//コンフィグ追加
                if ( nameDialog.owner.listener != null )
                {
                    nameDialog.owner.listener.onConfigDeleted( config );
                }
                nameDialog.dialog.dismiss();
            }
        }
    }
}
