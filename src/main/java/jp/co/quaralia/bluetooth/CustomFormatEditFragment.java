/*
 * A Fragment that shows one custom packet format in its widgets and reads the widgets back into a
 * format. loadFormat copies a CustomFormat into the widgets, and readFormat writes the widget
 * state into the fragment's own format field and returns it. updateLayoutVisibility shows or hides
 * sections from four inputs: the terminator radios, the regex check, the pattern type radio and
 * the binary type spinner. Three display widgets open helper activities through onClick, and
 * onActivityResult applies their results and then notifies changeListener. Every method that
 * touches the widgets needs onCreateView to have run first, because the widget fields are null
 * until then.
 */
package jp.co.quaralia.bluetooth;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import jp.co.quaralia.z3dv.util.AppHelper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import jp.co.quaralia.z3android.configuration.CustomFormat;
import jp.co.quaralia.z3android.configuration.Terminator;
import jp.co.quaralia.z3android.configuration.ValidationReport;
import jp.co.quaralia.z3dv.widget.BinaryREDisplay;
import jp.co.quaralia.z3dv.widget.ConfigListener;
import jp.co.quaralia.z3dv.widget.FormulaDisplay;

/**
 * カスタムフォーマットの編集用Fragment
 */
public class CustomFormatEditFragment extends Fragment implements
		View.OnClickListener {
	/** 読み込み回数 */
	private static int loadCount = 0;

	/**
	 * Holds the format that readFormat fills in place and returns, so every readFormat call hands
	 * back this same object. onCreate sets its name, and loadFormat never replaces it.
	 */
	CustomFormat format = new CustomFormat();

	/** 各ウィジェットの変更リスナ */
	private CustomFormatEditListener changeListener = null;

	private EditText fixedSizeInput = null;
	private EditText stringPatternInput = null;
	/**
	 * Opens the binary pattern editor when clicked (request code 102). Its value is written only
	 * through onActivityResult or loadFormat.
	 */
	private BinaryREDisplay terminatorBinaryDisplay = null;

	/**
	 * These and the other package-private widget fields are read by the static helpers below,
	 * which receive the fragment as an argument.
	 */
	RadioButton terminatorFixedRadio = null;
	RadioButton terminatorStringRadio = null;
	RadioButton terminatorBinaryRadio = null;

	CheckBox useRegexCheck = null;
	private TextView terminatorLabel = null;
	RadioGroup patternTypeGroup = null;
	/** パターンタイプ選択RadioButton（種別0） */
	private RadioButton patternTypeFirstRadio = null;
	/** パターンタイプ選択RadioButton（種別1） */
	private RadioButton patternTypeSecondRadio = null;
	private View patternTypeLayout = null;

	/** 区切り文字：正規表現不使用時 */
	private View plainPatternLayout = null;

	/** 区切り文字：正規表現使用：パターンタイプ0（バイナリ）選択時 */
	private View binaryPatternLayout = null;

	/** 区切り文字：正規表現使用：パターンタイプ1（文字列）選択時 */
	private View stringPatternLayout = null;

	/**
	 * Error text for the string regex, shown or hidden only by showValidationErrors.
	 */
	TextView stringReErrorView = null;
	TextView binaryReErrorView = null;

	private EditText patternStringInput = null;
	private BinaryREDisplay patternBinaryDisplay = null;

	/** フィールド型定義 */
	private Spinner fieldTypeSpinner = null;
	private View binaryFieldLayout = null;

	private Spinner binaryTypeSpinner = null;
	private RadioGroup endianGroup = null;
	private RadioButton littleEndianRadio = null;
	private RadioButton bigEndianRadio = null;
	private RadioGroup signGroup = null;
	private RadioButton signedRadio = null;
	private RadioButton unsignedRadio = null;

	/** 結果変換算式 */
	private CheckBox formulaEnabledCheck = null;
	TextView formulaLabel = null;
	
	/** 式構築補助 */
	private FormulaDisplay formulaDisplay = null;

	/** パケット区切り：固定長指定のエラー表示領域 */
	View terminatorFixedLayout = null;
	/** パケット区切り：文字列指定のエラー表示領域 */
	View terminatorStringLayout = null;
	/** パケット区切り：バイナリ指定のエラー表示領域 */
	View terminatorBinaryLayout = null;

	/** パケット長専用エラー表示場所 */
	TextView fixedErrorView = null;
	/** パケット区切りバイナリ書式専用エラー表示場所 */
	TextView binaryTerminatorErrorView = null;

	/** パケット区切り文字定義用エラー表示場所 */
	TextView stringTerminatorErrorView = null;

	/** 親から設定されるリスナ */
	ConfigListener hostCallback = null;

	/**
	 * Picks the editor by the id of the clicked view. Each branch launches an activity with a
	 * request code that onActivityResult matches: 101 for the pattern display, 102 for the
	 * terminator display and 15 for the formula display. Clicks on any other view do nothing.
	 */
	@Override
	public void onClick(View view) {
		final int id = view.getId();
		if (R.id.custom_format_pattern_binary == id) {
			// バイナリ表記の正規表現
			Intent intent = new Intent(getActivity(),
					BinaryREBuilder.class);
			// The request code goes in as an extra and is also passed to startActivityForResult.
			intent.putExtra(
					"Z3_DATA_VISUALIZER_EXTRA_REQUEST_CODE",
					101);
			String binaryString = patternBinaryDisplay.getText();
			// The current binary text is sent only when it is non-null, so a null value opens the
			// editor with no starting value.
			if (null != binaryString) {
				intent.putExtra(
						"Z3_DATA_VISUALIZER_EXTRA_RESULT_BINARY_RE",
						binaryString);
			}
			startActivityForResult(
					intent,
					101);
		} else if (R.id.custom_format_terminator_binary == id) {
			// 終端文字
			Intent intent = new Intent(getActivity(),
					BinaryREBuilder.class);
			intent.putExtra(
					"Z3_DATA_VISUALIZER_EXTRA_REQUEST_CODE",
					102);
			String binaryString = terminatorBinaryDisplay.getText();
			if (null != binaryString) {
				intent.putExtra(
						"Z3_DATA_VISUALIZER_EXTRA_RESULT_BINARY_RE",
						binaryString);
			}
			startActivityForResult(
					intent,
					102);
		} else if (R.id.custom_format_result_formula == id) {
			// 算式
			Intent intent = new Intent(getActivity(),
					TransformationFormulaBuilder.class);
			// 算式を構成するための補助エディタ
			CharSequence formulaString = formulaDisplay.getFormula();
			// Unlike the binary branches, an empty formula is also left out. For example, "" sends
			// no extra, the same as null.
			if (null != formulaString && 0 != formulaString.length()) {
				intent.putExtra(
						"Z3_DATA_VISUALIZER_EXTRA_RESULT_FORMULA",
						formulaString);
			}
			startActivityForResult(
					intent,
					15);
		}
	}

	/**
	 * Applies results only on RESULT_OK, so a cancelled editor leaves the display unchanged. The
	 * three displays have no change listener of their own, since setListenersEnabled never
	 * attaches one to them. The explicit updateToActivity call is therefore the only way the host
	 * learns of the edit.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		switch (requestCode) {
		case 102:
			if (Activity.RESULT_OK == resultCode) {
				// 終端文字列バイナリ表記書式編集
				terminatorBinaryDisplay.setRegex(data
						.getStringExtra("Z3_DATA_VISUALIZER_EXTRA_RESULT_BINARY_RE"));
				// アクティビティの状態を更新させるためにupdateToActivityを発生
				changeListener.updateToActivity();
			}
			break;
		case 101:
			if (Activity.RESULT_OK == resultCode) {
				// バイナリ表記の正規表現編集
				patternBinaryDisplay.setRegex(data
						.getStringExtra("Z3_DATA_VISUALIZER_EXTRA_RESULT_BINARY_RE"));
				// アクティビティの状態を更新させるためにupdateToActivityを発生
				changeListener.updateToActivity();
			}
			break;
		case 15:
			if (Activity.RESULT_OK == resultCode) {
				// 算式を編集
				formulaDisplay
						.setFormula(data
								.getStringExtra("Z3_DATA_VISUALIZER_EXTRA_RESULT_FORMULA"));
				// アクティビティの状態を更新させるためにupdateToActivityを発生
				changeListener.updateToActivity();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Names the editable format before any view exists. Fragment calls onCreate ahead of
	 * onCreateView.
	 */
	@Override
	public void onCreate(final Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);
		format.set_name("画面バッファ");
	}

	@Override
	public View onCreateView(final LayoutInflater aInflater,
			final ViewGroup aContainer, final Bundle aSavedInstanceState) {
		// attachToRoot is false because the Fragment framework attaches the returned view itself.
		View view = aInflater.inflate(R.layout.fragment_ble_custom,
				aContainer, false);

		// A new listener is built each time the view is created. setListenersEnabled attaches this
		// instance, so that method must follow onCreateView.
		changeListener = new CustomFormatEditListener(this, (byte) 0);

		// 固定長のパケット長編集
		fixedSizeInput = (EditText) view
				.findViewById(R.id.custom_format_terminator_fixed_size);
		// 文字列表現の終端文字列
		stringPatternInput = (EditText) view
				.findViewById(R.id.custom_format_terminator_custom);
		// バイナリ表現の終端文字列
		terminatorBinaryDisplay = (BinaryREDisplay) view
				.findViewById(R.id.custom_format_terminator_binary);

		// 終端条件の選択
		terminatorFixedRadio = (RadioButton) view
				.findViewById(R.id.custom_format_terminator_type_fixed);
		terminatorStringRadio = (RadioButton) view
				.findViewById(R.id.custom_format_terminator_type_string);
		terminatorBinaryRadio = (RadioButton) view
				.findViewById(R.id.custom_format_terminator_type_binary);

		// 正規表現の使用可否
		useRegexCheck = (CheckBox) view
				.findViewById(R.id.custom_format_use_regex_check);
		terminatorLabel = (TextView) view
				.findViewById(R.id.custom_format_terminator_label);

		// 正規表現のタイプ選択
		patternTypeGroup = (RadioGroup) view
				.findViewById(R.id.custom_format_pattern_type);
		// パターンタイプ選択（種別0）
		patternTypeFirstRadio = (RadioButton) view
				.findViewById(R.id.custom_format_pattern_string);
		// パターンタイプ選択（種別1）
		patternTypeSecondRadio = (RadioButton) view
				.findViewById(R.id.custom_format_pattern_type_second);

		// 正規表現指定のレイアウト部分を隠すためのLayout(GONE/VISIBLE)
		patternTypeLayout = view
				.findViewById(R.id.custom_format_pattern_layout);
		// 正規表現を使用しない時
		plainPatternLayout = view
				.findViewById(R.id.custom_format_pattern_plain_layout);
		// パターンタイプ0（バイナリ）選択時の表示領域
		binaryPatternLayout = view
				.findViewById(R.id.custom_format_pattern_binary_layout);
		// パターンタイプ1（文字列）選択時の表示領域
		stringPatternLayout = view
				.findViewById(R.id.custom_format_pattern_string_layout);

		// テキスト正規表現使用時のエラーフィードバック
		stringReErrorView = (TextView) view
				.findViewById(R.id.custom_format_pattern_string_error);
		// バイナリ正規表現使用時のエラーフィードバック
		binaryReErrorView = (TextView) view
				.findViewById(R.id.custom_format_pattern_binary_error);

		// 文字列表記の正規表現
		patternStringInput = (EditText) view
				.findViewById(R.id.custom_format_pattern);
		// バイナリ表記の正規表現
		patternBinaryDisplay = (BinaryREDisplay) view
				.findViewById(R.id.custom_format_pattern_binary);

		// フィールド型選択スピナー
		fieldTypeSpinner = (Spinner) view
				.findViewById(R.id.custom_format_field_type);

		// バイナリフィールド指定レイアウト
		binaryFieldLayout = view
				.findViewById(R.id.custom_format_binary_layout);
		binaryTypeSpinner = (Spinner) view
				.findViewById(R.id.custom_format_binary_type);
		// エンディアン
		endianGroup = (RadioGroup) view
				.findViewById(R.id.custom_format_endian_layout);
		// エンディアン：リトルエンディアン
		littleEndianRadio = (RadioButton) view
				.findViewById(R.id.custom_format_endian_little);
		// エンディアン：ビックエンディアン
		bigEndianRadio = (RadioButton) view
				.findViewById(R.id.custom_format_endian_big);
		// 符号の選択（符号/無し）
		signGroup = (RadioGroup) view
				.findViewById(R.id.custom_format_sign_layout);
		// 符号：符号ありRadio
		signedRadio = (RadioButton) view
				.findViewById(R.id.custom_format_signed);
		// 符号：符号なしRadio
		unsignedRadio = (RadioButton) view
				.findViewById(R.id.custom_format_unsigned);

		// 算式の適用可否
		formulaEnabledCheck = (CheckBox) view
				.findViewById(R.id.custom_format_apply_formula);
		formulaLabel = (TextView) view
				.findViewById(R.id.custom_format_formula_label);
		// 結果に適用する算式
		formulaDisplay = (FormulaDisplay) view
				.findViewById(R.id.custom_format_result_formula);

		terminatorFixedLayout = view
				.findViewById(R.id.custom_format_terminator_fixed_layout);
		terminatorStringLayout = view
				.findViewById(R.id.custom_format_terminator_custom_layout);
		terminatorBinaryLayout = view
				.findViewById(R.id.custom_format_terminator_binary_layout);
		fixedErrorView = (TextView) view
				.findViewById(R.id.custom_format_bluetooth_error_message);
		binaryTerminatorErrorView = (TextView) view
				.findViewById(R.id.custom_format_terminator_binary_error);
		stringTerminatorErrorView = (TextView) view
				.findViewById(R.id.custom_format_terminator_custom_error);

		// バイナリ表記編集画面の起動
		patternBinaryDisplay.setOnClickListener(this);
		terminatorBinaryDisplay.setOnClickListener(this);

		// 算式設定のための補助エディタ
		formulaDisplay.setOnClickListener(this);

		// Sets the first visibility from the checks the inflated layout starts with.
		// updateLayoutVisibility throws unless one terminator radio is checked, so the layout must
		// begin with one of them checked.
		updateLayoutVisibility();

		// The terminator radios get the listener here, outside setListenersEnabled. They stay
		// wired even while the other widgets are detached.
		terminatorFixedRadio.setOnClickListener(changeListener);
		terminatorStringRadio.setOnClickListener(changeListener);
		terminatorBinaryRadio.setOnClickListener(changeListener);
		
		return view;
	}

	/**
	 * カスタムフォーマットの内容を編集画面の各ウィジェットに反映する
	 * 
	 * @param aFormat
	 *            読み込むフォーマット（nullはCustomFormat.getDefault()と同義）
	 */
	public final void loadFormat(CustomFormat aFormat) {
		// Reads only from the argument, or from the default when it is null. The fragment's format
		// field, which readFormat fills, is left as it is.
		CustomFormat format;
		if (null == aFormat) {
			format = CustomFormat.getDefault();
		} else {
			format = aFormat;
		}

		// パケットの区切り文字判別
		Terminator terminator = format.getTerminator();
		// Type 0 means fixed size and 1 means string; any other value selects binary. Each branch
		// sets all three radios explicitly, because nothing in this method clears the other two.
		if (0 == terminator.getType()) {
			// 固定長のパケット単位で受信
			terminatorFixedRadio.setChecked(true);
			terminatorStringRadio.setChecked(false);
			terminatorBinaryRadio.setChecked(false);
		} else if (1 == terminator.getType()) {
			// 終端文字列設定
			terminatorFixedRadio.setChecked(false);
			terminatorStringRadio.setChecked(true);
			terminatorBinaryRadio.setChecked(false);
		} else {
			// バイナリ形式による終端文字指定
			terminatorFixedRadio.setChecked(false);
			terminatorStringRadio.setChecked(false);
			terminatorBinaryRadio.setChecked(true);
		}
		int fixedSize = terminator.getFixedSize();
		// A fixed size of -1 shows as empty text, which readFormat turns back into -1.
		if (-1 == fixedSize) {
			fixedSizeInput.setText("");
		} else {
			fixedSizeInput.setText(Integer.toString(fixedSize));
		}
		stringPatternInput.setText(terminator.getStringPattern());
		terminatorBinaryDisplay.setRegex(terminator.getBinaryPattern());

		// 文字列表記の正規表現
		patternStringInput.setText(format.getPatternString());
		// バイナリ表記の正規表現
		patternBinaryDisplay.setRegex(format.getBinaryPatternString());
		// 通信内容に対して正規表現を使用するか
		if (format.isUseRegex()) {
			useRegexCheck.setChecked(true);
		} else {
			useRegexCheck.setChecked(false);
		}
		// 正規表現のパターンタイプ
		patternTypeFirstRadio.getId();
		// A pattern type of 0 checks the first radio, and any other value checks the second.
		// readFormat maps the second radio back to 1, so a type of 2 loads and then saves as 1.
		if (format.getPatternType() == 0) {
			patternTypeFirstRadio.setChecked(true);
			patternTypeFirstRadio.getId();
		} else {
			patternTypeSecondRadio.setChecked(true);
			patternTypeSecondRadio.getId();
		}
		// 対応フィールド型の選択
		switch (format.get_field_type(0)) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5: {
			// 文字列表記での読み込み
			fieldTypeSpinner.setSelection(format
					.get_field_type(0));
			CustomFormat.binary_field_def_t binDef = format
					.get_binary_field_def(0);
			// Binary types 0 to 11 become the binary spinner position directly. Any other value
			// throws, so the endian, sign and formula steps below are skipped.
			switch (binDef.type) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
				binaryTypeSpinner.setSelection(binDef.type);
				break;
			default:
				throw new ApplicationBug("フィールド解釈に不正な値が含まれていました");
			}
			// リトルエンディアン
			if (binDef.little_endian) {
				littleEndianRadio.setChecked(true);
			} else {
				bigEndianRadio.setChecked(true);
			}
			// 符号付き
			if (binDef.signed) {
				signedRadio.setChecked(true);
			} else {
				unsignedRadio.setChecked(true);
			}
			// 結果への補正式構文
			if (null == format.getTranslateFormula()) {
				formulaEnabledCheck.setChecked(false);
				formulaDisplay.setFormula("");
			} else {
				formulaEnabledCheck.setChecked(format.getTranslateFormula()
						.isEnabled());
				formulaDisplay.setFormula(format.getTranslateFormula()
						.toString());
			}
			break;
		}
		default:
			throw new ApplicationBug("フィールド解釈に不正な値が含まれていました");
		}
		
		// Static, so the count is shared by every instance of this fragment. It rises only after a
		// load completes without throwing.
		loadCount++;

		// Runs after all the checks above are set, so the layout reflects the loaded format.
		updateLayoutVisibility();
	}

	/**
	 * 編集後のフォーマットを返す。（Fragment下のEditTextやSpinnerより得たカスタムクラスを返す）
	 * @return 編集後のカスタムフォーマット
	 */
	public final CustomFormat readFormat() {
		// Writes into the terminator and fields of the format field in place, reversing
		// loadFormat: radios become type codes and spinner positions become type values.
		int patternType = 0;
		// パケットの区切り文字判別
		Terminator terminator = format.getTerminator();
		// The fixed radio takes priority, then the string radio. If neither is checked the type
		// becomes 2, binary.
		if (terminatorFixedRadio.isChecked()) {
			// 定義された値のサイズまでは読み込む
			terminator.set_type(0);
		} else if (terminatorStringRadio.isChecked()) {
			// 定義された文字列に一致するまでは読み込む
			terminator.set_type(1);
		} else {
			// バイナリ表記の終端文字列
			terminator.set_type(2);
		}
		String fixedSize = fixedSizeInput.getText().toString();
		// An empty box maps to -1, the same marker loadFormat turns back into empty text. For
		// example, "" saves as -1 and "64" saves as 64. Text that Integer.parseInt cannot read,
		// such as "-" or a number past the int range, saves as 0, which the validation reports
		// as an invalid size.
		if ("".equals(fixedSize)) {
			terminator.set_fixed_size(-1);
		} else {
			try {
				terminator.set_fixed_size(Integer.parseInt(fixedSize));
			} catch (NumberFormatException e) {
				terminator.set_fixed_size(0);
			}
		}
		terminator.set_string_pattern_string(stringPatternInput.getText()
				.toString());
		terminator.set_binary_pattern_string(terminatorBinaryDisplay.getText());

		// 正規表現を使用するか
		format.set_use_regex(useRegexCheck.isChecked());
		// パターンのタイプを選択
		if (R.id.custom_format_pattern_type_second == patternTypeGroup
				.getCheckedRadioButtonId()) {
			patternType = 1;
		} else {
			patternType = 0;
		}
		format.set_pattern_type(patternType);
		// 文字列表記の正規表現
		format.set_pattern_string(patternStringInput.getText().toString());
		// バイナリ表記の正規表現
		format.set_binary_pattern_string(patternBinaryDisplay.getText());

		int selectedIndexInCustomFormat;
		// フィールド型選択の選択
		selectedIndexInCustomFormat = fieldTypeSpinner.getSelectedItemPosition();
		// Spinner positions are stored as the type values unchanged, matching the index use in
		// loadFormat. For example, position 3 saves as field type 3.
		format.setStringFieldType(0,  selectedIndexInCustomFormat);
		// バイナリ型の選択
		selectedIndexInCustomFormat = binaryTypeSpinner.getSelectedItemPosition();
		// Endianness is little only when littleEndianRadio is checked; sign is signed only when
		// signedRadio is checked. If neither radio in a group is checked, both values save as
		// false.
		format.setBinaryFieldType(0,
				selectedIndexInCustomFormat,
				littleEndianRadio.isChecked(), signedRadio.isChecked());
		// 結果の補正式構文
		// チェックONの判別
		format.getTranslateFormula().set_enabled(
				formulaEnabledCheck.isChecked());
		format.getTranslateFormula().set_formula(
				formulaDisplay.getFormula());

		return format;
	}

	/**
	 * 変更リスナ経由でアクティビティの状態を更新させる
	 */
	public final void updateToActivity() {
		// Lets the host request a state refresh without a widget change.
		changeListener.updateToActivity();
	}
	
	/**
	 * カスタムフォーマットのリスナを有効・無効にする
	 * @param enabled 有効にするならtrue，そうでなければfalse
	 */
	public final void setListenersEnabled(boolean enabled){
		// Text watchers are added to a list rather than replacing the previous one, so calls
		// should alternate true and false. Two calls with true register the same watcher twice.
		// While listeners are detached, loadFormat's setText and setChecked calls reach no change
		// listener.
		if(enabled){
			// 終端文字列の編集
			fixedSizeInput.addTextChangedListener(changeListener);
			stringPatternInput.addTextChangedListener(changeListener);
			// 正規表現のタイプ選択
			patternTypeGroup.setOnCheckedChangeListener(changeListener);
			// 対応フィールドの選択
			endianGroup.setOnCheckedChangeListener(changeListener);
			signGroup.setOnCheckedChangeListener(changeListener);
			patternStringInput.addTextChangedListener(changeListener);
			// 正規表現の使用可否
			useRegexCheck.setOnCheckedChangeListener(changeListener);
			// 各種タイプ選択
			fieldTypeSpinner.setOnItemSelectedListener(changeListener);
			binaryTypeSpinner.setOnItemSelectedListener(changeListener);
			// 結果の補正式
			formulaEnabledCheck.setOnCheckedChangeListener(changeListener);			
		}else{
			// 終端文字列の編集
			fixedSizeInput.removeTextChangedListener(changeListener);
			stringPatternInput.removeTextChangedListener(changeListener);
			// 正規表現のタイプ選択
			patternTypeGroup.setOnCheckedChangeListener(null);
			// 対応フィールドの選択
			endianGroup.setOnCheckedChangeListener(null);
			signGroup.setOnCheckedChangeListener(null);
			patternStringInput.removeTextChangedListener(changeListener);
			// 正規表現の使用可否
			useRegexCheck.setOnCheckedChangeListener(null);
			// 各種タイプ選択
			fieldTypeSpinner.setOnItemSelectedListener(null);
			binaryTypeSpinner.setOnItemSelectedListener(null);
			// 結果の補正式
			formulaEnabledCheck.setOnCheckedChangeListener(null);						
		}
	}

	@Override
	public void onInflate(final Activity aActivity, final AttributeSet aAttrs,
			final Bundle aSavedInstanceState) {
		// Only delegates to the framework.
		super.onInflate(aActivity, aAttrs, aSavedInstanceState);
	}

	/**
	 * 親リスナのセット
	 * 
	 * @param aListener
	 *            コンフィグ変更が発生した際に受け取る親ハンドラ
	 */
	public final void setCallback(ConfigListener aListener) {
		// Stored in a package-private field that same-package code reads directly.
		hostCallback = aListener;
	}
	
	/**
	 * 編集画面の各ウィジェットの活性・不活性を変更する。
	 * @param aState 変更後の状態（1で不活性，0・2・3で活性）
	 */
	public final void setEditableState(final int aState){
		// State 1 disables every input widget; states 0, 2 and 3 enable them all; any other value
		// throws ApplicationBug. Labels other than terminatorLabel, and the error views, are not
		// touched.
		switch (aState) {		
		case 1:
			fixedSizeInput.setEnabled(false);
			stringPatternInput.setEnabled(false);
			terminatorBinaryDisplay.setEnabled(false);
			
			terminatorFixedRadio.setEnabled(false);
			terminatorStringRadio.setEnabled(false);
			terminatorBinaryRadio.setEnabled(false);
			useRegexCheck.setEnabled(false);
			terminatorLabel.setEnabled(false);
			patternTypeGroup.setEnabled(false);
			patternTypeFirstRadio.setEnabled(false);
			patternTypeSecondRadio.setEnabled(false);
			
			patternStringInput.setEnabled(false);

			patternBinaryDisplay.setEnabled(false);
			
			fieldTypeSpinner.setEnabled(false);
			binaryTypeSpinner.setEnabled(false);
			endianGroup.setEnabled(false);
			littleEndianRadio.setEnabled(false);
			bigEndianRadio.setEnabled(false);
			signGroup.setEnabled(false);
			signedRadio.setEnabled(false);
			unsignedRadio.setEnabled(false);
			
			formulaEnabledCheck.setEnabled(false);
			formulaDisplay.setEnabled(false);
			break;

		case 0:
		case 2:
		case 3:
			fixedSizeInput.setEnabled(true);
			stringPatternInput.setEnabled(true);
			terminatorBinaryDisplay.setEnabled(true);
			
			terminatorFixedRadio.setEnabled(true);
			terminatorStringRadio.setEnabled(true);
			terminatorBinaryRadio.setEnabled(true);
			useRegexCheck.setEnabled(true);
			terminatorLabel.setEnabled(true);
			patternTypeGroup.setEnabled(true);
			patternTypeFirstRadio.setEnabled(true);
			patternTypeSecondRadio.setEnabled(true);

			patternStringInput.setEnabled(true);

			patternBinaryDisplay.setEnabled(true);
			
			fieldTypeSpinner.setEnabled(true);
			binaryTypeSpinner.setEnabled(true);
			endianGroup.setEnabled(true);
			littleEndianRadio.setEnabled(true);
			bigEndianRadio.setEnabled(true);
			signGroup.setEnabled(true);
			signedRadio.setEnabled(true);
			unsignedRadio.setEnabled(true);
			
			formulaEnabledCheck.setEnabled(true);
			formulaDisplay.setEnabled(true);
			break;
		default:
			throw new ApplicationBug("ステートが不正");
		}		
	}
	
	/**
	 * 編集画面の下余白をフッタの高さによって変化させる
	 */
	public final void adjustPadding(){
		// getView() is non-null only after onCreateView, so this must follow it. If the layout
		// lacks the scroll content, nothing changes.
		View scrollContent = getView().findViewById(R.id.ble_fragment_scroll_content);
		if(null != scrollContent){
			// The bottom padding becomes the height AppHelper returns, while the left, top and
			// right padding keep their current values.
			int footerHeight = AppHelper.getStatusBarHeight();
			scrollContent.setPadding(scrollContent.getPaddingLeft(), scrollContent.getPaddingTop(), 
					scrollContent.getPaddingRight(), footerHeight);
		}
	}

	/**
	 * 指定されたパケット区切りのRadioButtonだけをチェック状態にする
	 * 
	 * @param fragment 対象のFragment
	 * @param checkedId 選択されたRadioButtonのID
	 */
	static void selectTerminatorRadio(CustomFormatEditFragment fragment, int checkedId) {
		// Sets all three radios explicitly. Any id other than the fixed or string ids selects
		// binary.
		if (R.id.custom_format_terminator_type_fixed == checkedId) {
			fragment.terminatorFixedRadio.setChecked(true);
			fragment.terminatorStringRadio.setChecked(false);
			fragment.terminatorBinaryRadio.setChecked(false);
		} else if (R.id.custom_format_terminator_type_string == checkedId) {
			fragment.terminatorFixedRadio.setChecked(false);
			fragment.terminatorStringRadio.setChecked(true);
			fragment.terminatorBinaryRadio.setChecked(false);
		} else {
			fragment.terminatorFixedRadio.setChecked(false);
			fragment.terminatorStringRadio.setChecked(false);
			fragment.terminatorBinaryRadio.setChecked(true);
		}
	}

	/**
	 * 検証結果に応じてエラー表示を切り替える
	 * 
	 * @param fragment 対象のFragment
	 * @param aFormat 検証したフォーマット
	 * @param errors 検証結果（nullならエラー表示をすべて隠す）
	 */
	static void showValidationErrors(CustomFormatEditFragment fragment,
			CustomFormat aFormat, ValidationReport errors) {
		fragment.getResources();
		// A null report hides every error area and makes the formula label INVISIBLE rather than
		// GONE, so its space is kept.
		if (null == errors) {
			fragment.terminatorFixedLayout.setVisibility(View.GONE);
			fragment.terminatorStringLayout.setVisibility(View.GONE);
			fragment.terminatorBinaryLayout.setVisibility(View.GONE);
			fragment.stringReErrorView.setVisibility(View.GONE);
			fragment.binaryReErrorView.setVisibility(View.GONE);
			fragment.formulaLabel.setVisibility(View.INVISIBLE);
		} else {
			// getTranslateFormula() must be non-null here. The label becomes visible only when the
			// formula's string form is non-empty.
			if ("".equals(aFormat.getTranslateFormula().toString())) {
				fragment.formulaLabel.setVisibility(View.INVISIBLE);
			} else {
				fragment.formulaLabel.setVisibility(View.VISIBLE);
			}
			// An empty report hides all errors but leaves the formula label as set just above.
			if (0 == errors.size()) {
				fragment.terminatorFixedLayout.setVisibility(View.GONE);
				fragment.terminatorStringLayout.setVisibility(View.GONE);
				fragment.terminatorBinaryLayout.setVisibility(View.GONE);
				fragment.stringReErrorView.setVisibility(View.GONE);
				fragment.binaryReErrorView.setVisibility(View.GONE);
			} else {
				// パケット区切り：固定長
				if (errors.hasCategory("ERROR_CATEGORY_TERMINATE_FIXED")) {
					fragment.terminatorFixedLayout.setVisibility(View.VISIBLE);
					// Only the first message of each category is shown; any further messages in
					// that category are ignored.
					fragment.fixedErrorView.setText((CharSequence) errors
							.getMessages("ERROR_CATEGORY_TERMINATE_FIXED").get(0));
				} else {
					fragment.terminatorFixedLayout.setVisibility(View.GONE);
				}
				// パケット区切り：文字列
				if (errors.hasCategory("ERROR_CATEGORY_TERMINATE_STRING")) {
					fragment.terminatorStringLayout.setVisibility(View.VISIBLE);
					fragment.stringTerminatorErrorView.setText((CharSequence) errors
							.getMessages("ERROR_CATEGORY_TERMINATE_STRING").get(0));
				} else {
					fragment.terminatorStringLayout.setVisibility(View.GONE);
				}
				// パケット区切り：バイナリ
				if (errors.hasCategory("ERROR_CATEGORY_TERMINATE_BINARY")) {
					fragment.terminatorBinaryLayout.setVisibility(View.VISIBLE);
					fragment.binaryTerminatorErrorView.setText((CharSequence) errors
							.getMessages("ERROR_CATEGORY_TERMINATE_BINARY").get(0));
				} else {
					fragment.terminatorBinaryLayout.setVisibility(View.GONE);
				}
				// 文字列表記の正規表現
				if (errors.hasCategory("ERROR_CATEGORY_STRING_RE")) {
					fragment.stringReErrorView.setVisibility(View.VISIBLE);
					fragment.stringReErrorView.setText((CharSequence) errors
							.getMessages("ERROR_CATEGORY_STRING_RE").get(0));
				} else {
					fragment.stringReErrorView.setVisibility(View.GONE);
				}
				// バイナリ表記の正規表現
				if (errors.hasCategory("ERROR_CATEGORY_BINARY_RE")) {
					fragment.binaryReErrorView.setVisibility(View.VISIBLE);
					fragment.binaryReErrorView.setText((CharSequence) errors
							.getMessages("ERROR_CATEGORY_BINARY_RE").get(0));
				} else {
					fragment.binaryReErrorView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * レイアウトの表示方法を編集状態により変更する
	 */
	final void updateLayoutVisibility() {
		
		// パケット区切りが固定長の場合
		if(terminatorFixedRadio.isChecked()){
			// Fixed-size terminator branch: the regex check is offered and the terminator label is
			// hidden. The method as a whole reads only widget state, and throws when no terminator
			// radio is checked or the binary spinner position is outside 0 to 11.
			useRegexCheck.setVisibility(View.VISIBLE);
			terminatorLabel.setVisibility(View.GONE);
			fieldTypeSpinner.setVisibility(View.GONE);
			binaryFieldLayout.setVisibility(View.VISIBLE);

			if (useRegexCheck.isChecked()) {
				// 正規表現使用時
				patternTypeGroup.setVisibility(View.VISIBLE);
				patternTypeLayout.setVisibility(View.VISIBLE);
				plainPatternLayout.setVisibility(View.GONE);
				// パターンタイプによる設定レイアウト
				if (patternTypeSecondRadio.isChecked()) {
					stringPatternLayout.setVisibility(View.VISIBLE);
					binaryPatternLayout.setVisibility(View.GONE);
					fieldTypeSpinner.setVisibility(View.VISIBLE);
					binaryFieldLayout.setVisibility(View.GONE);
					// 対応フィールドの選択
					endianGroup.setVisibility(View.GONE);
					signGroup.setVisibility(View.GONE);
				} else {
					stringPatternLayout.setVisibility(View.GONE);
					binaryPatternLayout.setVisibility(View.VISIBLE);
					// フィールド型選択
					fieldTypeSpinner.setVisibility(View.GONE);
					// バイナリフィールド詳細指定を表示
					binaryFieldLayout.setVisibility(View.VISIBLE);
					// バイナリ指定のタイプにより可能な設定項目を変更
					final int fieldType = binaryTypeSpinner.getSelectedItemPosition();
					// Binary type to options: 0 hides both endian and sign, 1 shows sign only, 2
					// to 4 show both, and 5 to 11 show endian only. For example, position 3 shows
					// endian and sign.
					switch (fieldType) {
					case 0:
						endianGroup.setVisibility(View.GONE);
						signGroup.setVisibility(View.GONE);
						break;
					case 1:
						endianGroup.setVisibility(View.GONE);
						signGroup.setVisibility(View.VISIBLE);
						break;
					case 2:
					case 3:
					case 4:
						endianGroup.setVisibility(View.VISIBLE);
						signGroup.setVisibility(View.VISIBLE);
						break;
					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
					case 10:
					case 11:
						endianGroup.setVisibility(View.VISIBLE);
						signGroup.setVisibility(View.GONE);
						break;
					default:
						throw new ApplicationBug("バイナリフィールド識別値が不正"); 
					}
				}
			} else {
				// 正規表現未使用時
				patternTypeGroup.setVisibility(View.GONE);
				patternTypeLayout.setVisibility(View.GONE);
				// 設定可能：文字列パターン
				plainPatternLayout.setVisibility(View.VISIBLE);

				stringPatternLayout.setVisibility(View.GONE);
				binaryPatternLayout.setVisibility(View.GONE);
				fieldTypeSpinner.setVisibility(View.GONE);
				binaryFieldLayout.setVisibility(View.VISIBLE);
				final int fieldType = binaryTypeSpinner.getSelectedItemPosition();
				// Same binary type table as the regex branch above.
				switch (fieldType) {
				case 0:
					endianGroup.setVisibility(View.GONE);
					signGroup.setVisibility(View.GONE);
					break;
				case 1:
					endianGroup.setVisibility(View.GONE);
					signGroup.setVisibility(View.VISIBLE);
					break;
				case 2:
				case 3:
				case 4:
					endianGroup.setVisibility(View.VISIBLE);
					signGroup.setVisibility(View.VISIBLE);
					break;
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
					endianGroup.setVisibility(View.VISIBLE);
					signGroup.setVisibility(View.GONE);
					break;
				default:
					throw new ApplicationBug("バイナリフィールド識別値が不正");
				}				
			}
		}else if(terminatorStringRadio.isChecked()||terminatorBinaryRadio.isChecked()){
			// With a string or binary terminator the regex check is hidden and the pattern type
			// controls are always shown, whatever useRegexCheck holds.
			useRegexCheck.setVisibility(View.GONE);
			terminatorLabel.setVisibility(View.VISIBLE);
			
			patternTypeGroup.setVisibility(View.VISIBLE);

			patternTypeLayout.setVisibility(View.VISIBLE);
			plainPatternLayout.setVisibility(View.GONE);
			// パターンタイプによる設定レイアウト
			if (patternTypeSecondRadio.isChecked()) {
				stringPatternLayout.setVisibility(View.VISIBLE);
				binaryPatternLayout.setVisibility(View.GONE);
				fieldTypeSpinner.setVisibility(View.VISIBLE);
				binaryFieldLayout.setVisibility(View.GONE);
			} else {
				stringPatternLayout.setVisibility(View.GONE);
				binaryPatternLayout.setVisibility(View.VISIBLE);
				// フィールド型選択
				fieldTypeSpinner.setVisibility(View.GONE);
				// バイナリフィールド詳細指定を表示
				binaryFieldLayout.setVisibility(View.VISIBLE);
				// バイナリ指定のタイプにより可能な設定項目を変更
				final int fieldType = binaryTypeSpinner.getSelectedItemPosition();
				// Same binary type table as the fixed branch.
				switch (fieldType) {
				case 0:
					endianGroup.setVisibility(View.GONE);
					signGroup.setVisibility(View.GONE);
					break;
				case 1:
					endianGroup.setVisibility(View.GONE);
					signGroup.setVisibility(View.VISIBLE);
					break;
				case 2:
				case 3:
				case 4:
					endianGroup.setVisibility(View.VISIBLE);
					signGroup.setVisibility(View.VISIBLE);
					break;
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
					endianGroup.setVisibility(View.VISIBLE);
					signGroup.setVisibility(View.GONE);
					break;
				default:
					throw new ApplicationBug("バイナリフィールド識別値が不正");
				}
			}
		}else{
			// Reached only when no terminator radio is checked.
			throw new ApplicationBug("パケット区切りが不正");
		}
	}

}
