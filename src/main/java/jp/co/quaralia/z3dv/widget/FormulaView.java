package jp.co.quaralia.z3dv.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Timer;

import jp.co.quaralia.bluetooth.DeviceEnvironment;
import jp.co.quaralia.bluetooth.R;

/** en:<br>
 * <p> 数式を入力・表示するビュー</p>
 *
 */
public class FormulaView extends View implements FormulaPainter, EditKeyListener, View.OnTouchListener {

	// ペイントオブジェクト
	/** テキストを描画するオブジェクト
	 * <p> FormulaKeyと共有している<code>textPaint</code>オブジェクトで、<br>
	 *     FormulaKeyからはこのviewの<code>getPaint</code>メソッドで取得する</p>
	 */
	private Paint textPaint = new Paint();

	/** カーソルを描画するオブジェクト */
	private Paint cursorPaint = new Paint();

	/** 文字を描画する先のキャンバスバッファ */
	private Bitmap cachedBitmap = null;

	/** テキストベースライン座標 */
	private float baseline = 0f;

	/** 一番最後のタッチ位置 */
	private int lastTouchX = 0;

	/** タップとスクロールの判定用のタッチ移動カウンター */
	private int moveCount = 0;

	/** 文字列ビットマップの描画オフセット[pixel] */
	private int scrollOffset = 0;

	/** 最小のスクロールオフセット<br>
	 *  ビュー幅からパディングとビットマップ幅を引いた値。<br>
	 *  < 0 であれば式表示領域が有効表示長よりも大きい<br>
	 */
	private int minScroll = 0;

	/** 全体がビュー領域に収まるか*/
	private boolean fitsInView = true;

	/** カーソル位置 */
	private int cursorIndex = 0;

	/** カーソル位置のピクセル座標 */
	private float cursorX = 0;

	/** 文字達 */
	private LinkedList keys = new LinkedList();

	/** 表示用の文字 */
	private char chars[] = new char[ 1024 ];

	/** X-Y設定用の座標が交互に並ぶ配列(positions) */
	private float positions[] = new float[ 2048 ];

	/** カーソル点滅タイマー */
	private Timer blinkTimer = null;

	/** カーソル点滅タスク */
	private CursorBlinkTask blinkTask = null;

	/** 文字に対応するキーを返すオブジェクト */
	private KeyLookup keyFactory = null;

	// サイズ変化リスナ
	private ValueChangeListener sizeListener = null;

	/** en:<br>
	 * <p> resource reference to load色の取得</p>
	 */
	private Resources resources = null;

	public FormulaView( final Context context ) {

		// コンテキストのみを渡してパブリック・コンストラクタを呼び出す
		super( context );

		// 初期化処理を行う
		init( context );

	}//このviewを生成するパブリック・コンストラクタ

	public FormulaView( final Context context, final AttributeSet attrs ) {

		// 親クラスのコンストラクタを呼び出す
		super( context, attrs );

		// 初期化処理を行う
		init( context );

	}//このviewを生成するパブリック・コンストラクタ

	public FormulaView( final Context context, final AttributeSet attrs, final int defStyle) {

		// 親クラスのコンストラクタを呼び出す
		super( context, attrs, defStyle );

		// 初期化処理を行う
		init( context );

	}//このviewを生成するパブリック・コンストラクタ

	/** このviewの初期化処理<br>
	 * フィールド初期化などを行う
	 * @param context コンテキスト
	 */
	private void init( final Context context ) {

		// リソース参照を取得
		resources = context.getApplicationContext().getResources();

		//--------------------------
		// 数式テキスト
		//--------------------------
		// 数式色の設定
		textPaint.setColor( DeviceEnvironment.getColor( resources, R.color.light_gray ) );

		// 文字のサイズをセット
		textPaint.setTextSize( 40.0f );

		// アンチエイリアス有効化
		textPaint.setAntiAlias( true );

		//----------------
		// カーソル
		//----------------
		cursorPaint.setStyle( Paint.Style.STROKE );

		// 太さを設定
		cursorPaint.setStrokeWidth( 1.5f );

		// カーソルも色を揃える
		cursorPaint.setColor( DeviceEnvironment.getColor( resources, R.color.light_gray ) );

		//----------------------------
		// カーソル点滅処理
		//---------------------------
		// 点滅制御を行うタスクを生成(タイマーはウィンドウに付いている間だけ動かす)
		blinkTask = new CursorBlinkTask( this );

		// 自分自身でタッチリスナを取り扱う
		super.setOnTouchListener( this );

	}// init( Context )

