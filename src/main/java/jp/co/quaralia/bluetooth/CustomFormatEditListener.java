/*
 * Serves as the single listener for the custom-format edit fragment's radio groups, check boxes,
 * spinners and terminator buttons. Every handled event ends in onValueChanged. That method reads
 * the form into fragment.format, validates it, shows the errors, and passes the format and report
 * to the host callback when one is set. Events from the pattern-type group, the regex check box,
 * the spinners and the terminator radios also re-run updateLayoutVisibility.
 */
package jp.co.quaralia.bluetooth;

import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import jp.co.quaralia.z3android.configuration.ValidationReport;
import jp.co.quaralia.z3dv.widget.SimpleChangeListener;

final class CustomFormatEditListener extends SimpleChangeListener
	implements TextWatcher, View.OnClickListener, AdapterView.OnItemSelectedListener,
	CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {
	private CustomFormatEditListener(CustomFormatEditFragment parent) {
		fragment = parent;
	}

	CustomFormatEditListener(CustomFormatEditFragment parent, byte unused) {
		this(parent);
	}

	public final void onCheckedChanged(RadioGroup group, int checkedId) {
		// Only the pattern-type group changes which sections are visible; other groups just
		// revalidate.
		if (fragment.patternTypeGroup == group) {
			fragment.updateLayoutVisibility();
		}
		onValueChanged();
	}

	public final void onCheckedChanged(CompoundButton button,
		boolean isChecked) {
		if (fragment.useRegexCheck == button) {
			fragment.updateLayoutVisibility();
		}
		onValueChanged();
	}

	/**
	 * Clicks on views other than the three terminator radios are ignored.
	 */
	public final void onClick(View view) {
			if (R.id.custom_format_terminator_type_fixed == view.getId() ||
				R.id.custom_format_terminator_type_string == view.getId() ||
				R.id.custom_format_terminator_type_binary == view.getId()
				) {
				// Relays layout before validating. The spinner handlers below do the same two
				// steps in the opposite order.
				CustomFormatEditFragment.selectTerminatorRadio(fragment, view.getId());
					fragment.updateLayoutVisibility();
						onValueChanged();
							}
	}

    public final void onItemSelected(AdapterView parent, View view,
		int position, long id) {
		onValueChanged();
		fragment.updateLayoutVisibility();
	}

    public final void onNothingSelected(AdapterView parent) {
		// With nothing selected, the spinner falls back to its first item before revalidating.
		parent.setSelection(0);
		onValueChanged();
		fragment.updateLayoutVisibility();
	}

	public final void onValueChanged() {
		fragment.readFormat();
		// The report comes from the format just read, so the errors shown match the current input.
		ValidationReport r = fragment.format.createErrorReport();

		CustomFormatEditFragment.showValidationErrors(fragment, fragment.format, r);

		// Without a host callback, errors are still shown but no one is told about the change.
		if (null != fragment.hostCallback) {
			fragment.hostCallback.onConfigChanged(fragment.format, r);
		}
	}

	/**
	 * アクティビティの状態を更新させる（値の変更と同じ処理）
	 */
	final void updateToActivity() {
		onValueChanged();
	}

	private CustomFormatEditFragment fragment;
}
