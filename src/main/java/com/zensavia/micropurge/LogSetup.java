/*
 * Runs the dialog that sets a device's backup logging interval and file name over a line-based
 * command exchange. start asks the device for its log file list, builds the dialog and fills it
 * from the activity's current settings. handleMessage switches on m.comm_state: once the prompt
 * arrives it fills the file spinner and shows the dialog, first asking for confirmation if logging
 * is on. OK parses the interval and name into the new_* fields and sends "log -off". Each later
 * prompt then sends the new settings, then "wconfig", copies the values into m, and sends "log
 * -on" if logging was on, before the dialog closes.
 */
package com.zensavia.micropurge;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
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

/**
 * Acts as the click listener for the OK, Cancel and Help buttons; the other controls use anonymous
 * listeners set up in start.
 */
public class LogSetup extends CalBase implements View.OnClickListener {

    public static final String TAG = "MantaLogSetup";

    // Dialog & controls
    private Dialog log_dlg = null;
    private RadioButton log_rb_seconds = null;
    private Spinner log_seconds = null;
    private RadioButton log_rb_custom = null;
    private EditText log_custom = null;
    private EditText log_name = null;
    private Spinner log_existing = null;
    private Button log_ok = null;
    private Button log_cancel = null;
    private Button log_help = null;

    /**
     * Set in start from the picked device's version. It decides whether a unit flag is appended to
     * the log command and whether an interval in seconds is refused.
     */
    private boolean supports_seconds = false;

    // Dialog-related variables
    private int new_interval = -1;
    /**
     * True only when the custom text ends in S or s; onClick sets it and the EXPECT_LOGS_LOGOFF
     * step reads it.
     */
    private boolean new_secs = false;
    private String new_name = "";

    // To prevent accidental changing log file when Spinner displays the first time
    private int file_list_counter = 0;
    // The same for the interval Spinner, so the interval set by setupDlg is kept
    private int log_seconds_counter = 0;

    /**
     * Intervals in minutes, indexed by the log_seconds spinner position, so their order has to
     * follow the entries of R.array.log_array.
     */
    private int[] presets = {1,2,5,10,15,30,60,120,180,240,360};

    // Constructor
    public LogSetup(MainIntf main) {
        super(main);
    }

