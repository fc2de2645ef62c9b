package jp.co.quaralia.z3dv.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import jp.co.quaralia.bluetooth.R;

/** 00・7f・ffの目盛りを表示するビュー
 */
public class ByteValueMeasure extends View {

	/** 目盛りの色 */
	private static final int LINE_COLOR = Color.argb( 0xff, 0xa8, 0xa5, 0xa0 );

	/** 文字色の表示 */
	private static final int TEXT_COLOR = Color.argb( 0xff, 0xa8, 0xa5, 0xa0 );

	/** テキストを描画するオブジェクト */
	private Paint textPaint=new Paint();

	/** 目盛りを描画するオブジェクト */
	private Paint linePaint=new Paint();

	/** ラインの座標を保持する配列 */
	private float[] lineCoords=new float[12];

	/** 上マージンのピクセル単位の長さ */
	private int topMargin=0;

	//---------
	// 計算用の中間情報
	//---------
	/** ピクセル単位の真ン中のY座標 [pixel] */
	private int midY=0;

	/** ピクセル単位の最下位Y座標 [pixel] */
	private int bottomY=0;

	/** 画面上でのこのviewの位置 */
	private int[] screenOffset={0,0};

	/** テキスト表示矩形 (ff) */
	private Rect ffTextBounds=new Rect();

	/** テキスト表示矩形 (7f) */
	private Rect sevenTextBounds=new Rect();

	/** テキスト表示矩形 (00) */
	private Rect zeroTextBounds=new Rect();

	/** ff表示のベースライン */
	private int ffBaseY=0;

	/** 7f表示のベースライン */
	private int sevenBaseY=0;

	/** 00表示のベースライン */
	private int zeroBaseY=0;

	/** ffの横位置 */
	private int ffX=0;

	/** 7fの横位置 */
	private int sevenX=0;

	/** 00の横位置 */
	private int zeroX=0;

	/** リソース参照オブジェクト */
	private Resources resources=null;

	/**
	 * Called at the end of onSizeChanged, after all tick and text positions are recomputed.
	 * getBottomY and toValue already return the new values inside the callback.
	 */
	private OnRefreshListener listener=null;

	//---------------------------------------------------
	// オブジェクト生成
	//---------------------------------------------------
	public ByteValueMeasure( final Context context ) {
		super( context );
		// All three constructors run init, so an inflated view and a code-built view read the same
		// dimensions and measure the same text bounds.
		init( context );
	}// このviewを生成するパブリック・コンストラクタ

	public ByteValueMeasure( final Context context, final AttributeSet attrs ) {
		super( context, attrs );
		init( context );
	}// このviewを生成するパブリック・コンストラクタ

	public ByteValueMeasure( final Context context, final AttributeSet attrs, final int defStyle) {
		super( context, attrs, defStyle );
		init( context );
	}// このviewを生成するパブリック・コンストラクタ

	/** このviewの初期化処理<br>
	 * フィールドの初期化などを行う
	 *
	 * @param context コンテキスト
	 */
	private void init( Context context ) {

		// リソースの参照
		resources = context.getResources();

		// 上マージン領域のピクセル単位の長さを取得
		topMargin = resources.getDimensionPixelSize( R.dimen.measureTopMargin );

		//--------------------------------
		// 目盛りテキスト
		//-------------------------------
		// 文字色の設定
		textPaint.setColor( TEXT_COLOR );

		// 文字のサイズをセット
		textPaint.setTextSize( 24.0f );

		// アンチエイリアス有効化
		textPaint.setAntiAlias( true );

		// 各サイズを確認
		textPaint.getTextBounds( "ff", 0, 2, ffTextBounds );
		// The bounds are measured once, at text size 24. If the text size changes later, these
		// bounds and the positions derived from them in onSizeChanged no longer match.
		textPaint.getTextBounds( "7f", 0, 2, sevenTextBounds );
		textPaint.getTextBounds( "00", 0, 2, zeroTextBounds );

		//-------------------
		// 目盛り
		//------------------
		linePaint.setColor( LINE_COLOR );

		// 線は輪郭線
		linePaint.setStyle( Paint.Style.STROKE );

		// 線の幅は1.5pixel
		linePaint.setStrokeWidth( 1.5f );

	}// viewの初期化処理

	/** en:<br>
	 * <p> margin space size in pixel, on top of this object.</p>
	 * @return margin space size in pixel (top)
	 */
	public final int getTopMargin() {

		return topMargin;

	}//getTopMargin()

	/** en:<br>
	 * transform y position on screen to value (0 at bottom line, 256 at top line).
	 * @param ypos y position on screen
	 * @return value
	 */
	public final int toValue( final int ypos ) {

		// 8bitの数値に変換
		int value=( int )( ( bottomY - ( ypos - screenOffset[ 1 ] ) ) * 256.0 / ( bottomY - topMargin ) );

		// ypos is a screen coordinate, so the view's screen top is subtracted first. The result is
		// not clamped. Example: topMargin 20 and bottomY 276 give a 256 px span; local y 276 gives
		// 0, 148 gives 128, 20 gives 256, and points above the top tick give more than 256.
		return value;

	}//toValue( int )

