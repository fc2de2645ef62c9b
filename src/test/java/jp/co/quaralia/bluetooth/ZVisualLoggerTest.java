package jp.co.quaralia.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import jp.co.quaralia.z3android.configuration.CustomFormat;
import jp.co.quaralia.z3dv.datasource.DataSourceFactory;
import jp.co.quaralia.z3dv.datasource.SppDataSource;

/** The main screen's jobs, from the app's own start with Robolectric's shadows as the device. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class ZVisualLoggerTest {
	private static final UUID HANDSFREE = UUID.fromString("0000111e-0000-1000-8000-00805f9b34fb");

	@Rule
	public TemporaryFolder logFolder = new TemporaryFolder();

	private Application app;
	private BluetoothAdapter adapter;
	private final HashSet<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();
	private Sensor accelerometer;
	private ActivityController<ZVisualLogger> controller;
	private ZVisualLogger activity;

	@Before
	public void setUpDevice() throws Exception {
		app = RuntimeEnvironment.getApplication();
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
		shadowOf(adapter).setBondedDevices(bonded);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(accelerometer).setName("Accelerometer");
		shadowOf(accelerometer).setMaximumRange(19.6f);
		ReflectionHelpers.setField(accelerometer, "mVendor", "Robolectric");
		ReflectionHelpers.setField(accelerometer, "mVersion", 3);
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BluetoothDiscoveryService.class),
				new DiscoveryBinder(Robolectric.setupService(BluetoothDiscoveryService.class)));
		ReflectionHelpers.setStaticField(CsvLogger.class, "logDirectory", logFolder.getRoot());
	}

	@After
	public void tearDown() {
		if (null != controller) {
			controller.pause().stop().destroy();
		}
	}

	private BluetoothDevice bond(final String address, final String name, final int type, final UUID... uuids) {
		final BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(device).setType(type);
		final ParcelUuid[] parcels = new ParcelUuid[uuids.length];
		for (int i = 0; i < uuids.length; i++) {
			parcels[i] = new ParcelUuid(uuids[i]);
		}
		shadowOf(device).setUuids(parcels);
		bonded.add(device);
		return device;
	}

	private void start() {
		controller = Robolectric.buildActivity(ZVisualLogger.class).setup();
		controller.windowFocusChanged(true);
		idle();
		activity = controller.get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private <T extends View> T bar(final int id) {
		return (T) activity.getActionBar().getCustomView().findViewById(id);
	}

	private String text(final int id) {
		return ((TextView) bar(id)).getText().toString();
	}

	private String string(final int id) {
		return activity.getResources().getString(id);
	}

	/** The options menu as the window prepares it on its next frame. */
	private boolean[] menuEnabled() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		final Menu menu = shadowOf(activity).getOptionsMenu();
		final boolean[] enabled = new boolean[4];
		final int[] ids = { R.id.menu_advanced, R.id.menu_open_directory, R.id.menu_help, R.id.menu_gotosite };
		for (int i = 0; i < ids.length; i++) {
			enabled[i] = menu.findItem(ids[i]).isEnabled();
		}
		return enabled;
	}

	private void assertMenu(final boolean... expected) {
		assertEquals(Arrays.toString(expected), Arrays.toString(menuEnabled()));
	}

	/** The drawer row of a group's child, as the list would show it. */
	private View row(final int group, final int child) {
		final ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.drawer_list);
		return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
	}

	private void broadcastState(final int state) {
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
		idle();
	}

	@Test
	public void startsOnGraphScreenInTheAdaptersState() {
		start();
		assertEquals(string(R.string.select_datasource), text(R.id.visualizer_text_2));
		assertEquals(string(R.string.visualizer_state_stop), text(R.id.visualizer_text_state));
		assertFalse(bar(R.id.actionbar_button).isEnabled());
		assertTrue(bar(R.id.actionbar_button).isShown() && bar(R.id.visualizer_switch_rw).isShown());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.visualizer_panel_graph).getVisibility());
		assertEquals(1, activity.state);
		assertMenu(true, true, true, true);
		assertEquals(R.drawable.logo, shadowOf(DeviceEnvironment.getDrawable(activity.getResources(), R.drawable.logo)).getCreatedFromResId());
		controller.pause().stop().destroy();

		shadowOf(adapter).setEnabled(false);
		shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_NONE);
		start();
		assertEquals(4, activity.state);
		assertMenu(true, true, true, true);

		// Closed before its window ever had focus: the receivers were never registered.
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(ZVisualLogger.class).setup().pause().stop().destroy();
		controller = null;
	}

	@Test
	public void bluetoothStateBroadcastsChangeStateMenuAndSource() {
		final BluetoothDevice device = bond("00:11:22:33:44:55", "Z3 Sensor", BluetoothDevice.DEVICE_TYPE_CLASSIC, ServiceUuidNames.SERIAL_PORT);
		start();
		row(1, 0).performClick();
		idle();
		assertEquals(device, activity.classicDevice);
		assertTrue(activity.dataReceiver instanceof SppDataSource);

		broadcastState(BluetoothAdapter.STATE_TURNING_OFF);
		assertEquals(3, activity.state);
		assertMenu(false, false, true, true);
		broadcastState(BluetoothAdapter.STATE_OFF);
		assertEquals(4, activity.state);
		assertNull(activity.dataReceiver);
		assertFalse(bar(R.id.actionbar_button).isEnabled());
		assertMenu(true, true, true, true);
		broadcastState(BluetoothAdapter.STATE_ON);
		assertEquals(1, activity.state);
		assertTrue(activity.dataReceiver instanceof SppDataSource);
		assertTrue(bar(R.id.actionbar_button).isEnabled());
	}

	@Test
	public void homeIconOpensDrawerWithSensorsAndBondedDevices() {
		bond("00:11:22:33:44:55", "Z3 Sensor", BluetoothDevice.DEVICE_TYPE_CLASSIC, ServiceUuidNames.SERIAL_PORT);
		start();
		final View drawer = activity.findViewById(R.id.drawer_list);
		assertFalse(drawer.isShown());
		assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
		assertTrue(drawer.isShown());
		final ExpandableListAdapter list = ((ExpandableListView) drawer).getExpandableListAdapter();
		assertEquals(2, list.getGroupCount());
		assertEquals(1, list.getChildrenCount(0));
		assertEquals(string(R.string.device_list_category_acceleration),
				((TextView) row(0, 0).findViewById(R.id.child_item_name)).getText().toString());
		assertEquals(1, list.getChildrenCount(1));
		assertEquals("Z3 Sensor", ((TextView) row(1, 0).findViewById(R.id.child_item_name)).getText().toString());
		row(0, 0).performClick();
		assertFalse(drawer.isShown());
	}

	@Test
	public void pickingSensorOrDeviceServiceSelectsIt() {
		final BluetoothDevice device = bond("00:11:22:33:44:01", "Z3 Sensor", BluetoothDevice.DEVICE_TYPE_CLASSIC,
				ServiceUuidNames.SERIAL_PORT, HANDSFREE);
		bond("00:11:22:33:44:02", "Silent", BluetoothDevice.DEVICE_TYPE_CLASSIC);
		start();
		row(0, 0).performClick();
		assertEquals(string(R.string.device_list_category_acceleration), text(R.id.visualizer_text_2));
		assertEquals("Accelerometer", ((TextView) activity.findViewById(R.id.sensor_detail_name)).getText().toString());
		assertEquals("Robolectric", ((TextView) activity.findViewById(R.id.sensor_detail_vendor)).getText().toString());
		assertEquals("3", ((TextView) activity.findViewById(R.id.sensor_detail_version)).getText().toString());
		assertTrue(bar(R.id.actionbar_button).isEnabled());

		row(1, 1).performClick();
		assertEquals(string(R.string.device_list_no_profiles), ShadowToast.getTextOfLatestToast());

		row(1, 0).performClick();
		final AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(chooser.isShowing());
		assertEquals(2, chooser.getListView().getAdapter().getCount());
		assertFalse(chooser.getListView().getAdapter().isEnabled(1));
		shadowOf(chooser).clickOnItem(0);
		idle();
		assertEquals(2, activity.mode);
		assertEquals(device, activity.classicDevice);
		assertEquals(ServiceUuidNames.SERIAL_PORT, activity.classicUuid);
		assertNotNull(activity.sppConfig);
		assertEquals("Z3 Sensor", text(R.id.visualizer_text_device_1));
		assertEquals(activity.sppConfig.getName(), text(R.id.visualizer_text_device_2));
		assertTrue(bar(R.id.actionbar_button).isEnabled());
	}

	@Test
	public void actionButtonStartsAndStopsSensorCaptureWithCsvLog() throws Exception {
		start();
		row(0, 0).performClick();
		((Switch) bar(R.id.visualizer_switch_rw)).setChecked(true);
		bar(R.id.actionbar_button).performClick();
		assertEquals(2, activity.localSensorState);
		assertEquals("RUNNING", text(R.id.visualizer_text_state));
		assertFalse(bar(R.id.visualizer_switch_rw).isClickable());
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 1.5f, 2.5f, 3.5f }).setTimestamp(1L).build());

		bar(R.id.actionbar_button).performClick();
		assertEquals(1, activity.localSensorState);
		assertEquals(string(R.string.visualizer_state_stop), text(R.id.visualizer_text_state));
		final File[] logs = logFolder.getRoot().listFiles();
		assertEquals(1, logs.length);
		assertTrue(logs[0].getName().matches(".*_log_\\d{8}_\\d{6}_\\d{3}\\.csv"));
		assertTrue(new String(Files.readAllBytes(logs[0].toPath()), "UTF-8").trim().endsWith(",1.5,2.5,3.5"));
	}

	private void waitForState(final int textId) throws InterruptedException {
		for (int i = 0; i < 3000 && !string(textId).equals(text(R.id.visualizer_text_state)); i++) {
			Thread.sleep(10);
			idle();
		}
		assertEquals(string(textId), text(R.id.visualizer_text_state));
	}

	@Test
	public void actionButtonStartsAndStopsSppCapture() throws Exception {
		bond("00:11:22:33:44:55", "Z3 Sensor", BluetoothDevice.DEVICE_TYPE_CLASSIC, ServiceUuidNames.SERIAL_PORT);
		start();
		row(1, 0).performClick();
		idle();
		bar(R.id.actionbar_button).performClick();
		waitForState(R.string.visualizer_state_error);
		assertFalse(activity.dataReceiver.isIdle());
		assertMenu(false, false, false, false);
		final BluetoothSocket socket = ReflectionHelpers.getField(ReflectionHelpers.getField(activity.dataReceiver, "connection"), "socket");
		shadowOf(socket).getInputStreamFeeder().write("12.5\r\n".getBytes("US-ASCII"));
		for (int i = 0; i < 3000 && 6 > DataSourceFactory.getInstance(app).getSession().getEnd(); i++) {
			Thread.sleep(10);
		}
		assertEquals(6, DataSourceFactory.getInstance(app).getSession().getEnd());
		bar(R.id.actionbar_button).performClick();
		waitForState(R.string.visualizer_state_stop);
		assertTrue(activity.dataReceiver.isIdle());
		assertMenu(true, true, true, true);
		assertTrue(bar(R.id.actionbar_button).isEnabled());
	}

	@Test
	public void detailAndListTogglesSwitchPanelsAndConfigNameShares() {
		bond("00:11:22:33:44:55", "Z3 Sensor", BluetoothDevice.DEVICE_TYPE_CLASSIC, ServiceUuidNames.SERIAL_PORT);
		start();
		final View detail = activity.findViewById(R.id.visualizer_layout_sensor_info);
		activity.findViewById(R.id.visualizer_button_status).performClick();
		assertEquals(View.VISIBLE, detail.getVisibility());
		activity.findViewById(R.id.visualizer_button_status).performClick();
		assertEquals(View.GONE, detail.getVisibility());

		// An SPP device given a slicing format: raw list with cancel -> graph with the list button -> raw list.
		row(1, 0).performClick();
		idle();
		activity.sppConfig.set_slicing_config(CustomFormat.createCrlfFormat());
		activity.controller.showSppDevice(activity.classicDevice);
		final View cancel = activity.findViewById(R.id.visualizer_button_cancel);
		final View listButton = activity.findViewById(R.id.visualizer_button_list);
		assertTrue(cancel.isShown());
		cancel.performClick();
		assertTrue(listButton.isShown() && activity.findViewById(R.id.visualizer_panel_graph).isShown());
		assertEquals(View.GONE, activity.findViewById(R.id.visualizer_layout_list).getVisibility());
		listButton.performClick();
		assertTrue(cancel.isShown() && activity.findViewById(R.id.visualizer_layout_list).isShown());
		assertEquals(View.GONE, activity.findViewById(R.id.visualizer_panel_graph).getVisibility());

		bar(R.id.visualizer_text_device_2).performClick();
		final Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Z3 Sensor\n[Serial Port]" + string(R.string.state_autograuth), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void menuItemsStartTheirScreens() throws Exception {
		start();
		shadowOf(activity).clickMenuItem(R.id.menu_advanced);
		final org.robolectric.shadows.ShadowActivity.IntentForResult advanced = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(12, advanced.requestCode);
		assertEquals(CustomFormatManager.class.getName(), advanced.intent.getComponent().getClassName());

		shadowOf(activity).clickMenuItem(R.id.menu_open_directory);
		final Intent folder = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, folder.getAction());
		assertEquals(Uri.fromFile(logFolder.getRoot()), folder.getData());
		assertEquals(app.getPackageName(), folder.getPackage());

		shadowOf(activity).clickMenuItem(R.id.menu_help);
		assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		shadowOf(activity).clickMenuItem(R.id.menu_gotosite);
		final Intent site = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals(Uri.parse(string(R.string.url_gotosite)), site.getData());
	}

	/** A finger's tap on a row's view as the open drawer shows it: a touch does not reach a disabled view. */
	private void tap(final int group, final int child, final int id) {
		final ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.drawer_list);
		list.expandGroup(group);
		idle();
		final View view = list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child))
				- list.getFirstVisiblePosition()).findViewById(id);
		final long now = SystemClock.uptimeMillis();
		for (final int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			final MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
		idle();
	}

	/**
	 * An LE-only device that was never searched: a tap on its icon searches its GATT services, and
	 * one is picked as the source after an SPP service of another device. Closing the app then
	 * unregisters both configs' listeners, while the format store is loaded.
	 */
	@Test
	public void neverSearchedLeDeviceIsSearchedByItsIconAndPickedAsGatt() {
		final UUID custom = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
		bond("00:11:22:33:44:55", "Z3 Sensor", BluetoothDevice.DEVICE_TYPE_CLASSIC, ServiceUuidNames.SERIAL_PORT);
		final BluetoothDevice device = bond("00:11:22:33:44:66", "Tag", BluetoothDevice.DEVICE_TYPE_LE);
		start();
		row(1, 0).performClick();
		idle();
		assertEquals(2, activity.mode);

		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals(string(R.string.device_status_flag_not_discovered),
				((TextView) row(1, 1).findViewById(R.id.secondary_status)).getText().toString());
		tap(1, 1, R.id.icon);
		final BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
		shadowOf(gatt).addDiscoverableService(new BluetoothGattService(custom, BluetoothGattService.SERVICE_TYPE_PRIMARY));
		shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		idle();
		assertEquals(custom.toString(), ((TextView) row(1, 1).findViewById(R.id.secondary_status)).getText().toString());

		row(1, 1).performClick();
		idle();
		assertEquals(3, activity.mode);
		assertEquals(device, activity.gattDevice);
		assertEquals(custom, activity.gattUuid);
		// Shown, the GATT panel is as tall as its rows (none yet), not half the screen.
		activity.findViewById(R.id.visualizer_button_status).performClick();
		idle();
		assertTrue(activity.findViewById(R.id.gatt_controller).isShown());
		assertEquals(0, activity.findViewById(R.id.gatt_controller).getHeight());
		controller.pause().stop().destroy();
		controller = null;
	}
}
