/*
 * Shows a stream of bytes from a BinarySource as a grid of hex cells drawn into an off-screen
 * bitmap that is used as a ring of rows. A RenderThread draws each new entry with drawByte while
 * holding the source's lock, then waits on that lock. drawByte moves a column and row cursor,
 * clears the next row, and wraps to row zero once the bitmap is full. The UI side calls
 * applyPendingLayout to remeasure and redraw, and onDraw puts the ring back into time order.
 * onSizeChanged sizes the grid from the width and the GL texture limit, then allocates the bitmap
 * and replays the buffered entries.
 */
package jp.co.quaralia.z3dv.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.quaralia.z3android.regex.ByteCell;
import jp.co.quaralia.z3android.regex.TextUnit;
import jp.co.quaralia.bluetooth.BinarySource;
import jp.co.quaralia.z3dv.util.AppHelper;
import jp.co.quaralia.z3dv.util.BinaryCodec;

public class RawBinaryView extends View {
	private Paint textPaint = new Paint();
	private Paint backgroundPaint = new Paint();
	private static final int backgroundColor = Color.argb(255, 0, 0, 0);
	private static final int textColor = Color.argb(255, 255, 255, 255);
	/**
	 * One pre-measured glyph per value 0..255, each the two-digit lowercase hex text of its index.
	 */
	private TextUnit glyphs[] = new TextUnit[256];
	/**
	 * Width of the widest of the 256 glyphs; every cell is this wide plus glyphGap, with 5 pixels
	 * between cells, so the columns line up.
	 */
	private float maxGlyphWidth = 0;
	private float glyphGap = 0;
	private float rowHeight = 0;
	private int maxRows = -1;
	private int maxTextureSize = -1;
	/**
	 * Status bar height, added to the measured height in onMeasure.
	 */
	private int extraHeight = -1;
	BinarySource source = null;
	int readerId = 0;
	private RenderThread renderThread = null;
	/**
	 * Reads entries from index up to the source's end; the loop ends when stopRequested is set or
	 * the wait is interrupted.
	 */
	private class RenderThread extends Thread {
		boolean stopRequested = false;
		/** The next entry to draw: the oldest one kept, unless the starter sets another. */
		long index = source.getStart();
		@Override
		public void run() {
			try{
				while(!stopRequested){
					synchronized(source.lock()) {
						long end = source.getEnd();
						while(index != end && !stopRequested){
							// drawByte returns true when it starts a new row before the ring first
							// fills; the view must then grow, which applyPendingLayout handles on
							// the other thread.
							if(drawByte(source.entryAt(index))){
								layoutPending.set(true);
							}
							++index;
						}
						// Sleeps until new data arrives or stopRendering() interrupts.
						source.lock().wait();
					}
				}
			}catch(InterruptedException e){
				// Stopped by stopRendering().
			}
		}
	}
	/**
	 * True from setSource until stopRendering; lets onSizeChanged start the renderer when
	 * setSource ran before any bitmap existed.
	 */
	private boolean hasSource = false;
	/**
	 * Becomes true once the cursor wraps past the last bitmap row; from then on the bitmap is a
	 * ring and the measured height stops growing.
	 */
	private boolean bufferFull = false;
	/**
	 * Bitmap row that receives the next byte, kept in 0..rowsPerBitmap-1.
	 */
	private long currentRow = 0;
	private int cellIndex = 0;
	Bitmap bitmap = null;
	private Canvas bitmapCanvas = null;
	private int columnsPerRow = 0;
	private int rowsPerBitmap = 0;
	private Rect rowRect = new Rect();
	private Rect bitmapRect = new Rect();
	/**
	 * Part of the bitmap from row 0 through currentRow; drawByte moves its bottom along with the
	 * cursor.
	 */
	private Rect viewportRect = new Rect();
	private Rect topRect = new Rect();
	private Rect bottomRect = new Rect();
	/**
	 * Set by the render thread and cleared by applyPendingLayout; it is atomic because the two run
	 * on different threads.
	 */
	final AtomicBoolean layoutPending = new AtomicBoolean();

	public RawBinaryView(Context context) {
		super(context);
		initialize();
	}

	public RawBinaryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public RawBinaryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	/**
	 * Callers must already hold whatever keeps the renderer off the bitmap, and must set the
	 * renderer's index afterwards, since the replay below draws every entry the source still
	 * holds.
	 */
	private void allocateBitmap(final int widthInPixels, final int heightInPixels) {
		System.gc();
		bitmap = Bitmap.createBitmap(widthInPixels, heightInPixels, Bitmap.Config.ARGB_8888);
		bitmapCanvas = new Canvas(bitmap);
		// rowRect is one pixel taller than a row, so a clear that starts one pixel above a row
		// also covers the line just above it.
		rowRect.set(0, 0, widthInPixels, (int)(rowHeight+5)+1);
		bitmapRect.set(0,0,widthInPixels,heightInPixels);
		viewportRect.set(0, 0, widthInPixels, (int)(rowHeight+5));
		topRect.set(0,0,widthInPixels,0);
		bottomRect.set(0,0,widthInPixels,0);
		cellIndex = 0;
		currentRow = 0;
		bufferFull = false;
		//Rewarm current buffer.
		if(source != null) {
			synchronized(source.lock()) {
				long tail = source.getEnd();
				for(long i = source.getStart(); i != tail; ++i){
					drawByte(source.entryAt(i));
				}
				// Marks everything this reader had not read yet as consumed, because the replay
				// has already drawn it.
				source.consume(readerId, source.available(readerId));
			}
		}
	}

