/*
 * Wraps a yes/no dialog that asks whether to delete one stored configuration. The adapter sets
 * target and then shows dialog. A positive answer removes target through the adapter and then
 * calls the adapter's listener with onEditCancelled.
 */
package jp.co.quaralia.z3dv.widget;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.widget.TextView;

import jp.co.quaralia.bluetooth.DeviceEnvironment;
import jp.co.quaralia.bluetooth.R;
import jp.co.quaralia.z3android.configuration.ZConfig;

final class ConfirmDeleteDialog implements DialogInterface.OnClickListener {

    private ZConfigAdapter adapter = null;
    private TextView messageView = null;
    AlertDialog dialog = null;
    ZConfig target = null;

    ConfirmDeleteDialog(ZConfigAdapter adapter) {
        this.adapter = adapter;
        DeviceEnvironment.getInstance();
        // This object is passed in as the click listener, and onClick below expects only the
        // positive and negative button ids.
        dialog = DeviceEnvironment.createConfirmDialog(adapter.context, this);

        messageView = (TextView) LayoutInflater.from(dialog.getContext()).inflate(R.layout.message_dialog, null);
        dialog.setView(messageView);
        messageView.setText(adapter.resources.getString(R.string.dialog_delete_message));
        dialog.setTitle(adapter.resources.getString(R.string.dialog_delete_title));
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                adapter.deleteConfig(target);
                if (null != adapter.listener) {
                    adapter.listener.onEditCancelled();
                }

                break;

            case DialogInterface.BUTTON_NEGATIVE:
                // キャンセルだから何もしない。
                break;

            default:
                // Any button id other than positive or negative, such as the neutral button,
                // throws here.
                throw new RuntimeException("Unknown Button ID");
        }
    }
}
