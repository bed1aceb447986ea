/*
 * Shows a two-dimensional string table as a ListView of GridRow rows, with an optional first row
 * used as a fixed header and horizontal panning by touch. setData measures the widest text in each
 * column to get the column widths and the total width, then installs the header and a CellAdapter.
 * The adapter's placeholder array only sets the row count, while getView reads the real cells from
 * data. A gesture listener pans sideways within 0 to total_width minus the view width, tracked in
 * so_x. resetScroll returns to the left edge after new data or a size change.
 */
package com.zensavia.micropurge;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class CustomGrid extends ListView {
	final static public String TAG = "MantaCustomGrid";
	private Context _ctx;
	private String[][] data = null;
	/**
	 * Placeholder array whose length is the number of body rows; its entries are never read.
	 */
	private String[] dummy_data = null;
	private int [] widths;
	private int textHeight;
	private int total_width;
	/**
	 * Current horizontal offset in pixels, kept equal to the sum of the scrollBy calls since the
	 * last reset.
	 */
	private int so_x = 0;
	private GestureDetector gestureDetector;
	private GridRow headerView = null;
	private boolean has_header = true;
	
	public class CellAdapter extends ArrayAdapter <String> {
		
		Context ctx;
		int layid;
		
		public CellAdapter(Context context, int textViewResourceId,
				String[][] _data, String[] _dummy_data) {
			super(context, textViewResourceId, _dummy_data);
			ctx = context;
			layid = textViewResourceId;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row keeps the text height and widths it was created with; only its cells
			// and background are set again.
			GridRow row = (GridRow) convertView;
			if (row == null) {
				row = new GridRow(ctx);
				row.setTextHeight(textHeight);
				row.setCellWidths(widths);
			}
			// With a header, data[0] is the header row, so list position 0 shows data[1].
			if (has_header)
				row.setCells(data[position + 1]);
			else
				row.setCells(data[position]);
			if (position % 2 == 0)
				row.setBackgroundResource(R.color.normalrow);
			else
				row.setBackgroundResource(R.color.otherrow);
			
			return row;
		}
	}
	
	public CustomGrid(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public CustomGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public CustomGrid(Context context) {
		super(context);
		init(context);
	}

	public void addHeaders(String[] headers, int[] widths) {
		// The old header is removed first, so repeated setData calls do not stack headers.
		if (headerView != null) {
			removeHeaderView(headerView);
		}
		headerView = null;
		GridRow row = new GridRow(_ctx);
		row.setTextHeight(textHeight);
		row.setCellWidths(widths);
		row.setTextHeight(textHeight);
		row.setCells(headers);
		row.setBackgroundResource(R.color.gridheader);
		addHeaderView(row);
		headerView = row;
	}
	
	private void init(Context ctx) {
		setDivider(null);
		// The 16 sp default is converted to pixels for the current display density.
		textHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()); 
		_ctx = ctx;
	    gestureDetector = new GestureDetector(_ctx, new GestureDetector.OnGestureListener() {

			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
					float distanceY) {
				// No panning when the content is narrower than the view.
				if (total_width < getWidth()) return false;
				// Deltas below about one pixel are ignored, because the int cast would make them
				// 0.
				if (distanceX >= 0.99 || distanceX < -0.99) {
					int scr = (int) distanceX;
					// Clamped to the content: with total_width 1000, width 400, so_x 550 and
					// distanceX 120, scr becomes 50 and so_x ends at 600.
					if (scr < 0 && so_x + scr < 0) {
						scr = -so_x;
					}
					if (scr > 0 && so_x + scr >= total_width - getWidth()) {
						scr = total_width - getWidth() - so_x; 
					}
					scrollBy(scr, 0);
					so_x += scr;
				}
				// Each callback returns false, so the ListView's own touch handling, such as
				// vertical scrolling, is not held back by them.
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
					float velocityY) {
				return false;
			}
	    	
	    });
	    setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
		    	return gestureDetector.onTouchEvent(event);
			}
	    });
	}
	
	/**
	 * Takes effect only at the next setData, since the widths and new rows read textHeight then.
	 */
	public void setTextHeightSP(int sz) {
		textHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sz, getResources().getDisplayMetrics());
	}
	
	public void setData(String[][] new_data, boolean has_header) {
		data = new_data;
		this.has_header = has_header;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.BLACK);
        p.setTextAlign(Paint.Align.LEFT);
        p.setTextSize(textHeight);

        // The column count comes from the first row, so no row may have more cells than data[0],
        // and data must not be empty.
        widths = new int[data[0].length];

        for (int i=0; i< data.length; i++) {
            for (int j=0; j < data[i].length; j++) {
                int tmpw = (int) p.measureText(data[i][j]);
                if (tmpw > widths[j])
                {
                	widths[j] = tmpw;
                }
			}
		}
        total_width = 0;
        for (int kk = 0; kk < widths.length; kk++) {
        	// Each column gets 6 px, and the list's own padding is added, so widths of 100 and 50
        	// with no padding give 162.
        	total_width += widths[kk] + 6; // 6 is padding
        }
        total_width += this.getPaddingLeft() + this.getPaddingRight();
        
        if (this.has_header) { 
        	addHeaders(data[0], widths);
        	// The header row is left out of the body row count.
        	dummy_data = new String[data.length - 1];
        } else {
        	dummy_data = new String[data.length];
        }
		
		CellAdapter adapter = new CellAdapter(_ctx, 0, data, dummy_data);
        setAdapter(adapter);
        resetScroll();
	}
	
	
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh)
    {
    	super.onSizeChanged(w, h, oldw, oldh);
    	resetScroll();
    }

	private void resetScroll() {
		so_x = 0;
		scrollTo(0, 0);
	}

}
