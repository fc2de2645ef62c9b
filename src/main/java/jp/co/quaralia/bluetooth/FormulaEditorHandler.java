/*
 * Wires a calculator-style keypad, a slider and a FormulaView on the TransformationFormulaBuilder
 * screen into one formula editor. Key presses, all-clear, backspace and cursor moves go to the
 * FormulaView first, then to commitFormula. commitFormula writes the text into
 * builder.resultIntent and sets the activity result to OK or CANCELED, depending on whether
 * FormulaParser accepts it. Dragging on the slider moves the formula cursor to the touch position.
 * The OK button closes the screen only for a parsable or empty formula, while the cancel button
 * always closes it.
 */
package jp.co.quaralia.bluetooth;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Paint;
import jp.co.quaralia.z3dv.util.AppHelper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.quaralia.z3dv.widget.ActionTextView;
import jp.co.quaralia.z3dv.widget.AllClearKey;
import jp.co.quaralia.z3dv.widget.BackSpaceKey;
import jp.co.quaralia.z3dv.widget.FormulaKey;
import jp.co.quaralia.z3dv.widget.FormulaPainter;
import jp.co.quaralia.z3dv.widget.FormulaView;
import jp.co.quaralia.z3dv.widget.KeyLookup;
import jp.co.quaralia.z3dv.widget.EditKeyListener;
import jp.co.quaralia.z3dv.widget.ValueChangeListener;
import jp.co.quaralia.z3dv.widget.ValueKey;
import jp.co.quaralia.z3dv.widget.ValueSeekBox;
import jp.co.quaralia.z3android.formula.FormulaNotAcceptable;
import jp.co.quaralia.z3android.formula.FormulaParser;

/**
 * カスタム数式の編集.
 */
final class FormulaEditorHandler implements View.OnClickListener, View.OnTouchListener, Refreshable, EditKeyListener, FormulaPainter, ValueChangeListener, KeyLookup
{
	// 親画面
	TransformationFormulaBuilder builder;
	// 数式表示部品のアドレス
	FormulaView formulaView;
	// メインスライダ
	private ValueSeekBox seekBar;
	// テンキー
	private FormulaKey zeroKey;
	private FormulaKey oneKey;
	private FormulaKey twoKey;
	private FormulaKey threeKey;
	private FormulaKey fourKey;
	private FormulaKey fiveKey;
	private FormulaKey sixKey;
	private FormulaKey sevenKey;
	private FormulaKey eightKey;
	private FormulaKey nineKey;
	private FormulaKey decimalKey;
	// 演算子
	private FormulaKey plusKey;
	private FormulaKey minusKey;
	private FormulaKey multiplyKey;
	private FormulaKey divideKey;
	// カッコ
	private FormulaKey openParenKey;
	private FormulaKey closeParenKey;
	// バックスペース
	private ActionTextView backSpaceKey;
	// オールクリア
	private ActionTextView allClearKey;
	// 変数(α)
	private ValueKey alphaKey;
	// 入力の終了
	private TextView okButton;
	private TextView cancelButton;
	// アプリリソース
	private Resources resources;

