/*
 * Edits a regular expression as a row of TextUnit elements with a blinking cursor between them.
 * Keys call insertAtom, onBackSpace, onAllClear and the cursor moves. Each edit updates cursor,
 * recompiles the text to pick the first node as the selection, notifies the status listener, and
 * rebuilds an offscreen bitmap with the selection filled behind the text. cursor counts the
 * elements before the cursor, from 0 to the element count, and cursorX is its x inside the bitmap;
 * onDraw offsets both by scrollX plus the left padding. A Timer that lives only while the view is
 * attached drives the blink, drags scroll wide content, and taps move the cursor.
 */
package jp.co.quaralia.z3dv.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Timer;
import java.util.regex.Matcher;

import jp.co.quaralia.z3android.regex.ByteCell;
import jp.co.quaralia.z3android.regex.DfaBuilder;
import jp.co.quaralia.z3android.regex.RENotAcceptable;
import jp.co.quaralia.z3android.regex.RegexNode;
import jp.co.quaralia.z3android.regex.RegexParser;
import jp.co.quaralia.z3android.regex.TextUnit;
import jp.co.quaralia.bluetooth.DeviceEnvironment;
import jp.co.quaralia.bluetooth.R;

/**
 * バイナリ正規表現の編集ビューです。
 * カーソルの位置に構成要素を挿入・削除します。
 */
public class BinaryREView extends View implements View.OnTouchListener, EditKeyListener, PaintSource {

  /* 正規表現のテキストのペイントです。
   */
  private Paint textPaint = new Paint();

  /* 描画バッファを示します。
   */
  private Bitmap bitmap = null;

  /* テキストのベースラインを示します。
   */
  private float baseline = 0.0f;

  /* カーソル線のペイントです。 
   */
  private Paint strokePaint = new Paint();

  /* 選択された構成要素の塗りペイントです。
   */
  private Paint fillPaint = new Paint();

  /* 最後にタッチされた水平座標を保存します。
   */
  private int lastTouchX = 0;

  /* 移動回数をカウントします。
   * タッチアップ時、この値が6未満
   * すなわちほとんど移動がないときにカーソル位置の判定をします。
   */
  private int moveCount = 0;

  /* 描画の水平オフセットを保存します。
   */
  private int scrollX = 0;

  /* スクロールの限界を保存します。
   */
  private int minScrollX = 0;

  /* 描画範囲を決定するフラグです。
   * ディスプレイ幅と正規表現長の大小を比較します。
   */
  private boolean fitsWidth = true;

  /* 編集位置を指定します。0起算です。
   */
  private int cursor = 0;

  /* 編集位置の水平座標ピクセル位置です。
   * パディングは含みません。
   */
  private float cursorX = 0.0f;

  /* 構成要素の連結リストです。
   */
  private LinkedList atoms = new LinkedList();

  /* 正規表現ビューの表示範囲です。
   */
  private Rect clipRect = new Rect();

  /* 選択状態の変化を通知するリスナです。
   */
  private OnToggleListener statusListener = null;

  /* drawPosText()に与えるUTF-16の配列です。
   */
  private char[] chars = new char[1024];

  /* 選択されたノードを保存します。
   * ヌルのときは、未選択を示します。 
   */
  private RegexNode selection = null;

  /* drawPosText()に与える座標の配列です。
   */
  private float[] charX = new float[2048];

  /* カーソル明滅を制御するタイマーです。
   */
  private Timer blinkTimer = null;

  /* 不可視・可視をスケジュールします。
   */
  private BlinkTask blinkTask = null;

  /* 幅、左右パディングを呼び出し側に通知します。
   */
  private OnValueChangedListener sizeListener = null;

  /* 関連付けられているアプリケーションリソースです。
   */
  private Resources resources = null;



  /**
   * 直接ビューを構築する場合に実行します。
   * @param context コンテキスト
   */
  public BinaryREView(Context context) {
    super(context);
    this.initialize(context);
  }

