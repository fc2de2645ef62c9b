package jp.co.quaralia.z3dv.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import jp.co.quaralia.bluetooth.ApplicationBug;
import jp.co.quaralia.bluetooth.DeviceEnvironment;
import jp.co.quaralia.bluetooth.R;

/** en:<br>
 * <p> ユーザー定義関数の表示用UIを提供する</p>
 *
 */
public class FormulaDisplay extends View {

	/** en:<br>
	 * <p> フォントのアセント(一度計算したらそれ以降変化しない)</p>
	 */
	private int ascent = 0;

	/** en:<br>
	 * <p> テキストを描画するオブジェクト</p>
	 * <p> 数式表示用</p>
	 */
	private Paint largePaint = new Paint();

	/** en:<br>
	 * <p> テキストを描画するオブジェクト</p>
	 * <p> 数式未定義が分かるように</p>
	 */
	private Paint smallPaint = new Paint();

	/** en:<br>
	 * <p> 現在の描画に使用しているペイント</p>
	 */
	private Paint currentPaint = smallPaint;


	/** en:<br>
	 * <p> 数式文字列</p>
	 */
	private String formula = "";

	/** en:<br>
	 * <p> 表示文字列</p>
	 * <p> 数式が空なら "式未定義"にする</p>
	 */
	private String displayText = "";

	/** en:<br>
	 * <p> 表示文字列の矩形</p>
	 */
	private Rect textBounds = new Rect();

	/** リソース参照オブジェクト */
	private Resources resources = null;

	//------------------------------
	// コンストラクタ
	//-----------------------------
	/**
	 * このviewを生成する標準コンストラクタ
	 * @param context コンテキスト
	 */
	public FormulaDisplay(Context context) {

		// 親クラスのコンストラクタを実行
		super(context);

		// 初期化処理
		init( context );

	}// FormulaDisplay( Context )

	/**
	 * このviewを生成するオーバーライドコンストラクタ
	 * @param context コンテキスト
	 * @param attrs 属性セット
	 */
	public FormulaDisplay(Context context, AttributeSet attrs) {

		// 親クラスのコンストラクタ実行
		super(context, attrs);

		// 初期化処理
		init( context );

	}// FormulaDisplay( Context, AttributeSet )

	/**
	 * このviewを生成するオーバーライドコンストラクタ
	 * @param context コンテキスト
	 * @param attrs 属性セット
	 * @param defStyle デフォルトスタイル
	 */
	public FormulaDisplay(Context context	,
			AttributeSet attrs,
			int defStyle) {

		// 親クラスのコンストラクタを実行
		super(context, attrs, defStyle);

		// 初期化処理
		init( context );

	}// FormulaDisplay( Context, AttributeSet, int )


	//------------------------
	// ヘルパーメソッド
	//------------------------
	/**
	 * このviewの初期化処理を行う
	 * @param context コンテキスト
	 */
	private void init( final Context context ) {

		// リソース参照を取得
		resources = context.getApplicationContext().getResources();

		//--------------------------
		// 設定値テキスト（大）
		//--------------------------
		// 文字のサイズをセット
		largePaint.setTextSize( 36.0f );

		// ペイントへの色セット
		largePaint.setColor( DeviceEnvironment.getColor( resources, R.color.light_black ) );

		// アンチエイリアス有効化
		largePaint.setAntiAlias( true );

		//--------------------
		// 設定値テキスト（小）
		//--------------------
		// 文字のサイズをセット
		smallPaint.setTextSize( 24.0f );

		// ペイントへの色セット
		smallPaint.setColor( DeviceEnvironment.getColor( resources, R.color.dark_gray ) );

		// アンチエイリアス有効化
		smallPaint.setAntiAlias( true );

		// テキストのAscentを取得
		ascent = 	-largePaint.
				    getFontMetricsInt().
				    ascent;

	}// init( Context )

	/**
	 * 数式文字列を取得する
	 * @return 数式文字列
	 */
	public final String getFormula() {
		// Returns the text exactly as set, with α not replaced by the symbol. setFormula rejects
		// null with ApplicationBug, and an empty string shows the undefined text in the small
		// paint.
		return formula;
	}// getFormula()

	/**
	 * 数式文字列をセットする。
	 * @param formula 数式文字列
	 */
	public final void setFormula( final String formula ) {

		// 許されない文字列チェック
		if( formula == null ) throw new ApplicationBug( "formulaにnullは渡せない" );

		// テキストセット
		this.formula = formula;

		// 空文字チェック
		if( "".equals( formula ) ) {

			// 文字列構成を小にセット
			currentPaint = smallPaint;

			// 文字列の取得
			displayText = getContext().getResources().getString( R.string.formula_is_undefined );

		}//if( "".equals( formula ) )
		else {

			// 文字列構成を大にセット
			currentPaint = largePaint;

			// αを記号の文字列に置き換える
			displayText = 	formula.replace(
					"\u03b1",
					getContext().getResources().getString( R.string.formula_symbole ) );

		}//else

		// 表示テキストの大きさを取得
		currentPaint.getTextBounds( 	displayText,
				0,
				displayText.length(),
				textBounds );

		// 再描画を依頼
		invalidate();

	}// setFormula( String )


	//-------------------------------
	// オーバーライドメソッド
	//------------------------------
	@Override
	public void onDraw( final Canvas canvas ) {

		// キャンバスが取得できたら描画
		if( canvas != null ) {

			// テキスト描画
			canvas.drawText( displayText,
					getPaddingLeft(),
					getPaddingTop() + ascent,
					currentPaint );

		}//if( canvas != null )

	}//onDraw( Canvas )

	/**
	 * Height comes from the large paint's ascent whatever paint is current; for example an ascent
	 * of 34 with 4 px padding top and bottom gives 42. The width argument is passed on as given.
	 */
	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec) {

		// 親クラスのメソッド
		super.onMeasure( widthMeasureSpec, heightMeasureSpec );

		// 当コントロールの寸法を設定
		setMeasuredDimension(
				widthMeasureSpec,
				getPaddingTop()
				+ ascent
				+ getPaddingBottom() );

	}//onMeasure( int, int )

}// class FormulaDisplay