	/**
	 * コンストラクタ.
	 * @param builder 親画面
	 */
	private FormulaEditorHandler(TransformationFormulaBuilder builder)
	{
		// 親画面のアドレス設定
		this.builder = builder;
		// 子供たちのアドレス初期化
		this.formulaView = null;
		this.seekBar = null;
		// 全ボタンの初期化
		this.zeroKey = null;
		this.oneKey = null;
		this.twoKey = null;
		this.threeKey = null;
		this.fourKey = null;
		this.fiveKey = null;
		this.sixKey = null;
		this.sevenKey = null;
		this.eightKey = null;
		this.nineKey = null;
		this.decimalKey = null;
		// 演算子
		this.plusKey = null;
		this.minusKey = null;
		this.multiplyKey = null;
		this.divideKey = null;
		// カッコ
		this.openParenKey = null;
		this.closeParenKey = null;
		// バックスペース
		this.backSpaceKey = null;
		// オールクリア
		this.allClearKey = null;
		// 変数(α)
		this.alphaKey = null;
		// 確認と取消
		this.okButton = null;
		this.cancelButton = null;
		// リソース
		this.resources = null;
		// リソースの取得
		this.resources = builder.getApplicationContext().getResources();
		// アクションバーの設定
		ActionBar actionBar = builder.getActionBar();
		// The action bar shows the custom z_edit_head_v layout; the header label is looked up
		// inside that custom view, so setCustomView must run first.
		actionBar.setIcon(R.drawable.zm_blt);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setCustomView(R.layout.z_edit_head_v);
		// 見出し文字
		TextView headLabel = (TextView)actionBar.getCustomView().findViewById(R.id.edit_head_text_label);
		headLabel.setText(resources.getString(R.string.auto_calc_formula_edit_label));
		// 子供たちの場所の取得
		this.formulaView = (FormulaView)builder.findViewById(R.id.formula_field);
		this.seekBar = (ValueSeekBox)builder.findViewById(R.id.slide_seek_meter);
		// ボタンの取得
		this.zeroKey = (FormulaKey)builder.findViewById(R.id.formula_key_0);
		this.oneKey = (FormulaKey)builder.findViewById(R.id.formula_key_1);
		this.twoKey = (FormulaKey)builder.findViewById(R.id.formula_key_2);
		this.threeKey = (FormulaKey)builder.findViewById(R.id.formula_key_3);
		this.fourKey = (FormulaKey)builder.findViewById(R.id.formula_key_4);
		this.fiveKey = (FormulaKey)builder.findViewById(R.id.formula_key_5);
		this.sixKey = (FormulaKey)builder.findViewById(R.id.formula_key_6);
		this.sevenKey = (FormulaKey)builder.findViewById(R.id.formula_key_7);
		this.eightKey = (FormulaKey)builder.findViewById(R.id.formula_key_8);
		this.nineKey = (FormulaKey)builder.findViewById(R.id.formula_key_9);
		this.decimalKey = (FormulaKey)builder.findViewById(R.id.formula_key_decimal);
		this.plusKey = (FormulaKey)builder.findViewById(R.id.formula_key_plus);
		this.minusKey = (FormulaKey)builder.findViewById(R.id.formula_key_minus);
		this.multiplyKey = (FormulaKey)builder.findViewById(R.id.formula_key_multiply);
		this.divideKey = (FormulaKey)builder.findViewById(R.id.formula_key_divide);
		this.openParenKey = (FormulaKey)builder.findViewById(R.id.formula_key_open_paren);
		this.closeParenKey = (FormulaKey)builder.findViewById(R.id.formula_key_close_paren);
		this.backSpaceKey = (BackSpaceKey)builder.findViewById(R.id.formula_key_backspace);
		this.allClearKey = (AllClearKey)builder.findViewById(R.id.formula_key_alu_all_clear);
		this.alphaKey = (ValueKey)builder.findViewById(R.id.formula_key_alpha);
		// 確認と取消
		this.okButton = (TextView)builder.findViewById(R.id.edit_ok_button);
		this.cancelButton = (TextView)builder.findViewById(R.id.edit_cancel_button);
		// ボタンにアドレスを渡す
		this.zeroKey.attachHost(this);
		this.oneKey.attachHost(this);
		this.twoKey.attachHost(this);
		this.threeKey.attachHost(this);
		this.fourKey.attachHost(this);
		this.fiveKey.attachHost(this);
		this.sixKey.attachHost(this);
		this.sevenKey.attachHost(this);
		this.eightKey.attachHost(this);
		this.nineKey.attachHost(this);
		this.decimalKey.attachHost(this);
		this.plusKey.attachHost(this);
		this.minusKey.attachHost(this);
		this.multiplyKey.attachHost(this);
		this.divideKey.attachHost(this);
		this.openParenKey.attachHost(this);
		this.closeParenKey.attachHost(this);
		// 状態遷移通知
		this.backSpaceKey.setTarget(this);
		this.allClearKey.setTarget(this);
		// 値の更新
		this.alphaKey.attachHost(this);
		// ユーザ操作イベント通知先設定
		this.seekBar.setOnTouchListener(this);
		this.formulaView.setSizeListener(this);
		this.formulaView.attachValueBox(this.seekBar);
		this.formulaView.setKeyFactory(this);
		// 終業ボタンに聞き耳を立てる
		this.okButton.setOnClickListener(this);
		this.cancelButton.setOnClickListener(this);
		// 通信サービスに聞き耳を立てる
		DeviceEnvironment.getInstance().getDiscoveryService().addRefreshable(this);
		// 再描画
		this.refresh();
	}

