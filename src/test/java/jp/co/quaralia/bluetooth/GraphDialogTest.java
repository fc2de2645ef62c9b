package jp.co.quaralia.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.quaralia.z3android.configuration.PlaneInfo_V2;

/** The graph range dialog, opened from the main screen's Range button. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class GraphDialogTest {
	private ActivityController<ZVisualLogger> controller;
	private ZVisualLogger activity;
	private AlertDialog dialog;

	@Before
	public void setUpDevice() {
		final Application app = RuntimeEnvironment.getApplication();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BluetoothDiscoveryService.class),
				new DiscoveryBinder(Robolectric.setupService(BluetoothDiscoveryService.class)));
		start();
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	private void start() {
		controller = Robolectric.buildActivity(ZVisualLogger.class).setup();
		controller.windowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
		activity = controller.get();
	}

	private void open() {
		activity.findViewById(R.id.visualizer_graph_option).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
	}

	/** Types the bounds and the restrict flags and presses OK. */
	private void enter(final String upper, final boolean restrictUpper, final String lower, final boolean restrictLower) {
		((EditText) dialog.findViewById(R.id.graph_dialog_upper)).setText(upper);
		((CheckBox) dialog.findViewById(R.id.graph_dialog_upper_check)).setChecked(restrictUpper);
		((EditText) dialog.findViewById(R.id.graph_dialog_lower)).setText(lower);
		((CheckBox) dialog.findViewById(R.id.graph_dialog_lower_check)).setChecked(restrictLower);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private String error(final int id) {
		final TextView view = (TextView) dialog.findViewById(id);
		return View.VISIBLE == view.getVisibility() ? view.getText().toString() : "";
	}

	private String string(final int id) {
		return activity.getResources().getString(id);
	}

	@Test
	public void rangeIsCheckedSetAndKeptAcrossRestart() {
		open();
		assertEquals("500.0", ((EditText) dialog.findViewById(R.id.graph_dialog_upper)).getText().toString());
		assertEquals("-500.0", ((EditText) dialog.findViewById(R.id.graph_dialog_lower)).getText().toString());

		enter("abc", true, "2e6", false);
		assertEquals(string(R.string.error_input_not_number), error(R.id.graph_dialog_upper_error));
		assertEquals(string(R.string.error_input_too_large), error(R.id.graph_dialog_lower_error));
		enter("0.0001", true, "-5", false);
		assertEquals(string(R.string.error_input_too_small), error(R.id.graph_dialog_upper_error));
		assertEquals("", error(R.id.graph_dialog_lower_error));
		enter("10", true, "20", false);
		assertEquals(string(R.string.error_input_upperlower), error(R.id.graph_dialog_range_error));
		assertTrue(dialog.isShowing());

		enter("120.5", true, "-40", false);
		assertFalse(dialog.isShowing());
		PlaneInfo_V2 info = activity.controller.graphPlane.getPlaneInfo();
		assertEquals("restrict_max:true,restrict_min:false,value_max:120.5,value_min:-40.0,range_idx:7", info.toString());

		controller.pause().stop().destroy();
		start();
		info = activity.controller.graphPlane.getPlaneInfo();
		assertEquals("restrict_max:true,restrict_min:false,value_max:120.5,value_min:-40.0,range_idx:7", info.toString());
		open();
		assertEquals("120.5", ((EditText) dialog.findViewById(R.id.graph_dialog_upper)).getText().toString());
		assertTrue(((CheckBox) dialog.findViewById(R.id.graph_dialog_upper_check)).isChecked());
		assertFalse(((CheckBox) dialog.findViewById(R.id.graph_dialog_lower_check)).isChecked());
	}
}
