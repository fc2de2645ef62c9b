/*
 * Dismisses the dialog on its negative button. Does nothing on the positive button, and throws
 * ApplicationBug for any other id, such as the neutral button.
 */
package jp.co.quaralia.bluetooth;

import android.content.DialogInterface;

/** ダイアログの否定ボタンが押された時はダイアログを閉じる。
*/
final class DismissOnClickListener implements DialogInterface.OnClickListener {
    
    /** ボタンIDの処理 */
    @Override
    public final void onClick(final DialogInterface dialog, final int id){
        switch(id){
        case DialogInterface.BUTTON_POSITIVE :
            break;
        case DialogInterface.BUTTON_NEGATIVE :
            dialog.dismiss();
            break;
        default :
            throw new ApplicationBug("Unknown Button ID");
        }
    }
}