	/**
	 * コンストラクタ.
	 * @param builder 親画面
	 * @param unused 未使用
	 */
	FormulaEditorHandler(TransformationFormulaBuilder builder, byte unused)
	{
		// Package-visible entry point; the byte argument is ignored and all setup, including
		// registration with the discovery service, is done by the private constructor.
		this(builder);
	}

	/**
	 * 数式を表示部品に設定し, 編集を確認する.
	 * @param handler 対象の編集処理
	 * @param formula 数式
	 */
	static void loadFormula(FormulaEditorHandler handler, CharSequence formula)
	{
		// The view is filled first so that commitFormula reads the new text; the result intent and
		// activity result then match the loaded formula.
		handler.formulaView.setFormula(formula);
		// The commit goes through builder.formulaTask, not through the handler argument.
		handler.builder.formulaTask.commitFormula();
	}

	/**
	 * 画面の数式を親画面の結果に保存する.
	 * 入力する数式の正誤を検査し、不正な場合に例外を送出する.
	 * @exception FormulaNotAcceptable 入力された数式が不正な場合
	 */
	final void saveFormula()
			throws FormulaNotAcceptable
	{
		// The formula is stored in the result intent before it is checked, so the extra holds the
		// text even when parse throws; the caller decides the activity result.
		String toParse = formulaView.getFormula();
		builder.resultIntent.putExtra("Z3_DATA_VISUALIZER_EXTRA_RESULT_FORMULA", toParse);
		// 数式がない場合
		if("".equals(toParse)){
			return;
		}
		// 数式を読んでみる
		FormulaParser.getInstance().parse(toParse);
		return;
	}

	/**
	 * 編集終了の確認
	 * @return 編集に問題がない場合はtrue, それ以外はfalseを返す
	 */
	final boolean commitFormula()
	{
		// Called after every edit, so the pending activity result tracks the latest text: OK with
		// the intent when it parses, CANCELED without it otherwise. The return value tells whether
		// the formula was accepted; the edit callbacks here ignore it.
		try {
			saveFormula();
			builder.setResult(Activity.RESULT_OK, builder.resultIntent);
			return true;
		}
		// 不正な数式
		catch(FormulaNotAcceptable e) {
			builder.setResult(Activity.RESULT_CANCELED);
			return false;
		}
	}

	@Override
	public final FormulaKey keyForChar(char ch)
	{
		// 文字の種類に応じて処理
		switch(ch) {
			case '(':
				return this.openParenKey; // 開き括弧
			case ')':
				return this.closeParenKey; // 閉じ括弧
			case '.':
				return this.decimalKey; // 小数点
			case '0':
				return this.zeroKey; // 数字
			case '1':
				return this.oneKey;
			case '2':
				return this.twoKey;
			case '3':
				return this.threeKey;
			case '4':
				return this.fourKey;
			case '5':
				return this.fiveKey;
			case '6':
				return this.sixKey;
			case '7':
				return this.sevenKey;
			case '8':
				return this.eightKey;
			case '9':
				return this.nineKey;
			case '\u03b1':
				return this.alphaKey; // α
			case '\uff0b':
				return this.plusKey; // 加算
			case '\u2212':
				return this.minusKey; // 減算
			case '\u00d7':
				return this.multiplyKey; // 乗算
			case '\u00f7':
				return this.divideKey; // 除算
			default:
				throw new ApplicationBug("許可されていない変数");
		}
	}

