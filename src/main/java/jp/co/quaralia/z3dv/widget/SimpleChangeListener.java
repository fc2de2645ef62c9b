/*
 * Adapter that collapses text edits, compound-button check changes and radio-group selections into
 * one abstract onValueChanged, so a single subclass can be registered with all three kinds of
 * widget.
 */
package jp.co.quaralia.z3dv.widget;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

public abstract class SimpleChangeListener implements TextWatcher,
    CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {

  public abstract void onValueChanged();

  @Override
  public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

  }
  @Override
  public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

  }
  @Override
  public void afterTextChanged(final Editable s) {
    onValueChanged();
  }
  @Override
  public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
    onValueChanged();
  }
  @Override
  public void onCheckedChanged(final RadioGroup group, final int checkedId) {
    onValueChanged();
  }

}
