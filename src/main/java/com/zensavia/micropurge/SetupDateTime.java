/*
 * Runs a dialog that reads the date and time from the connected device and writes new values back,
 * driven by the lines the device sends. start() asks for the date, and handleMessage() then steps
 * through m.comm_state: it parses the date, asks for the time on the next prompt, parses the time,
 * and on the prompt after that fills in and shows the dialog. Pressing OK, or syncing to the phone
 * clock, sends a date command, and each confirming prompt triggers the next command until a
 * finished notice appears. Fields prefixed m_ hold values as the device shows them, with a
 * two-digit year, while s_ fields hold the full values that are edited and sent.
 */
package com.zensavia.micropurge;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

public class SetupDateTime extends CalBase implements View.OnClickListener {
	public final static String TAG="MantaTime";

    boolean have_date;
    boolean have_time;

    /**
     * Two-digit year, as in the device's month/day/year reply; adding 2000 gives s_y.
     */
    private int m_y;
    private int m_m;
    private int m_d;

    private int m_hour;
    private int m_min;
    private int m_sec;

    /**
     * Full four-digit year and 1-based month; these are the values setManta() sends.
     */
    private int s_y;
    private int s_m;
    private int s_d;

    private int s_hour;
    private int s_min;
    private int s_sec;

    private Dialog time_dlg=null;
    private Button time_edit=null;
    private Button date_edit=null;
    private Button time_ok=null;
    private Button time_cancel=null;
    private Button time_sync=null;

    public SetupDateTime(MainIntf main) {
    	super(main);
    }

