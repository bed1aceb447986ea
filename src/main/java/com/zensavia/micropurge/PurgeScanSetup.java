/*
 * Sets the PurgeScan interval in minutes on the app side only: no command goes to the device and
 * handleMessage just logs what it receives. start builds the controls, fills them from
 * m.purgescan_interval_min through setupDlg and shows the dialog. Each edit runs enableOK, which
 * uses calcInterval to require a positive interval of at least the scroll interval. OK saves the
 * result to shared preferences and to m, restarts the countdown and closes the dialog.
 */
package com.zensavia.micropurge;

import android.app.Dialog;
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
import android.widget.TextView;

public class PurgeScanSetup extends CalBase implements View.OnClickListener {

    public static final String TAG = "MantaPurgeScanSetup";

    // Dialog & controls
    private Dialog log_dlg = null;
    private RadioButton log_rb_seconds = null;
    private Spinner log_seconds = null;
    private RadioButton log_rb_custom = null;
    private EditText log_custom = null;
    private EditText log_name = null;
    private Spinner log_existing = null;
    private TextView pslog_too_low = null;
    private Button log_ok = null;
    private Button log_cancel = null;
    private Button log_help = null;

    // Dialog-related variables
    private int new_interval = -1;
    private boolean new_secs = false;
    private String new_name = "";

    // To keep the interval set by setupDlg when the Spinner displays the first time
    private int log_seconds_counter = 0;

    /**
     * Minutes, indexed by the log_seconds spinner position, so the order follows the entries of
     * R.array.log_array.
     */
    private int[] presets = {1,2,5,10,15,30,60,120,180,240,360};

    // Constructor
    public PurgeScanSetup(MainIntf main) {
        super(main);
    }

    // Builds and shows the setup dialog
    public void start() {
        log_dlg = new Dialog(m);
        log_dlg.setContentView(R.layout.purgescansetup);
        log_dlg.setTitle("PurgeScan Logging Setup");

        log_rb_seconds = (RadioButton) log_dlg.findViewById(R.id.log_rb_seconds);
        log_rb_seconds.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b)
                    log_rb_custom.setChecked(false);
                enableOK();
            }
        });
        log_seconds = (Spinner) log_dlg.findViewById(R.id.log_seconds);
        log_seconds.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                log_seconds_counter++;
                // Skips the selection caused by the first layout so that a custom interval from
                // setupDlg keeps the custom button checked.
                if(log_seconds_counter < 2)
                    return;
                log_rb_seconds.setChecked(true);
                enableOK();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        ArrayAdapter<CharSequence> ad = ArrayAdapter.createFromResource(m, R.array.log_array, android.R.layout.simple_spinner_item);
        ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        log_seconds.setAdapter(ad);
        log_rb_custom = (RadioButton) log_dlg.findViewById(R.id.log_rb_custom);
        log_rb_custom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    log_rb_seconds.setChecked(false);
                    enableOK();
                }
            }
        });
        log_custom = (EditText) log_dlg.findViewById(R.id.log_custom);
        log_custom.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Typing in the custom field switches to custom mode and revalidates.
                log_rb_custom.setChecked(true);
                enableOK();
            }
        });

        pslog_too_low = (TextView) log_dlg.findViewById(R.id.pslog_too_low);
        // Stays hidden until enableOK finds the interval shorter than the scroll interval.
        pslog_too_low.setVisibility(View.INVISIBLE);

        log_ok = (Button) log_dlg.findViewById(R.id.log_ok);
        log_ok.setOnClickListener(this);
        log_cancel = (Button) log_dlg.findViewById(R.id.log_cancel);
        log_cancel.setOnClickListener(this);
        log_help = (Button) log_dlg.findViewById(R.id.log_help);
        log_help.setOnClickListener(this);
        setupDlg();
        // The dialog is shown at once, since no device reply is awaited. Its first layout gives
        // the first selection event.
        log_seconds_counter = 0;
        log_dlg.show();
    }

    // Populates the dialog's values based on 'current' values
    private void setupDlg() {
        // There is no seconds mode here. Example: 60 matches presets[6] and selects it; 45 matches
        // nothing and goes into the custom field as "45".
        int interval = m.purgescan_interval_min;
        int pos = -1;
        for (int i = 0; i < presets.length; i++) {
            if (interval == presets[i]) {
                pos = i;
            }
        }
        if (pos >= 0) {
            log_rb_seconds.setChecked(true);
        } else {
            log_rb_seconds.setChecked(false);
        }
        log_seconds.setSelection(pos);
        if (pos < 0) {
            log_custom.setText(Integer.toString(interval));
        }
    }

    // Communication handler
    @Override
    public void handleMessage(String line) {
        // No device exchange belongs to this dialog, so lines are only logged.
        Log.i(TAG, "Line Received ["+line+"]");
    }

    // Finishes outside activities and closes the dialog.
    public void getOut() {
        m.restartScroll();
        log_dlg.dismiss();
    }

    // Calculates the interval based on the dialog's values.
    private int calcInterval() {
        // Example: preset at position 4 gives 15; custom "90" gives 90; "90s", "" or "0" give -1,
        // since any parse failure or value of zero or less ends as -1.
        int res = -1;
        if (log_rb_seconds.isChecked()) {
            int pos = log_seconds.getSelectedItemPosition();
            if ((pos >= 0) && (pos < presets.length)) {
                res = presets[pos];
            }
        } else {
            try {
                String user = log_custom.getText().toString().trim();
                res = Integer.parseInt(user);
            } catch (Exception ignore) {
            }
        }
        if (res <= 0) {
            res = -1;
        }
        return res;
    }

    // Handles presses to the OK, Cancel and Help buttons.
    @Override
    public void onClick(View v) {
        if (v == log_ok) {
            new_interval = calcInterval();

            // The value is kept under key "stab_interval" in preferences "Manta", the key that
            // Stabilization.loadStabData reads it back from. commit writes it before returning.
            SharedPreferences settings = m.getSharedPreferences("Manta", 0);
            SharedPreferences.Editor ee = settings.edit();
            ee.putInt("stab_interval", new_interval);
            ee.commit();
            m.purgescan_interval_min = new_interval;
            // The countdown runs in seconds, so 15 minutes resets it to 900.
            m.purgescan_int_counter_sec = new_interval*60;
            m.updateConnectedStatus();

            getOut();
        } else if (v == log_cancel) {
            getOut();
        } else if (v == log_help) {
            MainIntf.showHelpPopup(m);
        }
    }

    // Disables the "OK" button unless the interval is valid and not shorter than the scroll interval.
    private void enableOK() {
        boolean time_ok = false;
        int tmp_interval = calcInterval();

        if (tmp_interval > 0) {
            time_ok = true;
        }
        // Example: with a scroll interval of 600 s, 5 minutes (300 s) is refused and the warning
        // shown, while 10 minutes (600 s) passes.
        if(tmp_interval * 60 < m.scroll_interval_sec) {
            time_ok = false;
            pslog_too_low.setVisibility(View.VISIBLE);
        } else {
            pslog_too_low.setVisibility(View.INVISIBLE);
        }

        if (time_ok) {
            log_ok.setEnabled(true);
        } else {
            log_ok.setEnabled(false);
        }
    }
}
