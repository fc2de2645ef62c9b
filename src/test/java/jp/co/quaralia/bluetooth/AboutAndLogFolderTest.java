package jp.co.quaralia.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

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
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** About画面(エディション表示)とログフォルダの一覧 */
@RunWith(RobolectricTestRunner.class)
public class AboutAndLogFolderTest {
	@Rule
	public TemporaryFolder logFolder = new TemporaryFolder();

	private Application app;
	private ActivityController<ZVisualLogger> main;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(accelerometer).setName("Accelerometer");
		shadowOf(accelerometer).setMaximumRange(19.6f);
		ReflectionHelpers.setField(accelerometer, "mVendor", "Robolectric");
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BluetoothDiscoveryService.class),
				new DiscoveryBinder(Robolectric.setupService(BluetoothDiscoveryService.class)));
		ReflectionHelpers.setStaticField(CsvLogger.class, "logDirectory", logFolder.getRoot());
		main = Robolectric.buildActivity(ZVisualLogger.class).setup();
		main.windowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		main.pause().stop().destroy();
	}

	/** メニューを選び、アプリが送るインテントで開かれる画面を作る */
	private <T extends android.app.Activity> T open(int menuId, Class<T> screen) {
		shadowOf(main.get()).clickMenuItem(menuId);
		final Intent intent = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(screen.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	@Test
	public void helpShowsFreeEditionWithSubscribeButton() {
		final AboutActivity about = open(R.id.menu_help, AboutActivity.class);
		assertEquals(app.getString(R.string.status_subscribe_standard),
				((TextView) about.findViewById(R.id.text_subscription_status2)).getText().toString());
		final TextView button = (TextView) about.findViewById(R.id.button_action2);
		assertEquals(app.getString(R.string.button_try_subscribe), button.getText().toString());
		assertTrue(button.isEnabled() && View.VISIBLE == button.getVisibility());
		assertEquals(0, DeviceEnvironment.getInstance().getDiscoveryService().getEdition());
		// エディション確認の通知は呼び出し元の文言を表示する
		DeviceEnvironment.showToast(R.string.error_subscription_newer_version);
		assertEquals(app.getString(R.string.error_subscription_newer_version), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void logFolderListsSortedFilesWithDateAndSize() throws Exception {
		// 加速度センサーをログ記録ありで取り込んで止める
		final ExpandableListView sources = (ExpandableListView) main.get().findViewById(R.id.drawer_list);
		sources.getExpandableListAdapter().getChildView(0, 0, false, null, sources).performClick();
		final View bar = main.get().getActionBar().getCustomView();
		((Switch) bar.findViewById(R.id.visualizer_switch_rw)).setChecked(true);
		bar.findViewById(R.id.actionbar_button).performClick();
		bar.findViewById(R.id.actionbar_button).performClick();
		final File csv = logFolder.getRoot().listFiles()[0];
		final File raw = logFolder.newFile("bluetooth_spp_raw_log_20261217_100000_000.bin");
		Files.write(raw.toPath(), new byte[1536]);

		final LogDirectoryViewer viewer = open(R.id.menu_open_directory, LogDirectoryViewer.class);
		viewer.onWindowFocusChanged(true);
		final ListAdapter list = ((ListView) viewer.findViewById(android.R.id.list)).getAdapter();
		assertEquals(2, list.getCount());
		final Map first = (Map) list.getItem(0);
		assertEquals(csv.getName(), first.get("LOG_NAME"));
		assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(csv.lastModified())), first.get("DATE"));
		assertEquals(csv.length() + " bytes", first.get("SIZE"));
		assertEquals(raw.getName(), ((Map) list.getItem(1)).get("LOG_NAME"));
		assertEquals("1.50 KB", ((Map) list.getItem(1)).get("SIZE"));
	}

	@Test
	public void missingOrUnreadableLogFolderShowsErrorAndCloses() throws Exception {
		final File blocked = new File(logFolder.newFile("not_a_folder"), "ZVisualLogger");
		ReflectionHelpers.setStaticField(CsvLogger.class, "logDirectory", blocked);
		final LogDirectoryViewer viewer = Robolectric.buildActivity(LogDirectoryViewer.class).setup().get();
		assertEquals(app.getString(R.string.msg_log_dir_creation_failed) + " : " + blocked.getPath(),
				ShadowToast.getTextOfLatestToast());
		assertTrue(viewer.isFinishing());

		// 一覧を読めないフォルダ (listFilesがnull、以前はNullPointerException)
		final File unreadable = new File(logFolder.getRoot().getPath()) {
			@Override
			public File[] listFiles() {
				return null;
			}
		};
		ReflectionHelpers.setStaticField(CsvLogger.class, "logDirectory", unreadable);
		final LogDirectoryViewer viewer2 = Robolectric.buildActivity(LogDirectoryViewer.class).setup().get();
		assertEquals(app.getString(R.string.msg_log_dir_not_readable) + " : " + unreadable.getPath(),
				ShadowToast.getTextOfLatestToast());
		assertTrue(viewer2.isFinishing());
	}
}
