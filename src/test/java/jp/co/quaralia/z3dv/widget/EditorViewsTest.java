/*
 * Exercises the pattern and formula editor views inside a plain activity whose content frame is
 * padded 100 px on the left, so view and window coordinates differ. Views are added through host,
 * which lays them out. tap then converts a view-local x into window coordinates and sends the
 * touch through the decor view. Private fields such as the cursor and scroll offsets are read by
 * reflection. The blink timers are followed by counting live threads with a given name.
 */
package jp.co.quaralia.z3dv.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import jp.co.quaralia.bluetooth.BluetoothDiscoveryService;
import jp.co.quaralia.bluetooth.DeviceEnvironment;
import jp.co.quaralia.bluetooth.DiscoveryBinder;

/**
 * The pattern and formula editors' own views, each placed 100 px in from the screen's left edge as in
 * a landscape or split screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorViewsTest {
	private Activity activity;
	private FrameLayout frame;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		frame = new FrameLayout(activity);
		// The padding shifts every hosted view 100 px right in the window, so tap must add
		// getLocationInWindow to hit the intended x.
		frame.setPadding(100, 0, 0, 0);
		activity.setContentView(frame);
		final Application app = activity.getApplication();
		// The discovery service binder is registered before DeviceEnvironment.init, so any
		// bindService call for that component gets it.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BluetoothDiscoveryService.class),
				new DiscoveryBinder(Robolectric.setupService(BluetoothDiscoveryService.class)));
		DeviceEnvironment.init(activity);
		// Idling the main looper runs whatever the setup posted, before a test starts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private <T extends View> T host(final T view) {
		frame.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 120));
		// Idling here runs the layout pass, so sizes, scroll values and window locations are set
		// when host returns.
		shadowOf(Looper.getMainLooper()).idle();
		return view;
	}

	/** A tap at the view's own x, sent through the window as the screen gives it. */
	private void tap(final View view, final int x) {
		final int[] at = new int[2];
		view.getLocationInWindow(at);
		final long t = SystemClock.uptimeMillis();
		for (final int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			// Down and up share one timestamp and land 10 px below the view's top, inside the 120
			// px height that host gives.
			final MotionEvent e = MotionEvent.obtain(t, t, action, at[0] + x, at[1] + 10, 0);
			activity.getWindow().getDecorView().dispatchTouchEvent(e);
			e.recycle();
		}
	}

	private static int threads(final String name) {
		int n = 0;
		for (final Thread t : Thread.getAllStackTraces().keySet()) {
			// Names must match exactly and ended threads are skipped, so a timer thread that has
			// stopped no longer counts.
			n += name.equals(t.getName()) && t.isAlive() ? 1 : 0;
		}
		return n;
	}

	private static void awaitThreads(final String name, final int count) throws InterruptedException {
		// Polls every 10 ms for at most 200 rounds, about two seconds, then asserts, so a count
		// that never settles fails with the last value seen.
		for (int i = 0; i < 200 && count != threads(name); i++) {
			Thread.sleep(10);
		}
		assertEquals(count, threads(name));
	}

	@Test
	public void binaryPatternViewBeforeLayoutTappedAndLong() {
		final BinaryREView unlaid = new BinaryREView(activity);
		// A view that has never been laid out must still keep and return its text.
		unlaid.setRegex("0d0a");
		assertEquals("0d0a", unlaid.getText());

		final BinaryREView view = host(new BinaryREView(activity));
		view.setRegex("0d0a");
		// The tap lands 4 px right of where the text starts, after padding and scroll, and must
		// put the cursor at index 0.
		tap(view, view.getPaddingLeft() + (Integer) ReflectionHelpers.getField(view, "scrollX") + 4);
		assertEquals(0, (int) (Integer) ReflectionHelpers.getField(view, "cursor"));

		// 1023 bytes, then a two-character atom "[^" from index 1023 on
		final String bytes = new String(new char[1023]).replace("\0", "00") + "\\[^01\\]";
		// 1023 "00" pairs make 2046 characters before the wildcard, and the text must come back
		// unchanged from both the editor and the display.
		view.setRegex(bytes);
		assertEquals(bytes, view.getText());
		final BinaryREDisplay display = host(new BinaryREDisplay(activity));
		display.setRegex(bytes);
		assertEquals(bytes, display.getText());
	}

	@Test
	public void formulaViewTappedAndFull() {
		final FormulaView view = host(new FormulaView(activity));
		final FormulaKey key = new FormulaKey(activity);
		key.attachHost(view);
		// Every key the view asks for is this one key, so performClick below types into the same
		// view.
		view.setKeyFactory(c -> key);
		view.setFormula("##");
		// 1 px past the text start, after padding and scroll, must put the cursor at index 0.
		tap(view, view.getPaddingLeft() + (Integer) ReflectionHelpers.getField(view, "scrollOffset") + 1);
		assertEquals(0, (int) (Integer) ReflectionHelpers.getField(view, "cursorIndex"));

		// a full formula of 1024 keys takes no more
		view.setFormula(new String(new char[1024]).replace('\0', '#'));
		// With 1024 characters already present, the key press must change nothing, and the length
		// stays 1024.
		key.performClick();
		assertEquals(1024, view.getFormula().length());
	}

	@Test
	public void seekBoxOutlineAndMaximum() {
		final ValueSeekBox box = new ValueSeekBox(activity);
		box.layout(0, 0, 60, 48);
		// The second layout must rebuild the outline: the bounds are 39 × 23, one less than the 40
		// × 24 size, not taken from the first 60 × 48.
		box.layout(0, 0, 40, 24);
		final RectF bounds = new RectF();
		((Path) ReflectionHelpers.getField(box, "path")).computeBounds(bounds, true);
		assertEquals(new RectF(0, 0, 39, 23), bounds);

		// screen x 150 with offset 50 is 100; a maximum of 80 moves the marker to 80
		box.setOffset(50);
		box.setValue(150);
		// Both results sit 20 px, half the 40 px width, left of the value. 150 − 50 = 100 gives
		// 80, and clamping to the maximum of 80 gives 60.
		assertEquals(80, box.getLeft());
		box.setMax(80);
		assertEquals(60, box.getLeft());
	}

	@Test
	public void blinkTimersRunOnlyWhileInTheWindow() throws InterruptedException {
		final String pattern = "Z:WIDGET:BinaryREView";
		final String formula = "Z:widget:FormulaView";
		// Baselines are taken first, because threads with these names may already be alive from
		// earlier views.
		final int patterns = threads(pattern);
		final int formulas = threads(formula);
		final View[] views = { host(new BinaryREView(activity)), host(new FormulaView(activity)) };
		awaitThreads(pattern, patterns + 1);
		awaitThreads(formula, formulas + 1);
		// Removing the views detaches them, which must end each timer thread. Re-adding the same
		// instances must start a new one.
		frame.removeAllViews();
		awaitThreads(pattern, patterns);
		awaitThreads(formula, formulas);
		host(views[0]);
		host(views[1]);
		awaitThreads(pattern, patterns + 1);
		awaitThreads(formula, formulas + 1);
		// Detaching again at the end leaves no timer thread from this test running.
		frame.removeAllViews();
	}
}
