/*
 * Draws a scrolling value-over-time grid into an off-screen plot bitmap three screens wide and
 * tall, plus a 150-pixel label strip, and copies a view-sized window of both onto a target canvas
 * with an overlay and a draggable handle on top. Values and times map to pixels through
 * sharedState: viewHeight is value units per 100 pixels and viewWidth is milliseconds per 100
 * pixels, measured from the time held in calendar. Callers that change scale or limits copy
 * sharedState into workingState, adjust and clamp it, copy it back, and then updateScale picks a
 * grid step and redraws both bitmaps. Gestures run commitState, then scrollBy, which only slides
 * the source window, then resetView, which publishes workingState and redraws. Connection
 * callbacks record press, hold and release times, which are drawn as vertical markers.
 */
package jp.co.quaralia.z3dv.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.text.DecimalFormat;
import java.util.Calendar;

import jp.co.quaralia.z3android.configuration.PlaneInfo_V2;
import jp.co.quaralia.bluetooth.ApplicationBug;
import jp.co.quaralia.bluetooth.ConnectionListener;
import jp.co.quaralia.bluetooth.DataSourceController;
import jp.co.quaralia.bluetooth.DeviceEnvironment;
import jp.co.quaralia.bluetooth.PlaneInfoReceiver;
import jp.co.quaralia.bluetooth.R;
import jp.co.quaralia.bluetooth.SensorReading;
import jp.co.quaralia.z3dv.util.AppHelper;

/**
 * グラフ描画サーフェイス
 */
