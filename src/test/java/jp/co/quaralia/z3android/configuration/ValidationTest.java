/*
 * Exercises the format, terminator, plot-plane and GATT configuration checks under Robolectric.
 * Each test builds a configuration object by hand, runs its validation and reads messages from the
 * ValidationReport by category key. Expected messages are string resources read through a real
 * Activity, so setUp must run first: it builds the activity, gives it to DeviceEnvironment and
 * clears ConfigStore. The terminator tests feed UTF-8 bytes into a BinarySource queue and call
 * terminate repeatedly, expecting each record's character count and then -1 once no full record is
 * left.
 */
package jp.co.quaralia.z3android.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Collections;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import jp.co.quaralia.bluetooth.BinarySource;
import jp.co.quaralia.bluetooth.DeviceEnvironment;
import jp.co.quaralia.z3android.R;
import jp.co.quaralia.z3android.Z3GattConfig;
import jp.co.quaralia.z3android.Z3Terminator;

/** 書式・区切り・グラフ表示設定の検査と区切り処理 */
@RunWith(RobolectricTestRunner.class)
public class ValidationTest {
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Initialised with the same activity whose getString the assertions use for the expected
		// messages.
		DeviceEnvironment.init(activity);
		// Clears ConfigStore so that state from an earlier test does not carry into this one.
		ConfigStore.reset();
	}

	@Test
	public void goodFormatHasAnEmptyReportAndBadOneReportsEachCategory() {
		CustomFormat good = new CustomFormat();
		good.getTerminator().set_type(Terminator.TERMINATOR_TYPE_STRING_PATTERN);
		good.getTerminator().set_string_pattern_string("\\r\\n");
		good.set_use_regex(true);
		good.set_pattern_type(1);
		good.set_pattern_string("(.*)\\r\\n");
		good.setStringFieldType(0, CustomFormat.FIELD_NUM_STRING_AS_DECIMAL_FLOAT);
		// The good format sets a terminator string, a regex with one group and a type for field 0,
		// so no category gets a message.
		assertEquals(0, good.createErrorReport().size());

		// 空の区切り文字列と、グループのないバイナリパターン
		CustomFormat bad = new CustomFormat();
		bad.getTerminator().set_type(Terminator.TERMINATOR_TYPE_STRING_PATTERN);
		bad.set_pattern_type(0);
		bad.set_binary_pattern_string("0d0a");
		ValidationReport report = bad.createErrorReport();
		// Three categories report, each with one message: the empty terminator string, the
		// group-less binary regex "0d0a", and the binary interpretation field type.
		assertEquals(3, report.size());
		assertEquals(Collections.singletonList(activity.getString(R.string.Terminator_null_string)),
				report.getMessages("ERROR_CATEGORY_TERMINATE_STRING"));
		// グループのないバイナリパターンは、正規表現エンジンがコンパイルの時点で受け付けない
		assertEquals(Collections.singletonList(activity.getString(R.string.E_Z6METHOD_BINREG_INVALID)),
				report.getMessages("ERROR_CATEGORY_BINARY_RE"));
		assertEquals(Collections.singletonList(activity.getString(R.string.E_CONFIG_FIELD_TYPE)),
				report.getMessages("ERROR_CATEGORY_BINARY_INTERPRETATION"));
	}

	/** バイナリ区切りで文字数を求めると、常に0文字を返して何も消費しなかった */
	@Test
	public void binaryTerminatorCountsCharsAndConsumesTheBytes() throws Exception {
		Terminator t = new Terminator();
		t.set_type(Terminator.TERMINATOR_TYPE_BINARY_PATTERN);
		t.set_binary_pattern_string("0d0a");
		ValidationReport report = new ValidationReport();
		// An empty report here means the pattern "0d0a" was accepted before the queue is attached.
		t.check_validity(report);
		assertEquals(0, report.size());
		BinarySource queue = new BinarySource();
		t.set_queue(queue);
		byte[] first = "\u00e9\r\n".getBytes("UTF-8");
		queue.append(first, 0, first.length);
		assertEquals(3, t.terminate(Terminator.TERMINATE_RETURN_TYPE_NUM_CHARS));
		byte[] second = "ab\r\n".getBytes("UTF-8");
		queue.append(second, 0, second.length);
		// "ab\r\n" is 4 bytes and 4 chars, so the count of 4 shows that the first record was fully
		// consumed.
		assertEquals(4, t.terminate(Terminator.TERMINATE_RETURN_TYPE_NUM_CHARS));
		// The queue is now empty and holds no terminator, so terminate returns -1.
		assertEquals(-1, t.terminate(Terminator.TERMINATE_RETURN_TYPE_NUM_CHARS));
	}

	/**
	 * 旧版の区切り: 文字列パターンは復号した文字を先頭から読まず、二度目は復号できなかった。
	 * バイナリ区切りは文字数をバイト数として消費し、次の記録に残りが混ざった。
	 */
	@Test
	public void oldTerminatorCutsRecordAfterRecord() throws Exception {
		// Both pattern types of the older terminator run the same two records; both pattern
		// strings are set so that whichever type is active has its pattern.
		for (int type : new int[] { Z3Terminator.TERMINATOR_TYPE_STRING_PATTERN, Z3Terminator.TERMINATOR_TYPE_BINARY_PATTERN }) {
			Z3Terminator t = new Z3Terminator();
			t.set_type(type);
			t.set_string_pattern_string("\\r\\n");
			t.set_binary_pattern_string("0d0a");
			t.check_validity(new ValidationReport());
			BinarySource queue = new BinarySource();
			t.set_queue(queue);
			for (String record : new String[] { "\u00e9\r\n", "ab\r\n" }) {
				byte[] bytes = record.getBytes("UTF-8");
				queue.append(bytes, 0, bytes.length);
				assertEquals(record.length(), t.terminate(Z3Terminator.TERMINATE_RETURN_TYPE_NUM_CHARS));
			}
			assertEquals(-1, t.terminate(Z3Terminator.TERMINATE_RETURN_TYPE_NUM_CHARS));
		}
	}

	/** 最小値の範囲検査が最大値を二度見ていて、最小値は検査されなかった */
	@Test
	public void planeLimitsCheckTheMinimumToo() {
		PlaneInfo_V2 plane = new PlaneInfo_V2();
		plane.value_max = 10f;
		// With a maximum of 10, a minimum of -2000000 must make validate throw IllegalPlaneInfo
		// carrying E_PLANE_MIN_VALUE_TOO_BIG.
		plane.value_min = -2000000f;
		try {
			plane.validate();
			fail();
		} catch (IllegalPlaneInfo e) {
			assertEquals(activity.getString(R.string.E_PLANE_MIN_VALUE_TOO_BIG), e.getMessage());
		}
		// -10 with a maximum of 10 must pass; any throw fails the test with its message.
		plane.value_min = -10f;
		try {
			plane.validate();
		} catch (IllegalPlaneInfo e) {
			fail(e.getMessage());
		}
	}

	/** A GATT send button's empty label or data is reported with the row's own kind, binary or string. */
	@Test
	public void gattConstantMessagesNameTheRowsKind() {
		ZGattConfig_V2 gatt = new ZGattConfig_V2(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"),
				UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"));
		ZGattConfig_V2.chara_info_t chara = new ZGattConfig_V2.chara_info_t();
		chara.property = BluetoothGattCharacteristic.PROPERTY_WRITE;
		chara.constant_data = new ConstantValueDefs();
		chara.variable_data = new VariableValueDefs();
		ConstantValueDefs.constant_def_t binary = new ConstantValueDefs.constant_def_t();
		binary.binary = true;
		binary.label = "";
		binary.bin_data = "0d";
		ConstantValueDefs.constant_def_t string = new ConstantValueDefs.constant_def_t();
		string.label = "go";
		string.str_data = "";
		// Row 0 is binary with an empty label, row 1 is a string with empty data; each is reported
		// under its own kind.
		chara.constant_data.getConstantDefs().add(binary);
		chara.constant_data.getConstantDefs().add(string);
		UUID id = UUID.fromString("00002a39-0000-1000-8000-00805f9b34fb");
		gatt.getCharaInfos().put(id, chara);

		ValidationReport report = gatt.createErrorReport();
		// Keys have the form "UUID:<uuid>:<category>:<row index>", so the index ties each message
		// to its row.
		assertEquals(Collections.singletonList(activity.getString(R.string.main_msg_constant_b_label_is_empty)),
				report.getMessages("UUID:" + id + ":ERROR_CATEGORY_SEND_BINARY_LABEL_EMPTY_:0"));
		assertEquals(Collections.singletonList(activity.getString(R.string.main_msg_constant_s_data_is_empty)),
				report.getMessages("UUID:" + id + ":ERROR_CATEGORY_SEND_STRING_DATA_EMPTY_:1"));
	}

	/** 旧版から変換した、固定値のない書き込み項目は、特性の読み込み前の検査で落ちた */
	@Test
	public void convertedWritableEntryWithoutConstantsIsChecked() {
		Z3GattConfig old = Z3GattConfig.getOrCreate(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"),
				UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"));
		// Built reflectively and given only the write property, so the entry carries no constant
		// data.
		Z3GattConfig.chara_info_t writable = ReflectionHelpers.callConstructor(Z3GattConfig.chara_info_t.class);
		ReflectionHelpers.setField(writable, "property", BluetoothGattCharacteristic.PROPERTY_WRITE);
		old.getCharaInfos().put(UUID.fromString("00002a39-0000-1000-8000-00805f9b34fb"), writable);
		// Converting it into ZGattConfig_V2 and validating must report nothing rather than fail.
		assertEquals(0, new ZGattConfig_V2(old).createErrorReport().size());
	}

	/** 絞り込みの後に足した、UUIDでない項目の指摘が失われた */
	@Test
	public void filteredReportKeepsOtherCategoriesAddedLater() {
		UuidValidationReport report = new UuidValidationReport();
		// An empty filter is applied first; a category added after it must still be returned by
		// getMessages.
		report.applyFilter(Collections.emptySet());
		report.addMessage("ERROR_CATEGORY_TERMINATE_STRING", "bad");
		assertEquals(Collections.singletonList("bad"), report.getMessages("ERROR_CATEGORY_TERMINATE_STRING"));
	}
}
