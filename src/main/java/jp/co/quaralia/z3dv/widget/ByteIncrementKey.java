package jp.co.quaralia.z3dv.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 2進8桁のカウントアップキーです。
 */
public class ByteIncrementKey extends ByteActionTextView {

  /**
   * 直接ウィジットを構築する場合に使用します。
   * 
   * @param context アプリケーション
   */ 
  public ByteIncrementKey(Context context) {
    super(context);
  }

  /**
   * xmlで構成する場合に使用します。
   * @param context アプリケーション
   * @param attrs 属性
   */
  public ByteIncrementKey(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * xmlで構成する場合に使用します。
   * @param context アプリケーション
   * @param attrs 属性
   * @param defStyle スタイル
   */
  public ByteIncrementKey(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }



  //************************************************************************
  //*
  //* オーバーライド
  //*
  //************************************************************************

  /**
   * リスナに動作を委譲します。
   * @param listener このボタンに渡されたリスナ
   */
  @Override
  protected final void performAction(ByteActionListener listener) {
    // The increment key calls onIncrement. On a ByteKey this raises the value by one up to 0xFF; from
    // unentered it gives 0x00.
    listener.onIncrement();
  }

}