	/** 保持している<code>Bitmap</code>オブジェクトを再生成する
	 */
	private void rebuildBitmap() {

		// 古いビットマップを解放
		if( cachedBitmap != null )
			cachedBitmap.recycle();

		//+++ 文字
		// 文字の配置を計算
		final int count = keys.size();
		// Characters start 2 px in and are spaced 2 px apart. The cursor sits 1 px left of a
		// character, in the middle of the gap. Example: widths 20 and 22 place them at 2 and 24,
		// the text ends at 48, and a cursor before the second character is at x 23.
		float currentPixel = 2.0f;
		int index = 0;

		// chars and positions hold 1024 characters, so count must not exceed that.
		for( ; count>index; index++ ) {
			// カーソル位置の座標を記録
			if( index == cursorIndex ) cursorX = currentPixel - 1;

			// 座標をセット
			positions[ index * 2 ] = currentPixel;
			positions[ index * 2 + 1 ] = baseline;

			// 文字をセット
			chars[index] = ((FormulaKey)keys.get(index)).getLetter();

			// 次の文字の表示位置を更新
			currentPixel += ( ( ( FormulaKey ) keys.get(index) ).getKeyWidth() ) + 2.0f;

		}//for( ; count>index; index++ )

		// カーソルが末尾にある場合
		if( index == cursorIndex ) cursorX = currentPixel - 1;

		//+++ bitmapの再構築
		// 作り直す幅をセット
		final int BMP_WIDTH = (int)currentPixel;
		// Needs a laid-out view; Bitmap.createBitmap rejects a zero or negative height. The width
		// is at least 2.
		final int BMP_HEIGHT = getHeight() - (getPaddingTop() + getPaddingBottom() );

		// bitmap再生成
		cachedBitmap = Bitmap.createBitmap( BMP_WIDTH, BMP_HEIGHT, Bitmap.Config.ARGB_8888);

		// 表示領域の空き幅を計算
		minScroll = ( getWidth() & ( 0x3fffffff )) -
				(getPaddingLeft() + getPaddingRight() +cachedBitmap.getWidth() );

		// 空きがないか
		fitsInView = ( minScroll >= 0 );

		// 収まるときは右寄せで表示
		if( fitsInView ) {
			// When the text fits, it is right-aligned. minScroll is the free space, for example
			// 300 - 20 - 100 = 180.
			scrollOffset = minScroll;
		}//if( fitsInView )

		// ビットマップに描画するキャンバス
        Canvas canvas = new Canvas( cachedBitmap );

        // bitmapに文字を描画
        canvas.drawPosText( chars, 0, count, positions, textPaint );

		// 値キーのラベルを描く
		currentPixel = 2.0f;
	    // Labels go on a second pass using the same spacing, so they land over the characters
	    // already drawn.
	    for( index=0; count>index; index++ ) {
	    	// ラベルを描く
	    	if( keys.get( index ) instanceof ValueKey ) ( ( ValueKey )keys.get( index ) ).drawLabel( canvas, currentPixel );

			// 次の文字の表示位置を更新
			currentPixel += ( ( ( FormulaKey ) keys.get(index) ).getKeyWidth() ) + 2.0f;
	    }//for( index=0; count>index; index++ )

	    // 再描画
	    invalidate();

	}//rebuildBitmap

	/** 入力中の数式文字列を取得する
	 * @return 数式文字列
	 */
	public final String getFormula() {

		final Iterator charIt = keys.iterator();
		// The result always has exactly one character per key.
		final StringBuilder builder = new StringBuilder( keys.size() + 20 );
	    while( charIt.hasNext() )
	    	builder.append( ( ( FormulaKey )charIt.next() ).getLetter() );

	    // 文字列の取得
		return( builder.toString() );

	}//getFormula()

	/** タップ位置に応じて当該式のカーソル位置を移動する
	 * 	・タップ座標はpixel
	 *
	 * @param tx  x座標
	 */
	public final void moveCursorTo( int tx ) {

		// オフセットとパディングを差し引き
		tx = tx - scrollOffset - getPaddingLeft();

		// 文字の描画位置を追跡
		final int count = keys.size();
		// A tap left of a character's midpoint puts the cursor before it. Example: widths 20 and
		// 22 give midpoints 12 and 35, so tx 30 gives index 1 and cursorX 23.
		int index = 0;
		float currentPixel = 2.0f;
		for( ; count>index; index++ ) {

			// 文字の中心値で比較判定
			if( tx <= ( ((FormulaKey)keys.get(index)).getKeyWidth() / 2.0f ) + currentPixel )
				break;

			// さらに表示位置をpixel単位で追跡
			currentPixel += ( ( ( FormulaKey ) keys.get(index) ).getKeyWidth() ) + 2.0f;

		}//for( ; count>index; index++ )

		// カーソルをその位置に移動
		cursorIndex = index;
		// cursorX is 1 px left of where the next character would start, the same rule
		// rebuildBitmap uses.
		cursorX = currentPixel - 1;

	}//moveCursorTo( int )


