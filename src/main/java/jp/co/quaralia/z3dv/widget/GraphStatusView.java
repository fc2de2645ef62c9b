/*
 * Status panel with three rows, labelled CURSOR, DATE and VALUE and right-aligned in a left
 * column; to their right it shows the cursor timestamp, the selected sample's timestamp and up to
 * four channel values in coloured columns. The listener methods only store state; a redraw happens
 * when the handler returned by getInvalidateCallback is run. onMeasure computes the row baselines
 * and the total height; onSizeChanged spreads the value columns across the width and reports
 * height changes to the HeightChangeListener.
 */
package jp.co.quaralia.z3dv.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import jp.co.quaralia.bluetooth.DeviceEnvironment;
import jp.co.quaralia.z3dv.widget.R;
import jp.co.quaralia.bluetooth.SensorReading;

public class GraphStatusView extends View implements ValueListener, TimeListener, ChannelCountListener {
  // タイムスタンプフォーマット
  private static DateFormat timestampFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
  // タイムスタンプ幅解析用カレンダー
  private static Calendar widthSampleCalendar = Calendar.getInstance();

  /**リソース */
  private Resources resources = null;
  /** サンプル結果 */
  private SensorReading sampleHolder = new SensorReading();
  /** チャネル数 */
  private int channelCount = 1;
  /** カーソル時刻(View用) */
  private Calendar cursorCalendar = Calendar.getInstance();
  /** カーソル時刻 */
  private Calendar cursorTime = null;
  /** カーソル項目のX座標 */
  private int cursorX = 0;
  /** 時刻項目のX座標 */
  private int dateX = 0;
  /** 値項目のX座標 */
  private int valueX = 0;
  /** 高さ */
  private int totalHeight = 0;
  /** 値列の開始位置 */
  private int columnStartX = 0;
  /** 値列 */
  private ValueColumn[] columns = new ValueColumn[4];
  /** 第一行のy位置(行全体のベースライン) */
  private int cursorY = 0;
  /** 第三行のy位置(行全体のベースライン) */
  private int valueY = 0;
  /** 第二行のy位置(行全体のベースライン) */
  private int dateY = 0;
  /** 第一行の文字色 */
  private Paint cursorPaint = null;
  /** 第三行の文字色 */
  private Paint valuePaint = null;
  /** 第二行の文字色 */
  private Paint datePaint = null;
  
  /** 高さ変化時通知先 */
  private HeightChangeListener heightListener = null;
  /** 更新リスナ */
  private UpdateHandler invalidateCallback = new ViewInvalidator(this);
  
