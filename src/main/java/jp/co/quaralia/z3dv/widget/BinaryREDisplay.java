/*
 * Shows a row of regex or binary elements on one scrollable line, drawn once into an offscreen
 * bitmap. setRegex and setBinary split their input with a RegexParser matcher into TextUnit
 * elements measured with the text paint. setRegex rebuilds the bitmap at once, while setBinary
 * drops it so that onDraw rebuilds it on the next draw. rebuildBitmap places the characters with
 * an 8px gap before each element, draws the text, then lets each ByteCell paint itself on top. A
 * horizontal drag scrolls a bitmap wider than the view, and a touch with fewer than six moves is
 * passed on as a click.
 */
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
import java.util.regex.Matcher;

import jp.co.quaralia.z3android.regex.BinaryNotAcceptable;
import jp.co.quaralia.z3android.regex.ByteCell;
import jp.co.quaralia.z3android.regex.RENotAcceptable;
import jp.co.quaralia.z3android.regex.RegexNode;
import jp.co.quaralia.z3android.regex.RegexParser;
import jp.co.quaralia.z3android.regex.TextUnit;
import jp.co.quaralia.bluetooth.ApplicationBug;
import jp.co.quaralia.bluetooth.DeviceEnvironment;
import jp.co.quaralia.bluetooth.R;

/**
 * バイナリ正規表現ディスプレイ。
 */
public class BinaryREDisplay extends View implements View.OnTouchListener {

  /* 塗りペイントです。
   */
  private Paint fillPaint = new Paint();

  /* 正規表現のテキストのペイントです。
   */
  private Paint textPaint = new Paint();

  /* 描画バッファを示します。
   */
  private Bitmap bitmap = null;

  /* テキストのベースラインを示します。
   */
  private float baseline = 0.0f;

  /* タッチされたX座標を保存します。
   */
  private int lastTouchX = 0;

  /* 移動回数をカウントします。
   * タッチアップ時、この値が6未満
   * すなわちほとんど移動がないときにクリックとして扱います。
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

  /* 構成要素の連結リストです。
   */
  private LinkedList atoms = new LinkedList();

  /* drawPosText()に与えるUTF-16の配列です。
   */
  private char[] chars = new char[1024];

  /* ノードの保持欄です。このクラスでは参照されません。
   */
  private RegexNode pattern = null;

  /* drawPosText()に与える座標の配列です。
   */
  private float[] charX = new float[2048];

  /* アプリケーションのリソースです。
   */
  private Resources resources = null;



  /**
   * 直接ビューを構築する場合に実行します。
   * @param context コンテキスト
   */
  public BinaryREDisplay(Context context) {
    super(context);
    initialize(context);
  }

  /**
   * XMLビューを構築する場合に実行します。
   * @param context コンテキスト
   * @param attrs 属性コレクション
   */
  public BinaryREDisplay(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialize(context);
  }

  /**
   * XMLビューを構築する場合に実行します。
   * @param context コンテキスト
   * @param attrs 属性コレクション
   * @param defStyleAttr スタイル属性
   */
  public BinaryREDisplay(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initialize(context);
  }



  /**
   * 基本の初期化をします。
   * @param context ビューに結び付くアクティビティ
   */
  private void initialize(Context context) {
    resources = context.getApplicationContext().getResources();

    this.textPaint.setColor(DeviceEnvironment.getColor(resources, R.color.re_text));
    this.textPaint.setTextSize(40.0f);
    this.textPaint.setAntiAlias(true);
  
    this.fillPaint.setColor(DeviceEnvironment.getColor(resources, R.color.re_fill));
    this.fillPaint.setStyle(Paint.Style.FILL);
    this.fillPaint.setStrokeWidth(1.0f);

    //イベントの監視を開始します。
    super.setOnTouchListener(this);
  }

