package jp.co.quaralia.z3dv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import jp.co.quaralia.z3android.regex.TextUnit;

/**
 * 構成要素を送り出す押しボタンキーです。<br>
 */
public class BinaryREKey extends TextView implements View.OnClickListener {

  /* この押しボタンが生成する構成要素です。
   */
  private TextUnit atom = null;

  /* 構成要素の送り先です。
   */
  protected PaintSource sink = null;



  /**
   * コンストラクタ。
   * 直接ウィジットを構築する場合に使用します。
   * 
   * @param context アプリケーション
   */ 
  public BinaryREKey(Context context) {
    super(context);
    // A key with no atom text defaults to "#".
    createAtom("#");
  }

  /**
   * コンストラクタ。
   * xmlで構成する場合に使用します。
   * @param context アプリケーション
   * @param attrs 属性
   */
  public BinaryREKey(Context context, AttributeSet attrs) {
    super(context, attrs);
    // atom属性のテキストを得ます。
    String alphabet = attrs.getAttributeValue(null, "atom");
    // The atom attribute is read without a namespace; if it is missing, "#" is used.
    createAtom(alphabet == null? "#" : alphabet);
  }

  /**
   * コンストラクタ。
   * xmlで構成する場合に使用します。
   * @param context アプリケーション
   * @param attrs 属性
   * @param defStyle スタイル
   */
  public BinaryREKey(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // atom属性のテキストを得ます。
    String alphabet = attrs.getAttributeValue(null, "atom");
    createAtom(alphabet == null? "#" : alphabet);
  }



  /**
   * 構成要素を生成し、クリックの監視を開始します。
   * @param text 構成要素のテキスト
   */
  private void createAtom(String text) {
    // The atom pairs the atom text with the button's current label.
    this.atom = new TextUnit(text, this.getText());
    this.setOnClickListener(this);
  }



  /**
   * 構成要素を送り出す先を設定し、構成要素を計測します。
   * @param sink 構成要素の送り先
   */
  public final void setSink(PaintSource sink) {
    this.sink = sink;
    // setSink must be called before any click, since onClick uses sink directly. Measuring with
    // the sink's paint makes widths match the sink's drawing.
    this.atom.measure(this.sink.getPaint());
  }



  //************************************************************************
  //*
  //* オーバーライド
  //*
  //************************************************************************

  /**
   * 押しボタンイベントを捕捉し、構成要素を送り先に渡します。
   */
  @Override
  public void onClick(View v) {
    // The same TextUnit instance is handed over on every click, so the sink can hold it several
    // times.
    this.sink.insertAtom(this.atom);
  }

}
