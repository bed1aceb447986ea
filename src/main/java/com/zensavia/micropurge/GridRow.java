/*
 * Custom View that draws one table row: a background fill and, for each string in cells, a
 * bordered box of the matching width with left-aligned text. Its measured size comes only from
 * fields set by setTextHeight (height and cell padding) and setCellWidths (width). setTextHeight
 * should therefore be called first, or cellPadding is still 0 when the width is summed.
 */
package com.zensavia.micropurge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class GridRow extends View {

	public static String TAG = "MantaGridRow";
	private Context ctx;
	private int w = 0;
	private int h = 32;
	private Paint bgp;
	private Paint textp;
	private Paint borderp;

	private int textAscent;
	private int textDescent;
	private int textHeight;

	private int elemcount;
	private int elemw;
	private int bgcolor = Color.WHITE;
	private String[] cells = null;
	private int cellPadding;

	private int widths[] = null;

	public GridRow(Context context) {
		super(context);
		init(context);
	}
	
	public GridRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public GridRow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public void setBgColorResource(int color) {

		textHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
		bgcolor = ctx.getResources().getColor(color);
		bgp.setColor(bgcolor);
		invalidate();
	}

	/**
	 * Total width is each cell width plus padding on both sides, plus the view's left and right
	 * padding. For example, widths {40, 60} with cellPadding 6 give 52 + 72 = 124 plus the view
	 * padding.
	 */
	public void setCellWidths(int[] new_widths) {
		widths = new_widths;
		w = 0;
		for (int i = 0; i < widths.length; i++) {
			w += (widths[i] + (cellPadding * 2));
		}
		w += (getPaddingLeft() + getPaddingRight());
	}

	public void setCells(String new_cells[]) {
		cells = new_cells;
	}
	
	public void setTextHeight(int new_height) {
		textHeight = new_height;
		// Row height is the text size plus the top and bottom padding plus 6 extra pixels.
		h = textHeight + getPaddingTop() + getPaddingBottom() + 6;
		textp.setTextSize(new_height);
		textDescent = (int)textp.descent();
		textAscent  = (int)textp.ascent();

		// Cell padding is 3 dp converted to pixels, for example 6 px at a display density of 2.
		cellPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, ctx.getResources().getDisplayMetrics());
		
	}

	private void init(Context _ctx) {
		ctx = _ctx;

		textp = new Paint(Paint.ANTI_ALIAS_FLAG);
		textp.setColor(Color.BLACK);
		textp.setTextAlign(Align.LEFT);

		borderp = new Paint();
		borderp.setColor(Color.BLACK);
		borderp.setStyle(Paint.Style.STROKE);
		
		// Transparent until setBgColorResource, so a background set on the view shows through.
		bgp = new Paint();
		bgp.setColor(Color.TRANSPARENT);
		bgp.setStyle(Paint.Style.FILL);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {

	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the measure specs and reports exactly the size computed by the setters.
		setMeasuredDimension(w, h);
	}
	
	@Override
	public void onDraw(Canvas canvas) {

		if (cells == null) return;

		canvas.drawRect(0, 0, w, h, bgp);
		int offset = 0;
		for (int i = 0; i < cells.length; i++) {
			// widths must have at least as many entries as cells.
			// Each box ends one pixel before the next one starts.
			canvas.drawRect(offset, 0, offset + widths[i] + (cellPadding*2) - 1, h - 1, borderp);
			// The text baseline sits one descent above the bottom edge, so descenders stay inside
			// the box.
			canvas.drawText(cells[i], offset + cellPadding, h - textDescent, textp);
			offset += (widths[i] + (cellPadding*2));
		}

	}
}
