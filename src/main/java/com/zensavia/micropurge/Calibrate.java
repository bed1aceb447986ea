/*
 * Runs an interactive calibration of one sensor over the device's text protocol. start() sends
 * "cal <sensor>". handleMessage then acts as a state machine on m.comm_state. EXPECT_CAL_START
 * reads errors, final results or the #TEXT1 prompt, and EXPECT_CAL_TEXT2 gathers #TEXT2 and, on
 * #OPTION, parses the button labels and builds the dialog. EXPECT_CAL_DATA shows live readings,
 * and EXPECT_CAL_TOCALBP hands over to BP calibration. onClick turns the pressed button into the
 * next command and sets the state back to EXPECT_CAL_START for the following step.
 */
package com.zensavia.micropurge;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class Calibrate extends CalBase implements View.OnClickListener {
	final static public String TAG = "MantaCalibrate";
	private boolean isSRFTime = false;
	
	//cal commands
	public String sensor;
	public String options;
	public String text1;
	public String text2;
	public String btn_0_text; //first button
	public String btn_1_text; //help
	public String btn_2_text;
	public String btn_3_text;
	public int help_index;
	public boolean has_val;
	/**
	 * Lets a single "?!" reply pass before the last command is resent; set again by every other
	 * line.
	 */
	private boolean firstError;
	
	private Dialog cal_dlg = null;
	private EditText cal_value = null;
	private TextView cal_reading = null;
	private Button cal_dlg_btn_0 = null;
	private Button cal_dlg_btn_1 = null;
	private Button cal_dlg_btn_2 = null;
	private Button cal_dlg_btn_3 = null;
    private Button ok_button = null;
    String [] help_texts = null;
	
	public Calibrate (MainIntf _m) {
		super(_m);
	}
	
	public void start(String _sensor) {
		sensor = _sensor;
		m.sleep();
		sendCommand("cal " + sensor, MainIntf.EXPECT_CAL_START);
	}
	
	/**
	 * Example: "VAL Help3 OK Quit" sets has_val, help_index 3, button 2 "OK" and button 3 "Quit".
	 * A bare "Quit" shows only the Quit button.
	 */
	public void parseOptions() {		
		Log.i(TAG, "Cal Options " + options);
		if (options.equals("Quit")) {
			btn_0_text = "";
			btn_3_text = "Quit";
			btn_1_text = "";
			btn_2_text = "";
		} else {
			btn_1_text = "Help";
			String[] opts = options.split(" ");
			int optstart = 0;
			if (opts[0].trim().equals("VAL")) {
				has_val = true;
				optstart = 1;
			} else {
				has_val = false;
			}
			// A leading "BP" adds the BP button and also shifts the parse by one, just as "VAL"
			// does.
			if (opts[0].trim().equals("BP")) {
				btn_0_text = "BP";
				optstart = 1;
			} else {
				btn_0_text = "";
			}
			// The word "Help" is skipped by its four letters, so "Help12" gives 12; an option
			// token without a trailing number throws here.
			String tmp = opts[optstart].substring(opts[optstart].indexOf("Help") + 4);
			help_index = Integer.parseInt(tmp);
			btn_2_text = opts[optstart + 1].trim();
			btn_3_text = opts[optstart + 2].trim();
		}
	}
	
	@Override
	public void handleMessage(String line) {
		int pos;
		Log.i(TAG, "Line Received [" + line + "]");
		// After any other line, the first "?!" is only noted and a second one resends
		// last_sent_cmd. Before any other line has arrived, firstError is still false, so the
		// first "?!" resends at once.
		if (line.indexOf("?!") >= 0) {
			if (firstError) {
				firstError = false;
			} else {
				Log.i(TAG, "Need to Resend");
				m.bt.write(last_sent_cmd.getBytes());
			}
		} else {
			firstError = true;
			switch(m.comm_state) {
			case MainIntf.EXPECT_CAL_START:
				// Handle cal errors
				pos = line.indexOf("#ERROR");
				if (pos >= 0) {
					// The offset 8 skips the six-character "#ERROR" tag and the two characters
					// after it; #TEXT1 and #TEXT2 use the same offset, and #OPTION uses 9.
					String error_str = line.substring (pos + 8);
					new AlertDialog.Builder(m)
						.setTitle("Calibration error")
			            .setMessage(error_str)
			            .setPositiveButton("Cancel", null)
			            .show();	
					m.restartScroll();
				} else if (line.indexOf("Cal") >= 0 &&
						(line.contains("Failed") || line.contains("Done"))) {
					// A successful result dialog closes itself after 2000 ms, while a failed one
					// stays until tapped.
					boolean fail = line.contains("Failed");
					cal_dlg.dismiss();
					cal_reading = null;
					final AlertDialog calresult = new AlertDialog.Builder(m)
							.setTitle("Calibration Result")
			    			.setMessage(line)
			    			.setPositiveButton("Done", null)
			    			.create();
					if (!fail) {
						m.handler.postDelayed(new Runnable() {
				            @Override
				            public void run() {
				                try {
				                	calresult.dismiss();
				                } catch (Exception e) {
				                    // already destroyed?
				                }
				            }
				        }, 2000);
					}
					calresult.show();
					m.restartScroll();
				} else {
					pos = line.indexOf("#TEXT1");
					if (pos >= 0) {
						text1 = line.substring (pos + 8);
						// The next lines are read as the second prompt text and the option list.
						m.comm_state = MainIntf.EXPECT_CAL_TEXT2;
						if (text1.contains("ERROR:")) {
							text2 = "";
							handleMessage("Quit");
						}
					}
					
				}
				break;
			case MainIntf.EXPECT_CAL_ERROR_END:
				if (line.contains(">")) {
					m.restartScroll();
				}
				break;
			case MainIntf.EXPECT_CAL_TEXT2:
				pos = line.indexOf("#TEXT2");
				if (pos >= 0) {
					text2 = line.substring (pos + 8);
				} else {
					pos = line.indexOf("#OPTION");
					if (pos >= 0) {
						options = line.substring (pos + 9).trim();
						parseOptions();
						// The state is changed before the dialog is built, so any #DATA line that
						// follows goes to cal_reading.
						m.comm_state = MainIntf.EXPECT_CAL_DATA;
						
						cal_dlg = new Dialog(m);
						cal_dlg.setContentView(R.layout.caldlg);
						cal_dlg.setTitle("Calibrating " + sensor);
						
						/** Buttons and reading */
						cal_value = (EditText) cal_dlg.findViewById(R.id.cal_value);
						
						TextView tmp = (TextView) cal_dlg.findViewById(R.id.cal_text1);
						isSRFTime = false;
						// A bracketed value is split off and shown read-only, for example "Set
						// time [12:30]" gives the label "Set time " and the value "12:30".
						if (text1.contains("[")) {
							// value is given in brackets and shown read-only
							isSRFTime = true;
							String tmpText = text1.substring(text1.indexOf("[") + 1, 
									text1.indexOf("]"));
							text1 = text1.substring(0, text1.indexOf("["));
							tmp.setText(censorMantaForQed(text1));
							cal_value.setText(tmpText);
							cal_value.setEnabled(false);
							cal_value.setTextColor(Color.BLACK);	
						} else {
							tmp.setText(censorMantaForQed(text1));
							cal_value.setEnabled(true);
							cal_value.setTextColor(Color.BLACK);
						}

						tmp = (TextView) cal_dlg.findViewById(R.id.cal_text2);
						tmp.setText(censorMantaForQed(text2));

						cal_reading = (TextView) cal_dlg.findViewById(R.id.cal_reading);
						
						///// Buttons
						
						cal_dlg_btn_0 = (Button) cal_dlg.findViewById(R.id.cal_btn_0);
						// An empty button 0 is removed from the layout (GONE), while the other
						// empty buttons keep their space (INVISIBLE).
						if (btn_0_text.length() == 0) {
							cal_dlg_btn_0.setVisibility(View.GONE);
						} else {
							cal_dlg_btn_0.setVisibility(View.VISIBLE);
						}
						cal_dlg_btn_0.setOnClickListener(this);
						
						cal_dlg_btn_1 = (Button) cal_dlg.findViewById(R.id.cal_btn_1);
						cal_dlg_btn_1.setText(btn_1_text);
						if (btn_1_text.length() == 0) {
							cal_dlg_btn_1.setVisibility(View.INVISIBLE);
						}
						cal_dlg_btn_1.setOnClickListener(this);
						cal_dlg_btn_2 = (Button) cal_dlg.findViewById(R.id.cal_btn_2);
						cal_dlg_btn_2.setText(btn_2_text);
						if (btn_2_text.length() == 0) {
							cal_dlg_btn_2.setVisibility(View.INVISIBLE);
						}
						cal_dlg_btn_2.setOnClickListener(this);
						cal_dlg_btn_3 = (Button) cal_dlg.findViewById(R.id.cal_btn_3);
						cal_dlg_btn_3.setText(btn_3_text);
						if (btn_3_text.length() == 0) {
							cal_dlg_btn_3.setVisibility(View.INVISIBLE);
						}
						cal_dlg_btn_3.setOnClickListener(this);
						
						//enable/disable OK button based on value text if applicable
						if (btn_2_text.equals("OK")) {
							ok_button = cal_dlg_btn_2;
						} else if (btn_3_text.equals("OK")) {
							ok_button = cal_dlg_btn_3;
						} else {
							ok_button = null;
						}
						
						if (ok_button != cal_dlg_btn_2)
                            cal_dlg_btn_2.setEnabled(true);
                        if (ok_button != cal_dlg_btn_3)
                            cal_dlg_btn_3.setEnabled(true);

						// When a value is required, OK starts disabled until the field holds a
						// number.
						if (ok_button != null) {
							if (has_val) {
								ok_button.setEnabled(false);
							} else {
								ok_button.setEnabled(true);
							}
						}
						if (has_val == true) {
							cal_value.setVisibility(View.VISIBLE);
							// Each edit re-checks the field: "1.5" enables OK, while "" or "abc"
							// disables it.
							cal_value.addTextChangedListener(new TextWatcher() {
								
								@Override
								public void onTextChanged(CharSequence s, int start, int before,
										int count) {
								}
								
								@Override
								public void beforeTextChanged(CharSequence s, int start, int count,
										int after) {
								}
								
								@Override
								public void afterTextChanged(Editable s) {
									boolean good = true;
									try {
										Double.parseDouble(s.toString());
									} catch (NumberFormatException e) {
										good = false;
									}
									if (ok_button != null)
										ok_button.setEnabled(good);
								}
							});
						} else if (isSRFTime == false) {
							cal_value.setVisibility(View.INVISIBLE);
						} else {
							cal_value.setVisibility(View.VISIBLE);
						}
						cal_dlg.show();
					}
				}
				break;
			case MainIntf.EXPECT_CAL_TOCALBP:
				// After the BP exit sequence, the '>' prompt closes the dialog and starts BP
				// calibration.
				if (line.indexOf(">") >= 0) {
					cal_dlg.dismiss();
					cal_reading = null;
					m.startCalBP();
				}
				break;
			case MainIntf.EXPECT_CAL_DATA:
				if (line.contains("#DATA")) {
					Log.d(TAG, "Cal Data: " + line);
					// The line is split at its first ':' and then on commas, and the fourth field
					// is shown, so "#DATA:a,b,c,7.25" displays "7.25"; a line with fewer fields
					// throws.
					String[] one = line.split(":", 2);
					Log.d(TAG, "Cal Data: " + one[0] + " - " + one[1]);
					String[] two = one[1].split(",");
					if (cal_reading != null) {
						cal_reading.setText(two[3]);
					}

				}
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		String command = null;
		// Only buttons 2 and 3 send step commands. "Quit" sends "exit" and then a return, and "NO"
		// restarts with "cal". "OK" and "No" send the typed value, and any other label is sent as
		// it stands.
		if (v == cal_dlg_btn_2)
			command = btn_2_text;
		if (v == cal_dlg_btn_3)
			command = btn_3_text;
		if (command != null) {
			if (command.equals("Quit")) {
				sendCommand("exit" , 0);
				sendCommand("\r" , MainIntf.EXPECT_CAL_START);
			} else if (command.equals("NO")) {
				sendCommand("cal" , MainIntf.EXPECT_CAL_START);
			} else if (command.equals("OK")) {
				sendCommand(cal_value.getText().toString() , MainIntf.EXPECT_CAL_START);
			} else if (command.equals("No")) {
				sendCommand(cal_value.getText().toString() , MainIntf.EXPECT_CAL_START);
			} else {
				sendCommand(command , MainIntf.EXPECT_CAL_START);
			}
			cal_dlg.dismiss();
		}
		if (v == cal_dlg_btn_1) { // help
			// Help texts are loaded once. help_index counts from 1, so 3 shows the third entry,
			// and any value outside the array gives the fallback message.
			if (help_texts == null) {
				help_texts = m.getResources().getStringArray(R.array.cal_help);
			}
			String msg = "No help for this feature";
			if (help_index >= 1 && help_index <= help_texts.length) {
				msg = help_texts[help_index - 1];
			}
			new AlertDialog.Builder(m)
					.setTitle("Cal " + sensor + " Help")
					.setMessage(msg)
					.setPositiveButton("OK", null)
					.show();
		}
		if (v == cal_dlg_btn_0) {
			// BP leaves the current step and waits for the prompt that EXPECT_CAL_TOCALBP reacts
			// to.
			if (btn_0_text.equals("BP")) {
				sendCommand("exit" , 0);
				sendCommand("\r" , MainIntf.EXPECT_CAL_TOCALBP);
			}
		}
	}
	
	/**
	 * Replaces each occurrence of the two literals with "MP25", one per pass, preferring the
	 * seven-character form so that it is replaced whole. The replacement contains neither literal,
	 * so the loop ends once none are left.
	 */
	private String censorMantaForQed(String victim) {
		String res = victim;
    	int replace_pos;
    	int replace_len;
    	do {
    		replace_pos = -1;
    		replace_len = 0;
    		int manta2_pos = res.indexOf("Manta 2");
    		int manta_pos = res.indexOf("Manta");
    		if (manta2_pos >= 0) {
    			replace_pos = manta2_pos;
    			replace_len = 7;
    		} else if (manta_pos >= 0) {
    			replace_pos = manta_pos;
    			replace_len = 5;
    		}
    		if (replace_pos >= 0) {
            	res = res.substring(0, replace_pos)  + "MP25" + res.substring(replace_pos + replace_len);
            }
    	} while (replace_pos >= 0);
		
		return res;
	}
	
}
