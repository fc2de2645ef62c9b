/*
 * Runs the action bar of the custom-format editing screen and turns picker callbacks into changes
 * to the builder's format, mode and intent extras. The constructor installs the custom view,
 * creates a picker that calls back into this controller, and registers with the discovery service
 * so that later refresh calls re-pad the fragment. onConfigChanged acts on builder.mode: mode 0
 * saves the config and copies it into the format, mode 2 updates the picker's stored format, mode
 * 1 changes nothing, and any other mode throws. Save, delete and cancel keep the intent's
 * "EXTRA_EDITING_CONFIG" in step with builder.format.
 */
package jp.co.quaralia.bluetooth;

import android.app.ActionBar;
import jp.co.quaralia.z3dv.util.AppHelper;
import android.view.View;
import android.widget.TextView;

import jp.co.quaralia.z3android.configuration.CustomFormat;
import jp.co.quaralia.z3android.configuration.ValidationReport;
import jp.co.quaralia.z3android.configuration.ZConfig;
import jp.co.quaralia.z3dv.widget.ConfigActionListener;
import jp.co.quaralia.z3dv.widget.ConfigListener;
import jp.co.quaralia.z3dv.widget.CustomFormatPicker;

final class CustomFormatBuilderController
		implements Refreshable, ConfigListener, ConfigActionListener {
	private CustomFormatBuilderController(CustomFormatBuilder parent) {
		builder = parent;
		customView = null;
		picker = null;
		nameText = null;
		valueText = null;

		ActionBar actionBar = parent.getActionBar();
			actionBar.setIcon(R.drawable.ic_custom_formats);
		// setCustomView must run before getCustomView and the findViewById lookups, or there is no
		// view to search.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM |
			ActionBar.DISPLAY_SHOW_HOME);

		actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setCustomView(R.layout.custom_format);
				customView = actionBar.getCustomView();

					picker = new CustomFormatPicker(parent, this, false);
						nameText = (TextView) customView.findViewById(R.id.config_name);
							valueText = (TextView)customView.findViewById(R.id.config_value);

		// Requires the discovery service to exist already. After registration it can call refresh
		// on this controller.
		DeviceEnvironment.getInstance().getDiscoveryService().addRefreshable(this);
		refreshViews();
	}

	/**
	 * Ignores the byte and delegates to the private constructor.
	 */
	CustomFormatBuilderController(CustomFormatBuilder parent, byte unused) {
		this(parent);
	}

	private void refreshViews() {
		// Measures the status bar first, then re-pads the fragment and requests a new layout pass.
		AppHelper.measureStatusBarHeight(builder);
			builder.fragment.adjustPadding();
		builder.fragment.getView().requestLayout();
	}

	public final void refresh() {
		refreshViews();
	}

	/**
	 * Always throws. This screen treats a selection callback as a bug.
	 */
	public final void onConfigSelected(ZConfig config, int phase) {
		throw new ApplicationBug("\u3053\u306e\u30aa\u30da\u30ec\u30fc\u30b7\u30e7\u30f3\u306f\u3053\u3053\u3067\u306f\u4f7f\u308f\u308c\u306a\u3044\u306f\u305a");
	}

	public final void onConfigChanged(ZConfig config, ValidationReport r) {
		switch (builder.mode) {
		case 0:
			picker.saveConfig(config);
			builder.format.copy_config(config);
			break;

		case 1:
			break;

		case 2:
			picker.updateConfig(builder.format, config);
			break;

		default:
			throw new ApplicationBug("\u8a2d\u5b9a\u30bf\u30a4\u30d7\u304c\u4e0d\u6b63");
		}

		// Runs after the config is stored. It shows the value line and styles it for the current
		// mode and validation report.
		valueText.setVisibility(View.VISIBLE);
			picker.applyStyleForType(builder.mode, valueText, r);
	}

	public final void onEditCancelled() {
			// Drops the edited format and removes its extra from the intent before the screen
			// closes.
			builder.format = null;
				builder.intent.removeExtra("EXTRA_EDITING_CONFIG");
					builder.finish();
	}

	public final void onConfigSaved(ZConfig config) {
			// Only the name is copied from the saved config; every other field stays as it is in
			// builder.format.
			builder.format.set_name(config.getName());
				builder.controller.nameText.setText(builder.format.getName());
					builder.intent.putExtra("EXTRA_EDITING_CONFIG",
						builder.format);
	}

	public final void onConfigDeleted(ZConfig config) {
			// The config from the picker becomes the format being edited. Mode switches to 2, and
			// both extras are rewritten to match.
			builder.format = (CustomFormat) config;
		builder.setMode(2);
			builder.intent.putExtra("EXTRA_EDITING_CONFIG",
				builder.format);
					builder.intent.putExtra("EXTRA_CONFIG_TYPE",
						builder.mode);
							// Listeners are turned off while the fragment pushes its state and
							// turned back on before the editable state for mode 2 is applied.
							builder.fragment.setListenersEnabled(false);
								builder.fragment.updateToActivity();
									builder.fragment.setListenersEnabled(true);
										builder.fragment.setEditableState(builder.mode);
											builder.controller.nameText.setText(builder.format.getName());
	}

	public final void onDismissed() {
		/* 何もしない */
	}

	private CustomFormatBuilder builder;
	CustomFormatPicker picker;
	TextView nameText;

	private View customView;

	private TextView valueText;
}
