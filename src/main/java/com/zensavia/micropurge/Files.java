/*
 * Drives a device's file menu over a line-based command channel: getFileList sends DIR, and
 * handleMessage collects the listing until a line containing "*", then either shows a chooser or
 * sends a pending command. From the chooser a file is either downloaded with "gf", its lines
 * gathered and written to local storage before a Review activity opens, or deleted with "delete"
 * after a confirmation. handleMessage picks its parsing by m.comm_state, which each send sets, so
 * each reply is read according to the last command sent.
 */
package com.zensavia.micropurge;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Files extends CalBase implements View.OnClickListener {

	/**
	 * Bare file names sorted by name; the chooser shows full_list, but its checked row index is
	 * used to index this list.
	 */
	public ArrayList<String> file_list = new ArrayList<String>();
	/**
	 * Display entries of the form "name [second field]", kept in the same name order as file_list
	 * so the two lists stay index-aligned.
	 */
	private ArrayList<String> full_list = new ArrayList<String>();
	
	private ArrayList<String> log_file = new ArrayList<String>();
	private String log_file_name = "";

	/**
	 * When non-null, this is sent instead of showing the chooser once the listing ends, with
	 * state_after_file_list as its expected reply state.
	 */
	private String command_after_file_list = null;
	private int state_after_file_list = 0;        // action to take after file list has been downloaded (if any)

	private Dialog files_dlg = null;
	private Dialog confirm_delete_dlg = null;
	private ProgressDialog dir_progress = null;

	private ProgressDialog download_progress = null;

	public final static String TAG = "MantaFiles";

	public Files(MainIntf activity) {
		super(activity);
	}
	
	public void start() {
		getFileList(null, 0);
	}

	/**
	 * Both lists are cleared before DIR is sent, so a new listing never merges with an older one.
	 */
	public void getFileList(String command, int state) {
		command_after_file_list = command;
		state_after_file_list = state;
		dir_progress = ProgressDialog.show(m, "Downloading", "Getting file list", true);
		file_list.clear();
		full_list.clear();
		// 7: expecting the directory listing
		m.sendCommandAfterPrompt("DIR", MainIntf.EXPECT_DIR);

	}

	@Override
	public void onClick(View clicked_button) {

	}

	@Override
	public void handleMessage(String line) {
		Log.i(TAG, "Line Received [" + line + "]");

		switch (m.comm_state) {

		case MainIntf.EXPECT_DELETE_STATUS: // expecting delete status
			Log.d(TAG, "EXPECT_DELETE_STATUS got: " + line);
			if (line.contains("successfully deleted")) {
				Toast.makeText(m, "Successfully deleted", Toast.LENGTH_LONG).show();
				getOut();
			}
			if (line.contains("not found")) {
				Toast.makeText(m, "File not found", Toast.LENGTH_LONG).show();
				getOut();
			}
			break;
		case MainIntf.EXPECT_DIR: // expecting directory listing
			// A line containing "*" marks the end of the listing.
			if (line.contains("*")) {
				for (String ss : file_list) Log.d(TAG, "file line: " + ss);
				m.sleep();
				dir_progress.dismiss();
				if (command_after_file_list == null) {
					chooseFile();
				}
				else {
					dir_progress.dismiss();
					m.sendCommand(command_after_file_list, state_after_file_list);
				}
			}
			else {
				String tmp = line;
				// A leading ">" is removed before the line is parsed.
				if (line.indexOf(">") == 0) {
					tmp = line.substring(1).trim();
				}
				if (tmp.length() > 0) {
					String tmp2[] = tmp.split(",");
					// Each entry is split on commas: the first field is the name and the second is
					// shown in brackets, and CAL.LOG is left out of the choices. Both lists are
					// re-sorted after every add.
					if (!tmp2[0].trim().equals("CAL.LOG")) {
						file_list.add(tmp2[0].trim());
						full_list.add(tmp2[0].trim() + " [" + tmp2[1].trim() + "]");
						Collections.sort(file_list);
						// Compares only the text before the first space, which is the name, so
						// "B.LOG [120]" sorts after "A.LOG [9]" just as "B.LOG" sorts after
						// "A.LOG" in file_list.
						Collections.sort(full_list, new Comparator<String>() {
							@Override
							public int compare(String s, String s1) {
								int poss = s.indexOf(" ");
								String tmps = s;
								if (poss >= 0) {
									tmps = s.substring(0, poss);
								}
								int poss1 = s1.indexOf(" ");
								String tmps1 = s1;
								if (poss1 >= 0) {
									tmps1 = s1.substring(0, poss1);
								}
								return tmps.compareTo(tmps1);
							}
						});
					}
				}
			}
			break;
		case MainIntf.EXPECT_FILE: // expecting file contents
			Log.d(TAG, "EXPECT_FILE got: " + line);
			if (line.contains("*")) {
				for (String ss : log_file) Log.d(TAG, "log line: " + ss);
				m.sleep();
				saveLog();
			}
			else {
				String tmp = line;
				if (line.indexOf(">") == 0) {
					tmp = line.substring(1).trim();
				}
				// Everything before the first comma of a line containing "Eureka" is replaced with
				// "MP25", so "Eureka 2,10,5" becomes "MP25,10,5".
				if (tmp.contains("Eureka")) {
					tmp = "MP25" + tmp.substring(tmp.indexOf(","));
				}
				if (tmp.length() > 0) {
					log_file.add(tmp);
				}
			}
			break;
		}
	}

	private void chooseFile() {
		files_dlg = new AlertDialog.Builder(m)
		.setTitle("Choose Backup Log File")
		.setPositiveButton("Download", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dlg, int whichButton) {
				ListView lw = ((AlertDialog)dlg).getListView();
				final int pos = lw.getCheckedItemPosition();
				Log.d(TAG, "clicked Download, selected: "+ pos);
				// getCheckedItemPosition is -1 when no row is checked, and then nothing is sent and
				// the chooser is left as with Cancel.
				if (pos >= 0) {
					// pos is valid for file_list because full_list, which the chooser shows, is
					// sorted by the same name key.
					downloadLog(file_list.get(pos));
				} else {
					getOut();
				}
			}
		})
		.setNeutralButton("Delete", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dlg, int whichButton) {
				ListView lw = ((AlertDialog)dlg).getListView();
				final int pos = lw.getCheckedItemPosition();
				Log.d(TAG, "clicked Download, selected: " + pos);
				if (pos >= 0) {
					confirmDelete(file_list.get(pos));
				} else {
					getOut();
				}
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dlg, int whichButton) {
				getOut();
			}
		})
		.setSingleChoiceItems(new ArrayAdapter(m, android.R.layout.simple_list_item_single_choice, full_list), -1, null)
		.create();
		
		files_dlg.show();        
		
	}

	private void confirmDelete(final String file) {
		confirm_delete_dlg = new AlertDialog.Builder(m)
		.setTitle("Confirmation")
		.setMessage(m.getResources().getString(R.string.files_delete_from_manta, file))
		.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dlg, int whichButton) {
        		// Do delete
				sendCommand("delete " + file, MainIntf.EXPECT_DELETE_STATUS);
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dlg, int whichButton) {
				getOut();
			}
		})
		.create();
		
		confirm_delete_dlg.show();
	};

	/**
	 * Delete replies and the end of saveLog both finish here; files_dlg is dismissed, so
	 * chooseFile must have shown it first.
	 */
	public void getOut() {
		m.restartScroll();
		files_dlg.dismiss();
	}

	/**
	 * Resets the collected lines and stores the name that saveLog later uses for the local file
	 * and for the Review extra.
	 */
	private void downloadLog(String fname) {
		Log.i(TAG, "downloadLog()");
		log_file.clear();
		log_file_name = fname;
		download_progress = ProgressDialog.show(m, "Downloading", fname, true);
		sendCommand("gf " + log_file_name, MainIntf.EXPECT_FILE);
	}
	
    private void saveLog() {
    	File toSave = Review.getLogFileForSaving(m, log_file_name);
    	boolean all_is_well = true;
    	try {
    		// Opening the file with append false and closing it at once truncates any existing
    		// file before the lines are written.
    		new FileOutputStream(toSave, false).close();
    		Writer out = new OutputStreamWriter(new FileOutputStream(toSave, false));
    		try {
    			// Each line gets a trailing "\n", and the finally block closes the writer even if
    			// a write fails.
    			for (String ss : log_file) {
    				out.write(ss + "\n");
    			}
    		} finally {
    			out.close();
    		}
        } catch (IOException e) {
        	all_is_well = false;
        }
    	// The progress dialog closes on both outcomes, but only a successful save opens Review,
    	// passing the file name under "logfile".
    	download_progress.dismiss();
    	if (all_is_well) {
    		Toast.makeText(m, "Log succesfully saved", Toast.LENGTH_LONG).show();
    		m.pause = false;
    		Intent i = new Intent(m, Review.class);
    		i.putExtra("logfile", log_file_name);
    		m.startActivity(i);
    	} else {
    		Toast.makeText(m, "Could not save log file!", Toast.LENGTH_LONG).show();
    	}

    	getOut();
    }

	
    
}