  /**
   * XMLビューを構築する場合に実行します。
   * @param context コンテキスト
   * @param attrs 属性コレクション
   */
  public BinaryREView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.initialize(context);
  }

  /**
   * XMLビューを構築する場合に実行します。
   * @param context コンテキスト
   * @param attrs 属性コレクション
   * @param defStyleAttr スタイル属性
   */
  public BinaryREView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    this.initialize(context);
  }



  /**
   * 基本の初期化をします。
   * @param context ビューに結び付くアクティビティ
   */
  private void initialize(Context context) {
    //リソースを取得します。
    this.resources = context.getApplicationContext().getResources();

    this.textPaint.setColor(DeviceEnvironment.getColor(resources, R.color.re_text));
    this.textPaint.setTextSize(40.0f);
    this.textPaint.setAntiAlias(true);

    this.strokePaint.setColor(DeviceEnvironment.getColor(resources, R.color.re_text));
    this.strokePaint.setStyle(Paint.Style.STROKE);
    this.strokePaint.setStrokeWidth(1.5f);
  
    this.fillPaint.setColor(DeviceEnvironment.getColor(resources, R.color.re_fill));
    this.fillPaint.setStyle(Paint.Style.FILL);
    this.fillPaint.setStrokeWidth(1.0f);

    //カーソル明滅タスクを用意します。タイマーはウィンドウに付いている間だけ動かします。
    this.blinkTask = new BlinkTask(this);

    //ベースラインを計算します。
    this.baseline = -this.textPaint.getFontMetrics().top + this.getPaddingTop();

    //イベントの監視を開始します。
    super.setOnTouchListener(this);
  }

  /**
   * カーソル位置の水平座標を算出します。
   */
  private void updateCursorX() {
    // The cursor sits in the middle of the 8px gap before element number cursor. With a first
    // element 30px wide, cursor 0 gives 8-4 = 4, and cursor 1 gives 8+30+8-4 = 42, midway between
    // that element's end at 38 and the next start at 46. Only cursorX changes, so the cursor can
    // move without a rebuild.
    float n = 8.0f; //水平アドバンスの総和
    for (int i = 0; i < this.cursor; i++) {
      n += ((TextUnit) this.atoms.get(i)).getTotalWidth();
      n += 8.0f; //要素間の余白8px分も必要。
    }
    this.cursorX = n - 4.0f; //余白の中央にカーソルを置きます。
  }

  /**
   * 評価すべき正規表現を算出します。
   */
  private void updateSelection() {
    // The whole text is compiled on each call, and the first node collectNodes yields becomes the
    // selection while the listener hears true. An empty node list or a refused text clears the
    // selection and the listener hears false, so the listener is told exactly once per call.
    try {
      Iterator iterator = DfaBuilder.compile(this.getText()).collectNodes().iterator();

      //先頭のノードを取り出します。
      if (iterator.hasNext()) {
        this.selection = (RegexNode) iterator.next();

        //リスナに選択可能になったことを通知します。
        if (this.statusListener != null) {
          this.statusListener.onToggled(true);
        }
        return;
      }
      else {
        //存在しないので選択されない状態にします。
        this.selection = null;
      }
    }
    catch (RENotAcceptable e) {
      this.selection = null;
    }

    //リスナに選択できなくなったことを通知します。
    if (this.statusListener != null) {
      this.statusListener.onToggled(false);
    }
  }

  /**
   * 描画バッファを消去して再構築します。
   */
  private void rebuildBitmap() {
    // Besides drawing, this pass records cursorX and the selection rectangle while walking the
    // elements, so cursor and selection must already be updated, as every edit method does before
    // calling it.
    if (this.bitmap != null) {
      this.bitmap.recycle();
      this.bitmap = null;
    }

    //正規表現を構成します。
    float sumWidth = 8.0f; //水平アドバンスの総和
    int i = 0; //charArrayのインデックス
    int atomSize = atoms.size();
    Rect rect = new Rect();
    int j = 0;
    for (; j < atomSize; j++) {
      if (i >= 1024) break; //あふれる場合にはもう処理しません。
 
      //カーソル位置を記録します。
      if (j == this.cursor) {
        this.cursorX = sumWidth - 4.0f;
      }

      //選択領域の左インデックスを記録します。 
      TextUnit atom = (TextUnit) this.atoms.get(j);
      // The selected node's groupNumber and sequenceId are compared with element indices. The fill
      // starts 2px before the element at groupNumber and ends 6px before the element at
      // sequenceId, which is 2px past the end of the element before it.
      if (this.selection != null) {
        if (this.selection.groupNumber == j) {
          rect.left = (int) (sumWidth - 2.0f);
        }

        //選択領域の右インデックスを記録します。 
        if (this.selection.sequenceId == j) {
          rect.right = (int) (sumWidth - 6.0f);
        }
      }

      int charLength = 0; //構成要素内の文字インデックスです。
      // Characters are placed as in BinaryREDisplay: x in the even slot, baseline in the odd slot,
      // ByteCells printed as spaces, and at most 1024 characters.
      while (atom.length() > charLength && i < 1024) {
        if (atom instanceof ByteCell) {
          this.chars[i] = ' ';
        }
        else {
          this.chars[i] = atom.getText().charAt(charLength);
        }
        this.charX[i << 1] = sumWidth;
        this.charX[(i << 1) + 1] = this.baseline;
        sumWidth += atom.getWidths()[charLength];
        ++charLength;
        ++i;
      }
      sumWidth += 8.0f; //要素間の余白分を足す
    }

    //選択ユニットの塗りつぶし矩形を構成します。
    if (this.selection != null) {
      // When sequenceId equals the element count, the fill runs to the middle of the trailing gap.
      // The rectangle always spans the view's full height.
      if (this.selection.sequenceId == j) {
        rect.right = (int) (sumWidth - 4.0f);
      }

      //枠いっぱいに広げます。
      rect.top = 0;
      rect.bottom = this.getHeight();
    }

    //末尾のカーソル位置を記録します。
    if (j == this.cursor) {
      // A cursor after the last element is never met inside the loop, so its x is set here, 4px
      // into the trailing gap.
      this.cursorX = sumWidth - 4.0f;
    }

    //キャンバスの描画範囲を決定します。
    //長い場合はスクロールで戻せるようにします。
    // A bitmap cannot have a zero height, so before layout no buffer is made.
    if (this.getHeight() == 0) return;
    this.bitmap = Bitmap.createBitmap((int) sumWidth, this.getHeight(), Bitmap.Config.ARGB_8888);
    // minScrollX puts the bitmap's right end at the right padding. Content that fits is pinned
    // there. Wider content keeps its current scrollX, so the view does not jump while editing.
    this.minScrollX = ((this.getWidth() & 0x3fffffff) - (this.getPaddingLeft() + this.getPaddingRight() + this.bitmap.getWidth()));
    this.fitsWidth = this.minScrollX >= 0;
    if (this.fitsWidth) {
      this.scrollX = this.minScrollX;
    }
    Canvas canvas = new Canvas(this.bitmap);    

    //選択図形の描画をします。
    if (this.selection != null) {
      // The fill is drawn before the text so the characters stay on top of it.
      canvas.drawRect(rect, this.fillPaint);
    }

    //テキストのみの図形描画をします。
    canvas.drawPosText(this.chars, 0, i, this.charX, this.textPaint);

    //テキストの上に塗り図形を描画します。
    sumWidth = 8.0f;
    // Each ByteCell paints itself over its reserved spaces, stepping by total width plus the 8px
    // gap.
    for (j = 0; j < atomSize; j++) {
      if (this.atoms.get(j) instanceof ByteCell) {
        ((ByteCell) this.atoms.get(j)).draw(canvas, sumWidth, this.getPaddingTop());
      }
      sumWidth += ((TextUnit) this.atoms.get(j)).getTotalWidth();
      sumWidth += 8.0f; //要素間の余白分を足す
    }

    this.invalidate();
  }



  //************************************************************************
  //*
  //* パブリックメソッド
  //*
  //************************************************************************

  /**
   * このビューのペイントを取得します。
   * ピクセル計算に使います。
   * @return ペイント
   */
  @Override
  public final Paint getPaint() {
    return this.textPaint;
  }

  /**
   * タッチ位置からカーソル位置を算出します。
   * @param offsetX タッチ位置の水平座標
   */
  public final void findCursorAt(int offsetX) {
    //スクロールも勘定に入れて、テキストの左位置を算出します。
    float touchX = offsetX - this.scrollX - this.getPaddingLeft();
 
    //タッチ位置に対応する構成要素を計算します。
    int atomSize = this.atoms.size();
    float range = 8.0f; //水平アドバンスの総和
    int j = 0;
    for (; j < atomSize; j++) {
      // touchX is in bitmap coordinates, and the cursor passes element j while the touch is right
      // of that element's midpoint. For widths 30 and 40, element 0 spans 8 to 38 with midpoint
      // 23, and element 1 has midpoint 46+20 = 66. A touch at 20 gives cursor 0 and cursorX 4, one
      // at 30 gives cursor 1 and cursorX 42, and one past 66 gives cursor 2 and cursorX 90.
      if (touchX > range + ((TextUnit) this.atoms.get(j)).getTotalWidth() / 2.0f) {
        range += ((TextUnit) this.atoms.get(j)).getTotalWidth();
        range += 8.0f; //要素間の余白8px分
      }
      else {
        break;
      }
    }

    //カーソル位置を更新します。
    this.cursor = j;

    //カーソル座標を算出します。
    this.cursorX = range - 4.0f;
  }

  /**
   * 正規表現を再構成します。
   * nullのときは何もしません。
   * @param re 正規表現
   */
  public final void setRegex(String re) {
    // A refused expression is rethrown unchecked before the elements are cleared, so the old
    // content survives it.
    if (re == null) return;

    Matcher matcher = null;
    try {
      matcher = RegexParser.getInstance().tokenMatcher(re);
    }
    catch (RENotAcceptable e) {
      throw new RuntimeException("取得した正規表現にエラー", e);
    }

    this.atoms.clear();
    while (matcher.find()) {
      TextUnit atom = RegexParser.createElement(matcher.group(1));
      atom.measure(this.getPaint());
      this.atoms.add(atom);
    }

    //カーソルを末尾に移動させます。
    this.cursor = this.atoms.size();

    //選択と描画バッファを更新し、収まらないときは末尾までスクロールします。
    this.updateSelection();
    // rebuildBitmap keeps the old scrollX for wide content, so scrollX is moved to minScrollX
    // afterwards to show the end where the cursor now is. The redraw that rebuildBitmap requested
    // runs later and uses this value.
    this.rebuildBitmap();
    if (!this.fitsWidth) {
      this.scrollX = this.minScrollX;
    }
  }

  /**
   * カーソル位置に構成要素を挿入します。
   * @param atom 構成要素
   */
  @Override
  public final void insertAtom(TextUnit atom) {
    // An insert makes the bitmap w+8 wider from the cursor on. Lowering scrollX by the same amount
    // keeps the cursor and the content after it at the same screen x, while earlier content moves
    // left. When the content fits, rebuildBitmap resets scrollX anyway. With cursor above 1024 the
    // element is not added, but selection and bitmap are still refreshed.
    if (1024 >= this.cursor) {
      this.atoms.add(this.cursor, atom);
      ++this.cursor;
      this.scrollX -= (int) (atom.getTotalWidth() + 8.0f);
    }

    //選択と描画バッファを更新します。
    this.updateSelection();
    this.rebuildBitmap();
  }

  /**
   * 何もしません。
   */
  public final void setSeekBox(ValueSeekBox seekBox) {
  }

  /**
   * サイズ変更の監視を追加します。
   * 幅と左右パディングを受け取ります。
   */
  public final void setSizeListener(OnValueChangedListener listener) {
    this.sizeListener = listener;
  }

  /**
   * ステータス変更の監視を追加します。
   * 選択可能かどうかを受け取ります。
   */
  public final void setStatusListener(OnToggleListener listener) {
    this.statusListener = listener;
  }

  /**
   * 構成要素をすべて消去します。
   */
  @Override
  public final void onAllClear() {
    // The cursor returns to 0, and selection and bitmap are recomputed from the empty list.
    this.atoms.clear();
    this.cursor = 0;
    this.updateSelection();
    this.rebuildBitmap();
  }

  /**
   * カーソルの直前の構成要素を削除します。
   * 削除するものがなくても再構築します。
   */
  @Override
  public final void onBackSpace() {
    // After removal, the content right of the cursor moves w+8 left in the bitmap. Adding that
    // amount to scrollX keeps it, and the cursor, at the same screen x.
    if (this.cursor != 0 && this.atoms.size() > 0) {
      this.cursor--;
      // The width is read before removal. This mirrors the shift in insertAtom.
      this.scrollX += (int) (((TextUnit) this.atoms.get(this.cursor)).getTotalWidth() + 8.0f);
      this.atoms.remove(this.cursor);
    }
    this.updateSelection();
    this.rebuildBitmap();
  }

  /**
   * カーソルを左に移動します。
   */
  @Override
  public final synchronized void onCursorLeft() {
  	// Cursor moves only change cursor and cursorX and repaint. Bitmap and selection stay as they
  	// are, since onDraw draws the cursor line separately.
  	if (this.cursor > 0) {
      this.cursor--;
      this.updateCursorX();
      this.invalidate();
  	}
  }

  /**
   * カーソルを右に移動します。
   */
  @Override
  public final synchronized void onCursorRight() {
  	// The cursor may reach the element count, the slot after the last element, but not go beyond
  	// it.
  	if (this.atoms.size() > this.cursor) {
  	  this.cursor++;
      this.updateCursorX();
      this.invalidate();
  	}
  }

  /**
   * バイナリー文字列を取得します。
   * @return バイナリー文字列
   */
  public final String getText() {
    // Names are joined in order, so an empty list gives an empty string. updateSelection compiles
    // this string.
    Iterator<TextUnit> iterator = this.atoms.iterator();
    StringBuilder builder = new StringBuilder(this.atoms.size() + 20);
    while (iterator.hasNext()) {
      builder.append(iterator.next().getName());
    }
    return builder.toString();
  }



  //************************************************************************
  //*
  //* オーバーライド
  //*
  //************************************************************************

  @Override
  public void onDraw(Canvas canvas) {
    // No bitmap exists until a rebuild with a nonzero height, yet the cursor line is still drawn.
    if (this.bitmap != null) {
      canvas.drawBitmap(this.bitmap, this.scrollX + this.getPaddingLeft(), 0.0f, null);
    }

    //カーソル線を描画します。
    if (this.blinkTask.blinkOn) {
      // The line uses the bitmap's offset, so it lands in the gap cursorX points to. It runs from
      // 20px above the top padding to the bottom of the view. The blink task's flag decides
      // whether it shows.
      canvas.drawLine
        (this.cursorX + this.scrollX + this.getPaddingLeft()
          , this.getPaddingTop() - 20 //上へ20px伸ばします。
          , this.cursorX + this.scrollX + this.getPaddingLeft()
          , this.getHeight()
          , this.strokePaint
        );
    }
  }

  @Override
  protected void onMeasure(int widthSpec, int heightSpec) {
    // The width comes from the spec as given, and the height is one line of text by the font
    // metrics plus vertical padding. The baseline was fixed in initialize from the top padding at
    // that time.
    super.onMeasure(widthSpec, heightSpec);
    this.setMeasuredDimension
   (MeasureSpec.getSize(widthSpec)
   ,this.getPaddingTop() + this.textPaint.getFontMetricsInt().bottom
    - this.textPaint.getFontMetricsInt().top + this.getPaddingBottom()
    );
  }

  @Override
  protected void onAttachedToWindow() {
    // A fresh Timer runs the blink task every 300ms after a first 300ms delay.
    super.onAttachedToWindow();
    //カーソル明滅タスクを起動します。取り消したタスクは再登録できないので作り直します。
    this.blinkTask = new BlinkTask(this);
    this.blinkTimer = new Timer("Z:WIDGET:BinaryREView");
    blinkTimer.schedule(this.blinkTask, 300, 300);
  }

  /**
   * Cancelling the Timer ends its thread, so a detached view schedules no more blinks. Attaching
   * again builds a new timer and task.
   */
  @Override
  protected void onDetachedFromWindow() {
    //タイマーのスレッドを止めます。
    this.blinkTimer.cancel();
    super.onDetachedFromWindow();
  }

  /**
   * インスタンス構築時と、レイアウトの変更時にサイズ変更が呼び出されます。
   */
  @Override
  protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    super.onSizeChanged(width, height, oldWidth, oldHeight);

    //幅とパディングをリスナに報告します。
    if (this.sizeListener != null) {
      // The reset below happens only when a size listener is set. It puts the bitmap's left edge
      // 8px left of the right padding, and a later rebuild overrides it when the content fits.
      this.sizeListener.onValueChanged(width & 0x3fffffff, this.getPaddingLeft(), this.getPaddingRight());
      this.scrollX = (width & 0x3fffffff) - (this.getPaddingLeft() + this.getPaddingRight()) - 8; //右ぎりぎりに設定します。
    }

    //表示範囲を設定します。
    this.clipRect.top = 0;
    // clipRect covers the full width from the top down to the point where the cursor line starts.
    this.clipRect.bottom = this.getPaddingTop() - 20;
    this.clipRect.left = 0;
    this.clipRect.right = width & 0x3fffffff;
  }

  /**
   * タッチイベントの監視をします。
   */
  @Override
  public boolean onTouch(View view, MotionEvent event) {
    if (view == this) {
      if (this.bitmap != null) {
        // Touches do nothing before the first bitmap exists, but they are still consumed. A drag
        // moves wide content by the raw screen x delta and keeps scrollX between minScrollX and 0.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
          ++this.moveCount;

          int delta = (int) event.getRawX() - this.lastTouchX;
          if (!this.fitsWidth) {
            this.scrollX += delta;
            if (this.scrollX > 0) {
              this.scrollX = 0;
            }
            if (this.minScrollX > this.scrollX) {
              this.scrollX = this.minScrollX;
            }
            this.invalidate();
          }
          this.lastTouchX = (int) event.getRawX();
        }
        else if (event.getAction() == MotionEvent.ACTION_DOWN) {
          this.lastTouchX = (int) event.getRawX();
          this.moveCount = 0;
        }
        else if (event.getAction() == MotionEvent.ACTION_UP) {
          // A touch with fewer than six move events is a tap: the cursor jumps to the gap nearest
          // the touch, and the view's click fires.
          if (6 > this.moveCount) {
            // lastTouchX is a screen x for scrolling; the cursor is found at the UP position in
            // this view's own coordinates.
            this.findCursorAt((int) event.getX());
            this.invalidate();
            super.performClick();
          }
        }
      }
      return true;
    }
    else {
      return false;
    }
  }

}
