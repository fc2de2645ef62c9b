/*
 * Parses formulas written with full-width operators and the α variable through the shared
 * FormulaParser instance. Each test then either evaluates the resulting node tree or checks the
 * rejection message. eval parses first and only then sets variable 1, so the value is read when
 * value() runs, not when the formula is parsed.
 */
package jp.co.quaralia.z3android.formula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.quaralia.bluetooth.DeviceEnvironment;
import jp.co.quaralia.z3android.R;

/** 変換式の解析と評価 */
@RunWith(RobolectricTestRunner.class)
public class FormulaParserTest {
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The expected rejection messages are read from this activity's string resources, and
		// DeviceEnvironment is set up from the same activity before any parse.
		DeviceEnvironment.init(activity);
	}

	private static float eval(String formula, float alpha) throws FormulaNotAcceptable {
		Node node = FormulaParser.getInstance().parse(formula);
		// Setting the variable after parse still works because value() reads it at evaluation:
		// with α = 3, α×2＋1 gives 3×2＋1 = 7.
		Variable.of(1).value = alpha;
		return node.value();
	}

	@Test
	public void formulasEvaluateWithPrecedenceAndParentheses() throws Exception {
		assertEquals(7f, eval("1＋2×3", 0), 1e-4);
		assertEquals(9f, eval("(1＋2)×3", 0), 1e-4);
		assertEquals(7f, eval("α×2＋1", 3), 1e-4);
		// 優先順位の高い演算子が続いても左側の加算を閉じない
		assertEquals(212f, eval("32＋α×9÷5", 100), 1e-3);
		// 2×1÷3 = 0.6667 is added to 8＋4 = 12, giving 12.6667, so ÷ applies to 2×1 and not to the
		// whole sum.
		assertEquals(12.6667f, eval("8＋4＋2×1÷3", 0), 1e-3);
	}

	@Test
	public void malformedFormulasAreRejectedWithPinnedMessages() {
		// 1＋2)×3: 開き括弧の無い閉じ括弧
		Object[][] cases = { { "1＋", R.string.formula_error_incomplete }, { "(1＋2", R.string.formula_error_incomplete }, { "1+2", R.string.formula_error_operand_missing },
				{ ")", R.string.formula_error_invalid_operand }, { "1＋2)×3", R.string.formula_error_operand_missing } };
		// Only the full-width ＋ is accepted as an operator here, so the ASCII + in 1+2 is rejected
		// as a missing operand. fail() throws AssertionError, which this catch does not take, so
		// any formula that parses ends the test.
		for (Object[] c : cases) {
			try {
				FormulaParser.getInstance().parse((String) c[0]);
				fail((String) c[0]);
			} catch (FormulaNotAcceptable e) {
				assertEquals((String) c[0], activity.getString((Integer) c[1]), e.getMessage());
			}
		}
	}
}
