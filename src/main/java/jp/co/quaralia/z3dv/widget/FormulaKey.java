package jp.co.quaralia.z3dv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/** 文字をタップにより数式中に埋め込むキー<br>
 *
 *
 */
public class FormulaKey extends TextView implements View.OnClickListener {

	//----------------------------------
	// フィールド群
	//----------------------------------
	/** このキーが発行する文字 */
	private char letter = '#';

	/** このキーの文字描画幅 */
	private float width = 0;

	/** このキーを保持する親コンポーネント */
	private FormulaPainter host = null;

	/**
	 * Without attributes the letter stays '#'.
	 */
	public FormulaKey( final Context context ) {

		// コンテキストのみを渡してパブリック・コンストラクタを呼び出す
		super( context );

		// クリックリスナを登録
		setOnClickListener( this );

	}// このviewを生成するパブリック・コンストラクタ

	public FormulaKey( final Context context, final AttributeSet attrs ) {

		// 親クラスのコンストラクタを呼び出す
		super( context, attrs );

		// 置き換えキャラクターの状態を取得
		String letterText = attrs.getAttributeValue( null, "letter" );
		// Only the first character of the "letter" attribute, read with no namespace, is used. A
		// missing or empty attribute keeps '#'.
		if( ( letterText != null ) && ( letterText.length() > 0 ) ) {

			// valueを設定から取得
			letter = letterText.charAt( 0 );

		}//if

		// クリックリスナを登録
		setOnClickListener( this );

	}// このviewを生成するパブリック・コンストラクタ

	public FormulaKey( final Context context, final AttributeSet attrs, final int defStyle) {

		// 親クラスのコンストラクタを呼び出す
		super( context, attrs, defStyle );

		// 置き換えキャラクターの状態を取得
		String letterText = attrs.getAttributeValue( null, "letter" );
		if( ( letterText != null ) && ( letterText.length() > 0 ) ) {

			// valueを設定から取得
			letter = letterText.charAt( 0 );

		}//if

		// クリックリスナを登録
		setOnClickListener( this );

	}// このviewを生成するオーバーライド・コンストラクタ

	//--------------------------
	// 操作系メソッド
	//--------------------------
	/**
	 * 該当キー文字に対応する描画幅を取得する
	 * @return 該当キー文字に対応する描画幅
	 */
	public float getKeyWidth() {
		// Stays 0 until attachHost has run.
		return width;
	}//getKeyWidth()

	/**
	 * キーをその親ホストコンポーネントに取り付けて、
	 * 描画幅を確定させる
	 * @param host ホストコンポーネント
	 */
	public void attachHost( final FormulaPainter host ) {

		// ホストをセット
		this.host = host;

		// 文字の幅を計算
		float[] letterWidth = new float[ 1 ];
		// Measured with the host's shared paint, so widths match how the host draws. attachHost
		// must run before any click, since onClick calls the host.
		host.getPaint().getTextWidths( new StringBuffer( 1 ).append( letter ),
				0,
				1,
				letterWidth );

		// 結果を格納
		width = letterWidth[ 0 ];

	}//attachHost( final FormulaPainter )

	/**
	 * キー文字を取得する
	 * @return キー文字
	 */
	public char getLetter() {
		// This character is what FormulaView stores and returns from getFormula.
		return letter;
	}//getLetter()


	//---------------------------
	// オーバーライド・メソッド
	//---------------------------
	@Override
	public void onClick( final View v ) {

		// ホストにこのキーのクリックイベントを通知する
		host.onFormulaKey( this );

	}//onClick( View )

}// class FormulaKey