  public GraphStatusView(final Context context) {
    super(context);
    initLayout(context);
  }
  public GraphStatusView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    initLayout(context);
  }
  
  private void initLayout(final Context context) {
    resources = context.getResources();
    //
    // 第一行
    //
    cursorPaint = new Paint();
    cursorPaint.setColor(DeviceEnvironment.getColor(resources, R.color.graph_texts));
    cursorPaint.setTextSize(21);
    cursorPaint.setAntiAlias(true);
    //
    // 第三行
    //
    valuePaint = new Paint();
    valuePaint.setColor(DeviceEnvironment.getColor(resources, R.color.graph_texts));
    valuePaint.setTextSize(21);
    valuePaint.setAntiAlias(true);
    //
    // 第二行
    //
    datePaint = new Paint();
    datePaint.setColor(DeviceEnvironment.getColor(resources, R.color.graph_texts));
    datePaint.setTextSize(21);
    datePaint.setAntiAlias(true);
    // 幅計算用日時
    widthSampleCalendar.set(Calendar.YEAR, 8888);
    widthSampleCalendar.set(Calendar.MONTH, 12);
    widthSampleCalendar.set(Calendar.DAY_OF_MONTH, 28);
    widthSampleCalendar.set(Calendar.HOUR_OF_DAY, 8);
    widthSampleCalendar.set(Calendar.MINUTE, 58);
    widthSampleCalendar.set(Calendar.SECOND, 88);
    widthSampleCalendar.set(Calendar.MILLISECOND, 888);
    
    // 値項目用ペイント設定
    for (int loop = 0; (4 > loop); loop++) {
      // One column per possible channel, each coloured from the matching GraphTouchHandler.PALETTE
      // entry.
      columns[loop] = new ValueColumn();
      columns[loop].paint.setColor(GraphTouchHandler.PALETTE[loop]);
      columns[loop].paint.setTextSize(21);
      columns[loop].paint.setAntiAlias(true);
    }
    
    // Same reset that onDeselect performs, applied before the first draw.
    sampleHolder.copyFrom(null);
    
    //
    // 各項目のX位置を計算する
    //
    Rect cursorRect = new Rect(), dateRect = new Rect(), valueRect = new Rect();
    
    // カーソル項目のwidth
    valuePaint.getTextBounds("CURSOR", 0, 6, cursorRect);
    cursorX = cursorRect.right;
    int rightMost = cursorX;
    // 時刻項目
    valuePaint.getTextBounds("DATE", 0, 4, dateRect);
    dateX = dateRect.right;
    if (rightMost < dateX) {
      rightMost = dateX;
    }
    // 値項目
    valuePaint.getTextBounds("VALUE", 0, 5, valueRect);
    valueX = valueRect.right;
    if (rightMost < valueX) {
      rightMost = valueX;
    }
    // 各項目の右寄せ開始位置を計算
    cursorX = rightMost - cursorX + getPaddingLeft();
    dateX = rightMost - dateX + getPaddingLeft();
    valueX = rightMost - valueX + getPaddingLeft();

    // 各項目列の開始位置
    columnStartX = rightMost + getPaddingLeft() + 10;
  }
  /**
   * 選択解除を受け取る
   */
  @Override
  public final synchronized void onDeselect() {
    // Synchronized like onValueSelected, so a deselect and a selection never copy into
    // sampleHolder at the same time.
    sampleHolder.copyFrom(null);
  }
  /**
   * チャネル数変更を受け取る
   * @param channels チャンネル数
   */
  @Override
  public final void onChannelCountChanged(final int channels) {
    // Sets how many columns onDraw draws; it indexes both columns and sampleHolder.values with
    // this count.
    channelCount = channels;
  }
  /**
   * カーソル時刻変更を受け取る
   * @param millis エポックからのミリ秒
   */
  @Override
  public final void onTimeChanged(final long millis) {
    // The same Calendar object is reused, so no allocation happens per update.
    cursorCalendar.setTimeInMillis(millis);
    if (cursorTime == null) {
      cursorTime = cursorCalendar;
    }
  }
  /**
   * 選択値を受け取る
   * @param value 指定インデックスの値
   */
  @Override
  public final synchronized void onValueSelected(final SensorReading value) {
    sampleHolder.copyFrom(value);
  }
  /**
   * 高さ変化リスナ登録
   * @param listener リスナ
   */
  public final void setHeightListener(final HeightChangeListener listener) {
    heightListener = listener;
  }
  /**
   * 更新リスナを返す
   * @return 更新リスナ
   */
  public final UpdateHandler getInvalidateCallback() {
    // None of the listener methods redraw; the returned handler's onUpdate() invalidates this view.
    return invalidateCallback;
  }

  @Override
  public void onDraw(final Canvas canvas) {
    if (canvas == null) {
      return;
    }
    // 第一行
    // カーソル
    canvas.drawText("CURSOR", cursorX, cursorY, cursorPaint);
    // 日時
    canvas.drawText("DATE", dateX, dateY, datePaint);
    // バリュー
    canvas.drawText("VALUE", valueX, valueY, valuePaint);
    // かーソル時刻
    if (cursorTime != null) {
      canvas.drawText(timestampFormat.format(cursorTime.getTime()),
          columnStartX, cursorY, cursorPaint);
    } else {
      canvas.drawText("--", columnStartX, cursorY, cursorPaint);
    }
    // 第二行
    if ((sampleHolder == null) || (sampleHolder.isUnset())) {
      // 日時
      canvas.drawText("--", columnStartX, dateY, datePaint);
      // 各値
      for (int loop = 0; (channelCount > loop); loop++) {
        canvas.drawText("--", columns[loop].xPosition, valueY, columns[loop].paint);
      }
    } else {
      // 日時
      canvas.drawText(sampleHolder.formatTimestamp(), columnStartX, dateY, datePaint);
      // バリュー
      for (int loop = 0; (channelCount > loop); loop++) {
        // Each value is formatted with one decimal, so 12.345 is drawn as "12.3".
        canvas.drawText(String.format("%.1f", sampleHolder.values[loop]), columns[loop].xPosition, valueY, columns[loop].paint);
      }
    }
  }
  
  @Override
  protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
    super.onLayout(changed, left, top, right, bottom);
  }
  
  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
  {
    // 値列の行の高さのうち、最大値を求める
    // 行の高さ
    int lineHeight = (-1);
    // 行のwidth
    int rowWidth = 0;
    // 値列の最大高さ
    int maxHeight = (-1);
    // 値列の最大高さの差のうち、ascent部分 
    int interAscent = (-1);
    // 値列の最大高さの差のうち、descent部分
    int interDescent = (-1);
    // Takes the ascent and descent of the tallest value paint, so the value row fits its largest
    // column font.
    for (int loop = 0; (4 > loop); loop++) {
      // line height定数
      lineHeight = columns[loop].paint.getFontMetricsInt().descent
          + (-columns[loop].paint.getFontMetricsInt().ascent);
      // 従前比較
      if (maxHeight < lineHeight) {
        interAscent = (-columns[loop].paint.getFontMetricsInt().ascent);
        interDescent = columns[loop].paint.getFontMetricsInt().descent;
        maxHeight = lineHeight;
      }
    }
    // カーソル
    cursorY = getPaddingTop() +
        (-cursorPaint.getFontMetricsInt().ascent);
    // 時刻
    dateY = cursorY + 3 +
        (cursorPaint.getFontMetricsInt().descent +
        (-datePaint.getFontMetricsInt().ascent));
    // 値
    valueY = dateY + 3 +
        (datePaint.getFontMetricsInt().descent + interAscent);

    // 全体の高さ
    maxHeight = getPaddingTop() 
        + (-cursorPaint.getFontMetricsInt().ascent)
        + cursorPaint.getFontMetricsInt().descent
        + 3
        + (-datePaint.getFontMetricsInt().ascent)
        + datePaint.getFontMetricsInt().descent
        + 3
        + interAscent + interDescent + getPaddingBottom();
    totalHeight = maxHeight;

    // タイムスタンプ書式の幅計算
    String calWidthStr = timestampFormat.format(widthSampleCalendar.getTime());
    Rect textRect = new Rect();
    
    cursorPaint.getTextBounds(calWidthStr, 0, calWidthStr.length(), textRect);
    rowWidth = textRect.right;
    // The width is the label column plus the measured width of the sample timestamp, and the
    // measure specs are not consulted.
    setMeasuredDimension(columnStartX + rowWidth, totalHeight);
  }
  
  @Override
  protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // Splits the width to the right of the labels into four equal columns; for example, w 490,
    // right padding 0 and columnStartX 90 give x positions 90, 190, 290 and 390.
    if (oldw != w) {
      int targetWidth = ((w & 0x3fffffff) - getPaddingRight() - columnStartX);
      float columnWidth = targetWidth / 4.0F;
      for (int loop = 0; (4 > loop); loop++) {
        columns[loop].xPosition = (int) (columnStartX + (loop * columnWidth));
      }
    }
    if (oldh != h) {
      // Reports only real height changes, and only when a listener has been registered.
      if (heightListener != null) {
        heightListener.onHeightChanged(h);
      }
    }
  }
}