	/**
	 * Example with columnsPerRow = 16: the 16th byte of a row sets cellIndex back to 0, moves to
	 * the next row, grows viewportRect over it and clears it. When currentRow reaches
	 * rowsPerBitmap it goes back to 0 and bufferFull is set. The result is true for each row
	 * change made while bufferFull was still false, including the change that wraps.
	 */
	private boolean drawByte(final byte data){
		final float nextX = (cellIndex*(maxGlyphWidth + glyphGap + 5));
		final float nextY = (currentRow * (rowHeight + 5));
		// data + 128 moves the signed byte range -128..127 onto 0..255 for the table lookup.
		TextUnit cell = glyphs[BinaryCodec.valueTable[data + 128]];
		if(cell instanceof ByteCell){
			ByteCell bytecell = (ByteCell)cell;
			bytecell.drawWithWidth(bitmapCanvas, nextX, nextY, maxGlyphWidth + glyphGap);
		}
		++cellIndex;
		boolean wrapped = false;
		if(columnsPerRow == cellIndex){
			wrapped = !bufferFull;
			cellIndex = 0;
			currentRow++;
			viewportRect.bottom = (int)((currentRow+1) * (rowHeight + 5));
			if(rowsPerBitmap == currentRow){
				currentRow = 0;
				bufferFull = true;
				viewportRect.bottom = (int)(rowHeight + 5);
			}
			// Clears the row about to be written, which holds the oldest bytes once the ring is
			// full, then returns rowRect to the origin.
			rowRect.offsetTo(0, (int)(currentRow * (rowHeight + 5) ) - 1);
			bitmapCanvas.drawRect(rowRect, backgroundPaint);
			rowRect.offsetTo(0, 0);
		}
		return wrapped;
	}

	private void initialize() {
		this.destroyDrawingCache();
		this.textPaint.setColor(textColor);
		this.textPaint.setTextSize(20);
		this.textPaint.setAntiAlias(true);
		this.backgroundPaint.setColor(backgroundColor);
		this.backgroundPaint.setStyle(Paint.Style.FILL);
		ByteCell glyph = null;
		for(int i = 0; 256 > i; ++i){
			glyph = new ByteCell(String.format("%02x",i));
			glyph.measure(textPaint);
			glyphs[i] = glyph;
			float width = 0;
			for(int j = 0; glyph.length() > j; ++j){
				width += glyph.getWidths()[j];
			}
			if(maxGlyphWidth < width){
				maxGlyphWidth = width;
			}
		}
		glyphGap = 6;
		// rowHeight is the height of the last glyph built plus 6; the row pitch used everywhere is
		// rowHeight + 5.
		rowHeight = glyph.getHeight() + 3 + 3;
		extraHeight = AppHelper.getStatusBarHeight();
	}

	public final void updateExtraHeight(){
		extraHeight = AppHelper.getStatusBarHeight();
	}

	public final void setTopPadding(int vpadding){
		this.setPadding(getPaddingLeft(), vpadding, getPaddingRight(), getPaddingBottom());
	}

	/**
	 * If a bitmap already exists, this registers as a reader, blacks out the bitmap and starts a
	 * renderer at source.getStart(); otherwise onSizeChanged starts it later because hasSource is
	 * set.
	 */
	public synchronized final void setSource(BinarySource source){
		cellIndex = 0;
		currentRow = 0;
		bufferFull = false;
		this.source = source;
		if(bitmap != null) {
			synchronized(bitmap) {
				readerId = source.register();
				bitmapCanvas.drawRGB(0,0, 0);
				renderThread = new RenderThread();
				renderThread.start();
			}
		}
		hasSource = true;
	}

	/**
	 * The interrupt wakes the renderer from its wait, and the join means the thread has finished
	 * once this returns normally.
	 */
	public synchronized final void stopRendering(){
		try{
			if(renderThread != null){
				renderThread.stopRequested = true;
				renderThread.interrupt();
				renderThread.join();
				renderThread = null;
			}
		}catch(InterruptedException e){
		}
		hasSource = false;
	}

	/**
	 * Remeasures and requests layout only when a row has been started since the last call, but
	 * invalidates every time so that new bytes appear.
	 */
	public final void applyPendingLayout(){
		if(layoutPending.getAndSet(false)){
			// onMeasure passes the width argument through and computes the height itself, so the 0
			// height spec is ignored.
			measure(this.getWidth(), 0);
			this.requestLayout();
		}
		this.invalidate();
	}

