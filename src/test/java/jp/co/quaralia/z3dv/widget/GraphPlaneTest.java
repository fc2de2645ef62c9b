/*
 * Drives the live graph through the real ZVisualLogger activity, with a shadow accelerometer, a
 * bound discovery service and CSV logs sent to a temporary folder. Tests pick the sensor in the
 * drawer, start it from the action bar and feed sensor events. They then inspect the GraphPlane
 * and its GraphTouchHandler callback: the point buffer, spans, play state, touch lock and drawing.
 * Drawing is checked either by rendering into a bitmap and counting palette colours, or by passing
 * views a Canvas that records drawText and drawLine calls. Play runs on other threads, so tests
 * poll with short sleeps before asserting.
 */
package jp.co.quaralia.z3dv.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import jp.co.quaralia.bluetooth.BluetoothDiscoveryService;
import jp.co.quaralia.bluetooth.CsvLogger;
import jp.co.quaralia.bluetooth.DiscoveryBinder;
import jp.co.quaralia.bluetooth.R;
import jp.co.quaralia.bluetooth.SensorReading;
import jp.co.quaralia.bluetooth.ZVisualLogger;

/** The live graph, from the app's start with an accelerometer capture. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class GraphPlaneTest {
	/**
	 * Each test gets a new empty folder, which setUp installs as CsvLogger's log directory.
	 */
	@Rule
	public TemporaryFolder logFolder = new TemporaryFolder();

	private Sensor accelerometer;
	private SensorManager sensorManager;
	private ActivityController<ZVisualLogger> controller;
	private ZVisualLogger activity;
	private GraphPlane plane;
	private GraphTouchHandler handler;

	@Before
	public void setUpDevice() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// The name, range and vendor are filled in before the sensor is added to the manager; the
		// vendor is written straight into its field by reflection.
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(accelerometer).setName("Accelerometer");
		shadowOf(accelerometer).setMaximumRange(19.6f);
		ReflectionHelpers.setField(accelerometer, "mVendor", "Robolectric");
		sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensorManager).addSensor(accelerometer);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BluetoothDiscoveryService.class),
				new DiscoveryBinder(Robolectric.setupService(BluetoothDiscoveryService.class)));
		ReflectionHelpers.setStaticField(CsvLogger.class, "logDirectory", logFolder.getRoot());

		// setup runs the activity through create and resume. Window focus and an idle then let
		// posted work finish before the plane and its callback are looked up.
		controller = Robolectric.buildActivity(ZVisualLogger.class).setup();
		controller.windowFocusChanged(true);
		idle();
		activity = controller.get();
		plane = (GraphPlane) activity.findViewById(R.id.visualizer_plane);
		// handler is the plane's callback field, and tests read its pointBuffer, playing flag and
		// touchLock directly.
		handler = ReflectionHelpers.getField(plane, "callback");
	}

	@After
	public void tearDown() {
		// Takes the activity through pause, stop and destroy after every test.
		controller.pause().stop().destroy();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks the accelerometer in the drawer and starts it with the action bar button. */
	private void startCapture() {
		final ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.drawer_list);
		// getChildView is called with a null convertView to build a clickable row directly,
		// without scrolling the list.
		list.getExpandableListAdapter().getChildView(0, 0, false, null, list).performClick();
		activity.getActionBar().getCustomView().findViewById(R.id.actionbar_button).performClick();
		idle();
	}

	/** One accelerometer event, some milliseconds after the previous one. */
	private void feed(final float x, final float y, final float z) throws InterruptedException {
		// The 40 ms pause keeps successive timestamps apart, so each sample lands at a distinct
		// time on the plane.
		Thread.sleep(40);
		shadowOf(sensorManager).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { x, y, z })
						.setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
	}

	/** The texts a view draws, in order. */
	private static List<String> texts(final View view) {
		final List<String> texts = new ArrayList<String>();
		final Canvas recorder = new Canvas() {
			@Override
			public void drawText(final String text, final float x, final float y, final Paint paint) {
				texts.add(text);
			}
		};
		// The branch chooses which onDraw to call. Any view that is neither the status view nor
		// the info view is cast to ValueMeter, and a view of any other type throws
		// ClassCastException.
		if (view instanceof GraphStatusView) {
			((GraphStatusView) view).onDraw(recorder);
		} else if (view instanceof GraphPlaneInfoView) {
			((GraphPlaneInfoView) view).onDraw(recorder);
		} else {
			((ValueMeter) view).onDraw(recorder);
		}
		return texts;
	}

	private void touch(final int action, final int x, final int y) {
		final long now = SystemClock.uptimeMillis();
		final MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		plane.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Top of the slider handle at its start column (x = 80). */
	private int handleTop() {
		// Scans upward from the bottom row at x = 80 to the first point the plane reports as
		// contained. It then keeps climbing while the point above is also contained, so the result
		// is the top of the lowest contained run.
		int y = plane.getHeight() - 1;
		while (!plane.containsPoint(80, y)) {
			y--;
		}
		while (plane.containsPoint(80, y - 1)) {
			y--;
		}
		return y;
	}

	private static int count(final int[] pixels, final int color) {
		int found = 0;
		for (final int p : pixels) {
			// A pixel matches when each of red, green and blue is within 6 of the colour's value;
			// alpha is not compared.
			if (6 >= Math.abs(Color.red(p) - Color.red(color)) && 6 >= Math.abs(Color.green(p) - Color.green(color))
					&& 6 >= Math.abs(Color.blue(p) - Color.blue(color))) {
				found++;
			}
		}
		return found;
	}

	/** Job 1, and B3: the three channels of the capture reach the plane's buffer and are drawn as three lines. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void runningCaptureDrawsOneLinePerChannel() throws Exception {
		startCapture();
		final float[][] fed = { { 12, 0, -12 }, { 8, 3, -8 }, { 12, -3, -12 }, { 8, 3, -8 }, { 12, -3, -12 } };
		for (final float[] v : fed) {
			feed(v[0], v[1], v[2]);
		}

		assertEquals(3, plane.channelCount);
		// There is one overlay entry per sample fed, so 5 here.
		assertEquals(fed.length, plane.getPlaneOverlay().size());
		for (int i = 0; i < fed.length; i++) {
			// Values must arrive unchanged: the zero delta demands exact floats.
			final SensorReading r = handler.pointBuffer.get(i);
			assertEquals(fed[i][0], r.values[0], 0f);
			assertEquals(fed[i][1], r.values[1], 0f);
			assertEquals(fed[i][2], r.values[2], 0f);
		}

		// Play brings the newest sample into view if the capture started after the span's end.
		final View play = activity.findViewById(R.id.visualizer_graph_grid_check);
		play.performClick();
		final long newest = handler.pointBuffer.latest().timestamp.getTimeInMillis();
		// Waits at most 1000 × 20 ms until the newest sample's x is no longer right of the anchor;
		// the second click then stops play.
		for (int i = 0; i < 1000 && plane.timeToX(newest) > anchorX(); i++) {
			Thread.sleep(20);
		}
		play.performClick();
		for (int i = 0; i < 1000 && handler.playing; i++) {
			Thread.sleep(20);
		}

		// What the render thread puts on the surface.
		final Bitmap screen = Bitmap.createBitmap(plane.getWidth(), plane.getHeight(), Bitmap.Config.ARGB_8888);
		plane.drawPlane(new Canvas(screen));
		// Only rows above the slider handle are read, so the handle's own colours do not count
		// toward any channel.
		final int[] pixels = new int[screen.getWidth() * handleTop()];
		screen.getPixels(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), handleTop());
		for (int c = 0; c < 3; c++) {
			// More than 10 pixels in each of the first three palette colours shows one drawn line
			// per channel, and none in the fourth shows there is no extra channel.
			assertTrue("channel " + c, 10 < count(pixels, GraphTouchHandler.PALETTE[c]));
		}
		assertEquals(0, count(pixels, GraphTouchHandler.PALETTE[3]));
	}

	/** Job 2: T-/T+ change the time span and the M: label, V+/V- the value span; vMax/vMin are shown. */
	@Test
	public void zoomButtonsChangeSpansAndPlaneInfo() {
		final View info = activity.findViewById(R.id.graph_plane_info);
		// texts(info) lists the span label and the value limits in draw order.
		assertEquals("[M:1sec, vMax:500, vMin:-500]", texts(info).toString());
		final long t0 = plane.getHandleTime();
		// second is the pixel width of one second at the starting span, and it is the reference
		// for the later ratios.
		final int second = plane.timeToX(t0 + 1000) - plane.timeToX(t0);

		activity.findViewById(R.id.visualizer_graph_zoom1).performClick();
		assertEquals("[M:5sec, vMax:500, vMin:-500]", texts(info).toString());
		// After T+, the label reads 5sec and a second is about a third of its former width, within
		// 1 px.
		assertEquals(second / 3.0, plane.timeToX(t0 + 1000) - plane.timeToX(t0), 1.0);
		activity.findViewById(R.id.visualizer_graph_zoom0).performClick();
		activity.findViewById(R.id.visualizer_graph_zoom0).performClick();
		activity.findViewById(R.id.visualizer_graph_zoom0).performClick();
		assertEquals("[M:200msec, vMax:500, vMin:-500]", texts(info).toString());
		// Three T− presses from 5sec reach 200msec, where a second is about five times its
		// starting width, within 3 px.
		assertEquals(second * 5.0, plane.timeToX(t0 + 1000) - plane.timeToX(t0), 3.0);

		final int hundred = plane.valueToY(0) - plane.valueToY(100);
		activity.findViewById(R.id.visualizer_graph_zoom2).performClick();
		// V+ stretches 100 units by 1.3. Two V− presses then leave them at 1/1.3 of the start,
		// each result within 1.5 px.
		assertEquals(hundred * 1.3, plane.valueToY(0) - plane.valueToY(100), 1.5);
		activity.findViewById(R.id.visualizer_graph_zoom3).performClick();
		activity.findViewById(R.id.visualizer_graph_zoom3).performClick();
		assertEquals(hundred / 1.3, plane.valueToY(0) - plane.valueToY(100), 1.5);
	}

	private int anchorX() {
		// Reads the plane's private anchorX, the x that awaitFollowing compares with the newest
		// sample's x.
		return ReflectionHelpers.getField(plane, "anchorX");
	}

	private void awaitFollowing(final SensorReading newest) throws InterruptedException {
		final long time = newest.timestamp.getTimeInMillis();
		// Polls up to 1000 × 20 ms for the newest sample to sit exactly at anchorX, then asserts
		// that equality.
		for (int i = 0; i < 1000 && anchorX() != plane.timeToX(time); i++) {
			Thread.sleep(20);
		}
		assertEquals(anchorX(), plane.timeToX(time));
	}

	/**
	 * Job 3, and B6: play follows the newest data, and again after a stop; the handle shows the
	 * sample under it in the status view.
	 */
	@Test
	public void playFollowsNewestDataAndHandleShowsSample() throws Exception {
		startCapture();
		// A 200 ms span: the samples lie right of the view until play follows the newest one.
		for (int i = 0; i < 5; i++) {
			activity.findViewById(R.id.visualizer_graph_zoom0).performClick();
		}
		Thread.sleep(250);
		feed(1.5f, -2.5f, 9.8f);
		feed(2.5f, -3.5f, 8.75f);
		feed(4.5f, -0.5f, 7.25f);
		final View play = activity.findViewById(R.id.visualizer_graph_grid_check);
		play.performClick();
		awaitFollowing(handler.pointBuffer.latest());
		play.performClick();
		for (int i = 0; i < 1000 && handler.playing; i++) {
			Thread.sleep(20);
		}
		assertFalse(handler.playing);

		final SensorReading third = handler.pointBuffer.get(2);
		// The touch goes 2 px below the handle's top, inside it, at its start column x = 80.
		final int y = handleTop() + 2;
		touch(MotionEvent.ACTION_DOWN, 80, y);
		// dx is measured after ACTION_DOWN, from the handle's current x to the third sample's x,
		// so the drag ends with the handle over that sample.
		final int dx = plane.timeToX(third.timestamp.getTimeInMillis()) - plane.getHandleX();
		touch(MotionEvent.ACTION_MOVE, 80 + dx, y);
		touch(MotionEvent.ACTION_UP, 80 + dx, y);
		final String cursor = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(new Date(plane.getHandleTime()));
		// The status view draws its three headings, then the handle time, the sample time, and the
		// values with one decimal: 7.25 appears as 7.3.
		assertEquals("[CURSOR, DATE, VALUE, " + cursor + ", " + third.formatTimestamp() + ", 4.5, -0.5, 7.3]",
				texts(activity.findViewById(R.id.visualizer_layout_status)).toString());

		// After a 300 ms pause another sample arrives, and play must catch up with it again after
		// the earlier stop.
		Thread.sleep(300);
		feed(3, 3, 3);
		play.performClick();
		awaitFollowing(handler.pointBuffer.latest());
		play.performClick();
	}

	/** A gesture the system cancels, on the handle or while dragging, ends as if lifted: the next touch starts afresh. */
	@Test
	public void cancelledTouchesLeaveThePlaneReadyForTheNextOne() {
		final int y = handleTop() + 2;
		touch(MotionEvent.ACTION_DOWN, 80, y);
		// The first gesture is a down on the handle, cancelled at once. The second is a drag on
		// the plane at y = 100, cancelled mid-move.
		touch(MotionEvent.ACTION_CANCEL, 80, y);
		touch(MotionEvent.ACTION_DOWN, 200, 100);
		touch(MotionEvent.ACTION_MOVE, 220, 100);
		touch(MotionEvent.ACTION_CANCEL, 220, 100);
		touch(MotionEvent.ACTION_DOWN, 80, y);
		touch(MotionEvent.ACTION_UP, 80, y);
		// After both cancels and a plain down/up pair, touchLock must not be held.
		assertFalse(((ReentrantLock) handler.touchLock).isLocked());
	}

	/** At the 30 min span (10 min lattice, 2.5 min sublattice) every fourth vertical grid line is the emphasised one. */
	@Test
	public void timeGridEmphasisesEveryLatticeLine() {
		// The paints are read by name: minorGridPaint is treated as the emphasised lattice line
		// and gridPaint as the plain one.
		final Paint lattice = ReflectionHelpers.getField(plane, "minorGridPaint");
		final Paint sublattice = ReflectionHelpers.getField(plane, "gridPaint");
		final StringBuilder lines = new StringBuilder();
		// The replacement plotCanvas records only vertical lines (x0 == x1) drawn in the two grid
		// paints, as L or ., in draw order.
		ReflectionHelpers.setField(plane, "plotCanvas", new Canvas() {
			@Override
			public void drawLine(final float x0, final float y0, final float x1, final float y1, final Paint paint) {
				if (x0 == x1 && (lattice == paint || sublattice == paint)) {
					lines.append(lattice == paint ? 'L' : '.');
				}
			}
		});
		for (int i = 0; i < 5; i++) {
			// The builder is cleared before each click, so only lines drawn after the fifth T+
			// remain.
			lines.setLength(0);
			activity.findViewById(R.id.visualizer_graph_zoom1).performClick();
		}
		assertEquals("[M:10min, vMax:500, vMin:-500]", texts(activity.findViewById(R.id.graph_plane_info)).toString());
		// Both directions from the origin: three plain lines, then an emphasised one.
		assertTrue(lines.toString(), lines.toString().contains("...L...L...L") && !lines.toString().contains("L.L"));
	}
}