	//---------------------------
	// 操作系メソッド
	//---------------------------
	/** 文字列から数式をセットする
	 * @param tag 数式文字列
	 */
	public final void setFormula( final CharSequence tag ) {

		// チェック
		if( tag == null ) return;

		// キーをクリア
		keys.clear();

		// 文字ごとに対応するキーを登録
		for( int index=0; tag.length()>index; index++ )
			keys.add( keyFactory.keyForChar( tag.charAt( index) ) );

		// カーソル位置が末尾
		cursorIndex = keys.size();

		// ビットマップ構築、描画
		rebuildBitmap();

		// 収まらないときは末尾を表示
		if( !fitsInView ) {
			// When the text does not fit, minScroll is negative, and this shows the end of the
			// formula, where the cursor is.
			scrollOffset = minScroll;
		}//if( !fitsInView )

	}//setFormula

	/**
	 * Keys go in at the cursor. The offset moves left by the character plus its 2 px gap, so the
	 * cursor keeps its screen position. rebuildBitmap resets it if the text fits.
	 */
	@Override
	public final void onFormulaKey( final FormulaKey key ) {

		// 現在位置に登録
		if( 1024 > keys.size() ) {

			// キーを配置
			keys.add( cursorIndex, key );

			// カーソルを進行
			cursorIndex++;

			// 横方向位置も追跡
			scrollOffset = scrollOffset - (int)( key.getKeyWidth() + 2.0f );

		}//if( 1024 > keys.size() )

		// ビットマップ構築、描画
		rebuildBitmap();

	}//onFormulaKey( FormulaKey )

	public final void attachValueBox( final ValueSeekBox box ) {

	}//attachValueBox( ValueSeekBox )

	/** 当該viewのサイズ変化時に通知を受けるリスナを設定する
	 * @param listener 登録リスナ
	 */
	public final void setSizeListener( final ValueChangeListener  listener ) {

		// Without a size listener, onSizeChanged returns before scrollOffset is reset.
		this.sizeListener = listener;

	}//setSizeListener

	/** 文字に対応するキーを返すオブジェクトをセットする
	 * @param factory キーを返すオブジェクト
	 */
	public final void setKeyFactory( final KeyLookup factory ) {

		// Must be set before setFormula, which asks it for a key for every character.
		this.keyFactory = factory;

	}//setKeyFactory( KeyLookup )

	/** 数式をすべて消去する
	 *
	 */
	@Override
	public final void onAllClear() {

		// Clears all keys and puts the cursor at the start.
		keys.clear();
		cursorIndex = 0;

		// ビットマップ構築、描画
		rebuildBitmap();

	}//onAllClear()

	/** カーソル直前の文字を削除する
	 *
	 */
	@Override
	public final void onBackSpace() {

		// カーソルが先頭か文字がなければ削除しない
		if( ( cursorIndex == 0 ) || ( keys.size() <= 0 ) ) { }
		else {

			// カーソルを1つ戻す
			cursorIndex--;
			// The width is read before the key is removed, which undoes the shift onFormulaKey
			// applied when the key went in.
			scrollOffset += (int)( ((FormulaKey)keys.get( cursorIndex )).getKeyWidth() + 2.0f );

			// キーを削除
			keys.remove( cursorIndex );

		}//else

		// ビットマップ構築、描画
		rebuildBitmap();

	}//onBackSpace()

	/** カーソル左移動の要求(このビューでは何もしない)
	 *
	 */
	@Override
	public final void onCursorLeft() {

	}//onCursorLeft()

	/** カーソル右移動の要求(このビューでは何もしない)
	 *
	 */
	@Override
	public final void onCursorRight() {

	}//onCursorRight()

	/**
	 * This same paint is handed to each key in attachHost, so key widths always match the text
	 * drawn here.
	 */
	@Override
	public final Paint getPaint() {

		// 文字を描画するPaint
		return( textPaint );

	}//getPaint


