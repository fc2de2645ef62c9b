/*
 * A key that builds one byte value and sends it on as a ByteCell element; value is -1 when nothing
 * is entered, otherwise 0x00 to 0xFF. Hex digits passed to createAtom shift into the value,
 * increment, decrement and reset step or clear it, and onIndexSelected sets it from outside with
 * clamping. Each local change updates the label and reports the new value to the registered
 * listener. A click inserts the byte into the sink only once a value is entered.
 */
package jp.co.quaralia.z3dv.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import jp.co.quaralia.z3android.regex.ByteCell;
import jp.co.quaralia.z3android.regex.TextUnit;

/**
 * バイナリーのバイト値キーです。
 * 0x00-0xFF
 */
public class ByteKey extends BinaryREKey
  implements PartSelectListener, ByteActionListener, OnIndexSelectedListener
{

  /* このキーが表すバイト値です。
   * -1は未入力を示します。
   */
  private int value = -1;

  /* 構成要素の計測に使うペイントです。 
   */
  private Paint paint = null;

  /* 値の変化を通知するリスナです。
   */
  private OnIndexSelectedListener listener = null;



  /**
   * コンストラクタ。
   * 直接ウィジットを構築する場合に使用します。
   * 
   * @param context アプリケーション
   */ 
  public ByteKey(Context context) {
    super(context);
  }

  /**
   * コンストラクタ。
   * xmlで構成する場合に使用します。
   * @param context アプリケーション
   * @param attrs 属性
   */
  public ByteKey(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * コンストラクタ。
   * xmlで構成する場合に使用します。
   * @param context アプリケーション
   * @param attrs 属性
   * @param defStyle スタイル
   */
  public ByteKey(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }



  //************************************************************************
  //*
  //* イベント受信
  //*
  //************************************************************************

  /**
   * カウントアップ。
   */
  @Override
  public final void onIncrement() {
    // From -1 the first step gives 0x00. At 0xFF nothing changes and no one is notified.
    if (0xFF > this.value) {
      ++this.value;

      this.setText("0x" + String.format("%02x", this.value));
      if (this.listener != null) {
      	this.listener.onIndexSelected(this.value);
      }
    }
  }

  /**
   * 値を設定します。
   * 範囲外の値は0x00-0xFFに収めます。
   */
  @Override
  public final void onIndexSelected(int value) {
    // Outside values are clamped, so -1 becomes 0x00 and 300 becomes 0xFF. The listener is not
    // called here, so a value pushed in is not sent back.
    if (value < 0x00) {
      value = 0x00;
    }
    else if (0xFF < value) {
      value = 0xFF;
    }

    this.value = value;
    this.setText("0x" + String.format("%02x", this.value));
  }



  //************************************************************************
  //*
  //* メソッド
  //*
  //************************************************************************

  /**
   * 構成要素の計測に使うペイントを設定します。
   */
  public final void setPaint(Paint paint) {
    this.paint = paint;
  }

  /**
   * 16進の1桁を入力します。
   * 未入力なら上位桁なしで、入力済みなら左へ4ビットずらして加えます。
   */
  @Override
  public final void createAtom(String alphabet) {
    // Integer.parseInt with radix 16 throws NumberFormatException on a non-hex string. Typing a, 3
    // and then f gives 0x0a, then 0xa3, then 0xa3f masked to 0x3f, so only the last two digits
    // remain.
    if (-1 == this.value) {
      //1文字目の処理です。
      this.value = Integer.parseInt(alphabet, 16);
    }
    else {
      //2文字目以降の処理です。
      this.value <<= 4;
      this.value += Integer.parseInt(alphabet, 16);
      this.value &= 0xFF;
    }

    this.setText("0x" + String.format("%02x", this.value));
    if (this.listener != null) {
      this.listener.onIndexSelected(this.value);
    }
  }

  /**
   * 値変更のリスナを登録します。
   * 
   * @param listener 値の変化を受け取るリスナ
   */
  public final void setListener(OnIndexSelectedListener listener) {
    this.listener = listener;
  }



  //************************************************************************
  //*
  //* オーバーライド
  //*
  //************************************************************************

  /**
   * カウントダウン。
   */
  @Override
  public final void onDecrement() {
    // Both an unentered key (-1) and 0x00 stay unchanged.
    if (this.value > 0x00) {
      --this.value;

      this.setText("0x" + String.format("%02x", this.value));
      if (this.listener != null) {
      	this.listener.onIndexSelected(this.value);
      }
    }
  }

  /**
   * リセット。
   */
  @Override
  public final void onReset() {
    // The listener is sent -1 to report the unentered state.
    this.value = -1;

    this.setText("0x__");
    if (this.listener != null) {
    	this.listener.onIndexSelected(this.value);
    }
  }

  /**
   * 押しボタンイベントを捕捉します。<br>
   * 値が入力済みのとき、バイトの構成要素を送り先に渡します。
   */
  @Override
  public void onClick(View v) {
    if (-1 != this.value) {
      // The element text is two lowercase hex digits without the 0x prefix, measured with the
      // paint from setPaint. setPaint and a sink must therefore be set before the first click that
      // has a value.
      TextUnit atom = new ByteCell(String.format("%02x", this.value));
      atom.measure(this.paint);
      this.sink.insertAtom(atom);
    }
  }

}
