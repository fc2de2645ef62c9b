/*
 * Confirms a TextInputDialog edit of the constant value definition at the dialog's position. In
 * name mode the text must be non-empty and must not be another definition's label, and it then
 * becomes the label. Otherwise the text becomes the string data, which is allowed only when
 * allowDelete is set. After a change the adapter's listener gets onBinaryChanged and the dialog
 * closes, while a failed check shows an error, refocuses the input and keeps the dialog open.
 */
package jp.co.quaralia.z3dv.widget;

import android.view.View;

import jp.co.quaralia.z3android.configuration.ConstantValueDefs;
import jp.co.quaralia.bluetooth.ApplicationBug;
import jp.co.quaralia.bluetooth.R;

final class LabelEditClickListener implements View.OnClickListener {
	private TextInputDialog owner;
	
	LabelEditClickListener(TextInputDialog owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(View v) {
	    String text = owner.inputEdit.getText().toString();
	    if(owner.nameMode) {
	        if(text == null || "".equals(text)) {
	            owner.messageText.setText(owner.adapter.resources.getString(R.string.error_label_empty));
	            owner.inputEdit.requestFocus();
	            owner.inputEdit.requestFocusFromTouch();
	            return;
	        }
	        if(owner.allowDelete) {
	              // Keeping the original label passes even though that label already exists.
	              // Example: editing Start back to Start is accepted, but renaming it to Stop
	              // fails when another definition is labelled Stop.
	              if(!owner.originalText.equals(text) && owner.adapter.constants.label_exists(text)) {
	                owner.messageText.setText(owner.adapter.resources.getString(R.string.error_label_dup));
	                owner.inputEdit.requestFocus();
	                owner.inputEdit.requestFocusFromTouch();
	                return;
	              } else {
	                ((ConstantValueDefs.constant_def_t) owner.adapter.constants.getConstantDefs().get(owner.position)).label = text;
	                owner.adapter.listener.onBinaryChanged();
	              }
	        } else {
	          if(!owner.originalText.equals(text) && owner.adapter.constants.label_exists(text)) {
	            owner.messageText.setText(owner.adapter.resources.getString(R.string.error_label_dup));
	            owner.inputEdit.requestFocus();
	            owner.inputEdit.requestFocusFromTouch();
	            return;
	          } else {
	            ((ConstantValueDefs.constant_def_t) owner.adapter.constants.getConstantDefs().get(owner.position)).label = text;
	            owner.adapter.listener.onBinaryChanged();
	          }
	        }
	    } else {
	        if(!owner.allowDelete) {
	            throw new ApplicationBug("\u30d0\u30a4\u30ca\u30ea\u30c7\u30fc\u30bf\u306f\u3053\u306e\u30c0\u30a4\u30a2\u30ed\u30b0\u3067\u306f\u7de8\u96c6\u3067\u304d\u306a\u3044");
	        }
	        ((ConstantValueDefs.constant_def_t) owner.adapter.constants.getConstantDefs().get(owner.position)).str_data = text;
	        owner.adapter.listener.onBinaryChanged();
	    }
	    // Reached only after a successful update, since every failed check returns first.
	    owner.dialog.dismiss();
	}
}
