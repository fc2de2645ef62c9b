/*
 * Runs the custom-format manager's action bar. A spinner backed by a CustomFormatPicker lists the
 * formats, and a summary line shows the selected one's validation. Picker callbacks keep the
 * spinner's position, its displayed name and manager.selectedFormat consistent. The controller
 * registers with the discovery service so refresh can re-pad the fragment. onConfigChanged acts on
 * the selected item's type: type 0 saves, type 2 updates the selected format, types 1 and 3 do
 * nothing, and any other type throws.
 */
package jp.co.quaralia.bluetooth;

import android.app.ActionBar;
import jp.co.quaralia.z3dv.util.AppHelper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import jp.co.quaralia.z3android.configuration.CustomFormat;
import jp.co.quaralia.z3android.configuration.ValidationReport;
import jp.co.quaralia.z3android.configuration.ZConfig;
import jp.co.quaralia.z3dv.widget.ConfigActionListener;
import jp.co.quaralia.z3dv.widget.ConfigListener;
import jp.co.quaralia.z3dv.widget.CustomFormatPicker;

final class CustomFormatManagerController
		implements AdapterView.OnItemSelectedListener, Refreshable, ConfigListener,
				ConfigActionListener {
	/**
	 * Unlike the builder's controller, this constructor expects the action bar to have its custom
	 * view already set.
	 */
	private CustomFormatManagerController(CustomFormatManager parent) {
		manager = parent;
		customView = null;
		spinner = null;
		adapter = null;
		summaryText = null;

		ActionBar actionBar = parent.getActionBar();
		customView = actionBar.getCustomView();
		spinner = (Spinner) customView.findViewById(R.id.config_spinner);
		// The picker is wired to this controller and to the spinner before it becomes the
		// spinner's adapter.
		adapter = new CustomFormatPicker(parent, this, true);
			adapter.setItemSelectedListener(this);
				adapter.onAdapterSelected(spinner);
					spinner.setAdapter(adapter);
						spinner.setOnItemSelectedListener(this);

		summaryText = (TextView) customView.findViewById(R.id.config_summary);
		DeviceEnvironment.getInstance().getDiscoveryService().addRefreshable(this);
		refreshViews();
	}

	CustomFormatManagerController(CustomFormatManager parent, byte unused) {
		this(parent);
	}

	private void refreshViews() {
		AppHelper.measureStatusBarHeight(manager);
			manager.fragment.adjustPadding();
		manager.fragment.getView().requestLayout();
	}

	public final void refresh() {
		refreshViews();
	}

	/**
	 * Points manager.selectedFormat at the deleted callback's config, moves the spinner there,
	 * writes the name straight into the selected view, and refreshes the summary.
	 */
	public final void onConfigDeleted(ZConfig config) {
		manager.selectedFormat = (CustomFormat) config;

		spinner.setSelection(adapter.indexOfConfig(config));
		((TextView) spinner.getSelectedView()).setText(config.getName());

		CustomFormatManager.refreshSummary(manager);
	}

	public final void onConfigSelected(ZConfig config, int phase) {
		throw new ApplicationBug("\u3053\u306e\u30aa\u30da\u30ec\u30fc\u30b7\u30e7\u30f3\u306f\u767a\u751f\u3057\u3066\u306f\u3044\u3051\u306a\u3044");
	}

	public final void onConfigChanged(ZConfig config, ValidationReport r) {
		int position = spinner.getSelectedItemPosition();

		// A position of -1 means the spinner has no selection, so there is nothing to style or
		// store.
		if (-1 == position) {
			return;
		}

		int editingType = adapter.getItemType(position);

		summaryText.setVisibility(View.VISIBLE);
			adapter.applyStyleForType(editingType, summaryText, r);

		switch (editingType) {
		case 0:
			adapter.saveConfig(config);
			break;

		case 2:
			// Type 2 updates the spinner's current item, not manager.selectedFormat.
			CustomFormat format = (CustomFormat) manager.controller.spinner.getSelectedItem();
			adapter.updateConfig(format, config);
			break;

		case 1:
			break;

		case 3:
			break;

		default:
			throw new ApplicationBug("\u8a2d\u5b9a\u30bf\u30a4\u30d7\u304c\u4e0d\u6b63");
		}
	}

	public final void onConfigSaved(ZConfig config) {
		((TextView) spinner.getSelectedView()).setText(config.getName());
	}

	/**
	 * Cancelling falls back to the first entry and shows its name.
	 */
	public final void onEditCancelled() {
		spinner.setSelection(0);
		((TextView) spinner.getSelectedView()).setText(adapter.getConfig(0).getName());
		CustomFormatManager.refreshSummary(manager);
	}

	public final void onDismissed() {
		// Restores the spinner to manager.selectedFormat, which must be set by this point because
		// its name is read next.
		spinner.setSelection(adapter.indexOfConfig(manager.selectedFormat));
		((TextView) spinner.getSelectedView()).setText(manager.selectedFormat.getName());
		CustomFormatManager.refreshSummary(manager);
	}

	public final void onNothingSelected(AdapterView parent) {
		/* 何もしない */
	}

	public final void onItemSelected(AdapterView parent, View view,
			int position, long id) {
		// Any selection change only refreshes the summary; the selected format is not changed
		// here.
		CustomFormatManager.refreshSummary(manager);
	}

	private CustomFormatManager manager;

	Spinner spinner;
	private View customView;
	CustomFormatPicker adapter;
	private TextView summaryText;
}
