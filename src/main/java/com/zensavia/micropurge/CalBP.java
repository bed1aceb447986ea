/*
 * Runs a dialog for setting barometric pressure, in which an mmHg field and a feet field convert
 * into each other as either one is edited. The buttons send device commands through sendCommand,
 * each naming the reply state to expect. handleMessage then acts on each received line according
 * to m.comm_state. After OK, the flow runs "bp" value, then a confirm, then "wconfig", then an
 * "OK" reply, which restarts scrolling and dismisses the dialog. start() must run before
 * handleMessage or onClick, because it creates the views they use.
 */
package com.zensavia.micropurge;

import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class CalBP extends CalBase implements View.OnClickListener {
	public static final String TAG = "MantaCalBP";
	
	private Dialog calbp_dlg = null;
	private Button bp_ok = null;
	private Button bp_cancel = null;
	private Button bp_check = null;
	private Button bp_get = null;
	private EditText bp_mmhg = null;
	private EditText bp_ft = null;
	
	/**
	 * Shared by both text watchers, so that one watcher's setText on the other field does not
	 * convert back.
	 */
	private boolean in_machine_edit = false;
	
	/**
	 * Holds the text after "bp=" from the latest check reply.
	 */
	private String theBP = null;
	
	public CalBP(MainIntf main) {
		super(main);
	}
	
	public void start() {
		m.comm_state = MainIntf.EXPECT_CALBP_IDLE;
		
		calbp_dlg = new Dialog(m);
		calbp_dlg.setContentView(R.layout.bpdlg);
		calbp_dlg.setTitle("Set Barometric Pressure");
		
		bp_ok = (Button) calbp_dlg.findViewById(R.id.bp_ok);
		bp_ok.setOnClickListener(this);
		
		bp_cancel = (Button) calbp_dlg.findViewById(R.id.bp_cancel);
		bp_cancel.setOnClickListener(this);

    bp_check = (Button) calbp_dlg.findViewById(R.id.bp_check);
    bp_check.setOnClickListener(this);

    bp_get = (Button) calbp_dlg.findViewById(R.id.bp_get);
    bp_get.setOnClickListener(this);

		bp_mmhg = (EditText) calbp_dlg.findViewById(R.id.bp_mmhg);
		bp_ft = (EditText) calbp_dlg.findViewById(R.id.bp_ft);

		bp_mmhg.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable editable) {
				// Without this guard, writing bp_ft would fire its watcher, which would rewrite
				// bp_mmhg, and so on.
				if (in_machine_edit) return;
				in_machine_edit = true;
				boolean good = true;

				try {
					double val_mmhg = Double.parseDouble(editable.toString());
					// This is the smaller root of the feet-to-mmHg quadratic below. For 760 mmHg
					// the root term is 0.027436, so the result is 0 ft. Below about 266 mmHg the
					// value under the root goes negative and the result is NaN.
					double val_ft = (0.027436 - Math.pow(0.000752734 - (760-val_mmhg) * 0.0000015232, 0.5))/0.0000007616;
					if (Double.isNaN(val_ft)) {
						good = false;
					} else {
						bp_ft.setText(String.format("%.0f", val_ft));
					}
				} catch (NumberFormatException e) {
					good = false;
				}

				if (bp_ok != null) {
					bp_ok.setEnabled(good);
				}

				// Clearing runs while the guard is still set, so the other watcher does not react
				// to the emptied field.
				if (!good) {
					bp_ft.setText("");
				}
				in_machine_edit = false;
			}
		} );

		bp_ft.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable editable) {
				if (in_machine_edit) return;
				in_machine_edit = true;
				boolean good = true;

				try {
					double val_ft = Double.parseDouble(editable.toString());
					// For 1000 ft this gives 760 + 0.3808 - 27.436 = 732.94, which is shown as
					// "733".
					double val_mmhg = 760 + (val_ft * val_ft * 0.0000003808 - val_ft * 0.027436);
					if (Double.isNaN(val_mmhg)) {
						good = false;
					} else {
						bp_mmhg.setText(String.format("%.0f", val_mmhg));
					}
				} catch (NumberFormatException e) {
					good = false;
				}

				if (bp_ok != null) {
					bp_ok.setEnabled(good);
				}

				if (!good) {
					bp_mmhg.setText("");
				}
				in_machine_edit = false;
			}
		} );

		calbp_dlg.show();
    }
	
	@Override
	public void handleMessage(String line) {
		Log.i(TAG, "Line Received [" + line + "]");
		// The state was set by the last sendCommand, so a line's meaning depends on the command it
		// answers.
		switch (m.comm_state) {
		case MainIntf.EXPECT_CALBP_BP:
			sendCommand(m.scrollCommand(), MainIntf.EXPECT_DATA);
			break;
		case MainIntf.EXPECT_CALBP_CHECKBP:
			// A line without "bp=" leaves the state unchanged, so the next line is checked too.
			int pos = line.indexOf("bp=");
			if( pos >= 0 ) {
				m.comm_state = MainIntf.EXPECT_CALBP_IDLE;
				theBP = line.substring(pos+3);
				// Setting the mmHg field fires its watcher, which fills in feet and re-enables OK.
				bp_mmhg.setText(theBP);
			}
			break;
            
		case MainIntf.EXPECT_CALBP_CONFIRM_BP:
		    Log.i(TAG, "BP confirm");
			// Any line received in this state triggers "wconfig".
			sendCommand( "wconfig", 27 );
			break;
		case MainIntf.EXPECT_CALBP_CONFIRM_WCONFIG:
		    Log.i(TAG, "confirm_wconfig: " + line);
			// Lines without "OK" are ignored, and the dialog stays open.
			if( line.contains("OK") )
				getOut();
			break;
		}
	}

	public void getOut() {
		m.restartScroll();
		calbp_dlg.dismiss();
	}

	@Override
	public void onClick(View v) {
		// Sends the mmHg text as typed. OK is enabled only when the latest edit converted without
		// error.
		if (v == bp_ok) {
			String newBP = bp_mmhg.getText().toString();
			sendCommand("bp " + newBP, MainIntf.EXPECT_CALBP_CONFIRM_BP);			
		} else if( v == bp_cancel ) {
			getOut();
        } else if (v == bp_check || v == bp_get) {
			if (v == bp_check) {
				sendCommand("bp", MainIntf.EXPECT_CALBP_CHECKBP);
			} else {
				sendCommand("bp bp", MainIntf.EXPECT_CALBP_CHECKBP);
			}
		}
	}
}
