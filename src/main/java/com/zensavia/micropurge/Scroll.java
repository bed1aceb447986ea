/*
 * Shows a dialog for choosing the scroll interval, either as one of fifteen preset seconds values
 * in a spinner or as a custom whole number of minutes typed in. start builds and wires the
 * widgets, and setupDlg preloads them from m.scroll_interval_sec. The OK handler turns the choice
 * into seconds and rejects any value above m.purgescan_interval_min minutes. An accepted value is
 * stored both in the shared preferences under "scroll_interval" and on m, and every exit goes
 * through getOut.
 */
package com.zensavia.micropurge;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

public class Scroll extends CalBase implements View.OnClickListener
{
    public static final String TAG = "MantaScroll";

    private Dialog scroll_dlg = null;
    private RadioButton scroll_rb_seconds = null;
    private Spinner scroll_seconds = null;
    private RadioButton scroll_rb_custom = null;
    private EditText scroll_custom = null;
    private Button scroll_ok = null;
    private Button scroll_cancel = null;
    private Button scroll_help = null;

    // The first selection event of each opening comes from the dialog's first layout.
    private int scroll_seconds_counter = 0;

    /**
     * Preset intervals in seconds, one to fifteen minutes; the spinner position is used as an
     * index into this array, so its order has to match the entries of R.array.scroll_array.
     */
    private int presets[] = { 60, 120, 180, 240, 300, 360, 420, 480, 540, 600, 660, 720, 780, 840, 900 };

    public Scroll(final MainIntf main)
    {
	super(main);
    }

    public void start()
    {
	// handleMessage acts on no line in this state and only logs what arrives.
	m.comm_state = MainIntf.EXPECT_SCR_IDLE;
	scroll_dlg = new Dialog(m);
	scroll_dlg.setContentView(R.layout.scrolldlg);
	scroll_dlg.setTitle("Set Scroll Interval");

	scroll_rb_seconds = (RadioButton) scroll_dlg.findViewById(R.id.scroll_rb_seconds);
	// The two radio buttons are kept exclusive by hand: checking one unchecks the other through
	// these two listeners.
	scroll_rb_seconds.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    public void onCheckedChanged(CompoundButton v, boolean on)
	    {
		if (on) {
		    scroll_rb_custom.setChecked(false);
		}
	    }
	});

	scroll_seconds = (Spinner) scroll_dlg.findViewById(R.id.scroll_seconds);
	ArrayAdapter<CharSequence> ad = ArrayAdapter.createFromResource(m, R.array.scroll_array, android.R.layout.simple_spinner_item);
	ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	scroll_seconds.setAdapter(ad);

	scroll_rb_custom = (RadioButton) scroll_dlg.findViewById(R.id.scroll_rb_custom);
	scroll_rb_custom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    public void onCheckedChanged(CompoundButton v, boolean on)
	    {
		if (on) {
		    scroll_rb_seconds.setChecked(false);
		}
	    }
	});
	
	scroll_custom = (EditText) scroll_dlg.findViewById(R.id.scroll_custom);
	// Any edit of the custom field, including the setText in setupDlg, checks the custom button,
	// which in turn unchecks the seconds button.
	scroll_custom.addTextChangedListener(new TextWatcher() {
	    public void beforeTextChanged(CharSequence s, int start, int count, int after)
	    {}
	    public void onTextChanged(CharSequence s, int start, int before, int count)
	    {}
	    public void afterTextChanged(Editable s)
	    {
		scroll_rb_custom.setChecked(true);
	    }
	});

	scroll_ok = (Button) scroll_dlg.findViewById(R.id.scroll_ok);
	scroll_ok.setOnClickListener(this);
	scroll_cancel = (Button) scroll_dlg.findViewById(R.id.scroll_cancel);
	scroll_cancel.setOnClickListener(this);
	scroll_help = (Button) scroll_dlg.findViewById(R.id.scroll_help);
	scroll_help.setOnClickListener(this);

	setupDlg();
	scroll_dlg.show();
    }

    private void setupDlg()
    {
	int interval = m.scroll_interval_sec;

	int intervalpos = -1;
	// The presets hold no duplicates, so at most one index matches: 180 gives index 2, while 150
	// gives -1 and takes the custom path.
	for (int i = 0; i < presets.length; i++) {
	    if (interval == presets[i]) {
		intervalpos = i;
	    }
	}

	scroll_rb_seconds.setChecked(intervalpos >= 0);
	scroll_rb_custom.setChecked(intervalpos < 0);

	scroll_seconds.setSelection(intervalpos);

	if (intervalpos < 0) {
	    // The custom field is in minutes, so the seconds are divided by 60 with integer division:
	    // 1200 shows as 20, and 150 shows as 2.
	    scroll_custom.setText(Integer.toString(interval / 60));
	}

	// The posted runnable runs before the dialog's first layout, so the listener skips the
	// first selection event, and the initial selection made above does not check the seconds
	// button.
	scroll_seconds_counter = 0;
	m.handler.post(new Runnable() {
		public void run()
		{
		    scroll_seconds.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			    public void onItemSelected(AdapterView<?> p, View v, int pos, long id)
			    {
				scroll_seconds_counter++;
				if (scroll_seconds_counter < 2)
				    return;
				// Every later selection counts as the user picking a preset.
				scroll_rb_seconds.setChecked(true);
			    }

			    public void onNothingSelected(AdapterView<?> p)
			    {
			    }
			});
		}
	    });
    }

    public void handleMessage(String line)
    {
	Log.i(TAG, "Line Received ["+line+"]");
	switch (m.comm_state) {
	default:
	    break;
	}
    }
    
    public void getOut()
    {
	// Both OK and Cancel end here, restarting the scroll on m before the dialog closes.
	m.restartScroll();
	scroll_dlg.dismiss();
    }

    public void onClick(final View v)
    {
	if (v == scroll_ok) {
	    int new_interval = -1;
	    int pos;
	    // Custom text is read as minutes: 20 becomes 1200 seconds, and text that is not an integer
	    // leaves -1.
	    if (scroll_rb_seconds.isChecked()) {
		pos = scroll_seconds.getSelectedItemPosition();
		if (pos >= 0 && pos < presets.length) {
		    new_interval = presets[pos];
		}
	    } else {
		try {
		    new_interval = Integer.parseInt(scroll_custom.getText().toString());
		    new_interval = 60 * new_interval;
		} catch (Exception e) {
		    new_interval = -1;
		}
	    }

	    // Zero, negative and unparsable values do nothing and leave the dialog open. With
	    // purgescan_interval_min of 15, 900 is accepted and 960 brings up the warning instead.
	    if (new_interval > 0) {
		if (new_interval <= m.purgescan_interval_min * 60) {
		    SharedPreferences p = m.getSharedPreferences("Manta", Context.MODE_PRIVATE);
		    SharedPreferences.Editor e = p.edit();
		    e.putInt("scroll_interval", new_interval);
		    e.commit();
		    m.scroll_interval_sec = new_interval;
		    getOut();
		} else {
		    AlertDialog dd = new AlertDialog.Builder(m).setTitle("Scroll Interval Too High").setMessage(
		       "Scroll Interval should be lower than Purgescan Log Interval").setNegativeButton("Cancel", null).create();
		    dd.show();
		}
	    }
	} else if (v == scroll_cancel) {
	    getOut();
	} else if (v == scroll_help) {
	    MainIntf.showHelpPopup(m);
	}
    }
}
