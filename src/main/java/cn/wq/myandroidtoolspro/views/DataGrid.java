package cn.wq.myandroidtoolspro.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import cn.wq.myandroidtoolspro.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtils;

/**
 * A data grid
 */
public class DataGrid extends View {
	public interface OnLongPressListener {
		/**
		 * Invoked when a cell is long-pressed
		 * 
		 * @param num
		 *            The row number
		 * @param cells
		 *            The row data
		 */
		void onLongPress(int num, ArrayList<String> cells);
	}
	
	public interface OnSelectChangedListener {
		/**
		 * Invoked when the row is selected
		 * 
		 * @param num
		 *            The row number
		 */
		void onSelectChanged(int num);
	}
	
	/**
	 * The header width
	 */
	public int headerWidth = 25;
	/**
	 * The row height
	 */
	private int rowHeight = 22;
	/**
	 * The number of columns
	 */
	public int columnCount;
	/**
	 * The number of rows
	 */
	public int rowCount;
	/**
	 * Display coordinates of the end of each column, starting from 0
	 */
	public List<Integer> columnEnds;
	/**
	 * The data. Index 0 holds the column titles, the rows start from
	 * index 1
	 */
	public SparseArray<ArrayList<String>> data;
	/**
	 * The horizontal scrolling distance, indicating the horizontal
	 * displacement between the left-upper point of the content and the
	 * left-upper point of the view(so it's 0 or negative)
	 */
	public float scrollX;
	/**
	 * The vertical scrolling distance, indicating the vertical
	 * displacement between the left-upper point of the content and the
	 * left-upper point of the view(so it's 0 or negative)
	 */
	public float scrollY;
	/**
	 * Horizontal scaling
	 */
	private float hScale;
	/**
	 * Vertical scaling
	 */
	private float vScale;
	/**
	 * The maximum scrolling distance allowed, resulting in
	 * {@link #scrollX}=-maxScrollX, as a non-negative number
	 */
	private float maxScrollX;
	/**
	 * The maximum scrolling distance allowed, resulting in
	 * {@link #scrollY}=-maxScrollY, as a non-negative number
	 */
	private float maxScrollY;
	/**
	 * The horizontal scrollbar length, should be less than the viewport
	 * width
	 */
	private float hBarLength;
	/**
	 * The vertical scrollbar length, should be less than the viewport
	 * height
	 */
	private float vBarLength;
	/**
	 * The content height
	 */
	private int contentHeight;
	/**
	 * The background color
	 */
	private Paint bgPaint;
	/**
	 * Color for text
	 */
	public Paint textPaint;
	/**
	 * Color for borders
	 */
	private Paint borderPaint;
	/**
	 * Color for bottom-border of cells
	 */
	private Paint gridPaint;
	/**
	 * Accent color
	 */
	private Paint accentPaint;
	/**
	 * Clip for the header
	 */
	private Rect headerClip = new Rect();
	/**
	 * Clip for the header column
	 */
	private Rect rowHeaderClip = new Rect();
	/**
	 * Clip for cells
	 */
	private Rect cellClip = new Rect();
	/**
	 * Padding for cells
	 */
	public int cellPadding = 6;
	/**
	 * The text size
	 */
	private int textSize = 14;
	/**
	 * The scrollbar thickness
	 */
	private int scrollbarThickness = 4;
	/**
	 * The default width
	 */
	private int defaultWidth = 200;
	/**
	 * The Scroller that takes care of the inertia effect
	 */
	private Scroller scroller;
	/**
	 * The long-press listener
	 */
	private OnLongPressListener longPressListener;
	/**
	 * The select listener
	 */
	public OnSelectChangedListener selectListener;
	private GestureDetectorCompat gestureHelper;
	/**
	 * -1 means no row is selected. Otherwise this is a zero-based index among the data rows, so
	 * the matching entry in data is selectedRow + 1, because index 0 holds the titles.
	 */
	public int selectedRow = -1;
	/**
	 * The view width
	 */
	private int viewWidth;
	/**
	 * The view height
	 */
	private int viewHeight;
	/**
	 * This field initializer runs before the constructor body, so it is already non-null when the
	 * constructor hands it to gestureHelper.
	 */
	private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		/**
		 * Select a row according to the point's vertical position
		 * 
		 * @param y
		 *            The y position to determine row selection
		 */
		private boolean selectRowAt(float y) {
			// A touch inside the header row clears any selection. Listeners get 0 to mean "nothing
			// selected", since data index 0 is the title row.
			if (y < rowHeight) {
				if (selectedRow >= 0) {
					if (selectListener != null) {
						selectListener.onSelectChanged(0);
					}
					selectedRow = -1;
					ViewCompat.postInvalidateOnAnimation(DataGrid.this);
				}
				return false;
			}
			boolean selected;
			if (y > rowHeight * rowCount) {
				selectedRow = -1;
				selected = false;
			} else {
				/* When scrollY is negative, you should subtract it.
				 * rowHeight is subtracted because of the header
				 */
				selectedRow = (int) ((y - rowHeight - scrollY) / rowHeight);
				// Example: rowHeight 22, scrollY -44 and a tap at y 60 give (60 - 22 + 44) / 22 =
				// 3, the fourth data row.
				selected = true;
			}
			
			if (selectListener != null) {
				if (selected) {
					data.valueAt(selectedRow + 1);
					// The listener gets the data index, not the zero-based selectedRow.
					selectListener.onSelectChanged(selectedRow + 1);
				} else {
					selectListener.onSelectChanged(0);
				}
			}
			ViewCompat.postInvalidateOnAnimation(DataGrid.this);
			return selected;
		}
		