	public final void releaseBitmap(){
		if(bitmap != null){
			bitmapCanvas = null;
			bitmap.recycle();
			bitmap = null;
		}
	}
	/**
	 * Example with rowsPerBitmap = 100 and currentRow = 30 after a wrap: rows 31–99 are drawn
	 * first, then rows 0–30 below them. Before the first wrap, or when the cursor is on the last
	 * row, rows 0..currentRow are already in order and are drawn as one block.
	 */
	@Override
	public void onDraw(final Canvas canvas){
		if(rowsPerBitmap == currentRow + 1 || !bufferFull){
			bottomRect.set(0,0,bitmap.getWidth(),viewportRect.height());
			bottomRect.offset(this.getPaddingLeft(), this.getPaddingTop()+5);
			canvas.drawBitmap(bitmap, viewportRect, bottomRect,null);
		}else{
			bitmapRect.top = viewportRect.bottom;
			topRect.set(0,0,bitmap.getWidth(),bitmapRect.height());
			topRect.offset(this.getPaddingLeft(), this.getPaddingTop()+5);
			canvas.drawBitmap(bitmap, bitmapRect, topRect, null);
			// The one-pixel trim applies only to the next draw; the following line restores the
			// bottom that drawByte maintains.
			--viewportRect.bottom;
			bottomRect.set(0,0,bitmap.getWidth(),viewportRect.height());
			bottomRect.offset(this.getPaddingLeft(), topRect.height() + this.getPaddingTop()+5);
			canvas.drawBitmap(bitmap, viewportRect, bottomRect, null);
			++viewportRect.bottom;
		}
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if(!bufferFull){
			this.setMeasuredDimension(widthMeasureSpec, (int)((currentRow +2)*(rowHeight+5)) + this.getPaddingTop() + 5 + extraHeight);
		}else{
			this.setMeasuredDimension(widthMeasureSpec, (int)((rowsPerBitmap +2)*(rowHeight+5)) + this.getPaddingTop() + 5 + extraHeight);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh){
		super.onSizeChanged(w, h, oldw, oldh);
		// Keeps the low 30 bits, the MeasureSpec size, because onMeasure reports the width spec as
		// it is given.
		w &= 0x3FFFFFFF;
		oldw &= 0x3FFFFFFF;
		h &= 0x3FFFFFFF;
		oldh &= 0x3FFFFFFF;
		//Scroll for deviation of location
		if(oldh != h) {
			final ScrollView scrollView = ((ScrollView)getParent());
			scrollView.setSmoothScrollingEnabled(false);
			scrollView.fullScroll(View.FOCUS_DOWN);
			scrollView.setSmoothScrollingEnabled(true);
		}
		if(oldw != w){
			// The + 5 allows for the last cell having no trailing gap. Example: w = 480 with no
			// padding and a cell pitch of 35 gives 485/35 = 13 columns.
			columnsPerRow = (int)((w - this.getPaddingLeft() - this.getPaddingRight() + 5)/(maxGlyphWidth + glyphGap + 5));
			// The row count would hold BinarySource.totalSize entries; it is then capped by the
			// texture height.
			rowsPerBitmap = (int)( BinarySource.totalSize / (double)columnsPerRow);
			IntBuffer buffer =  IntBuffer.allocate(1);
			GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, buffer);
			int result[] = buffer.array();
			// Uses the larger of 2048 and the value GL reports for the maximum texture size.
			maxTextureSize = 2048;
			if(result != null){
				if(result.length != 0){
					if(maxTextureSize < result[0]){
						maxTextureSize = result[0];
					}
				}
			}
			maxRows = (int)(maxTextureSize/(rowHeight+5));
			if(maxRows < rowsPerBitmap){
				rowsPerBitmap = maxRows;
			}
			// Example: 13 columns of 30-pixel cells give 390 + 12*5 + 1 = 451 pixels.
			final int widthInPixels = (int)((maxGlyphWidth + glyphGap) * columnsPerRow + (columnsPerRow-1) * 5 + 1);
			final int heightInPixels = (int)(rowsPerBitmap * (rowHeight+5));
			if(bitmap != null){
				synchronized(bitmap){
					// The render thread draws under the source's lock, so the bitmap is swapped under it.
					synchronized(null != source ? source.lock() : bitmap){
						bitmap.recycle();
						bitmap = null;
						allocateBitmap(widthInPixels, heightInPixels);
						// The allocation drew every buffered entry, so the renderer goes on from the end.
						if(renderThread != null){
							renderThread.index = source.getEnd();
						}
					}
				}
			}else{
				// First allocation: the reader is registered here if setSource came earlier.
				if(hasSource){
					readerId = source.register();
				}
				allocateBitmap(widthInPixels, heightInPixels);
				// On the first allocation, this starts the renderer if setSource ran before a size
				// was known. The allocation drew the buffered bytes up to the reader's position,
				// so the renderer goes on from there.
				if(hasSource){
					renderThread = new RenderThread();
					renderThread.index = source.getEnd() - source.available(readerId);
					renderThread.start();
				}
			}
			// Remeasures so that the height reflects the new rowsPerBitmap.
			this.measure(this.getWidth(), 0);
		}
	}
}
