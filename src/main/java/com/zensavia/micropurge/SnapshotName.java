/*
 * Shows a dialog for choosing the name of the log file, prefilled from the current snapshot file
 * name or from an existing file. Editing the text turns the OK button on or off, and picking an
 * entry from the spinner of existing files copies that entry into the text field. OK stores the
 * name in the "Manta" preferences under snapshot_file_name, clears Review.snapshot_file_name and
 * asks the main screen to update its connected status. handleMessage ignores every device line.
 */
package com.zensavia.micropurge;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.LinkedList;

public class SnapshotName extends CalBase implements View.OnClickListener {
	public final static String TAG="MantaSnapshotName";

    private Dialog snapshot_dlg=null;
    private EditText snapshot_name=null;
    private Spinner snapshot_existing=null;
    private LinkedList<String> existing_snapshots;

    private Button snapshot_ok=null;
    private Button snapshot_cancel=null;
    private Button snapshot_help=null;

    public SnapshotName(MainIntf main) {
    	super(main);
    }
    
    /**
     * Counts spinner selection callbacks so the first one after each start() can be skipped.
     */
    int existing_list_counter=0;
    
    public void start() {
		snapshot_dlg=new Dialog(m);
		snapshot_dlg.setContentView(R.layout.snapshotname);
		snapshot_dlg.setTitle("PurgeScan Log File Name");

		snapshot_name=(EditText)snapshot_dlg.findViewById(R.id.snapshot_name);

		snapshot_name.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence,int start,int count,int after) { }

			@Override
			public void onTextChanged(CharSequence charSequence,int start,int before,int count) { }

			@Override
			public void afterTextChanged(Editable editable) {
				enableOK();
			}
		});

		snapshot_ok=(Button)snapshot_dlg.findViewById(R.id.snapshot_ok);
		snapshot_ok.setOnClickListener(this);

		snapshot_cancel=(Button)snapshot_dlg.findViewById(R.id.snapshot_cancel);
		snapshot_cancel.setOnClickListener(this);

		snapshot_help=(Button)snapshot_dlg.findViewById(R.id.snapshot_help);
		snapshot_help.setOnClickListener(this);

		snapshot_existing=(Spinner)snapshot_dlg.findViewById(R.id.snapshot_existing);
		
		existing_snapshots=Review.getFileList(m,false);
		
		ArrayAdapter<String> ad=new ArrayAdapter<String>(m,
				android.R.layout.simple_spinner_item,
				existing_snapshots);
		ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		snapshot_existing.setAdapter(ad);

		// Reset on every start so that the selection made when the new adapter is attached is
		// skipped again.
		existing_list_counter=0;
		
		snapshot_existing.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> adapterView,View view,int position,long id) {
						// skip the initial selection made when the adapter is attached
						existing_list_counter++;
						if(existing_list_counter<2) return;
						snapshot_name.setText(existing_snapshots.get(position));
					}
					@Override
					public void onNothingSelected(AdapterView<?> adapterView) { 
					}
		});

		// The text is set after the dialog is shown, and each setText fires afterTextChanged, so
		// OK starts enabled only if the default name is non-empty.
		snapshot_dlg.show();

		String file_name=Review.getSnapshotFileName(m,m.picked_device_sn,true).getName();

		// Only the last extension is removed: "run.1.csv" becomes "run.1". A name like ".csv"
		// leaves an empty string, and then the first existing file is used if there is one.
		int extpos=file_name.lastIndexOf(".");
		if(extpos>=0) {
			file_name=file_name.substring(0,extpos);
		}
		if(file_name.length()==0
			&& existing_snapshots.size()>0) {
			snapshot_name.setText(existing_snapshots.get(0));
		} else {
			snapshot_name.setText(file_name);
		}
	}

    public void handleMessage(String line) {
    }

    public void getOut() {
		snapshot_dlg.dismiss();
	}

    @Override
	public void onClick(View v) {
		if(v==snapshot_ok) {
			SharedPreferences p=m.getSharedPreferences("Manta",0);
			SharedPreferences.Editor e=p.edit();
			e.putString("snapshot_file_name",snapshot_name.getText().toString());
			// commit() writes synchronously, before the status is refreshed and the dialog closes.
			e.commit();

			Review.snapshot_file_name=null;

			m.updateConnectedStatus();
			getOut();
		} else if(v==snapshot_cancel) {
			getOut();
		} else if (v==snapshot_help) {
			MainIntf.showHelpPopup(m);
		}
	}

	private void enableOK() {
		// Only a non-empty name enables OK.
		if(snapshot_name.getText().toString().length()>0) {
			snapshot_ok.setEnabled(true);
		} else {
			snapshot_ok.setEnabled(false);
		}
	}
	
}