public class GraphPlane extends SurfaceView implements Comparable, ConnectionListener,
		ChannelCountListener
{

	/**
	 * Value distance between adjacent horizontal grid lines, set by updateScale as base * 10^exp /
	 * majorTicks.
	 */
	private float gridStep;
	/**
	 * Every minorTicks-th horizontal line gets the minor emphasis and a label, and every
	 * majorTicks-th gets the major emphasis; updateScale sets 2 and 10 in every branch.
	 */
	private int minorTicks;
	private int majorTicks;
	private PlaneInfo_V2 planeInfo = new PlaneInfo_V2();
	/**
	 * Effective limits for the value axis; setLimits replaces them with plus or minus 1000000 on a
	 * side that is not restricted.
	 */
	private float valueMax = planeInfo.value_max;
	private float valueMin = planeInfo.value_min;

	/**
	 * These are in plot-bitmap coordinates, because updateBounds shifts location by one screen
	 * width and height before updateMargins uses it.
	 */
	private int plotTop = 0;
	private int plotBottom = 0;
	private int plotLeft = 0;
	/**
	 * scrollTo keeps the newest reading no further right than this x, which is 100 pixels left of
	 * the view's right edge.
	 */
	private int anchorX = 0;
	/**
	 * Rounded log10 of gridStep; zero or above prints labels as integers, and a negative value
	 * gives that many fraction digits.
	 */
	private int decimalPlaces = 0;
	int channelCount = 1;

	/**
	 * Base time for the time axis: timeToX and pixelToTime measure from it, and onDataReceived
	 * resets it.
	 */
	private Calendar calendar = Calendar.getInstance();
	/**
	 * -1 means not recorded; onConnecting and onScanning reset all three.
	 */
	private long pressTime = -1;
	private long holdTime = -1;
	private long releaseTime = -1;
	private int plotWidth = 0;
	private int labelHeight = 0;
	/**
	 * Value range currently shown between plotTop and plotBottom; clampRange keeps it within
	 * valueMin..valueMax.
	 */
	private float visibleMax = 1500f;
	private float visibleMin = -1500f;

	private Paint zeroLabelPaint = new Paint();
	private Paint freeLabelPaint = new Paint();
	private Paint limitLabelPaint = new Paint();
	private Paint cursorPaint = new Paint();
	private Paint zeroLinePaint = new Paint();
	private Paint markerPaint = new Paint();
	private Paint majorGridPaint = new Paint();
	private Paint minorGridPaint = new Paint();
	private Paint gridPaint = new Paint();
	private Paint limitLinePaint = new Paint();
	private Paint freeLinePaint = new Paint();
	private Paint borderPaint = new Paint();

	private PlaneInfoReceiver listener = null;
	private PlaneCallback callback = null;
	private PlaneOverlay overlay = null;

	/**
	 * Both bitmaps are drawn and read under the plotBitmap lock, so redraw and drawPlane never
	 * overlap.
	 */
	private Bitmap plotBitmap = null;
	private Bitmap labelBitmap = null;
	private Canvas plotCanvas = null;
	private Canvas labelCanvas = null;

	private Bitmap handleBitmap = null;
	private Rect handleRect = new Rect();
	/**
	 * Handle centre x relative to the view; getHandleX adds location[0] to put it in bitmap space.
	 */
	private int handleX = -5;
	private int handleY = 0;
	private int maxHandleX = -1;
	private int minHandleX = -1;
	private int statusBarHeight = -1;

	private Rect viewRect = new Rect();
	private Rect drawRect = new Rect();
	private Rect labelSrcRect = new Rect();
	private Rect labelDstRect = new Rect();

	Resources resources = null;
	/**
	 * Screen position of the view, shifted by one screen size in updateBounds so the view maps to
	 * the middle of the enlarged bitmap.
	 */
	private int[] location;

	int overlayCapacity = -1;

	/**
	 * sharedState is what the conversions and redraw read; workingState is scratch that is edited
	 * and then copied back while sharedState is locked.
	 */
	private GraphViewport workingState = new GraphViewport();
	private GraphViewport sharedState = new GraphViewport();

	/**
	 * Snapshots taken under the viewRect lock, so the blits in drawPlane do not hold that lock.
	 */
	private Rect tempViewRect = new Rect();
	private Rect tempLabelRect = new Rect();

	public GraphPlane(final Context context)
	{
		super(context);
		init(context);
	}

	public GraphPlane(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	/**
	 * 指定の文字色でラベルを描画
	 *
	 * @param y
	 *            方眼の開始Y座標
	 * @param value
	 *            表示する値
	 * @param paint
	 *            文字色のペイント
	 */
	private void drawLabel(final int y, final float value, final Paint paint)
	{
		// Zero is always printed as "0". Limit and free label paints use up to six fraction
		// digits. Other paints follow decimalPlaces: for example, gridStep 0.05 gives round(-1.30)
		// = -1, which selects "%.1f".
		String num;

		if (0f == value)
		{
			num = "0";
		}
		else
		{
			if (paint == limitLabelPaint || paint == freeLabelPaint)
			{
				DecimalFormat format = new DecimalFormat("#######.######");
				num = format.format(value);
			}
			else
			{
				if (0 <= decimalPlaces)
				{
					num = String.format("%d", (int) value);
				}
				else
				{
					num = String.format("%." + Integer.toString(-decimalPlaces) + "f", value);
				}
			}
		}
		// Drawn at x 10 with the baseline raised by the font's bottom extent, so the text sits
		// just above line y.
		labelCanvas.drawText(num, 10, y - paint.getFontMetrics().bottom, paint);
	}

	/**
	 * 指定の色で水平線を描画
	 *
	 * @param y
	 *            実座標系Y座標
	 * @param paint
	 *            線色のペイント
	 */
	private void drawHorizontalLine(final int y, final Paint paint)
	{
		plotCanvas.drawLine(0, y, plotBitmap.getWidth(), y, paint);
	}

	private void init(final Context context)
	{
		location = new int[] { 0, 0 };
		resources = context.getApplicationContext().getResources();
		destroyDrawingCache();
		// Label bitmap width 150 matches the widths of labelSrcRect and labelDstRect; the height
		// is three screens, like the plot bitmap.
		labelBitmap = Bitmap.createBitmap(150, 3 * DeviceEnvironment.getInstance().getScreenHeight(),
				Bitmap.Config.ARGB_8888);
		labelCanvas = new Canvas(labelBitmap);
		plotBitmap = Bitmap.createBitmap(3 * DeviceEnvironment.getInstance().getScreenWidth(), 3
				* DeviceEnvironment.getInstance().getScreenHeight(), Bitmap.Config.ARGB_8888);
		plotCanvas = new Canvas(plotBitmap);
		handleBitmap = BitmapFactory.decodeResource(resources, R.drawable.handle);
		handleRect.set(0, 0, handleBitmap.getWidth(), handleBitmap.getHeight());

		zeroLabelPaint.setColor(DeviceEnvironment.getColor(resources, R.color.graph_zero_label));
		zeroLabelPaint.setTextSize(24);
		zeroLabelPaint.setTextAlign(Paint.Align.LEFT);
		zeroLabelPaint.setAntiAlias(true);

		freeLabelPaint.setColor(DeviceEnvironment.getColor(resources, R.color.cursorFreeLabel));
		freeLabelPaint.setTextSize(24);
		freeLabelPaint.setTextAlign(Paint.Align.LEFT);
		freeLabelPaint.setAntiAlias(true);

		limitLabelPaint.setColor(DeviceEnvironment.getColor(resources, R.color.cursorLimitLabel));
		limitLabelPaint.setStrokeWidth(2);
		limitLabelPaint.setTextSize(24);
		limitLabelPaint.setTextAlign(Paint.Align.LEFT);
		limitLabelPaint.setAntiAlias(true);
		Rect textBounds = new Rect();
		limitLabelPaint.getTextBounds("0123456789", 0, 10, textBounds);
		// Height of one label row. drawValueTicks and redraw use it as the band within which a
		// limit line replaces a grid or zero line.
		labelHeight = textBounds.bottom - textBounds.top + limitLabelPaint.getFontMetricsInt().bottom + 5;

		borderPaint.setColor(DeviceEnvironment.getColor(resources, R.color.graphBorder));
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(6);

		cursorPaint.setColor(DeviceEnvironment.getColor(resources, R.color.cursorBorder));
		cursorPaint.setStrokeWidth(1.5f);

		zeroLinePaint.setColor(DeviceEnvironment.getColor(resources, R.color.borderZero));
		zeroLinePaint.setStrokeWidth(1.5f);

		markerPaint.setColor(DeviceEnvironment.getColor(resources, R.color.borderCursor));
		markerPaint.setStrokeWidth(1.5f);

		limitLinePaint.setColor(DeviceEnvironment.getColor(resources, R.color.cursorLimitLabel));
		limitLinePaint.setStrokeWidth(1f);

		freeLinePaint.setColor(DeviceEnvironment.getColor(resources, R.color.cursorFreeLabel));
		freeLinePaint.setStrokeWidth(1f);

		majorGridPaint.setColor(DeviceEnvironment.getColor(resources, R.color.gridZero));
		majorGridPaint.setStrokeWidth(1.5f);

		minorGridPaint.setColor(DeviceEnvironment.getColor(resources, R.color.gridFirst));
		minorGridPaint.setStrokeWidth(1f);

		gridPaint.setColor(DeviceEnvironment.getColor(resources, R.color.grid));
		gridPaint.setStrokeWidth(1f);

		statusBarHeight = AppHelper.getStatusBarHeight();

		// Picks the first grid step and also fills both bitmaps through redraw.
		updateScale();
	}

	/**
	 * グラフの表示スケールを指定の割合に変更
	 *
	 * @param factor
	 *            拡大率小数
	 */
	private void zoomBy(final float factor)
	{
		// A zero or negative factor is ignored. Because viewHeight is value per 100 pixels, a
		// factor above 1 zooms out; for example, 10 * 1.3 gives 13.
		if (0. >= factor)
			return;

		int offsetY = plotBitmap.getHeight() / 2;
		// The value on the bitmap's middle row is read from sharedState before locking, and the
		// new scale is built around it.
		float centreValue = pixelToValue(offsetY);

		synchronized (sharedState)
		{
			workingState.copyFrom(sharedState);
			if (0. >= workingState.viewHeight * factor)
			{
				// A non-positive product is replaced by the smallest positive float, so later
				// divisions by viewHeight never divide by zero.
				workingState.viewHeight = Float.MIN_VALUE;
			}
			else
			{
				workingState.viewHeight *= factor;
			}

			// Recomputed so that valueToY(centreValue) lands on the middle row again.
			workingState.offsetY = offsetY + (int) (100.f * centreValue / workingState.viewHeight);
			// The visible range is recomputed from the new scale; clampRange may then pin one edge
			// to a limit and shrink viewHeight.
			visibleMax = -(plotTop - workingState.offsetY) * workingState.viewHeight / 100.f;
			visibleMin = -(plotBottom - workingState.offsetY) * workingState.viewHeight / 100.f;
			clampRange();

			sharedState.copyFrom(workingState);
		}
	}

	/**
	 * 指定の色で垂直線を描画
	 *
	 * @param x
	 *            実座標系X座標
	 * @param paint
	 *            線色のペイント
	 */
	private void drawVerticalLine(final int x, final Paint paint)
	{
		plotCanvas.drawLine(x, 0, x, plotBitmap.getHeight(), paint);
	}

	/**
	 * 自信の座標、外接するデバイス、プロット部の領域を再計算
	 *
	 * @param w
	 *            グラフ部の幅
	 * @param h
	 *            グラフ部の高さ
	 */
	private void updateBounds(final int w, final int h)
	{
		location[0] = 0;
		location[1] = 0;
		// The array is zeroed first and then filled with the view's position on screen.
		getLocationOnScreen(location);

		// Adding one screen size places the view's window in the middle tile of the 3x bitmap,
		// leaving a screen of margin on every side for scrolling.
		location[0] += DeviceEnvironment.getInstance().getScreenWidth();
		location[1] += DeviceEnvironment.getInstance().getScreenHeight();
		viewRect.set(location[0], location[1], location[0] + w, location[1] + h);
		labelSrcRect.set(0, location[1], 150, location[1] + h);
		updateMargins(w, h);
		// anchorX is derived here from the shifted location, so scrollTo compares it against
		// bitmap-space x values.
		anchorX = location[0] + w - 100;
	}

	/**
	 * スライドバーの位置と移動領域を再計算
	 *
	 * @param w
	 *            グラフ部の幅
	 * @param h
	 *            グラフ部の高さ
	 */
	private void updateHandle(final int w, final int h)
	{
		// The handle sits above the status bar height taken in onLayout.
		handleY = h - handleBitmap.getHeight() - statusBarHeight;
		handleX = 80;
		minHandleX = handleX;
		// The handle starts at x 80, which is also its left limit. The right limit is w minus half
		// the handle width, so the handle's centre can reach that point.
		maxHandleX = w - handleBitmap.getWidth() + (int) (handleBitmap.getWidth() / 2.f);
		// The rectangle's left edge is offset by half the bitmap width, so the image is centred on
		// handleX.
		handleRect.offsetTo(handleX - (int) (handleBitmap.getWidth() / 2.f), handleY);
	}

	/**
	 * Y座標から電圧値を計算
	 *
	 * @param y
	 *            画面の座標Y値
	 * @return 電圧値
	 */
	private float pixelToValue(final int y)
	{
		// Inverse of valueToY. For example, offsetY 600 and viewHeight 10 give a value of 10 for y
		// 500.
		return -(y - sharedState.offsetY) * sharedState.viewHeight / 100f;
	}

	/**
	 * プロット部の領域を再計算
	 *
	 * @param w
	 *            グラフ部の幅
	 * @param h
	 *            グラフ部の高さ
	 */
	private void updateMargins(final int w, final int h)
	{
		// Leaves one label row at the top so the topmost label is not clipped, and keeps the
		// bottom above the status bar plus 5 pixels.
		plotTop = location[1] + labelHeight;
		plotBottom = location[1] + h - statusBarHeight - 5;
		// Left margin of 80 pixels; clampScroll pins time 0 here.
		plotLeft = location[0] + 80;
	}

	/**
	 * X座標から時間を計算
	 *
	 * @param x
	 *            画面の座標X値
	 * @return 基準時刻からの経過時間
	 */
	private long pixelToTime(int x)
	{
		// The result is milliseconds after calendar. For example, viewWidth 50 and x - offsetX =
		// 200 give 100 ms.
		return (long) ((x - sharedState.offsetX) * sharedState.viewWidth / 100f);
	}

	/**
	 * 垂直方向に方眼を作図
	 *
	 * @param x
	 *            開始する目盛の番号（符号が作図の向き）
	 */
	private void drawTimeTicks(int x)
	{
		// The sign of x sets the direction and its size is the first tick index; index 0 draws
		// nothing, because redraw draws the zero line itself.
		if (0 == x)
			return;

		int offset = planeInfo.getLatticeRatio();
		if (0 > x)
		{
			offset -= (-x) % (planeInfo.getLatticeRatio());
		}
		else
		{
			offset -= x % (planeInfo.getLatticeRatio());
		}
		Paint paint = null;

		int dx = timeToX(calendar.getTimeInMillis() + x * planeInfo.getSublattice());
		// Walking right stops at the bitmap width, and walking left stops once x goes below 0.
		while (0 < x ? plotBitmap.getWidth() > dx : 0 <= dx)
		{
			if (0 == offset)
			{
				paint = minorGridPaint;
				offset = planeInfo.getLatticeRatio();
			}
			else
			{
				paint = gridPaint;
			}
			drawVerticalLine(dx, paint);
			offset--;
			if (0 < x)
			{
				x++;
			}
			else
			{
				x--;
			}
			dx = timeToX(calendar.getTimeInMillis() + x * planeInfo.getSublattice());
		}
	}

	/**
	 * 水平方向に方眼を作図
	 *
	 * @param x
	 *            開始する目盛の番号（符号が作図の向き）
	 */
	private void drawValueTicks(int x)
	{
		if (0 == x)
			return;

		// Same counting as drawTimeTicks. With majorTicks 10 and minorTicks 2, starting at x = 1
		// gives plain odd lines, a minor labelled line at 2, 4, 6 and 8, and a major line at 10.
		int offset = majorTicks;
		int minor = minorTicks;
		if (0 > x)
		{
			offset -= (-x) % majorTicks;
			minor -= (-x) % minorTicks;
		}
		else
		{
			offset -= x % majorTicks;
			minor -= x % minorTicks;
		}

		float y = gridStep * x;
		int dy = valueToY(y);
		int maxy = valueToY(valueMax);
		int miny = valueToY(valueMin);
		Paint paint = null;
		Paint labelPaint = null;
		boolean maxFlag = false;
		boolean minFlag = false;

		// A positive x walks up (smaller y) until the top edge, and a negative x walks down until
		// the bitmap height.
		while (0 < x ? dy >= 0 : plotBitmap.getHeight() > dy)
		{
			int flag = 0;

			// 最大電圧より上端へ1ラベル分以内に入っているときはその制限値で描画
			if (false == maxFlag && dy + labelHeight > maxy && dy - labelHeight < maxy)
			{
				flag = 1;
				y = valueMax;
				dy = maxy;
			}
			else
				// 最小電圧より下端へ1ラベル分以内に入っているときはその制限値で描画
				if (false == minFlag && dy + labelHeight > miny && dy - labelHeight < miny)
				{
					flag = -1;
					y = valueMin;
					dy = miny;
				}

			if (0 == offset)
			{
				switch (flag)
				{
				case 0:
					paint = majorGridPaint;
					labelPaint = zeroLabelPaint;
					break;
				case 1:
					if (planeInfo.restrict_max)
					{
						paint = limitLinePaint;
						labelPaint = limitLabelPaint;
					}
					else
					{
						paint = freeLinePaint;
						labelPaint = freeLabelPaint;
					}
					maxFlag = true;
					break;
				case -1:
					if (planeInfo.restrict_min)
					{
						paint = limitLinePaint;
						labelPaint = limitLabelPaint;
					}
					else
					{
						paint = freeLinePaint;
						labelPaint = freeLabelPaint;
					}
					minFlag = true;
					break;
				default:
					throw new ApplicationBug("線種が不正");
				}
				offset = majorTicks;
				if (0 == minor)
				{
					minor = minorTicks;
				}
			}
			else
				if (0 == minor)
				{
					switch (flag)
					{
					case 0:
						paint = minorGridPaint;
						labelPaint = zeroLabelPaint;
						break;
					case 1:
						if (planeInfo.restrict_max)
						{
							paint = limitLinePaint;
							labelPaint = limitLabelPaint;
						}
						else
						{
							paint = freeLinePaint;
							labelPaint = freeLabelPaint;
						}
						maxFlag = true;
						break;
					case -1:
						if (planeInfo.restrict_min)
						{
							paint = limitLinePaint;
							labelPaint = limitLabelPaint;
						}
						else
						{
							paint = freeLinePaint;
							labelPaint = freeLabelPaint;
						}
						minFlag = true;
						break;
					default:
						throw new ApplicationBug("線種が不正");
					}
					minor = minorTicks;
				}
				else
				{
					paint = gridPaint;
					labelPaint = null;
				}

			// Only major and minor lines carry labels; plain lines leave labelPaint null.
			drawHorizontalLine(dy, paint);
			if (null != labelPaint)
			{
				drawLabel(dy, y, labelPaint);
			}
			offset--;
			minor--;
			if (0 < x)
			{
				x++;
			}
			else
			{
				x--;
			}
			y = gridStep * x;
			dy = valueToY(y);
		}

		// If no grid line took the place of a limit but the limit is on the bitmap, it is drawn
		// here with its own line and label.
		if (false == maxFlag && 0 <= maxy && plotBitmap.getHeight() > maxy)
		{
			if (planeInfo.restrict_max)
			{
				drawHorizontalLine(maxy, limitLinePaint);
				drawLabel(maxy, valueMax, limitLabelPaint);
			}
			else
			{
				drawHorizontalLine(maxy, freeLinePaint);
				drawLabel(maxy, valueMax, freeLabelPaint);
			}
		}

		if (false == minFlag && 0 <= miny && plotBitmap.getHeight() > miny)
		{
			if (planeInfo.restrict_min)
			{
				drawHorizontalLine(miny, limitLinePaint);
				drawLabel(miny, valueMin, limitLabelPaint);
			}
			else
			{
				drawHorizontalLine(miny, freeLinePaint);
				drawLabel(miny, valueMin, freeLabelPaint);
			}
		}
	}

	/**
	 * 電圧表示範囲が電圧制限範囲に収まるようにする
	 */
	private void clampRange()
	{
		// NaN marks a side that is within bounds; a number marks a side that went past its limit
		// and is pinned to it.
		float maxY = Float.NaN;
		if (visibleMax > valueMax)
		{
			maxY = valueMax;
		}
		float minY = Float.NaN;
		if (visibleMin < valueMin)
		{
			minY = valueMin;
		}

		if (!Float.isNaN(maxY) || !Float.isNaN(minY))
		{
			if (!Float.isNaN(maxY) && Float.isNaN(minY))
			{
				// Only the top is over its limit. It is pinned to valueMax and the bottom follows
				// at the current scale; if that passes valueMin, the scale shrinks to fit both.
				// For example, a span of 500 pixels at viewHeight 10 and valueMax 100 gives
				// visibleMin 50.
				float minV = maxY - (plotBottom - plotTop) * workingState.viewHeight / 100.f;
				if (minV < valueMin)
				{
					minV = valueMin;
					workingState.viewHeight = 100.f * (maxY - minV) / (plotBottom - plotTop);
				}
				visibleMax = maxY;
				visibleMin = minV;
				// Sets offsetY so that valueToY(visibleMax) lands on plotTop. plotBottom must be
				// above plotTop, or these divisions fail.
				workingState.offsetY = plotTop + (int) (100.f * visibleMax / workingState.viewHeight);
			}
			else
				if (Float.isNaN(maxY) && !Float.isNaN(minY))
				{
					float maxV = minY + (plotBottom - plotTop) * workingState.viewHeight / 100.f;
					if (maxV > valueMax)
					{
						maxV = valueMax;
						workingState.viewHeight = 100.f * (maxV - minY) / (plotBottom - plotTop);
					}
					visibleMax = maxV;
					visibleMin = minY;
					// The mirror case: offsetY is chosen so that valueToY(visibleMin) lands on
					// plotBottom.
					workingState.offsetY = plotBottom + (int) (100.f * visibleMin / workingState.viewHeight);
				}
				else
				{
					visibleMax = maxY;
					visibleMin = minY;
					// Both sides are over their limits, so the range is fitted exactly from
					// valueMin to valueMax.
					workingState.viewHeight = 100.f * (maxY - minY) / (plotBottom - plotTop);
					workingState.offsetY = plotTop + (int) (100.f * visibleMax / workingState.viewHeight);
				}
		}
	}

	/**
	 * プロット幅内にスクロールオフセットを収める
	 */
	private void clampScroll()
	{
		// Time at plotLeft; if it is before calendar, offsetX moves so that time 0 sits at
		// plotLeft. Only the left side is limited.
		long begin = (long) ((plotLeft - workingState.offsetX) * workingState.viewWidth / 100f);
		if (0 > begin)
		{
			workingState.offsetX = plotLeft;
		}
	}

	/**
	 * グラフの表示スケールから方眼の間隔などを変更
	 */
	private void updateScale()
	{
		double k = Math.log10(2.5);
		double k2 = Math.log10(5.0);
		// Scales about 500 pixels' worth of value and splits its log10 into a floored exponent and
		// a mantissa in [0, 1).
		double l = Math.log10(500.0f * sharedState.viewHeight / 100.0f);
		int exp = (int) l;
		if (0. > l)
		{
			exp--;
		}
		double mantissa = l - exp;
		double base = 1.;
		// For example, viewHeight 6 gives log10(30) = 1.477, so the mantissa 0.477 falls between
		// log10 2.5 and log10 5. That picks base 5, gridStep 5 and decimalPlaces 1, so labels
		// print as integers.
		if (k > mantissa)
		{
			base = 2.5;
			majorTicks = 10;
			minorTicks = 2;
		}
		else
			if (k2 > mantissa)
			{
				base = 5.0;
				majorTicks = 10;
				minorTicks = 2;
			}
			else
			{
				majorTicks = 10;
				minorTicks = 2;
				// A mantissa of at least log10 5 rounds up to 1 times the next power of ten.
				exp++;
			}
		gridStep = (float) (base * Math.pow(10.0, exp) / majorTicks);
		decimalPlaces = (int) Math.round(Math.log10(gridStep));

		if (null != overlay)
		{
			overlay.refresh();
		}
		redraw();
	}

	/**
	 * 時間軸の表示スケールを更新し、スライダー位置の時刻を保つ
	 */
	private void rescaleTime()
	{
		int handleX = getHandleX();
		// The handle's time is read before the scale changes, and offsetX is then solved so the
		// same time stays under the handle.
		long handleTime = pixelToTime(handleX);

		synchronized (sharedState)
		{
			workingState.copyFrom(sharedState);
			// Fits the plane's range across plotWidth. For example, a range of 10000 ms over 1000
			// pixels gives 1000 ms per 100 pixels.
			workingState.viewWidth = (float) (planeInfo.getRange() * 100L / (double) plotWidth);
			workingState.offsetX = handleX - (int) (handleTime * 100L / workingState.viewWidth);
			clampScroll();
			sharedState.copyFrom(workingState);
		}
	}

	/**
	 * 方眼域を再描画
	 */
	private void redraw()
	{
		if (null != plotBitmap)
		{
			synchronized (plotBitmap)
			{
				// Both bitmaps are fully cleared on each redraw; labels are drawn onto a
				// transparent strip.
				plotCanvas.drawRGB(0, 0, 0);
				labelBitmap.eraseColor(Color.TRANSPARENT);

				// When the time origin is off the bitmap, the starting tick index comes from the
				// pixel distance to the nearer edge, so the walk starts near the edge and not at
				// the origin.
				if (plotBitmap.getWidth() <= sharedState.offsetX)
				{
					// 原点がビットマップの右外側
					drawTimeTicks(-(1 + (int) (sharedState.viewWidth * (sharedState.offsetX - plotBitmap.getWidth()) / (planeInfo.getLattice() * 100L))));
				}
				else
					if (0 > sharedState.offsetX)
					{
						// 原点がビットマップの左外側
						drawTimeTicks(1 + (int) (sharedState.viewWidth * (-sharedState.offsetX) / (planeInfo.getLattice() * 100L)));
					}
					else
					{
						drawVerticalLine(sharedState.offsetX, zeroLinePaint);
						drawTimeTicks(1);
						drawTimeTicks(-1);
					}

				// Markers are drawn only when their x falls inside the bitmap.
				int dx = timeToX(pressTime);
				if (plotBitmap.getWidth() > dx && 0 <= dx)
				{
					drawVerticalLine(dx, markerPaint);
				}
				dx = timeToX(releaseTime);
				if (plotBitmap.getWidth() > dx && 0 <= dx)
				{
					drawVerticalLine(dx, markerPaint);
				}
				dx = timeToX(holdTime);
				if (plotBitmap.getWidth() > dx && 0 <= dx)
				{
					drawVerticalLine(dx, markerPaint);
				}

				if (plotBitmap.getHeight() <= sharedState.offsetY)
				{
					// 原点がビットマップの下外側
					drawValueTicks(1 + (int) (sharedState.viewHeight * (sharedState.offsetY - plotBitmap.getHeight()) / (gridStep * 100f)));
				}
				else
					if (0 > sharedState.offsetY)
					{
						// 原点がビットマップの上外側
						drawValueTicks(-(1 + (int) (sharedState.viewHeight * (-sharedState.offsetY) / (gridStep * 100f))));
					}
					else
					{
						// When the zero row is within a label row of a limit, the limit line and
						// value are drawn in its place, and the maximum is checked first.
						int maxy = valueToY(valueMax);
						int miny = valueToY(valueMin);
						if (sharedState.offsetY + labelHeight > maxy && sharedState.offsetY - labelHeight < maxy)
						{
							drawHorizontalLine(maxy, cursorPaint);
							drawLabel(maxy, valueMax, limitLabelPaint);
						}
						else
							if (sharedState.offsetY + labelHeight > miny && sharedState.offsetY - labelHeight < miny)
							{
								drawHorizontalLine(miny, cursorPaint);
								drawLabel(miny, valueMin, limitLabelPaint);
							}
							else
							{
								drawHorizontalLine(sharedState.offsetY, cursorPaint);
								drawLabel(sharedState.offsetY, 0f, limitLabelPaint);
							}
						// 中点から上に向かって目盛線を作図
						drawValueTicks(1);
						// 中点から下に向かって目盛線を作図
						drawValueTicks(-1);
					}
			}
		}
	}

	/**
	 * 電圧を画面の座標Y値に変換
	 *
	 * @param value
	 *            電圧値
	 * @return 画面上の座標値
	 */
	public final int valueToY(final float value)
	{
		// For example, offsetY 600, viewHeight 10 and value 25 give y 350.
		return sharedState.offsetY - (int) (100.f * value / sharedState.viewHeight);
	}

	/**
	 * タイムスタンプを画面の座標X値に変換
	 *
	 * @param time
	 *            タイムスタンプ
	 * @return 画面上の座標値
	 */
	public final int timeToX(final long time)
	{
		// The time is taken relative to calendar and converted at viewWidth milliseconds per 100
		// pixels, from offsetX.
		return sharedState.offsetX + (int) ((time - calendar.getTimeInMillis()) * 100L / sharedState.viewWidth);
	}

	public final PlaneInfo_V2 getPlaneInfo()
	{
		return planeInfo;
	}

	@Override
	public final void onChannelCountChanged(int count)
	{
		this.channelCount = count;
	}

	/**
	 * 方眼の描画を実施
	 *
	 * @param target
	 *            描画先のキャンバス
	 */
	public final void drawPlane(Canvas target)
	{
		if ((null != plotBitmap) && (null != target))
		{
			synchronized (viewRect)
			{
				tempViewRect.set(viewRect);
				tempLabelRect.set(labelSrcRect);
			}

			synchronized (plotBitmap)
			{
				// Copies the window at viewRect from the plot bitmap to the whole view, and the
				// label strip at the same height to the left 150 pixels.
				target.drawBitmap(plotBitmap, tempViewRect, drawRect, null);
				target.drawBitmap(labelBitmap, tempLabelRect, labelDstRect, null);
			}

			if (null != overlay)
			{
				// The overlay draws in bitmap coordinates, so the canvas is shifted by the window
				// origin and then shifted back.
				target.translate(-tempViewRect.left, -tempViewRect.top);
				overlay.draw(target);
				target.translate(tempViewRect.left, tempViewRect.top);
			}

			synchronized (handleRect)
			{
				target.drawBitmap(handleBitmap, handleRect.left, handleRect.top, null);
				// The handle's line runs from the top of the view to just past the top of the
				// handle image.
				target.drawLine(handleX, 0, handleX, handleY + 15, borderPaint);
			}
		}
	}

	/**
	 * プロット範囲を設定
	 *
	 * @param info
	 *            プロット範囲
	 */
	public final void setPlaneInfo(final PlaneInfo_V2 info)
	{
		setLimits(info.restrict_max, info.value_max, info.restrict_min, info.value_min);
	}

	public final void setListener(final PlaneInfoReceiver listener)
	{
		this.listener = listener;
		if (null != this.listener)
		{
			// The new listener receives the current plane info at once.
			this.listener.onPlaneInfo(planeInfo);
		}
	}

	@Override
	public final void onDataReceived(DataSourceController sender)
	{
		pressTime = Calendar.getInstance().getTimeInMillis();
		// Sets the time origin one lattice before now, so the newest time is drawn one lattice to
		// the right of offsetX.
		calendar.setTimeInMillis(pressTime - planeInfo.getLattice());
		redraw();
	}

	/**
	 * コールバックを設定
	 *
	 * @param callback
	 *            コールバック
	 */
	public final void setCallback(final PlaneCallback callback)
	{
		this.callback = callback;
	}

	public final void setLimits(final boolean restrict_max, final float value_max, final boolean restrict_min, final float value_min)
	{
		planeInfo.restrict_max = restrict_max;
		planeInfo.restrict_min = restrict_min;
		planeInfo.value_max = value_max;
		planeInfo.value_min = value_min;
		if (planeInfo.restrict_max)
		{
			valueMax = planeInfo.value_max;
		}
		else
		{
			// A side without restriction gets a bound of plus or minus 1000000, so clampRange
			// still has a finite limit to use.
			valueMax = 1000000f;
		}
		if (planeInfo.restrict_min)
		{
			valueMin = planeInfo.value_min;
		}
		else
		{
			valueMin = -1000000f;
		}

		if (null != listener)
		{
			listener.onPlaneInfo(planeInfo);
		}

		// The current view is clamped to the new limits and published, and updateScale then
		// redraws with them.
		workingState.copyFrom(sharedState);
		clampRange();
		sharedState.copyFrom(workingState);
		updateScale();
	}

	public final boolean containsPoint(final int absX, final int absY)
	{
		return handleRect.contains(absX, absY);
	}

	public final boolean scrollTo(final SensorReading record)
	{
		boolean changed = false;

		if (null != record)
		{
			synchronized (sharedState)
			{
				// When the reading's x has passed anchorX, the origin moves left by the excess and
				// the overlay is shifted by the same amount. The result is true only in that case.
				// The overlay must already exist; it is created on the first onSizeChanged.
				int dx = timeToX(record.timestamp.getTimeInMillis()) - anchorX;
				if (0 < dx)
				{
					// The overlay is held until it is shifted, so a point added meanwhile is not
					// placed with the new origin and then shifted again.
					synchronized (overlay)
					{
						sharedState.offsetX -= dx;
						redraw();
						overlay.shift(-dx, 0);
					}
					changed = true;
				}
			}
		}
		return changed;
	}

	@Override
	public final void onClosing()
	{
		releaseTime = Calendar.getInstance().getTimeInMillis();
	}

	public final void moveHandle(final int dx)
	{
		if (0 != dx)
		{
			synchronized (handleRect)
			{
				// The new x is clamped, and the rectangle moves by the applied shift and not by
				// dx. For example, at 80 with a minimum of 80, a dx of -30 moves nothing.
				int x = handleX + dx;

				if (x < minHandleX)
				{
					x = minHandleX;
				}
				else
					if (x > maxHandleX)
					{
						x = maxHandleX;
					}

				int shiftX = x - handleX;

				handleX = x;

				handleRect.offset(shiftX, 0);
			}
		}
	}

	/**
	 * 画面のスクロールを実施
	 *
	 * @param dx
	 *            横スクロール量
	 * @param dy
	 *            縦スクロール量
	 */
	public final void scrollBy(final int dx, final int dy)
	{
		// Only workingState changes here, and the source window is slid to match without a redraw.
		// commitState should run first, and resetView publishes the result.
		int untouchedX = workingState.offsetX + dx;
		int untouchedY = workingState.offsetY + dy;

		if ((0 != dx))
		{
			workingState.offsetX += dx;
			clampScroll();
		}
		if (0 != dy)
		{
			float d = dy * workingState.viewHeight / 100f;
			float newVisibleMax = visibleMax + d;
			float newVisibleMin = visibleMin + d;

			// If adding d leaves both visible bounds unchanged in float, the method returns before
			// sliding the window.
			if ((newVisibleMax != visibleMax) || (newVisibleMin != visibleMin))
			{
				visibleMax = newVisibleMax;
				visibleMin = newVisibleMin;
				workingState.offsetY += dy;
				clampRange();
			}
			else
			{
				return;
			}
		}
		if ((0 != dx) || (0 != dy))
		{
			synchronized (viewRect)
			{
				// The offset equals the old minus the new offsetX (and offsetY) after clamping.
				// For example, if offsetX grows by 20, the window moves 20 pixels left.
				viewRect.offset(untouchedX - dx - workingState.offsetX, untouchedY - dy - workingState.offsetY);
				labelSrcRect.offset(0, untouchedY - dy - workingState.offsetY);
			}
		}
	}

	@Override
	public final void onConnecting(DataSourceController sender)
	{
		pressTime = -1;
		releaseTime = -1;
		holdTime = -1;
	}

	public final long getHandleTime()
	{
		// viewRect.left carries the current scroll, so the time under the handle follows the
		// window as it slides.
		return calendar.getTimeInMillis() + pixelToTime(handleX + viewRect.left);
	}

	@Override
	public final void onReady(DataSourceController sender)
	{
		// A hold time is recorded only after onDataReceived has set a press time.
		if (-1 != pressTime)
		{
			holdTime = Calendar.getInstance().getTimeInMillis();
		}
	}

	public final boolean onZoom(final int direction)
	{
		switch (direction)
		{
		// Directions 0 and 1 change the time range through range_zoom and return false if it
		// refuses. Directions 2 and 3 zoom the value axis in and out by 1.3, and any other value
		// throws.
		case 0:
			if (planeInfo.range_zoom(true))
			{
				rescaleTime();
				if (null != listener)
				{
					listener.onPlaneInfo(planeInfo);
				}
				updateScale();
			}
			else
			{
				return false;
			}
			break;
		case 1:
			if (planeInfo.range_zoom(false))
			{
				rescaleTime();
				if (null != listener)
				{
					listener.onPlaneInfo(planeInfo);
				}
				updateScale();
			}
			else
			{
				return false;
			}
			break;
		case 2:
			zoomBy(1.f / 1.3f);
			updateScale();
			break;
		case 3:
			zoomBy(1.3f);
			updateScale();
			break;
		default:
			throw new ApplicationBug("ズームの方向が不正");
		}

		return true;
	}

	@Override
	public int compareTo(Object another)
	{
		// Listeners are ordered by their toString text; an argument that is not a
		// ConnectionListener makes the cast throw ClassCastException.
		ConnectionListener connectionListener = (ConnectionListener) another;
		return this.toString().compareTo(connectionListener.toString());
	}

	public final int getHandleX()
	{
		// Adding location[0] puts the result in the same shifted space as plotLeft and offsetX.
		return handleX + location[0];
	}

	public final void setOverlayCapacity(final int capacity)
	{
		overlayCapacity = 4096;
	}

	@Override
	public final void onScanning(DataSourceController sender)
	{
		pressTime = -1;
		releaseTime = -1;
		holdTime = -1;
	}

	public final void commitState()
	{
		synchronized (sharedState)
		{
			// Starts a gesture by making workingState match the published state before scrollBy
			// edits it.
			workingState.copyFrom(sharedState);
		}
	}

	public final void resetView()
	{
		synchronized (viewRect)
		{
			// ddx and ddy are how far scrollBy slid the window. The window is recentred,
			// workingState is published and drawn, and the overlay moves the opposite way so its
			// points keep their positions on screen.
			int ddx = viewRect.left - location[0];
			int ddy = viewRect.top - location[1];
			viewRect.offsetTo(location[0], location[1]);
			labelSrcRect.offsetTo(0, location[1]);

			synchronized (sharedState)
			{
				// Locked in the order scrollTo uses; the overlay is held until it is shifted.
				synchronized (overlay)
				{
					sharedState.copyFrom(workingState);
					redraw();
					overlay.shift(-ddx, -ddy);
				}
			}
		}
	}

	public final void recycle()
	{
		// After this, redraw and drawPlane do nothing, because they check plotBitmap for null.
		overlay = null;
		plotCanvas = null;
		labelCanvas = null;
		plotBitmap.recycle();
		labelBitmap.recycle();
		handleBitmap.recycle();
		plotBitmap = null;
		labelBitmap = null;
		handleBitmap = null;
	}

	public final PlaneOverlay getPlaneOverlay()
	{
		return overlay;
	}

	@Override
	protected void onLayout(boolean isChange, int left, int top, int right, int bottom)
	{
		// The status bar height is read again on each layout, because the handle's position and
		// plotBottom depend on it.
		statusBarHeight = AppHelper.getStatusBarHeight();
		updateHandle(right - left, bottom - top);
		updateMargins(getWidth(), getHeight());
		super.onLayout(isChange, left, top, right, bottom);
	}

	@Override
	protected void onSizeChanged(int _w, int _h, int _oldw, int _oldh)
	{
		super.onSizeChanged(_w, _h, _oldw, _oldh);
		int w = _w & 0x3FFFFFFF;
		int h = _h & 0x3FFFFFFF;
		int oldw = _oldw & 0x3FFFFFFF;
		int oldh = _oldh & 0x3FFFFFFF;

		// The destination is the whole view; the label destination is the left 150 pixels at full
		// height.
		drawRect.set(0, 0, w, h);
		labelDstRect.set(0, 0, 150, h);

		updateHandle(w, h);
		// The time range is spread over the width minus the 80-pixel left margin and a 20-pixel
		// right margin.
		plotWidth = w - 20 - 80;

		// On the first size change, the overlay is created and the scales and origin are set, with
		// the zero row on the bitmap's middle row.
		if (null == overlay)
		{
			overlay = new PlaneOverlay(this);
			updateBounds(w, h);
			sharedState.viewWidth = (float) (planeInfo.getRange() * 100L / (double) plotWidth);
			sharedState.offsetX = w + 80;
			sharedState.offsetY = (int) (plotBitmap.getHeight() / 2.f);
		}
		else
		{
			// Bounds change under the plotBitmap lock, so drawPlane does not copy a half-updated
			// window.
			synchronized (plotBitmap)
			{
				updateBounds(w, h);
			}

			if (oldw != w)
			{
				sharedState.offsetX = plotLeft
						+ (int) (calendar.getTimeInMillis() * 100L / sharedState.viewWidth);
			}
			if (oldh != h)
			{
				// When the height changes, the visible maximum stays at plotTop and visibleMin is
				// read again at the new plotBottom.
				sharedState.offsetY = plotTop + (int) (100.f * visibleMax / sharedState.viewHeight);
				visibleMin = pixelToValue(plotBottom);
			}
		}

		// Every size change ends with a clamped, published state, and updateScale then redraws.
		synchronized (sharedState)
		{
			workingState.copyFrom(sharedState);
			clampScroll();
			clampRange();
			sharedState.copyFrom(workingState);
		}

		updateScale();
	}
}