	//=======================================
	// オーバーライドメソッド
	//=====================================
	@Override
	public void onDraw( final Canvas canvas ) {

		// 文字描画バッファがあれば描画
		if( cachedBitmap != null )
			canvas.drawBitmap( cachedBitmap, scrollOffset + getPaddingLeft(), getPaddingTop(), null );

		// Blink状態がONにあればカーソル描画
		if( blinkTask.blinkOn  ) {

			// blinkOn is toggled from the timer thread, so the cursor is drawn even before a
			// bitmap exists.
			canvas.drawLine(
					( cursorX + scrollOffset + getPaddingLeft() ),
					getPaddingTop(),
					( cursorX + scrollOffset + getPaddingLeft() ),
					getHeight() - getPaddingBottom(),
		  			cursorPaint );

		}//if( blinkTask.blinkOn )

	}//onDraw( Canvas )

	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {

		// baseline = -top puts the tallest glyph at the bitmap's top edge. The height is padding
		// plus bottom - top of the font metrics.
		super.onMeasure( widthMeasureSpec, heightMeasureSpec);

		// テキストのベースライン位置を計算
		baseline = -( textPaint.getFontMetrics().top );

		// フォントの高さとパディングから高さを決定
		setMeasuredDimension( widthMeasureSpec,
				              getPaddingTop() + textPaint.getFontMetricsInt().bottom
			                - textPaint.getFontMetricsInt().top + getPaddingBottom() );

	}//onMeasure( int, int )

	@Override
	protected void onAttachedToWindow() {

		super.onAttachedToWindow();

		// 取り消したタスクは再登録できないので作り直す
		blinkTask = new CursorBlinkTask( this );

		// 300ミリ秒に一度カーソルを点滅させる
		blinkTimer = new Timer( "Z:widget:FormulaView" );
		// Fires first after 300 ms and then every 300 ms on the timer's own thread, not the UI
		// thread.
		blinkTimer.schedule( blinkTask, 300, 300 );

	}// onAttachedToWindow()

	@Override
	protected void onDetachedFromWindow() {

		// タイマーのスレッドを止める
		blinkTimer.cancel();

		super.onDetachedFromWindow();

	}// onDetachedFromWindow()

	@Override
	protected void onSizeChanged( 	final int w,
									final int h,
									final int oldw,
									final int oldh ) {

		// 親クラスのメソッドを実行
		super.onSizeChanged( w, h, oldw, oldh );

		// リスナー事前確認
		if( sizeListener == null )
			return;

		// 値更新の通知
		sizeListener.onValuesChanged( ( w & 0x3fffffff ),
				getPaddingLeft(),
				getPaddingRight() );

		// 文字描画起点を右端に
		scrollOffset = ( w & 0x3fffffff ) - getPaddingLeft() - getPaddingRight() - 2;

	}// onSizeChanged( int, int, int, int )

	//------------------------------
	// 操作系オーバーライド
	//-----------------------------
	@Override
	public boolean onTouch( final View v, final MotionEvent event ) {

		// Always true for this view, so its events are consumed even before a bitmap exists.
		boolean handled = true;

		// 自分のview以外に対する処理ではない
		if( v != this ) handled = false;
		else {

			if( cachedBitmap != null ) {

				if( event.getAction() == MotionEvent.ACTION_MOVE ) {

				    // 移動カウントのインクリメント
					moveCount++;

					// 前回からの移動量
					int offset = (int)event.getRawX() - lastTouchX;

					// 収まらない場合だけスクロール
					if( !fitsInView ) {

						// Clamped to the range minScroll to 0. Example: minScroll -120 with offset
						// -30 and a drag of -100 gives -130, which is set to -120.
						scrollOffset += offset;

						// 最大完全スクロール
						if( scrollOffset > 0 ) {

							scrollOffset = 0;

						}//if( scrollOffset > 0 )

						// 最小完全スクロール
						if( minScroll > scrollOffset ) {
							scrollOffset = minScroll;
						}//if( minScroll > scrollOffset )

						// 再描画
						invalidate();

					}//if( !fitsInView )

					    // 前の座標を更新
						lastTouchX = ( int )event.getRawX();

				}//if( event.getAction() == MotionEvent.ACTION_MOVE )
				else if( event.getAction() == MotionEvent.ACTION_DOWN ) {

					// Each DOWN resets the move count; fewer than 6 MOVE events before UP counts
					// as a tap.
					lastTouchX = ( int )( event.getRawX() );
					moveCount = 0;

				}//else if( event.getAction() == MotionEvent.ACTION_DOWN )
				else if( event.getAction() == MotionEvent.ACTION_UP ) {

					// 移動が少なければタップとみなす
					if( moveCount < 6 ) {

						// カーソルを移動させる(lastTouchXは画面座標なので、このviewの座標を使う)
						moveCursorTo( ( int )event.getX() );

						// 再描画
						invalidate();

						// クリック処理
						super.performClick();

					}//if( moveCount < 6 )

				}//else if( event.getAction() == MotionEvent.ACTION_UP )

			}//if( cachedBitmap != null )

		}//else

		// false only when the event is for another view.
		return handled;

	}//onTouch( View, MotionEvent )

}// class FormulaView