    // Requests the log file list and builds the setup dialog
    public void start() {
        // Example: version 6.96 or any 7.x qualifies; 6.95 does not.
        supports_seconds = m.picked_device_ver_major > 6 || ( m.picked_device_ver_major == 6 && m.picked_device_ver_minor >= 96 );

        // The dialog is built but not shown here; the reply lines reach handleMessage in state
        // EXPECT_LOGS_STATUS, which fills log_existing and then shows it.
        m.files.getFileList("log", MainIntf.EXPECT_LOGS_STATUS);

        log_dlg = new Dialog(m);
        log_dlg.setContentView(R.layout.logsetup);
        log_dlg.setTitle("Backup Logging Setup");

        log_rb_seconds = (RadioButton) log_dlg.findViewById(R.id.log_rb_seconds);
        log_rb_seconds.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Keeps the two mode buttons exclusive by hand. enableOK runs on both check and
                // uncheck, so the OK state follows every mode change.
                if (b)
                    log_rb_custom.setChecked(false);
                enableOK();
            }
        });
        log_seconds = (Spinner) log_dlg.findViewById(R.id.log_seconds);
        log_seconds.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Any selection after the dialog's first layout switches to preset mode.
                log_seconds_counter++;
                // The first selection event comes from the dialog's first layout. Skipping it
                // keeps the radio state set by setupDlg and handleMessage, which reset the counter
                // before showing.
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
                // Only the checking side acts here; unchecking it is the result of log_rb_seconds
                // being checked, and that listener already calls enableOK.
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
                // Any change, including setText from setupDlg or handleMessage, switches to custom
                // mode, so a non-preset interval is shown with the custom button checked.
                log_rb_custom.setChecked(true);
                enableOK();
            }
        });

        log_name = (EditText) log_dlg.findViewById(R.id.log_name);
        log_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                enableOK();
            }
        });
        log_existing = (Spinner) log_dlg.findViewById(R.id.log_existing);
        log_existing.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                file_list_counter++;
                // The first event, caused by the first layout, is ignored so that the name set
                // from m.logging_file_name is not overwritten. Later choices copy the picked file
                // name into log_name.
                if(file_list_counter < 2)
                    return;
                Log.d(TAG, "onItemSelected i=" + i + ", filelist[i]=" + m.files.file_list.get(i));
                log_name.setText(m.files.file_list.get(i));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        log_ok = (Button) log_dlg.findViewById(R.id.log_ok);
        log_ok.setOnClickListener(this);
        log_cancel = (Button) log_dlg.findViewById(R.id.log_cancel);
        log_cancel.setOnClickListener(this);
        log_help = (Button) log_dlg.findViewById(R.id.log_help);
        log_help.setOnClickListener(this);

        // Fills the interval controls right away; handleMessage fills them again after the status
        // line has been parsed.
        setupDlg();
    }

    // Populates the dialog's values based on 'current' values
    private void setupDlg() {
        // Example: interval 15 in minutes matches presets[3], so the preset button is checked and
        // the spinner set to 3. Interval 45 gives pos -1 and custom text "45"; 30 in seconds gives
        // "30s".
        int interval = m.logging_interval;
        int pos = -1;
        // Presets are in minutes, so they only apply when logging is not in seconds
        if (!m.logging_seconds) {
            for (int i = 0; i < presets.length; i++) {
                if (interval == (presets[i])) {
                    pos = i;
                }
            }
        }
        if (pos >= 0) {
            log_rb_seconds.setChecked(true);
        } else {
            log_rb_seconds.setChecked(false);
        }
        log_seconds.setSelection(pos);
        if (pos < 0) {
            if(m.logging_seconds)
                log_custom.setText(Integer.toString(interval) + "s");
            else
                log_custom.setText(Integer.toString(interval));
        }
    }

    // Communication handler
    @Override
    public void handleMessage(String line) {
        Log.i(TAG, "Line Received ["+line+"]");
        // Each case acts only on the matching step and, except for the status line, waits for a
        // line containing the prompt '>' before moving on.
        switch (m.comm_state) {
            // Reading the log file list and logging status
            case MainIntf.EXPECT_LOGS_STATUS:
                if (line.contains("logging")) {
                    // Fills the activity's logging fields from the status line; the code below
                    // reads them.
                    m.parseLogStatusLine(line);
                } else
                    // The beginning and end of the ls command should match the prompt
                    if (line.contains(">")) {
                    // The list in m.files was filled while the reply to getFileList came in, so it
                    // is complete once the prompt arrives.
                    ArrayAdapter<String> ad = new ArrayAdapter<String>(m, android.R.layout.simple_spinner_item, m.files.file_list);
                    ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    log_existing.setAdapter(ad);

                    // Selects the active log file in the spinner if it is listed. log_name is set
                    // in any case, so a name missing from the list still appears.
                    int namepos = -1;
                    for (int i = 0; i < m.files.file_list.size(); i++) {
                        if (m.logging_file_name.equals(m.files.file_list.get(i))) {
                            namepos = i;
                        }
                    }
                    if (namepos >= 0) {
                        log_existing.setSelection(namepos);
                    }
                    log_name.setText(m.logging_file_name);

                    int minpos = -1;
                    for (int i = 0; i < presets.length; i++) {
                        // Same matching as setupDlg, repeated with the values just parsed from the
                        // device.
                        if (!m.logging_seconds && m.logging_interval == (presets[i])) {
                            minpos = i;
                        }
                    }
                    if (minpos >= 0) {
                        log_seconds.setSelection(minpos);
                    } else {
                        if (m.logging_seconds)
                            log_custom.setText(Integer.toString(m.logging_interval) + "s");
                        else
                            log_custom.setText(Integer.toString(m.logging_interval));
                    }

                    // Each opening shows a new dialog, whose first layout gives the first selection
                    // events.
                    file_list_counter = 0;
                    log_seconds_counter = 0;

                    // With logging running, the change only goes ahead after confirmation; No
                    // closes the dialog without showing it.
                    if (m.logging_on) {
                        new AlertDialog.Builder(m)
                                .setTitle("Backup Logging Is Active")
                                .setMessage("This will affect the active backup log file. Continue?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        log_dlg.show();
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        getOut();
                                    }
                                })
                                .show();
                    } else {
                        log_dlg.show();
                    }
                    // Idle until OK is pressed, so later prompts are not taken as a new file list.
                    m.comm_state = MainIntf.EXPECT_LOGS_IDLE;
                }
                break;

            // Logging switched off, send the new settings
            case MainIntf.EXPECT_LOGS_LOGOFF:
                if (line.contains(">")) {
                    // Example: interval 30, name LOG1, seconds mode sends "log -i 30 -f LOG1
                    // -sec". A device without seconds support gets no unit flag.
                    if(supports_seconds == false) {
                        sendCommand("log -i "+new_interval+" -f "+new_name, MainIntf.EXPECT_LOGS_CONFIRM);
                    } else {
                        if(new_secs == true) {
                            sendCommand("log -i "+new_interval+" -f "+new_name + " -sec", MainIntf.EXPECT_LOGS_CONFIRM);
                        } else {
                            sendCommand("log -i "+new_interval+" -f "+new_name + " -min", MainIntf.EXPECT_LOGS_CONFIRM);
                        }
                    }
                }
                break;

            // Settings sent, save the configuration
            case MainIntf.EXPECT_LOGS_CONFIRM:
                if (line.contains(">")) {
                    // The new settings were accepted at the prompt; wconfig makes the device store
                    // them.
                    sendCommand("wconfig", MainIntf.EXPECT_LOGS_WCONFIG);
                }
                break;

            // Configuration saved, restart logging if it was on
            case MainIntf.EXPECT_LOGS_WCONFIG:
                if (line.contains(">")) {
                    // The activity's values change only after the device has saved the
                    // configuration.
                    updateLoggingVariables();
                    // This flow never changes m.logging_on, so it still holds the state from
                    // before "log -off" and logging resumes only if it was running.
                    if (m.logging_on) {
                        sendCommand("log -on", MainIntf.EXPECT_LOGS_LOGON);
                    } else {
                        getOut();
                    }
                }
                break;

            case MainIntf.EXPECT_LOGS_LOGON:
                if (line.contains(">")) {
                    getOut();
                }
                break;
        }
    }

    // Convenience function that transfers the dialog's values to corresponding variables in the main activity.
    public void updateLoggingVariables() {
        // The name is uppercased here only; the command was sent with the text as typed.
        m.logging_file_name = new_name.toUpperCase();
        m.logging_interval = new_interval;
        m.logging_seconds = new_secs;
        m.updateConnectedStatus();
    }

    // Finishes outside activities and closes the dialog.
    public void getOut() {
        // Shared exit for Cancel, the confirmation's No, and the end of the command chain.
        m.restartScroll();
        log_dlg.dismiss();
    }

    // Handles presses to the OK, Cancel and Help buttons.
    @Override
    public void onClick(View v) {
        if (v == log_ok) {
            // Reset first, so a value that fails to parse leaves -1 and seconds mode off.
            new_interval = -1;
            new_secs = false;
            if (log_rb_seconds.isChecked()) {
                int pos = log_seconds.getSelectedItemPosition();
                if ((pos >= 0) && (pos < presets.length)) {
                    new_interval = presets[pos];
                }
            } else {
                try {
                    String user = log_custom.getText().toString().trim();
                    // Example: " 20 s " trims to "20 s", ends with S, is cut to "20" and parses to
                    // 20 with new_secs true. "abc" throws and gives -1.
                    new_secs = user.toUpperCase().endsWith("S");
                    if(new_secs) {
                        user = user.substring(0, user.length()-1).trim();
                    }
                    new_interval = Integer.parseInt(user);
                } catch (Exception ignore) {
                    new_interval = -1;
                }
            }
            new_name = log_name.getText().toString();

            // Seconds on a device that lacks them: an alert is shown and nothing is sent, so the
            // setup dialog stays open for a new value.
            if(new_secs == true && supports_seconds == false) {
                new AlertDialog.Builder(m)
                        .setTitle("Not supported")
                        .setMessage(m.getResources().getString(R.string.logsetup_no_seconds))
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).show();
            } else {
                // Starts the command chain; the rest runs in handleMessage as each prompt arrives.
                sendCommand("log -off", MainIntf.EXPECT_LOGS_LOGOFF);
            }

        } else if (v == log_cancel) {
            getOut();
        } else if (v == log_help) {
            MainIntf.showHelpPopup(m);
        }
    }

    // Disables the "OK" button unless there are valid values in the file name and the logging interval.
    private void enableOK() {
        // Preset mode is always valid. Custom text follows the same S-suffix rule as onClick and
        // must parse to a positive number: "0", "s" and "" all leave i at or below 0.
        boolean time_ok = false;
        if (log_rb_seconds.isChecked()) {
            time_ok = true;
        } else {
            int i = -1;
            try {
                String user = log_custom.getText().toString().trim();
                boolean secs = user.toUpperCase().endsWith("S");
                if(secs) {
                    user = user.substring(0, user.length()-1).trim();
                }
                i = Integer.parseInt(user);

            } catch (NumberFormatException ignore) {
            }
            if (i > 0) {
                time_ok = true;
            }
        }

        boolean name_ok;
        // The name is only checked for being non-empty; its format is not checked.
        if (log_name.getText().toString().length() > 0) {
            name_ok = true;
        } else {
            name_ok = false;
        }

        if (time_ok && name_ok) {
            log_ok.setEnabled(true);
        } else {
            log_ok.setEnabled(false);
        }
    }
}
