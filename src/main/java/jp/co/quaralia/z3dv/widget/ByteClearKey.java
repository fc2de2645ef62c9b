package jp.co.quaralia.z3dv.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 2進8桁のクリアーキーです。
 */
public class ByteClearKey extends ByteActionTextView {

  /**
   * 直接ウィジットを構築する場合に使用します。
   * 
   * @param context アプリケーション
   */ 
  public ByteClearKey(Context context) {
    super(context);
  }

  /**
   * xmlで構成する場合に使用します。
   * @param context アプリケーション
   * @param attrs 属性
   */
  public ByteClearKey(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * xmlで構成する場合に使用します。
   * @param context アプリケーション
   * @param attrs 属性
   * @param defStyle スタイル
   */
  public ByteClearKey(Context context, AttributeSet attrs, int defStyle) {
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
    // The clear key calls onReset. On a ByteKey this returns the value to unentered and shows
    // 0x__.
    listener.onReset();
  }

}