  /**
   * 描画バッファを消去して再構築します。
   * @return 有効のときtrue
   */
  private boolean rebuildBitmap() {
    // The old buffer is recycled before a new one of a different width replaces it. While the view
    // still has no size, the method returns false and leaves no buffer.
    if (this.bitmap != null) {
      this.bitmap.recycle();
      this.bitmap = null;
    }

    if (this.getWidth() == 0) return false;
    if (this.getHeight() == 0) return false;

    //正規表現を構成します。
    float sumWidth = 8.0f; //水平アドバンスの総和
    int i = 0; //charArrayのインデックス
    int atomSize = atoms.size();
    // Each character gets its x in charX[2i] and the baseline in charX[2i+1], the layout
    // drawPosText expects. For example, two characters 20 and 22 wide placed at x 8 land at 8 and
    // 28, and the next element starts at 8+20+22+8 = 58. Output stops at 1024 characters, the size
    // of chars.
    for (int j = 0; j < atomSize; j++) {
      if (i >= 1024) break; //あふれる場合にはもう処理しません。
      TextUnit atom = (TextUnit) atoms.get(j);
      int charLength = 0; //構成要素内の文字インデックスです。
      while (atom.length() > charLength && i < 1024) {
        // A ByteCell keeps its advance but prints a space, so its width is reserved for the cell
        // drawn later.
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

    //キャンバスの描画範囲を決定します。
    this.bitmap = Bitmap.createBitmap((int) sumWidth, this.getHeight() & 0x3fffffff, Bitmap.Config.ARGB_8888);
    // scrollX is the room left once padding and bitmap width are taken from the view width. With
    // width 500, padding 10 per side and a 300px bitmap it is 180, so the bitmap ends flush with
    // the right padding. With a 600px bitmap it is -120: the right end again meets the padding,
    // and the left part stays hidden until dragged.
    this.scrollX = (this.getWidth() & 0x3fffffff) - (this.getPaddingLeft() + this.getPaddingRight() + this.bitmap.getWidth());
    this.fitsWidth = this.scrollX >= 0;
    // This starting offset is also the scroll limit; a drag moves scrollX between here and 0,
    // which shows the left end.
    this.minScrollX = this.scrollX;
    Canvas canvas = new Canvas(this.bitmap);    

    //テキストのみの図形描画をします。
    canvas.drawPosText(this.chars, 0, i, this.charX, this.textPaint);

    //テキストの上に塗り図形を描画します。
    sumWidth = 8.0f;
    // This pass steps along by each element's total width plus the gap, and draws ByteCells below
    // the top padding.
    for (int j = 0; j < atomSize; j++) {
      if (this.atoms.get(j) instanceof ByteCell) {
        ((ByteCell) this.atoms.get(j)).draw(canvas, sumWidth, this.getPaddingTop());
      }
      sumWidth += ((TextUnit) this.atoms.get(j)).getTotalWidth();
      sumWidth += 8.0f; //要素間の余白分を足す
    }

    this.invalidate();

    return true;
  }



  //************************************************************************
  //*
  //* パブリックメソッド
  //*
  //************************************************************************

  /**
   * バイナリー文字列を取得します。
   * @return バイナリー文字列
   */
  public final String getText() {
    // Joins each element's name in order.
    if (this.atoms.size() == 0) return "";
    Iterator<TextUnit> iterator = this.atoms.iterator();
    StringBuilder builder = new StringBuilder(this.atoms.size() + 20);
    while (iterator.hasNext()) {
      builder.append(iterator.next().getName());
    }
    return builder.toString();
  }

  /**
   * 正規表現から表示を構成します。
   * @param re 正規表現
   */
  public final void setRegex(String re) {
    // Because the matcher is obtained before the list is cleared, a refused expression leaves the
    // current elements in place.
    if (re == null) {
      throw new ApplicationBug("binary_reにnullは渡せない");
    }

    Matcher matcher = null;
    try {
      matcher = RegexParser.getInstance().tokenMatcher(re);
    }
    catch (RENotAcceptable e) {
      throw new RuntimeException("取得した正規表現にエラー", e);
    }

    this.atoms.clear();
    // Each match's first group becomes one element, measured with the paint that later draws it,
    // since the layout reads its widths.
    while (matcher.find()) {
      TextUnit atom = RegexParser.createElement(matcher.group(1));
      atom.measure(this.textPaint);
      this.atoms.add(atom);
    }
    // Before layout this call returns false, and onSizeChanged builds the buffer later.
    this.rebuildBitmap();
  }

  /**
   * バイナリーを構成します。
   * @param bin バイナリー文字列
   */
  public final void setBinary(String bin) {
    if (bin == null) {
      throw new ApplicationBug("binaryにnullは渡せない");
    }

    Matcher matcher = null;
    try {
      matcher = RegexParser.getInstance().binaryMatcher(bin);
    }
    catch (BinaryNotAcceptable e) {
      throw new RuntimeException("取得したバイナリにエラー", e);
    }

    this.atoms.clear();
    while (matcher.find()) {
      TextUnit atom = RegexParser.createElement(matcher.group(1));
      atom.measure(this.textPaint);
      this.atoms.add(atom);
    }
    // onDraw sees null and calls rebuildBitmap, which lays out the new elements at draw time.
    this.bitmap = null;
    this.invalidate();
  }



  //************************************************************************
  //*
  //* オーバーライド
  //*
  //************************************************************************

  @Override
  public void onDraw(Canvas canvas) {
    // A failed rebuild means zero width or height, so there is nothing to draw yet.
    if (this.bitmap == null) {
      if (!this.rebuildBitmap()) return;
    }
    canvas.drawBitmap(this.bitmap, this.scrollX + this.getPaddingLeft(), 0.0f, null);
  }

  @Override
  protected void onMeasure(int widthSpec, int heightSpec) {
    // The baseline sits one font-top distance below the top padding and is read by rebuildBitmap.
    // The height fits one line of text plus vertical padding, and the width is taken from the spec
    // whatever its mode.
    this.baseline = -this.textPaint.getFontMetrics().top + this.getPaddingTop();
    this.setMeasuredDimension
      (MeasureSpec.getSize(widthSpec)
      ,this.getPaddingTop() + this.textPaint.getFontMetricsInt().bottom
      - this.textPaint.getFontMetricsInt().top + this.getPaddingBottom()
      );
  }

  /**
   * インスタンス構築時と、レイアウトの変更時にサイズ変更が呼び出されます。
   */
  @Override
  protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    super.onSizeChanged(width, height, oldWidth, oldHeight);
    this.rebuildBitmap();
  }

  /**
   * タッチイベントの監視をします。
   */
  @Override
  public boolean onTouch(View view, MotionEvent event) {
    if (view == this) {
      // A drag moves the bitmap only when it is wider than the view. Deltas use raw screen x
      // relative to the previous event, and scrollX is held between minScrollX and 0.
      if (event.getAction() == MotionEvent.ACTION_MOVE) {
        ++this.moveCount;
        if (this.bitmap != null) {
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
      }
      else if (event.getAction() == MotionEvent.ACTION_DOWN) {
        this.moveCount = 0;
        if (this.bitmap != null) {
          this.lastTouchX = (int) event.getRawX();
        }
      }
      else if (event.getAction() == MotionEvent.ACTION_UP) {
        // Fewer than six move events since the press count as a tap. Every touch on this view is
        // consumed.
        if (6 > this.moveCount) {
          super.performClick();
        }
      }
      return true;
    }
    else {
      return false;
    }
  }

}