	@Override
	public final void refresh()
	{
		// Runs on each discovery-service notification, because the constructor registered this
		// handler; the only work is re-measuring the status bar height for the builder screen.
		AppHelper.measureStatusBarHeight(builder);
	}

	@Override
	public final void onValuesChanged(int width, int paddingLeft, int paddingRight)
	{
		// メインスライダの設定を更新する (FormulaView の幅と左右の余白から、文字が並ぶ範囲)
		this.seekBar.setMax(width - paddingRight);
		this.seekBar.setMin(paddingLeft);
		return;
	}

	@Override
	public final void onFormulaKey(FormulaKey key)
	{
		// The view applies the key first, so that commitFormula checks the text after the edit.
		this.formulaView.onFormulaKey(key);
		// 数式編集通知
		this.commitFormula();
		return;
	}

	@Override
	public final void onAllClear()
	{
		// Each edit key recommits for the same reason.
		this.formulaView.onAllClear();
		// 数式編集通知
		this.commitFormula();
	}

	@Override
	public final void onBackSpace()
	{
		this.formulaView.onBackSpace();
		// 数式編集通知
		this.commitFormula();
	}

	@Override
	public final void onCursorLeft()
	{
		// Cursor moves leave the text unchanged but still recommit, which sets the activity result
		// again for the current formula.
		this.formulaView.onCursorLeft();
		// 数式編集通知
		this.commitFormula();
	}

	@Override
	public final void onCursorRight()
	{
		this.formulaView.onCursorRight();
		// 数式編集通知
		this.commitFormula();
	}

	@Override
	public final Paint getPaint()
	{
		// Hands out the FormulaView's own Paint, so anything drawn through FormulaPainter uses the
		// same text metrics as the formula field.
		return this.formulaView.getPaint();
	}

	@Override
	public final void onClick(View view)
	{
		// Only okButton and cancelButton register this listener here, so any view without the
		// cancel id is handled as OK.
		if(view == null){
			return;
		}
		// 設定を中止する
		if(R.id.edit_cancel_button == view.getId()) {
			builder.setResult(Activity.RESULT_CANCELED);
			builder.setCanceled(true);
			builder.finish();
		}
		// 設定を確定する
		else {
			try {
				// パースできるかを確認する
				saveFormula();
				// 結果を設定する
				builder.setResult(Activity.RESULT_OK, builder.resultIntent);
				// 画面を閉じる
				builder.finish();
			}
			catch(FormulaNotAcceptable e) {
				// An unparsable formula keeps the screen open, sets the result to CANCELED and
				// shows the parser's message as a long toast.
				builder.setResult(Activity.RESULT_CANCELED);
				Toast.makeText(builder, e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
		return;
	}

	/**
	 * Acts only on ACTION_MOVE from the slider; the raw X is a screen coordinate and is used both
	 * as the slider value and as the cursor target. Returning true for every event means the
	 * slider's own onTouchEvent never runs, so the bar moves only through setValue here.
	 */
	@Override
	public final boolean onTouch(View view, MotionEvent event)
	{
		// ユーザの直接操作
		if(R.id.slide_seek_meter == view.getId() && event.getAction() == MotionEvent.ACTION_MOVE) {
			// スライダの値を更新
			this.seekBar.setValue((int)event.getRawX());
			// カーソルの移動
			this.formulaView.moveCursorTo((int)event.getRawX());
			this.formulaView.invalidate();
		}
		// イベントを消費する
		return true;
	}
}
