/*
 * Runs the real ZVisualLogger activity against a shadow bonded classic device that offers the
 * serial port UUID. Each test starts an SPP capture from the drawer and feeds bytes through the
 * shadow RFCOMM socket. The RawBinaryView is then checked through its private state. currentRow,
 * columnsPerRow and cellIndex count the cells drawn, while renderThread and bitmap show the
 * renderer's life. source holds the received bytes and the lock the renderer draws under. Work
 * crosses threads, so until polls while idling the main looper.
 */
package jp.co.quaralia.z3dv.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import jp.co.quaralia.bluetooth.BluetoothDiscoveryService;
import jp.co.quaralia.bluetooth.DiscoveryBinder;
import jp.co.quaralia.bluetooth.R;
import jp.co.quaralia.bluetooth.ServiceUuidNames;
import jp.co.quaralia.bluetooth.ZVisualLogger;
import jp.co.quaralia.z3android.configuration.ZSppConfig_V2;

/**
 * The raw byte view: an SPP capture without a slicing format, from the app's
 * start; and the renderer's stop on leaving (VisualizerScreen.shutdown = RawViewController.clear).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class RawBinaryViewTest {
	private BluetoothDevice device;
	private ActivityController<ZVisualLogger> controller;
	private ZVisualLogger activity;

	@Before
	public void setUpDevice() {
		final Application app = RuntimeEnvironment.getApplication();
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// The adapter is enabled and connectable, and its one bonded device carries the serial
		// port UUID; startCapture picks it as the first child of drawer group 1.
		shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
		device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName("Z3 Sensor");
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
		shadowOf(device).setUuids(new ParcelUuid[] { new ParcelUuid(ServiceUuidNames.SERIAL_PORT) });
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BluetoothDiscoveryService.class),
				new DiscoveryBinder(Robolectric.setupService(BluetoothDiscoveryService.class)));
		controller = Robolectric.buildActivity(ZVisualLogger.class).setup();
		controller.windowFocusChanged(true);
		idle();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		// Skipped when a test has already destroyed the activity and cleared the field.
		if (null != activity) {
			controller.pause().stop().destroy();
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void until(final BooleanSupplier condition) throws InterruptedException {
		// Up to 3000 rounds of 10 ms, about 30 seconds. Each round idles the main looper, so
		// posted UI updates can change the condition.
		for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertEquals(true, condition.getAsBoolean());
	}

	private String meter() {
		final List<String> texts = new ArrayList<String>();
		((ValueMeter) activity.findViewById(R.id.visualizer_meter)).onDraw(new Canvas() {
			@Override
			public void drawText(final String text, final float x, final float y, final Paint paint) {
				texts.add(text);
			}
		});
		return texts.toString();
	}

	/**
	 * Picks the SPP device in the drawer and starts its capture. A hidden panel is hidden before
	 * its first layout.
	 */
	private RawBinaryView startCapture(final boolean hidden) throws InterruptedException {
		final ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.drawer_list);
		list.getExpandableListAdapter().getChildView(1, 0, false, null, list).performClick();
		final RawBinaryView raw = (RawBinaryView) activity.findViewById(R.id.raw_binaries);
		if (hidden) {
			// The panel is hidden before idle, so it gets no first layout while the capture
			// starts.
			raw.setVisibility(View.GONE);
		}
		idle();
		final ZSppConfig_V2 config = ReflectionHelpers.getField(activity, "sppConfig");
		// secure is set on the activity's private config before the button is clicked. The tests
		// feed bytes through createRfcommSocketToServiceRecord, the secure RFCOMM call.
		config.secure = true;
		activity.getActionBar().getCustomView().findViewById(R.id.actionbar_button).performClick();
		// raw.source is set once the capture is attached to the view; tests use it only after this
		// point.
		until(() -> null != raw.source);
		return raw;
	}

	/** The cells the renderer has drawn, while the ring has not wrapped. */
	private static long cells(final RawBinaryView raw) {
		// Row times columns, plus the index within the current row: row 0 with index 5 gives 5.
		return (Long) ReflectionHelpers.getField(raw, "currentRow") * (Integer) ReflectionHelpers.getField(raw, "columnsPerRow")
				+ (Integer) ReflectionHelpers.getField(raw, "cellIndex");
	}

	@Test
	public void sppCaptureShowsReceivedBytesAndCountsThem() throws Exception {
		final RawBinaryView raw = startCapture(false);
		assertEquals(View.VISIBLE, raw.getVisibility());
		// The feeder writes into the input stream the capture reads; the assertions below expect
		// one cell per byte.
		shadowOf(device.createRfcommSocketToServiceRecord(ServiceUuidNames.SERIAL_PORT)).getInputStreamFeeder()
				.write(new byte[] { 0x01, 0x7f, (byte) 0x80, (byte) 0xff, 0x20 });
		// The meter must show 5 received bytes, and the renderer must have drawn 5 cells, all
		// still in row 0.
		until(() -> "[5]".equals(meter()));
		until(() -> 5 == (Integer) ReflectionHelpers.getField(raw, "cellIndex"));
		assertEquals(0L, (long) (Long) ReflectionHelpers.getField(raw, "currentRow"));

		// Leaving the screen stops the renderer before its bitmap is released.
		controller.pause().stop().destroy();
		// Clearing activity keeps tearDown from destroying it a second time.
		activity = null;
		// renderThread must already be null by the time destroy returns.
		assertNull(ReflectionHelpers.getField(raw, "renderThread"));
	}

	/** Bytes that arrive before the panel is first laid out are each drawn once. */
	@Test
	public void bytesBeforeTheFirstLayoutAreDrawnOnce() throws Exception {
		final RawBinaryView raw = startCapture(true);
		shadowOf(device.createRfcommSocketToServiceRecord(ServiceUuidNames.SERIAL_PORT)).getInputStreamFeeder()
				.write(new byte[29]);
		// All 29 bytes must be in the source before the panel is shown.
		until(() -> 29 == raw.source.getEnd());

		raw.setVisibility(View.VISIBLE);
		until(() -> 29 <= cells(raw));
		// The extra 200 ms leaves time for any second pass over the early bytes, and the count
		// must still be exactly 29.
		Thread.sleep(200);
		assertEquals(29L, cells(raw));
	}

	/** A width change waits until the renderer, which draws under the source's lock, is done before it recycles the bitmap. */
	@Test
	public void aWidthChangeRecyclesTheBitmapOnlyBetweenDraws() throws Exception {
		final RawBinaryView raw = startCapture(false);
		final Bitmap drawn = raw.bitmap;
		final CountDownLatch drawing = new CountDownLatch(1);
		// Starts true, so the check fails if the thread never records a value.
		final boolean[] recycledWhileDrawing = { true };
		final Thread renderer = new Thread(() -> {
			// Holds the source's lock the way the renderer does while drawing; the latch tells the
			// main thread that the lock is held.
			synchronized (raw.source.lock()) {
				drawing.countDown();
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
				recycledWhileDrawing[0] = drawn.isRecycled();
			}
		});
		renderer.start();
		drawing.await();
		// Narrowing by 40 px changes the width while the lock is held, and the bitmap may be
		// recycled only after the 300 ms hold ends.
		raw.layout(raw.getLeft(), raw.getTop(), raw.getRight() - 40, raw.getBottom());
		renderer.join();
		// The bitmap must not have been recycled while the lock was held, but must be recycled
		// once the lock was released.
		assertFalse(recycledWhileDrawing[0]);
		assertTrue(drawn.isRecycled());
	}
}
