/*
 * Downloads the instrument's calibration log, saves it as a CSV file and opens the Review screen
 * on it. start() sends the file request and sets the main interface's state to EXPECT_CALLOG.
 * While that state holds, handleMessage collects each received line with the prompt and end marker
 * stripped. A '*' ends the transfer and triggers saveCalLog, which writes the lines, passes them
 * to Review and restarts scrolling.
 */
package com.zensavia.micropurge;

import android.app.ProgressDialog;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class CalLog extends CalBase implements View.OnClickListener {
	final static public String TAG = "MantaCalLog";
	/**
	 * Lines of the current download; cleared before each request and passed to the Review activity
	 * after saving.
	 */
	private ArrayList<String> log_file = new ArrayList<String>();
	private String log_file_name = "";
	/**
	 * Indeterminate dialog created in downloadCalLog and dismissed on an error line, on the '*'
	 * marker and in saveCalLog.
	 */
	private ProgressDialog download_progress = null;
	
	public CalLog(MainIntf _m) {
		super(_m);
	}
	
	public void start() {
		downloadCalLog();
	}

	@Override
	public void handleMessage(String line) {
		Log.i(TAG, "Line Received [" + line + "]");
		// Lines are only collected while the state set by downloadCalLog is still current.
		if (m.comm_state == MainIntf.EXPECT_CALLOG) {
			if (line.contains("#ERROR")) {
				Toast toast = Toast.makeText(m, "No calibration log present",
						Toast.LENGTH_LONG);
				toast.show();
				download_progress.dismiss();
				getOut();
			}
			String tmp = line.trim();
			// A leading '>' prompt is dropped, so ">12,3.4" is stored as "12,3.4".
			if (line.indexOf(">") == 0) {
				tmp = line.substring(1);
			}
			// '*' ends the file and everything from it on is cut, so "9,1.0*" stores "9,1.0" and a
			// bare "*" stores nothing.
			if (tmp.contains("*")) {
				tmp = tmp.substring(0, tmp.indexOf("*"));
			}
			if (tmp.length() > 0)
				log_file.add(tmp);
			if (line.contains("*")) {
				download_progress.dismiss();
				m.sleep();
				saveCalLog();
			}
		}
	}
	
	public void getOut() {
		m.restartScroll();
	}	
	
	private void downloadCalLog() {
		Log.i(TAG, "downloadLog()");
		log_file.clear();
        log_file_name = "CALLOG.csv";
        download_progress = ProgressDialog.show(m, "Downloading", "CAL.LOG", true);
        m.sendCommandAfterPrompt("gf CAL.LOG", MainIntf.EXPECT_CALLOG);
    }
	
	private void saveCalLog() {
        File toSave = Review.getLogFileForSaving(m, "CALLOG.csv");
        boolean all_is_well = true;
        try {
        	// Opening and closing the file once truncates it before the writer reopens it in
        	// overwrite mode.
        	new FileOutputStream(toSave, false).close();
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(toSave, false)));
			for (String ss : log_file) {
				out.write(ss);
				out.newLine();
			}
			out.close();
        } catch (IOException e) {
        	all_is_well = false;
        }
        download_progress.dismiss();
        if (all_is_well) {
            // Review receives the collected lines under "callog" and the picked device serial
            // under "devsn".
            Intent i = new Intent(m, Review.class);
            i.putStringArrayListExtra("callog", log_file);
            i.putExtra("devsn", m.picked_device_sn);
            m.pause = false;
            m.startActivity(i);
        } else {
        	Toast toast = Toast.makeText(m, "Could not save log file!", Toast.LENGTH_LONG);
        	toast.show();
        }
        // Scrolling restarts whether or not the file was written.
        getOut();
	}

	@Override
	public void onClick(View v) {
	}
}