	/** 当該viewのサイズ確定時に通知を受けるリスナを設定
	 * @param listener リスナ
	 */
	public final void setMeasureListener( final OnRefreshListener listener ) {

		// リスナを設定
		this.listener = listener;

	}//setMeasureListener( final OnRefreshListener )

	/** en:<br>
	 * <p> Get Y pixel position for bottom line (0).
	 */
	public final int getBottomY() {

		// Stays 0 until the first onSizeChanged.
		return bottomY;

	}//getBottomY()

	//=======================================
	// オーバーライドメソッド
	//=====================================
	@Override
	public void onDraw( final Canvas canvas ) {

		// Positions are all 0 until onSizeChanged has run, so a draw before layout puts everything
		// at the origin.
		if ( canvas != null ) {

			// テキストの表示
			canvas.drawText( "ff", ffX, ffBaseY, textPaint );
			canvas.drawText( "7f", sevenX, sevenBaseY, textPaint );
			canvas.drawText( "00", zeroX, zeroBaseY, textPaint );

			// 目盛りの表示
			canvas.drawLines( lineCoords, 0, lineCoords.length, linePaint );

		}//if( canvas != null )

	}// onDraw(Canvas)

	@Override
	protected void onSizeChanged( 	final int w,
									final int h,
									final int oldw,
									final int oldh  ) {

		// 親クラスの処理
		super.onSizeChanged( w, h, oldw, oldh );

		// 画面オフセットの算出
		screenOffset[ 0 ] = 0;
		screenOffset[ 1 ] = 0;
		// The screen position is taken only on a size change. If the view moves without resizing,
		// toValue keeps using the old offset.
		getLocationOnScreen( screenOffset );

		// ヨコ縦のサイズをセット
		int displayWidth = w & ( 0x3fffffff );
		// Masking the top two bits keeps the sizes non-negative for the arithmetic below.
		int displayHeight = h & ( 0x3fffffff );

		//----------------------
		// たて目盛り位置計算
		//----------------------
		// 下マージン量を取得
		int bottomMargin = resources.getDimensionPixelSize( R.dimen.measureBottomMargin );

		// 一番下の目盛りのY座標を計算
		bottomY = displayHeight - bottomMargin;

		// 一番上の目盛りのY座標を計算
		int topY = topMargin;

		// 真ン中の目盛りのY座標を計算
		midY = ( ( int )( ( displayHeight
				- topMargin
				- bottomMargin ) / 2.0f ) ) + topY;

		// 各テキストをセットするベースラインを計算
		ffBaseY = ( ( int )( ( ( ( 2.0 * topY )
				- ffTextBounds.bottom
				- ffTextBounds.top ) ) / 2 ) );

		// Centers the glyphs on the tick: baseline = tickY - (top + bottom) / 2. Example: midY 148
		// with bounds top -18 and bottom 0 gives (296 + 18) / 2 = 157.
		sevenBaseY = ( ( int )( ( ( ( 2.0 * midY )
				- sevenTextBounds.bottom
				- sevenTextBounds.top ) ) / 2 ) );

		zeroBaseY  = ( ( int )( ( ( ( 2.0 * bottomY )
				- zeroTextBounds.bottom
				- zeroTextBounds.top ) ) / 2 ) );

		//----------------------
		// 横位置計算
		//----------------------
		// 目盛りは右端から5pixel手前まで、長さ10pixel
		// テキストは目盛りの5pixel左に右寄せで配置
		int startX = displayWidth - 10 - 5;

		// The text is placed left of the tick start with a 5 px gap. Example: width 400 gives
		// startX 385; with bounds right 26 and left 2, ffX = 400 - 20 - 28 = 352.
		ffX = displayWidth - 10 - 5 - 5 - ffTextBounds.right - ffTextBounds.left;

		sevenX = displayWidth - 10 - 5 - 5 - sevenTextBounds.right - sevenTextBounds.left;

		zeroX  = displayWidth - 10 - 5 - 5 - zeroTextBounds.right - zeroTextBounds.left;

		//------------------
		// 目盛りパーツ
		//-----------------
		// X1
		lineCoords[ 0 ] = startX;

		// Y1
		lineCoords[ 1 ] = topY;

		// X2
		lineCoords[ 2 ] = startX  + 10;

		// Y2
		lineCoords[ 3 ] = topY;

		// X3
		lineCoords[ 4 ] = startX;

		// Y3
		lineCoords[ 5 ] = midY;

		// X4
		lineCoords[ 6 ] = startX + 10;

		// Y4
		lineCoords[ 7 ] = midY;

		// X5
		lineCoords[ 8 ] = startX;

		// Y5
		lineCoords[ 9 ] = bottomY;

		// X6
		lineCoords[ 10 ] = startX + 10;

		// Y6
		lineCoords[ 11 ] = bottomY;

		//----------------------------
		// レイアウト情報の更新が完了したことをリスナーに通知
		//----------------------------
		if ( listener != null ) {

			// Notify only after every coordinate above is set, so the listener never sees
			// half-updated values.
			listener.onRefresh();

		}//if( listener != null )

	}// onSizeChanged( int, int, int, int )

}// class ByteValueMeasure
