package jp.co.quaralia.z3dv.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 2進8桁のカウントダウンキーです。
 */
public class ByteDecrementKey extends ByteActionTextView {

  /**
   * 直接ウィジットを構築する場合に使用します。
   * 
   * @param context アプリケーション
   */ 
  public ByteDecrementKey(Context context) {
    super(context);
  }

  /**
   * xmlで構成する場合に使用します。
   * @param context アプリケーション
   * @param attrs 属性
   */
  public ByteDecrementKey(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * xmlで構成する場合に使用します。
   * @param context アプリケーション
   * @param attrs 属性
   * @param defStyle スタイル
   */
  public ByteDecrementKey(Context context, AttributeSet attrs, int defStyle) {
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
    // The decrement key calls onDecrement. On a ByteKey this lowers the value by one and stops at 0x00.
    listener.onDecrement();
  }

}
