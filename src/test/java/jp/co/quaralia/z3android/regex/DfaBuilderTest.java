/*
 * Compiles binary regular expressions written as hex byte pairs and checks three uses. slice cuts
 * one frame into capture groups through a RegexMatcher. scan feeds a byte stream into an REDFA
 * until a match ends. The last test rejects malformed patterns with exact messages. slice and scan
 * repeat the production call order step by step, so a change to that order should be mirrored in
 * them.
 */
package jp.co.quaralia.z3android.regex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Activity;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.quaralia.bluetooth.DeviceEnvironment;

/** バイナリ正規表現のコンパイル、フレームの切り出し、終端DFA */
@RunWith(RobolectricTestRunner.class)
public class DfaBuilderTest {

	@Before
	public void setUp() {
		DeviceEnvironment.init(Robolectric.buildActivity(Activity.class).setup().get());
	}

	/** PatternSpec/FieldReaderと同じ手順でフレームを照合し、グループごとの(開始,終了)を返す */
	private static int[][] slice(String re, byte[] frame) throws RENotAcceptable {
		RegexMatcher matcher = DfaBuilder.compile(re).toMatcher();
		ByteBuffer buffer = ByteBuffer.wrap(frame);
		// restart takes the buffer's position, 0 here, so slot offsets are indices into frame with
		// exclusive ends: {1, 3} covers bytes 1 and 2.
		matcher.restart(buffer.position());
		Collection paths = matcher.match(buffer);
		// Exactly one surviving path is required, so a pattern that leaves several paths fails
		// here.
		assertEquals(1, paths.size());
		MatchPath path = (MatchPath) paths.iterator().next();
		int[][] groups = new int[matcher.getGroupCount()][];
		for (int i = 0; groups.length > i; i++) {
			groups[i] = new int[] { path.slots[i].start, path.slots[i].end };
		}
		return groups;
	}

	/** Terminatorと同じ走査で、最初にマッチが終わるバイトでの{開始, 入力済みバイト数}を返す */
	private static int[] scan(String re, int... data) throws RENotAcceptable {
		REDFA dfa = DfaBuilder.compile(re).toDfa();
		dfa.reset();
		for (int b : data) {
			// A start path is added before every byte, so a match may begin at any offset. A
			// getMatchStart of Integer.MAX_VALUE means no start was recorded, so that case is not
			// reported.
			dfa.addStartPath();
			if (dfa.consume((byte) b) && Integer.MAX_VALUE > dfa.getMatchStart()) {
				return new int[] { dfa.getMatchStart(), dfa.getStepCount() };
			}
		}
		return null;
	}

	@Test
	public void compiledPatternSlicesFrameIntoGroups() throws Exception {
		assertArrayEquals(new int[][] { { 1, 3 }, { 3, 5 } },
				slice("02\\(..\\)\\(..\\)03", new byte[] { 2, 0x0a, 0x0b, 0x0c, 0x0d, 3 }));
		// In 12,345\r\n the digit runs are 0..2 and 3..6, and the comma at index 2 lies outside
		// both groups.
		assertArrayEquals(new int[][] { { 0, 2 }, { 3, 6 } },
				slice("\\(\\[30-39\\]*\\)2c\\(\\[30-39\\]*\\)0d0a", "12,345\r\n".getBytes(StandardCharsets.US_ASCII)));
		// 繰り返しの中のグループは最初の繰り返しの2バイトを取り出す
		assertArrayEquals(new int[][] { { 1, 3 } }, slice("02\\(..\\)*03", new byte[] { 2, 0x0a, 0x0b, 0x0c, 0x0d, 3 }));
	}

	@Test
	public void terminatorDfaFindsEndOfFrame() throws Exception {
		// 0d0a starts at index 2 and completes as the fourth byte is consumed, giving {2, 4}; the
		// trailing 0x43 is never read.
		assertArrayEquals(new int[] { 2, 4 }, scan("0d0a", 0x41, 0x42, 0x0d, 0x0a, 0x43));
		// 別の状態のパスと統合されずに残ること
		assertArrayEquals(new int[] { 1, 4 }, scan("0d0d0a", 0x0d, 0x0d, 0x0d, 0x0a));
		assertNotNull(scan("..\\[0101\\]", 2, 3, 3, 3, 3, 1));
	}

	@Test
	public void malformedPatternsAreRejectedWithMessage() {
		String[][] cases = { { "0A", "正規表現の形式が不正" }, { "\\[\\]", "ワイルドカードの中身が空" },
				{ "*01", "クリーネ閉包のオペランドが不正" }, { "01", "カッコで取り出す箇所を指定してください" } };
		// Each case must throw with exactly its listed message. The pattern 01 has no capture
		// group and is still expected to be rejected by toMatcher.
		for (String[] c : cases) {
			try {
				DfaBuilder.compile(c[0]).toMatcher();
				fail(c[0]);
			} catch (RENotAcceptable e) {
				assertEquals(c[0], c[1], e.getMessage());
			}
		}
	}
}