    public void start() {
		time_dlg=new Dialog(m);
		time_dlg.setContentView(R.layout.timedlg);
		time_dlg.setTitle("Setup Date and Time");
		time_ok=(Button)time_dlg.findViewById(R.id.time_ok);
		time_ok.setOnClickListener(this);
		time_cancel=(Button)time_dlg.findViewById(R.id.time_cancel);
		time_cancel.setOnClickListener(this);
		time_sync=(Button)time_dlg.findViewById(R.id.time_sync);
		time_sync.setOnClickListener(this);
		date_edit=(Button)time_dlg.findViewById(R.id.date_edit);
		date_edit.setOnClickListener(this);
		time_edit=(Button)time_dlg.findViewById(R.id.time_edit);
		time_edit.setOnClickListener(this);

		// Reset on each start so that a prompt line arriving before a date or time has been parsed
		// does not advance the exchange.
		have_date=false;
		have_time=false;
		
		if(!m.logging_on) {
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				Log.d(TAG,e.getMessage());
			}
			m.sendCommand("date",MainIntf.EXPECT_DT_CUR_DATE);
		} else {
			// With logging on, the date query waits for the user, and choosing No closes the
			// dialog without talking to the device.
			new AlertDialog.Builder(m)
			.setTitle("Backup Logging Is Active")
			.setMessage("This will affect the active backup log file. Continue?")
			.setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg,int which) {
							m.sendCommand("date",MainIntf.EXPECT_DT_CUR_DATE);
						}
			})
			.setNegativeButton("No",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int which) {
							getOut();
						}
			}).show();
		}
	}

	// Strips leading zeros before parsing; an all-zero field parses as 0
    public int reallyParseInt(String in)
    throws NumberFormatException
    {
    	int i=0;
    	while(i<in.length() && in.charAt(i)=='0') {
    		i++;
    	}
    	String tmp=in.substring(i);
    	// Empty input leaves tmp empty and Integer.parseInt throws; "08" becomes "8", and "00"
    	// becomes "0".
    	if(tmp.length()==0
    		&& in.length()>0)
    			tmp="0";
    	return Integer.parseInt(tmp);
    }

    public void handleMessage(String line) {
	   	Log.d(TAG,"line: " + line);
    	switch(m.comm_state) {
    	case MainIntf.EXPECT_DT_CUR_DATE:
    		if(line.contains("/")) {
    			// The reply is read as month/day/year: "03/15/24" gives m_m 3, m_d 15, m_y 24 and
    			// s_y 2024. Fewer than three fields or a non-number lands in the catch, which
    			// closes the dialog.
    			String fields[]=line.trim().split("/");
    			try {
    				m_y=reallyParseInt(fields[2]);
    				m_m=reallyParseInt(fields[0]);
    				m_d=reallyParseInt(fields[1]);
    				s_y=m_y+2000;
    				s_m=m_m;
    				s_d=m_d;
    				have_date=true;
    			} catch(Exception e) {
    				Log.d(TAG,"Exception: " + e.getMessage());
    				Toast.makeText(m,m.getResources().getString(R.string.setupdt_no_date),Toast.LENGTH_LONG).show();
    				getOut();
    			}
    		} else
    		if(line.contains(">")) {
    			// Only the prompt that follows a parsed date moves on to the time query.
    			if(have_date) {
    				sendCommand("time",MainIntf.EXPECT_DT_CUR_TIME);
    			}
    		}
    		break;
    	case MainIntf.EXPECT_DT_CUR_TIME:
    		if(line.contains(":")) {
    			// "14:05:09" gives 14, 5 and 9; a short or bad reply closes the dialog, as with
    			// the date.
    			String fields[]=line.trim().split(":");
    			try {
    				m_hour=reallyParseInt(fields[0]);
    				m_min=reallyParseInt(fields[1]);
    				m_sec=reallyParseInt(fields[2]);
    				s_hour=m_hour;
    				s_min=m_min;
    				s_sec=m_sec;
    				have_time=true;
    			} catch(Exception e) {
    				Log.d(TAG,"exception parsing time: " + e.getMessage());
    				Toast.makeText(m,m.getResources().getString(R.string.setupdt_no_time),Toast.LENGTH_LONG).show();
    				getOut();
    			}
    		} else 
    		if(line.contains(">")) {
    			if(have_time) {
    				setDateText(false);
    				setTimeText(false);
   					time_dlg.show();
    				// Set to idle so that further lines are ignored until the user presses OK or
    				// sync.
    				m.comm_state=MainIntf.EXPECT_DT_IDLE;
    			}
    		}
    		break;
    	case MainIntf.EXPECT_DT_CONFIRM_DATE:
    		if(line.contains(">")) {
    			// The time uses the m_ fields, which hold the picked time after setTimeText(true),
    			// or the device's own time if it was not edited.
    			sendCommand(String.format("time %02d %02d %02d",m_hour,m_min,m_sec),MainIntf.EXPECT_DT_CONFIRM_TIME);
    		}
    		break;
    	case MainIntf.EXPECT_DT_CONFIRM_TIME:
    		if(line.contains(">")) {
    			final AlertDialog dtresult=new AlertDialog.Builder(m)
    			.setTitle("Finished")
    			.setMessage("Date/Time setup done")
    			.setPositiveButton("Done",null)
    			.create();

    			// The notice closes itself after 2000 ms; any exception from dismissing it is
    			// swallowed.
    			m.handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							dtresult.dismiss();
						} catch(Exception e) { }
					}
    			},2000);

    			dtresult.show();
    			// The setup dialog closes now while the notice stays up.
    			getOut();
    		}
    		break;
    	}
    }

    /**
     * With from_user set, the s_ values are first copied into the m_ fields and the century is
     * dropped: s_y 2024 gives m_y 24.
     */
    private void setDateText(boolean from_user) {
    	if(from_user) {
    		m_y=s_y-2000;
    		m_m=s_m;
    		m_d=s_d;
    	}
		date_edit.setText(String.format("%02d/%02d/%02d",
				m_m,m_d,m_y));
    }

    private void setTimeText(boolean from_user) {
    	if(from_user) {
    		m_hour=s_hour;
    		m_min=s_min;
    		m_sec=0;
    	}
		time_edit.setText(String.format("%02d:%02d:%02d",
				m_hour,m_min,m_sec));
    }

    public void getOut() {
		m.restartScroll();
		time_dlg.dismiss();
    }

    private void setManta() {
    	// Example: s_y 2024, s_m 3 and s_d 15 send "date 2024 03 15"; the reply prompt is handled
    	// in the EXPECT_DT_CONFIRM_DATE case.
    	sendCommand(String.format("date %04d %02d %02d",s_y,s_m,s_d),MainIntf.EXPECT_DT_CONFIRM_DATE);
    }
    
    @Override
	public void onClick(View v) {
		if(v==time_ok) {
			setManta();
		} else if(v==time_cancel) {
			getOut();
		} else if(v==time_sync) {
			// Time.month is 0-based, hence the +1; sync writes to the device straight away without
			// waiting for OK.
			Time now=new Time();
			now.setToNow();
			s_y=now.year;
			s_m=now.month+1;
			s_d=now.monthDay;
			s_hour=now.hour;
			s_min=now.minute;
			s_sec=now.second;

			setDateText(true);
			setTimeText(true);
			setManta();
		} else if(v==date_edit) {
			new DatePickerDialog(m,
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker picker,int year,int month,int day) {
							s_y=year;
							// DatePicker months are 0-based, so the picker opens with m_m-1 and
							// 2000+m_y, and its result gets +1.
							s_m=month+1;
							s_d=day;
							setDateText(true);
					    }
					},
					2000+m_y,m_m-1,m_d
			).show();
		} else if(v==time_edit) {
			// Opens in 24-hour mode on the current m_ time; a picked time always has its seconds
			// set to 0.
			new TimePickerDialog(m,
				new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker picker,int hour,int min) {
						s_hour=hour;
						s_min=min;
						s_sec=0;
						setTimeText(true);
					}
				},
				m_hour,m_min,true
			).show();
		}
	}
    
}