		@Override
		public final boolean onDown(MotionEvent e) {
			// Touching the grid stops a running fling, so the content freezes under the finger.
			scroller.forceFinished(true);
			ViewCompat.postInvalidateOnAnimation(DataGrid.this);
			return true;
		}
		
		@Override
		public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Stop the old scroller before starting this one
			scroller.forceFinished(true);
			// The bounds are [-max, 0] because both scroll offsets are zero or negative. The
			// scroller's position is copied back into scrollX/scrollY in computeScroll.
			scroller.fling((int) scrollX, (int) scrollY, (int) velocityX, (int) velocityY, -(int) maxScrollX, 0, -(int) maxScrollY, 0);
			ViewCompat.postInvalidateOnAnimation(DataGrid.this);
			return true;
		}
		
		@Override
		public final void onLongPress(MotionEvent e) {
			if (selectRowAt(e.getY())) {
				if (longPressListener != null) {
					if (selectedRow != -1) {
						// Passes the data index together with that row's cells.
						longPressListener.onLongPress(selectedRow + 1, data.valueAt(selectedRow + 1));
					}
				}
			}
		}
		
		@Override
		public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// distanceX/Y is the old position minus the new one, so it is subtracted to make the
			// content follow the finger. The offsets are then clamped to [-max, 0].
			scrollX = scrollX - distanceX;
			scrollY = scrollY - distanceY;
			if (scrollX > 0) {
				scrollX = 0;
			} else if (scrollX < -maxScrollX) {
				scrollX = -maxScrollX;
			}
			if (scrollY > 0) {
				scrollY = 0;
			} else if (scrollY < -maxScrollY) {
				scrollY = -maxScrollY;
			}
			ViewCompat.postInvalidateOnAnimation(DataGrid.this);
			return true;
		}
		
		@Override
		public final boolean onSingleTapUp(MotionEvent e) {
			selectRowAt(e.getY());
			ViewCompat.postInvalidateOnAnimation(DataGrid.this);
			return true;
		}
	};
	
	public DataGrid(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		// This ensures onDraw runs for this view.
		setWillNotDraw(false);
		
		// Convert dp
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Sizes start as dp/sp and are turned into whole pixels, e.g. 22dp at density 2 gives
		// 44px. This must happen before any layoutGrid call.
		rowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rowHeight, metrics);
		headerWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, headerWidth, metrics);
		textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, metrics);
		cellPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cellPadding, metrics);
		scrollbarThickness = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, scrollbarThickness, metrics);
		defaultWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, defaultWidth, metrics);
		
		// Initialize things
		bgPaint = new Paint();
		bgPaint.setColor(context.getResources().getColor(R.color.grid_header_background));
		int textColor = AppUtils.resolveColor(context, android.R.attr.textColorPrimary);
		textPaint = new Paint();
		textPaint.setColor(textColor);
		textPaint.setTextSize(textSize);
		borderPaint = new Paint();
		borderPaint.setColor(Color.GRAY);
		borderPaint.setStyle(Paint.Style.STROKE);
		gridPaint = new Paint();
		gridPaint.setColor(Color.GRAY);
		gridPaint.setStyle(Paint.Style.FILL);
		accentPaint = new Paint();
		accentPaint.setColor(AppUtils.resolveColor(context, R.attr.colorPrimary));
		// The scroller only produces positions. computeScroll pulls them on each frame.
		gestureHelper = new GestureDetectorCompat(context, gestureListener);
		scroller = new Scroller(context);
	}
	
	/**
	 * Layout the view's content
	 */
	public final void layoutGrid() {
		// Headers
		headerClip.set(headerWidth, 0, viewWidth, rowHeight);
		// Each region gets its own clip so cells scrolled under the headers are not painted over
		// them.
		rowHeaderClip.set(0, rowHeight, headerWidth, viewHeight);
		cellClip.set(headerWidth, rowHeight, viewWidth, viewHeight);
		// Calculate scroll limits
		if (columnEnds.get(columnCount - 1) <= viewWidth - headerWidth) {
			maxScrollX = 0;
		} else {
			// Example: last column end 500, headerWidth 50, viewWidth 400 give a limit of 150.
			maxScrollX = columnEnds.get(columnCount - 1) + headerWidth - viewWidth;
		}
		if (rowCount * rowHeight <= viewHeight) {
			maxScrollY = 0;
		} else {
			maxScrollY = rowCount * rowHeight - viewHeight;
		}
		// Calculate the scalings
		hScale = (float) (viewWidth - headerWidth) / columnEnds.get(columnCount - 1);
		vScale = (float) (viewHeight - rowHeight) / ((rowCount - 1) * rowHeight);
		// Scrollbar lengths
		hBarLength = hScale * (viewWidth - headerWidth);
		vBarLength = vScale * (viewHeight - rowHeight);
		// Content height. Content width is exactly what's stored inside columnEnds
		contentHeight = rowCount * rowHeight;
		// Make sure the rightmost column is stretched if the sum of column widths is too small
		if (columnEnds.get(columnCount - 1) < viewWidth - headerWidth) {
			// This runs after the limits and scales are computed, so they keep the unstretched
			// width. In that case maxScrollX is already 0 and hScale is at least 1.
			columnEnds.set(columnCount - 1, viewWidth - headerWidth);
		}
		// Redraw
		ViewCompat.postInvalidateOnAnimation(this);
	}
	
	@Override
	public void computeScroll() {
		super.computeScroll();
		// While the fling lasts, each frame copies its position and invalidates again, which keeps
		// the animation going.
		if (!scroller.computeScrollOffset()) {
			return;
		}
		scrollX = scroller.getCurrX();
		scrollY = scroller.getCurrY();
		ViewCompat.postInvalidateOnAnimation(this);
	}
	
	public SparseArray<ArrayList<String>> getData() {
		return data;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing has been laid out yet, and the code below reads columnEnds.
		if (columnCount == 0) {
			return;
		}
		// We have horizontal scrollbar to draw
		if (hScale < 1) {
			// With the numbers from layoutGrid, full scroll gives 150 * 0.7 + 50 = 155, so the
			// bar's right end lands on 155 + 245 = 400, the view edge.
			float left = -scrollX * hScale + headerWidth;
			float top;
			float right = left + hBarLength;
			float bottom;
			// Draw the bar at the view's bottom, or right below the content if that is shorter
			if (contentHeight > viewHeight - scrollbarThickness) {
				bottom = viewHeight;
				top = viewHeight - scrollbarThickness;
			} else {
				top = contentHeight;
				bottom = contentHeight + scrollbarThickness;
			}
			canvas.drawRect(left, top, right, bottom, accentPaint);
		}
		// We have vertical scrollbar to draw
		if (vScale < 1) {
			float top = -scrollY * vScale + rowHeight;
			float left = viewWidth - scrollbarThickness;
			float right = viewWidth;
			float bottom = top + vBarLength;
			canvas.drawRect(left, top, right, bottom, accentPaint);
		}
		/*
		 * Determine which row/column to start drawing. This is especially
		 * useful when rowCount/columnCount is large
		 */
		int startColumn = 0;
		int endColumn = columnCount;
		// Find startColumn
		for (int c = 0; c < columnCount; c++) {
			// This picks the first column whose right end lies past the left edge of the visible
			// area.
			if (-scrollX < columnEnds.get(c)) {
				startColumn = c;
				break;
			}
		}
		// Find endColumn
		for (int c = 0; c < columnCount; c++) {
			// This picks the first column reaching the right visible edge. endColumn is exclusive,
			// hence c + 1.
			if (-scrollX - headerWidth + viewWidth <= columnEnds.get(c)) {
				endColumn = c + 1;
				break;
			}
		}
		// Find startRow/endRow
		// Everything is shifted down by one row because of the header
		int startRow = (int) (-scrollY / rowHeight);
		int endRow = (int) Math.ceil((-scrollY + viewHeight - rowHeight) / rowHeight);
		// Make sure rows are limited
		if (startRow > rowCount - 1) {
			startRow = rowCount - 1;
		}
		if (endRow > rowCount - 1) {
			endRow = rowCount - 1;
		}
		if (selectedRow != -1) {
			// This is the on-screen top of the selected row: its content top, pushed down one row
			// for the header and moved by the scroll.
			float drawY = (selectedRow + 1) * rowHeight + scrollY;
			if (drawY > 0) {
				float top = drawY;
				// Make sure the highlighted area is below the header
				top = Math.max(top, rowHeight);
				float right;
				if (hScale < 1) {
					right = viewWidth;
				} else {
					right = columnEnds.get(columnCount - 1) + headerWidth;
				}
				canvas.drawRect(0, top, right, drawY + rowHeight, accentPaint);
			}
		}
		// Draw header
		// Clip the view
		canvas.save();
		canvas.clipRect(headerClip);
		for (int c = startColumn; c < endColumn; c++) {
			float left = headerWidth + (c == 0 ? 0 : columnEnds.get(c - 1)) + scrollX;
			float right = left + (columnEnds.get(c) - (c == 0 ? 0 : columnEnds.get(c - 1)));
			canvas.drawRect(left, 0, right, rowHeight, bgPaint);
			canvas.drawRect(left, 0, right, rowHeight - 1, borderPaint);
			// Vertically center the text, as texts are drawn on their baseline
			float baseline = rowHeight / 2 - (textPaint.descent() + textPaint.ascent()) / 2;
			canvas.drawText(data.valueAt(0).get(c), left + cellPadding, baseline, textPaint);
		}
		// Restore the clip
		canvas.restore();
		// Draw row header
		// Clip the view
		canvas.save();
		canvas.clipRect(rowHeaderClip);
		for (int r = startRow; r < endRow; r++) {
			// Rows are shifted down by the header
			float top = scrollY + rowHeight + rowHeight * r;
			canvas.drawRect(0, top, headerWidth, top + rowHeight, bgPaint);
			canvas.drawRect(0, top, headerWidth - 1, top + rowHeight, borderPaint);
			// Draw the text
			String rowNum = "" + (r + 1);
			// Center the text horizontally and vertically
			canvas.drawText(rowNum, (headerWidth - textPaint.measureText(rowNum)) / 2, top + rowHeight / 2 - (textPaint.descent() + textPaint.ascent()) / 2,
				textPaint);
		}
		// Undo
		canvas.restore();
		// Draw content
		// Clip
		canvas.save();
		canvas.clipRect(cellClip);
		// Draw content from top to bottom
		for (int r = startRow; r < endRow; r++) {
			for (int c = startColumn; c < endColumn; c++) {
				float left = headerWidth + (c == 0 ? 0 : columnEnds.get(c - 1)) + scrollX;
				// This is the bottom edge of the cell: one row for the header plus one so the
				// value points at the bottom.
				float top = rowHeight * 2 + r * rowHeight + scrollY;
				int colWidth = columnEnds.get(c) - (c == 0 ? 0 : columnEnds.get(c - 1));
				if (data.valueAt(r + 1) != null) {
					if (data.valueAt(r + 1).get(c) != null) {
						String cr = data.valueAt(r + 1).get(c);
						// Too long
						if (cr.length() > 500) {
							canvas.drawText("\"(:(:(:too long\"", left + cellPadding, top - cellPadding, textPaint);
						} else {
							int textAreaWidth = colWidth - cellPadding * 2;
							// Cut the text to the cell width
							int count = textPaint.breakText(cr, true, textAreaWidth, null);
							canvas.drawText(cr, 0, count, left + cellPadding, top - rowHeight / 2 - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
						}
					}
				}
				canvas.drawLine(left + colWidth, top - rowHeight, left + colWidth, top, gridPaint);
				// This is the bottom border of the cell.
				canvas.drawLine(left, top, left + colWidth, top, gridPaint);
			}
		}
		// Undo the clip
		canvas.restore();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;
		// layoutGrid reads columnEnds, so it waits until data has been set.
		if (data != null) {
			layoutGrid();
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (gestureHelper.onTouchEvent(event)) {
			return true;
		}
		// Events the helper does not consume go to the default View handling.
		return super.onTouchEvent(event);
	}
	
	/**
	 * Set the long-press listener
	 * 
	 * @param listener
	 *            The listener
	 */
	public void setOnLongPressListener(OnLongPressListener listener) {
		longPressListener = listener;
	}
	
	/**
	 * Set the select listener
	 * 
	 * @param listener
	 *            The listener
	 */
	public void setOnSelectChangedListener(OnSelectChangedListener listener) {
		selectListener = listener;
	}
}
