/*
 * Lists the parameters from the "params" extra, one row each with a visibility checkbox and sensor
 * details, and lets the user move the selected row up or down. Checkbox changes and moves edit the
 * same Parameter objects and list that Save returns as "params" with RESULT_OK. Cancel returns
 * RESULT_CANCELED without data. selected_pos is shared by the click handlers, changeSelection and
 * the adapter, which repaints the highlight on each bind.
 */
package com.zensavia.micropurge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class SensorsFrontend extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener
{
    public static final String TAG = "MantaSensorsFrontend";

    private ListView sp;
    private SLAdapter ad;
    private Button up, down, cancel, save;
    private int selected_pos = -1;

    private ArrayList<SensorsBackend.Parameter> params;

    public void onItemClick(final AdapterView<?> a, final View v, final int position, final long id)
    {
	Log.d(TAG, "onItemClick: "+position);
	changeSelection(position);
    }

    /**
     * ListView holds views only for rows on screen, so the child index is the position minus the
     * first visible position: with row 3 at the top, position 5 is child 2. Off-screen rows give
     * null and get their background in getView.
     */
    public void changeSelection(final int position)
    {
	int old_pos = selected_pos;
	int old_idx = old_pos - sp.getFirstVisiblePosition();
	selected_pos = position;
	int new_idx = selected_pos - sp.getFirstVisiblePosition();
	View old_view = sp.getChildAt(old_idx);
	if (old_view != null) {
	    old_view.setBackgroundResource(R.drawable.normalbg);
	}
	View new_view = sp.getChildAt(new_idx);
	if (new_view != null) {
	    new_view.setBackgroundResource(R.drawable.pressedbg);
	}
	if (position > 0) {
	    up.setEnabled(true);
	}
	if (position < params.size()) {
	    down.setEnabled(true);
	}
    }

    public void onClick(final View v)
    {
	if (v == cancel) {
	    setResult(Activity.RESULT_CANCELED);
	    finish();
	} else if (v == save) {
	    Log.d(TAG, "Save clicked!");
	    Intent i = new Intent();
	    i.putParcelableArrayListExtra("params", params);
	    setResult(Activity.RESULT_OK, i);
	    finish();
	}

	if (selected_pos < 0) {
	    return;
	}

	// The first item cannot move up and the last one cannot move down
	if ((v == up && selected_pos == 0) || (v == down && selected_pos >= params.size() - 1)) {
	    return;
	}

	// The item is removed and reinserted beside its old index, and the selection follows it: index
	// 2 moved up ends at index 1, which is highlighted.
	if (v == up || v == down) {
	    SensorsBackend.Parameter p = params.get(selected_pos);
	    params.remove(selected_pos);
	    if (v == up) {
		params.add(selected_pos - 1, p);
		changeSelection(selected_pos - 1);
	    } else {
		params.add(selected_pos + 1, p);
		changeSelection(selected_pos + 1);
	    }
	    ad.redraw();
	}
    }

    public void onCreate(final Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);

	Bundle extras = getIntent().getExtras();
	if (extras != null) {
	    params = extras.getParcelableArrayList("params");
	}

	setContentView(R.layout.sp);
	sp = (ListView)findViewById(R.id.sp);
	sp.setOnItemClickListener(this);
	ad = new SLAdapter();
	sp.setAdapter(ad);
	up = (Button) findViewById(R.id.btn_up);
	down = (Button) findViewById(R.id.btn_down);
	up.setOnClickListener(this);
	down.setOnClickListener(this);
	cancel = (Button) findViewById(R.id.btn_cancel);
	save = (Button) findViewById(R.id.btn_save);
	cancel.setOnClickListener(this);
	save.setOnClickListener(this);
    }

    public class SLAdapter extends BaseAdapter
    {
	private Context ctx;

	public int getCount()
	{
	    return params.size();
	}

	public Object getItem(final int pos)
	{
	    return null;
	}

	public long getItemId(final int position)
	{
	    return position;
	}

	public void redraw()
	{
	    notifyDataSetChanged();
	}

	/**
	 * Rows are recycled, so each bind resets every field, the checkbox listener and the
	 * background.
	 */
	public View getView(final int position, final View convertView, final ViewGroup parent)
	{
	    View view = convertView;
	    SLViewHolder vh;
	    if (view == null) {
		view = SensorsFrontend.this.getLayoutInflater().inflate(R.layout.spline, parent, false);
		vh = new SLViewHolder();
		vh.vis = (CheckBox)view.findViewById(R.id.vis);
		vh.param = (TextView)view.findViewById(R.id.param);
		vh.sensor = (TextView)view.findViewById(R.id.sensor);
		vh.srf = (TextView)view.findViewById(R.id.srf);
		vh.ver = (TextView)view.findViewById(R.id.ver);
		vh.port = (TextView)view.findViewById(R.id.port);
		vh.sn = (TextView)view.findViewById(R.id.sn);
		view.setTag(vh);
	    } else {
		vh = (SLViewHolder) view.getTag();
	    }
	    final SensorsBackend.Parameter p = params.get(position);
	    vh.param.setText(p.name);
	    String left[] = new String[1];
	    String right[] = new String[1];
	    String parts[] = new String[1];
	    parts[0] = p.name;
	    // The name is shown as the left part followed by the right part in parentheses, replacing
	    // the text set just above.
	    MainIntf.splitHeadersNicely(left, right, parts);
	    vh.param.setText(left[0]+" ("+right[0]+")");
	    vh.sensor.setText("["+p.sensor+"]");
	    vh.srf.setText(p.SRF);
	    vh.ver.setText(p.ver);
	    // Port 0 is what SensorsBackend sets when no sensor matched.
	    if (p.portno != 0) {
		vh.port.setText(String.valueOf(p.portno));
	    } else {
		vh.port.setText("");
	    }
	    vh.sn.setText(p.sensor_sn);
	    // Clearing the old listener first stops setChecked on a recycled row from writing into the
	    // Parameter that row showed before.
	    vh.vis.setOnCheckedChangeListener(null);
	    vh.vis.setChecked(p.is_visible);
	    vh.vis.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton cb, boolean b)
		{
		    // Writes straight into the Parameter in params, so the choice survives scrolling and
		    // is part of what Save returns.
		    p.is_visible = b;
		}
	    });
	    if (position == selected_pos) {
		view.setBackgroundResource(R.drawable.pressedbg);
	    } else {
		view.setBackgroundResource(R.drawable.normalbg);
	    }
	    return view;
	}
    }

    public class SLViewHolder
    {
	CheckBox vis;
	TextView param;
	TextView sensor;
	TextView srf;
	TextView ver;
	TextView port;
	TextView sn;
    }
}
