/*
 * Binds list rows through SimpleAdapter and then restyles each row as it is built: text children
 * get an sp font size (1.5 times larger when tagged "b"), middle children beyond a column limit
 * are hidden, and rows alternate two background colours. setFontSize refreshes the list itself,
 * while setMaxDataCols only reports whether the limit changed and leaves any refresh to its
 * caller.
 */
package com.zensavia.micropurge;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class FancyListAdapter extends SimpleAdapter {

	public static String TAG = "MantaFancyListAdapter";
	private int fontSize = 16;
	private int max_data_cols = 3;
	private int temp_data_cols = 3;

	public FancyListAdapter(Context context, List<HashMap<String, String>> items,
                            int resource, String[] from, int[] to) {
		super(context, items, resource, from, to);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View child = null;

		View pview = null;
		pview = super.getView(position, convertView, parent);

		int childCount = ((ViewGroup)pview).getChildCount();
		for (int i = 0; i < childCount; i++) {
			View vv = ((ViewGroup)pview).getChildAt(i);
			if (vv instanceof TextView) {
				if (vv.getTag() != null && vv.getTag() instanceof String && ((String)vv.getTag()).equals("b")) {
					((TextView)vv).setTextSize(TypedValue.COMPLEX_UNIT_SP , (float) (fontSize * 1.5));
				}
				else {
					((TextView)vv).setTextSize(TypedValue.COMPLEX_UNIT_SP , fontSize);
				}
			}
			// The effective limit is the smaller of max_data_cols and temp_data_cols, which stays
			// 3 here, so raising the limit above 3 shows no more children.
			int max_data_cols_int = max_data_cols;
			if (max_data_cols_int >= temp_data_cols) max_data_cols_int = temp_data_cols;

			// The first limit+1 children and the last child stay visible; with limit 3 and six
			// children, only index 4 is hidden.
			if (i > max_data_cols_int && i < childCount -1)  {
				vv.setVisibility(View.GONE);
			} else {
				// A recycled row may have had this child hidden under a lower limit.
				vv.setVisibility(View.VISIBLE);
			}
		}
		

		if (position % 2 == 0) {
			pview.setBackgroundResource(R.color.otherrow);
		}
		else {
			pview.setBackgroundResource(R.color.normalrow);
		}

		child = pview;

		return child;
	}

	public void setFontSize(int newSize) {
		if (fontSize == newSize) return;
		fontSize = newSize;
		notifyDataSetChanged();
	}

	public boolean setMaxDataCols(int data_cols) {
		if (max_data_cols == data_cols) return false;
		max_data_cols = data_cols;
		return true;
	}
	
}
