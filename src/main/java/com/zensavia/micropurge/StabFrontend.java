/*
 * Lets the user view and edit the stored stabilization settings: a master switch, a trending
 * switch, an interval, and for each of seven measurement rows an enable box, a units-or-percent
 * choice and the two threshold values. onCreate loads a map of StabData objects through
 * Stabilization.loadStabData, fills the widgets from their scaled integer fields, and attaches a
 * range validator to every numeric field. Every validator records a pass or fail flag and calls
 * checkAllValid, which enables Save only while all fourteen flags hold. onClick writes the widget
 * state back into the same StabData objects, scaling each value to an integer, and hands them to
 * Stabilization.saveStabData before closing. Rows whose measurement and unit do not appear in the
 * headers passed in the launching intent are hidden but still saved with their loaded values.
 */
package com.zensavia.micropurge;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Listens for Cancel and Save itself, while the numeric fields report through the TextValidator
 * subclasses built in onCreate.
 */
public class StabFrontend extends Activity implements View.OnClickListener {
	final static public String TAG = "MantaStabFrontend";

	private Button cancel;
	private Button save;
	private Switch stab_on;
	private Switch stab_trending;
	private Spinner spinner_interval;
	private Spinner spinner_spc;
	private Spinner spinner_spcus;
	private Spinner spinner_ph;
	private Spinner spinner_do;
	private Spinner spinner_orp;
	private Spinner spinner_turb;
	private Spinner spinner_temp;

	/**
	 * Interval choices by spinner position: position i of stab_int_array is saved as presets[i],
	 * so this array must list the intervals in the same order as that resource.
	 */
	private int[] presets = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
	// The position selected on load, for a stored interval that matches no preset.
	private int loaded_interval_pos;

	private EditText units_spc;
	private EditText units_spcus;
	private EditText units_ph;
	private EditText units_do;
	private EditText units_orp;
	private EditText units_turb;
	private EditText units_temp;
	private RadioButton units_spc_cb;
	private RadioButton units_spcus_cb;
	private RadioButton units_ph_cb;
	private RadioButton units_do_cb;
	private RadioButton units_orp_cb;
	private RadioButton units_turb_cb;
	private RadioButton units_temp_cb;
	private EditText perc_spc;
	private EditText perc_spcus;
	private EditText perc_ph;
	private EditText perc_do;
	private EditText perc_orp;
	private EditText perc_turb;
	private EditText perc_temp;
	private RadioButton perc_spc_cb;
	private RadioButton perc_spcus_cb;
	private RadioButton perc_ph_cb;
	private RadioButton perc_do_cb;
	private RadioButton perc_orp_cb;
	private RadioButton perc_turb_cb;
	private RadioButton perc_temp_cb;

	private RadioGroupHelper spc_grp;
	private RadioGroupHelper spcus_grp;
	private RadioGroupHelper ph_grp;
	private RadioGroupHelper do_grp;
	private RadioGroupHelper orp_grp;
	private RadioGroupHelper turb_grp;
	private RadioGroupHelper temp_grp;

	private CheckBox ena_spc;
	private CheckBox ena_spcus;
	private CheckBox ena_ph;
	private CheckBox ena_do;
	private CheckBox ena_orp;
	private CheckBox ena_turb;
	private CheckBox ena_temp;

	private TextView unit_name_spc;
	private TextView unit_name_spcus;
	private TextView unit_name_ph;
	private TextView unit_name_do;
	private TextView unit_name_orp;
	private TextView unit_name_turb;
	private TextView unit_name_temp;

	private TextView sign_spc;
	private TextView sign_spcus;
	private TextView sign_ph;
	private TextView sign_do;
	private TextView sign_orp;
	private TextView sign_turb;
	private TextView sign_temp;

	private TextView name_spc;
	private TextView name_spcus;
	private TextView name_ph;
	private TextView name_do;
	private TextView name_orp;
	private TextView name_turb;
	private TextView name_temp;

	/**
	 * Filled once from loadStabData in onCreate and changed in place by onClick, so the objects
	 * saved are the ones that were loaded.
	 */
	private Stabilization.StabData sd_spc;
	private Stabilization.StabData sd_spcus;
	private Stabilization.StabData sd_ph;
	private Stabilization.StabData sd_do;
	private Stabilization.StabData sd_orp;
	private Stabilization.StabData sd_turb;
	private Stabilization.StabData sd_temp;
	private Stabilization.StabData sd_int;
	private Stabilization.StabData sd_trending;
	private Stabilization.StabData sd_on;

	/**
	 * Keeps the whole loaded map; onClick builds a fresh map for saving from the individual sd_
	 * fields instead of reusing this one.
	 */
	private HashMap<String, Stabilization.StabData> vals;

	/**
	 * Starts true because onCreate sets each field's text before adding its watcher, so the loaded
	 * values are never checked until the user edits them.
	 */
	private boolean units_spc_valid = true;
	private boolean units_spcus_valid = true;
	private boolean units_ph_valid = true;
	private boolean units_do_valid = true;
	private boolean units_orp_valid = true;
	private boolean units_turb_valid = true;
	private boolean units_temp_valid = true;

	/**
	 * Same rule as the units flags: true until a percent field's own validator sees a failing
	 * edit.
	 */
	private boolean perc_spc_valid = true;
	private boolean perc_spcus_valid = true;
	private boolean perc_ph_valid = true;
	private boolean perc_do_valid = true;
	private boolean perc_orp_valid = true;
	private boolean perc_turb_valid = true;
	private boolean perc_temp_valid = true;

	@Override
	public void onClick(View v) {
		// Cancel closes without touching the StabData objects, so nothing reaches saveStabData.
		if (v == cancel) {
			this.setResult(RESULT_CANCELED);
			finish();
		} else if (v == save) {
			// save current settings
			if (stab_on.isChecked()) {
				// Both switches are stored as 0 or 1 in the units field, which onCreate reads back
				// as on for any nonzero value.
				sd_on.units = 1;
			} else {
				sd_on.units = 0;
			}
			if (stab_trending.isChecked()) {
				sd_trending.units = 1;
			} else {
				sd_trending.units = 0;
			}
			Log.d(TAG, "Save clicked! " + sd_on.units);
			// The interval is taken by position from presets rather than by parsing the spinner's
			// text, and only once another entry is picked, so an interval that matches no preset
			// is kept.
			int idx = spinner_interval.getSelectedItemPosition();
			// Example: a stored interval of 15 loads at position 0; leaving the spinner there
			// keeps 15, while picking position 3 saves presets[3], which is 4.
			if (idx != loaded_interval_pos)
				this.sd_int.units = presets[idx];
			Log.d(TAG, "Save stab interval: " + this.sd_int.units);

			// Each row's type follows only the percent radio button, so a row where neither button
			// is checked is saved as units.
			if (perc_spc_cb.isChecked()) {
				sd_spc.type = Stabilization.STYPE_PERCENT;
			} else {
				sd_spc.type = Stabilization.STYPE_UNITS;
			}

			if (perc_spcus_cb.isChecked()) {
				sd_spcus.type = Stabilization.STYPE_PERCENT;
			} else {
				sd_spcus.type = Stabilization.STYPE_UNITS;
			}

			// pH is always saved as units
			sd_ph.type = Stabilization.STYPE_UNITS;

			if (perc_do_cb.isChecked()) {
				sd_do.type = Stabilization.STYPE_PERCENT;
			} else {
				sd_do.type = Stabilization.STYPE_UNITS;
			}

			if (perc_orp_cb.isChecked()) {
				sd_orp.type = Stabilization.STYPE_PERCENT;
			} else {
				sd_orp.type = Stabilization.STYPE_UNITS;
			}

			if (perc_turb_cb.isChecked()) {
				sd_turb.type = Stabilization.STYPE_PERCENT;
			} else {
				sd_turb.type = Stabilization.STYPE_UNITS;
			}

			if (perc_temp_cb.isChecked()) {
				sd_temp.type = Stabilization.STYPE_PERCENT;
			} else {
				sd_temp.type = Stabilization.STYPE_UNITS;
			}

			// Enable flags are copied for every row, including rows hidden in onCreate, whose
			// boxes still hold their loaded state.
			sd_spc.enabled = ena_spc.isChecked();
			sd_spcus.enabled = ena_spcus.isChecked();
			sd_ph.enabled = ena_ph.isChecked();
			sd_do.enabled = ena_do.isChecked();
			sd_orp.enabled = ena_orp.isChecked();
			Log.d(TAG, "save sd_orp.enabled=" + sd_orp.enabled);
			sd_turb.enabled = ena_turb.isChecked();
			sd_temp.enabled = ena_temp.isChecked();

			// Thresholds are stored as scaled integers and the factor must match the divisor used
			// when loading in onCreate. SpCond in either unit is scaled by 1000, so "1.5" becomes
			// 1500. The product is rounded, since one such as 1.001 * 1000 falls just below the
			// whole number, so "0.0019" becomes 2 and any digits past the third decimal are lost.
			sd_spc.units = (int) Math.round(Double.parseDouble(units_spc.getText()
					.toString()) * 1000);

			// Parsing here relies on the validators: Save is enabled only while every field's last
			// check passed, and each field starts with text written from a stored number. The 0 to
			// 50 range keeps the product at 50000 or less, well within int.
			sd_spcus.units = (int) Math.round(Double.parseDouble(units_spcus.getText()
					.toString()) * 1000);

			// pH, DO and Temp are scaled by 10, so "7.2" is saved as 72 and shown again as "7.2".
			// Digits past the first decimal are rounded.
			sd_ph.units = (int) Math.round(Double.parseDouble(units_ph.getText()
					.toString()) * 10);

			// Example: "8.25" gives 82.5, which Math.round takes up to 83, so the field shows
			// "8.3" on the next load.
			sd_do.units = (int) Math.round(Double.parseDouble(units_do.getText()
					.toString()) * 10);

			// ORP and Turb are stored unscaled and reloaded with Integer.toString, so no factor
			// applies to them. They and the percents are parsed as their range checks parse them,
			// then truncated, so "2.5" is saved as 2.
			sd_orp.units = (int) Double.parseDouble(units_orp.getText().toString());

			// Turb follows ORP: the 0 to 50 check bounds the saved integer to 0 through 50.
			sd_turb.units = (int) Double.parseDouble(units_turb.getText().toString());

			// Temperature uses the same factor of 10 as pH and DO, matching the divide by 10 in
			// onCreate.
			sd_temp.units = (int) Math.round(Double.parseDouble(units_temp.getText()
					.toString()) * 10);

			// Percents are stored as whole numbers with no scaling, matching Integer.toString on
			// load. The pH percent field is not read here, so sd_ph.percent keeps whatever value
			// was loaded.
			sd_spc.percent = (int) Double.parseDouble(perc_spc.getText().toString());

			sd_spcus.percent = (int) Double.parseDouble(perc_spcus.getText().toString());

			sd_do.percent = (int) Double.parseDouble(perc_do.getText().toString());

			sd_orp.percent = (int) Double.parseDouble(perc_orp.getText().toString());

			sd_turb.percent = (int) Double.parseDouble(perc_turb.getText().toString());

			sd_temp.percent = (int) Double.parseDouble(perc_temp.getText().toString());

			// Keys match the ones onCreate read from loadStabData, so a later load finds every
			// object under the same name.
			HashMap<String, Stabilization.StabData> vals_tmp = new HashMap<String, Stabilization.StabData>();
			vals_tmp.put("on", sd_on);
			vals_tmp.put("interval", sd_int);
			vals_tmp.put("trending", sd_trending);
			vals_tmp.put("spc", sd_spc);
			vals_tmp.put("spcus", sd_spcus);
			vals_tmp.put("ph", sd_ph);
			vals_tmp.put("do", sd_do);
			vals_tmp.put("orp", sd_orp);
			vals_tmp.put("turb", sd_turb);
			vals_tmp.put("temp", sd_temp);
			// The activity closes only after saveStabData returns.
			Stabilization.saveStabData(this, vals_tmp);

			finish();
		}
	}

	/**
	 * Adapts TextWatcher so a subclass supplies only validate; the other three callbacks are
	 * final, leaving validate as the one hook.
	 */
	public abstract class TextValidator implements TextWatcher {
		private final TextView textView;

		public TextValidator(TextView textView) {
			this.textView = textView;
		}

		/**
		 * Receives the watched view so an implementation can call setError on it, along with the
		 * view's current text.
		 */
		abstract public void validate(TextView textView, String text);

		@Override
		final public void afterTextChanged(Editable s) {
			String text = textView.getText().toString();
			validate(textView, text);
		}

		/**
		 * Intentionally empty; only the state after a change is checked.
		 */
		@Override
		final public void beforeTextChanged(CharSequence s, int start,
				int count, int after) {
		}

		@Override
		final public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}
	
	/**
	 * Called by every validator after it updates its own flag, so the Save button always reflects
	 * the latest result of all fourteen checks.
	 */
	public void checkAllValid() {
		boolean all_valid;
		if (
				units_spc_valid &&
				units_spcus_valid &&
				units_ph_valid &&
				units_do_valid &&
				units_orp_valid &&
				units_turb_valid &&
				units_temp_valid &&
				
				perc_spc_valid &&
				perc_spcus_valid &&
				perc_ph_valid &&
				perc_do_valid &&
				perc_orp_valid &&
				perc_turb_valid &&
				perc_temp_valid
				) {
			all_valid = true;
		} else {
			all_valid = false;
		}
		
		// Disabling Save is what stops onClick from parsing text that failed its check.
		save.setEnabled(all_valid);
	}
	
	private CompoundButton.OnCheckedChangeListener perc_spc_change;

	private CompoundButton.OnCheckedChangeListener units_spc_change;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters here: views are found first, then the stored data is loaded into them,
		// then watchers are attached after each setText, and rows are hidden last.
		super.onCreate(savedInstanceState);

		// extract the headers and units of all of the data
		String[] headers_left = getIntent().getStringArrayExtra("headers_left");
		String[] headers_right = getIntent().getStringArrayExtra(
				"headers_right");

		// connect basic UI elements
		setContentView(R.layout.stabilization);
		// The two switches have no listeners; their state is read only when Save is clicked.
		this.stab_on = (Switch) findViewById(R.id.stab_on);
		this.stab_trending = (Switch) findViewById(R.id.stab_trending_on);

		// initialize interval select spinner
		this.spinner_interval = (Spinner) findViewById(R.id.stab_int);
		// Spinner positions here index into presets in onClick and onCreate.
		ArrayAdapter<CharSequence> ad = ArrayAdapter.createFromResource(this,
				R.array.stab_int_array, android.R.layout.simple_spinner_item);
		ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_interval.setAdapter(ad);

		// Every type spinner gets its own adapter over the same stab_type_array resource.
		this.spinner_spc = (Spinner) findViewById(R.id.stab_spc_type);
		ArrayAdapter<CharSequence> ad2 = ArrayAdapter.createFromResource(this,
				R.array.stab_type_array, android.R.layout.simple_spinner_item);
		ad2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_spc.setAdapter(ad2);

		this.spinner_spcus = (Spinner) findViewById(R.id.stab_spcus_type);
		ArrayAdapter<CharSequence> ad2us = ArrayAdapter.createFromResource(
				this, R.array.stab_type_array,
				android.R.layout.simple_spinner_item);
		ad2us.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_spcus.setAdapter(ad2us);

		this.spinner_ph = (Spinner) findViewById(R.id.stab_ph_type);
		ArrayAdapter<CharSequence> ad3 = ArrayAdapter.createFromResource(this,
				R.array.stab_type_array, android.R.layout.simple_spinner_item);
		ad3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_ph.setAdapter(ad3);

		this.spinner_do = (Spinner) findViewById(R.id.stab_do_type);
		ArrayAdapter<CharSequence> ad4 = ArrayAdapter.createFromResource(this,
				R.array.stab_type_array, android.R.layout.simple_spinner_item);
		ad4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		spinner_do.setAdapter(ad4);

		this.spinner_orp = (Spinner) findViewById(R.id.stab_orp_type);
		ArrayAdapter<CharSequence> ad5 = ArrayAdapter.createFromResource(this,
				R.array.stab_type_array, android.R.layout.simple_spinner_item);
		ad5.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_orp.setAdapter(ad5);

		this.spinner_turb = (Spinner) findViewById(R.id.stab_turb_type);
		ArrayAdapter<CharSequence> ad6 = ArrayAdapter
				.createFromResource(this, R.array.stab_type_array,
						android.R.layout.simple_spinner_item);
		ad6.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_turb.setAdapter(ad6);

		this.spinner_temp = (Spinner) findViewById(R.id.stab_temp_type);
		ArrayAdapter<CharSequence> ad7 = ArrayAdapter
				.createFromResource(this, R.array.stab_type_array,
						android.R.layout.simple_spinner_item);
		ad7.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_temp.setAdapter(ad7);

		// Both buttons share this activity as their listener, and onClick tells them apart by
		// reference.
		this.cancel = (Button) findViewById(R.id.btn_cancel);
		cancel.setOnClickListener(this);
		this.save = (Button) findViewById(R.id.btn_save);
		save.setOnClickListener(this);

		this.units_spc = (EditText) findViewById(R.id.stab_spc_units);
		this.units_spcus = (EditText) findViewById(R.id.stab_spcus_units);
		this.units_ph = (EditText) findViewById(R.id.stab_ph_units);
		this.units_do = (EditText) findViewById(R.id.stab_do_units);
		this.units_orp = (EditText) findViewById(R.id.stab_orp_units);
		this.units_turb = (EditText) findViewById(R.id.stab_turb_units);
		this.units_temp = (EditText) findViewById(R.id.stab_temp_units);
		units_spc_cb = (RadioButton) findViewById(R.id.stab_spc_units_cb);
		units_spcus_cb = (RadioButton) findViewById(R.id.stab_spcus_units_cb);
		units_ph_cb = (RadioButton) findViewById(R.id.stab_ph_units_cb);
		units_do_cb = (RadioButton) findViewById(R.id.stab_do_units_cb);
		units_orp_cb = (RadioButton) findViewById(R.id.stab_orp_units_cb);
		units_turb_cb = (RadioButton) findViewById(R.id.stab_turb_units_cb);
		units_temp_cb = (RadioButton) findViewById(R.id.stab_temp_units_cb);

		this.perc_spc = (EditText) findViewById(R.id.stab_spc_percent);
		this.perc_spcus = (EditText) findViewById(R.id.stab_spcus_percent);
		this.perc_ph = (EditText) findViewById(R.id.stab_ph_percent);
		this.perc_do = (EditText) findViewById(R.id.stab_do_percent);
		this.perc_orp = (EditText) findViewById(R.id.stab_orp_percent);
		this.perc_turb = (EditText) findViewById(R.id.stab_turb_percent);
		this.perc_temp = (EditText) findViewById(R.id.stab_temp_percent);
		perc_spc_cb = (RadioButton) findViewById(R.id.stab_spc_percent_cb);
		perc_spcus_cb = (RadioButton) findViewById(R.id.stab_spcus_percent_cb);
		perc_ph_cb = (RadioButton) findViewById(R.id.stab_ph_percent_cb);
		perc_do_cb = (RadioButton) findViewById(R.id.stab_do_percent_cb);
		perc_orp_cb = (RadioButton) findViewById(R.id.stab_orp_percent_cb);
		perc_turb_cb = (RadioButton) findViewById(R.id.stab_turb_percent_cb);
		perc_temp_cb = (RadioButton) findViewById(R.id.stab_temp_percent_cb);

		// link each units/percent radio button pair into one group
		spc_grp = new RadioGroupHelper(this, R.id.stab_spc_units_cb,
				R.id.stab_spc_percent_cb);
		spcus_grp = new RadioGroupHelper(this, R.id.stab_spcus_units_cb,
				R.id.stab_spcus_percent_cb);
		ph_grp = new RadioGroupHelper(this, R.id.stab_ph_units_cb,
				R.id.stab_ph_percent_cb);
		do_grp = new RadioGroupHelper(this, R.id.stab_do_units_cb,
				R.id.stab_do_percent_cb);
		orp_grp = new RadioGroupHelper(this, R.id.stab_orp_units_cb,
				R.id.stab_orp_percent_cb);
		turb_grp = new RadioGroupHelper(this, R.id.stab_turb_units_cb,
				R.id.stab_turb_percent_cb);
		temp_grp = new RadioGroupHelper(this, R.id.stab_temp_units_cb,
				R.id.stab_temp_percent_cb);

		this.ena_spc = (CheckBox) findViewById(R.id.stab_spc_on);
		this.ena_spcus = (CheckBox) findViewById(R.id.stab_spcus_on);
		this.ena_ph = (CheckBox) findViewById(R.id.stab_ph_on);
		this.ena_do = (CheckBox) findViewById(R.id.stab_do_on);
		this.ena_orp = (CheckBox) findViewById(R.id.stab_orp_on);
		this.ena_turb = (CheckBox) findViewById(R.id.stab_turb_on);
		this.ena_temp = (CheckBox) findViewById(R.id.stab_temp_on);

		this.unit_name_spc = (TextView) findViewById(R.id.stab_spc_unit_name);
		this.unit_name_spcus = (TextView) findViewById(R.id.stab_spcus_unit_name);
		this.unit_name_ph = (TextView) findViewById(R.id.stab_ph_unit_name);
		this.unit_name_do = (TextView) findViewById(R.id.stab_do_unit_name);
		this.unit_name_orp = (TextView) findViewById(R.id.stab_orp_unit_name);
		this.unit_name_turb = (TextView) findViewById(R.id.stab_turb_unit_name);
		this.unit_name_temp = (TextView) findViewById(R.id.stab_temp_unit_name);

		this.sign_spc = (TextView) findViewById(R.id.stab_spc_sign);
		this.sign_spcus = (TextView) findViewById(R.id.stab_spcus_sign);
		this.sign_ph = (TextView) findViewById(R.id.stab_ph_sign);
		this.sign_do = (TextView) findViewById(R.id.stab_do_sign);
		this.sign_orp = (TextView) findViewById(R.id.stab_orp_sign);
		this.sign_turb = (TextView) findViewById(R.id.stab_turb_sign);
		this.sign_temp = (TextView) findViewById(R.id.stab_temp_sign);

		this.name_spc = (TextView) findViewById(R.id.stab_spc_name);
		this.name_spcus = (TextView) findViewById(R.id.stab_spcus_name);
		this.name_ph = (TextView) findViewById(R.id.stab_ph_name);
		this.name_do = (TextView) findViewById(R.id.stab_do_name);
		this.name_orp = (TextView) findViewById(R.id.stab_orp_name);
		this.name_turb = (TextView) findViewById(R.id.stab_turb_name);
		this.name_temp = (TextView) findViewById(R.id.stab_temp_name);

		// Every key read below must be present in the loaded map, since each object is
		// dereferenced right away.
		this.vals = Stabilization.loadStabData(this);
		this.sd_on = vals.get("on");
		this.sd_int = vals.get("interval");
		this.sd_trending = vals.get("trending");
		this.sd_spc = vals.get("spc");
		this.sd_spcus = vals.get("spcus");
		this.sd_ph = vals.get("ph");
		this.sd_do = vals.get("do");
		this.sd_orp = vals.get("orp");
		this.sd_turb = vals.get("turb");
		this.sd_temp = vals.get("temp");

		// Any nonzero stored value turns a switch on; onClick writes back exactly 1 or 0.
		this.stab_on.setChecked(sd_on.units != 0);
		this.stab_trending.setChecked(sd_trending.units != 0);

		ena_spc.setChecked(sd_spc.enabled);
		ena_spcus.setChecked(sd_spcus.enabled);
		ena_ph.setChecked(sd_ph.enabled);
		ena_do.setChecked(sd_do.enabled);
		ena_orp.setChecked(sd_orp.enabled);
		ena_turb.setChecked(sd_turb.enabled);
		ena_temp.setChecked(sd_temp.enabled);

		// get spinner selection
		Log.d(TAG, "stab interval: " + sd_int.units);
		// A stored interval that matches no preset falls back to position 0, so the first entry is
		// selected, and the stored interval is saved unless another entry is picked.
		int idx = 0;
		// Each preset is compared in turn, and a later match would overwrite an earlier one. With
		// distinct presets, a stored 5 selects position 4 and a stored 15 leaves idx at 0.
		for (int i = 0; i < presets.length; i++) {
			if (sd_int.units == presets[i])
				idx = i;
		}
		spinner_interval.setSelection(idx);
		// Recorded so onClick can tell a deliberate change from the fallback selection.
		loaded_interval_pos = idx;
		Log.d(TAG,
				"spinner selection: " + spinner_interval.getSelectedItemPosition());

		// The stored type is used directly as a spinner position, so type values must line up with
		// positions in stab_type_array.
		spinner_spc.setSelection(sd_spc.type);
		spinner_spcus.setSelection(sd_spcus.type);
		spinner_ph.setSelection(sd_ph.type);
		spinner_do.setSelection(sd_do.type);
		spinner_orp.setSelection(sd_orp.type);
		spinner_turb.setSelection(sd_turb.type);
		spinner_temp.setSelection(sd_temp.type);

		// set radio buttons state
		units_spc_cb.setChecked(sd_spc.type == Stabilization.STYPE_UNITS);
		// Each pair is set from the same stored type, so at most one button of a row starts
		// checked.
		perc_spc_cb.setChecked(sd_spc.type == Stabilization.STYPE_PERCENT);
		units_spcus_cb.setChecked(sd_spcus.type == Stabilization.STYPE_UNITS);
		perc_spcus_cb.setChecked(sd_spcus.type == Stabilization.STYPE_PERCENT);
		units_ph_cb.setChecked(sd_ph.type == Stabilization.STYPE_UNITS);
		perc_ph_cb.setChecked(sd_ph.type == Stabilization.STYPE_PERCENT);
		units_do_cb.setChecked(sd_do.type == Stabilization.STYPE_UNITS);
		perc_do_cb.setChecked(sd_do.type == Stabilization.STYPE_PERCENT);
		units_orp_cb.setChecked(sd_orp.type == Stabilization.STYPE_UNITS);
		perc_orp_cb.setChecked(sd_orp.type == Stabilization.STYPE_PERCENT);
		units_turb_cb.setChecked(sd_turb.type == Stabilization.STYPE_UNITS);
		perc_turb_cb.setChecked(sd_turb.type == Stabilization.STYPE_PERCENT);
		units_temp_cb.setChecked(sd_temp.type == Stabilization.STYPE_UNITS);
		perc_temp_cb.setChecked(sd_temp.type == Stabilization.STYPE_PERCENT);

		// stored values are scaled integers; divide to get the displayed value
		this.units_spc.setText(Double.toString((double) sd_spc.units / 1000));
		// Adding the watcher after setText means loading the stored value does not trigger
		// validation, which is why the flags start true.
		this.units_spc.addTextChangedListener(new TextValidator(units_spc) {
			@Override
			final public void validate(TextView textView, String text) {
				// A parse failure leaves the -1 sentinel, so empty or non-numeric text fails the
				// range check below just like a negative number.
				double val = -1;
				try {
					val = Double.parseDouble(text);
				} catch (NumberFormatException nfe) {
				}
				;

				// Bounds are inclusive, so 0 and 50 both pass; a failing value sets the error text
				// and clears this field's flag.
				if (val < 0 || val > 50) {
					textView.setError("Range is 0 to 50");
					units_spc_valid = false;
				} else {
					units_spc_valid = true;
				}
				
				// The flag must be updated before this call, since checkAllValid reads all
				// fourteen flags.
				checkAllValid();
			}

		});

		// The cast comes before the division; without it 1500 / 1000 would be integer division
		// giving 1, shown as "1.0" instead of "1.5".
		this.units_spcus.setText(Double.toString((double) sd_spcus.units / 1000));
		this.units_spcus.addTextChangedListener(new TextValidator(units_spcus) {
			@Override
			final public void validate(TextView textView, String text) {
				double val = -1;
				try {
					val = Double.parseDouble(text);
				} catch (NumberFormatException nfe) {
				}
				;

				if (val < 0 || val > 50) {
					textView.setError("Range is 0 to 50");
					units_spcus_valid = false;
				} else {
					units_spcus_valid = true;
				}
				
				checkAllValid();
			}
		});

		// Example: a stored 72 becomes 7.2 and is shown as "7.2".
		this.units_ph.setText(Double.toString((double) sd_ph.units / 10));
		this.units_ph.addTextChangedListener(new TextValidator(units_ph) {
			@Override
			final public void validate(TextView textView, String text) {
				double val = -1;
				try {
					val = Double.parseDouble(text);
				} catch (NumberFormatException nfe) {}

				if (val < 0 || val > 50) {
					textView.setError("Range is 0 to 50");
					units_ph_valid = false;
				} else {
					units_ph_valid = true;
				}
				
				checkAllValid();
			}
		});

		this.units_do.setText(Double.toString((double) sd_do.units / 10));
		this.units_do.addTextChangedListener(new TextValidator(units_do) {
			@Override
			final public void validate(TextView textView, String text) {
				double val = -1;
				try {
					val = Double.parseDouble(text);
				} catch (NumberFormatException nfe) {
				}
				;

				if (val < 0 || val > 50) {
					textView.setError("Range is 0 to 50");
					units_do_valid = false;
				} else {
					units_do_valid = true;
				}
				
				checkAllValid();
			}
		});

		// ORP is stored unscaled, so a stored 25 is shown as "25".
		this.units_orp.setText(Integer.toString(sd_orp.units));
		this.units_orp.addTextChangedListener(new TextValidator(units_orp) {
			@Override
			final public void validate(TextView textView, String text) {
				double val = -1;
				try {
					val = Double.parseDouble(text);
				} catch (NumberFormatException nfe) {
				}
				;

				if (val < 0 || val > 50) {
					textView.setError("Range is 0 to 50");
					units_orp_valid = false;
				} else {
					units_orp_valid = true;
				}
				
				checkAllValid();
			}
		});

		this.units_turb.setText(Integer.toString(sd_turb.units));
		this.units_turb.addTextChangedListener(new TextValidator(units_turb) {
			@Override
			final public void validate(TextView textView, String text) {
				double val = -1;
				try {
					val = Double.parseDouble(text);
				} catch (NumberFormatException nfe) {
				}
				;

				if (val < 0 || val > 50) {
					textView.setError("Range is 0 to 50");
					units_turb_valid = false;
				} else {
					units_turb_valid = true;
				}
				
				checkAllValid();
			}
		});

		this.units_temp.setText(Double.toString((double) sd_temp.units / 10));
		this.units_temp.addTextChangedListener(new TextValidator(units_temp) {
			@Override
			final public void validate(TextView textView, String text) {
				double val = -1;
				try {
					val = Double.parseDouble(text);
				} catch (NumberFormatException nfe) {
				}
				;

				if (val < 0 || val > 50) {
					textView.setError("Range is 0 to 50");
					units_temp_valid = false;
				} else {
					units_temp_valid = true;
				}
				
				checkAllValid();
			}
		});
		
		// Percents are shown as stored whole numbers, so a stored 10 is shown as "10".
		this.perc_spc.setText(Integer.toString(sd_spc.percent));
		this.perc_spc.addTextChangedListener(new TextValidator(perc_spc) {
			@Override
			final public void validate(TextView textView, String text) {
				double val = -1;
				try {
					val = Double.parseDouble(text);
				} catch (NumberFormatException nfe) {
				}
				;

				// Percent fields accept 0 to 100 inclusive, and any decimal part passes here but
				// is dropped when saved.
				if (val < 0 || val > 100) {
					textView.setError("Range is 0 to 100");
					perc_spc_valid = false;
				} else {
					perc_spc_valid = true;
				}
				
				checkAllValid();
			}
		});

		this.perc_spcus.setText(Integer.toString(sd_spcus.percent));
		this.perc_spcus.addTextChangedListener(new TextValidator(perc_spcus) {
			@Override
			final public void validate(TextView textView, String text) {
				double val = -1;
				try {
					val = Double.parseDouble(text);
				} catch (NumberFormatException nfe) {
				}
				;

				if (val < 0 || val > 100) {
					textView.setError("Range is 0 to 100");
					perc_spcus_valid = false;
				} else {
					perc_spcus_valid = true;
				}
				
				checkAllValid();
			}
		});
		
		// The pH percent field is checked like the others, so an out-of-range value here still
		// disables Save even though onClick does not read it.
		this.perc_ph.setText(Integer.toString(sd_ph.percent));
		this.perc_ph.addTextChangedListener(new TextValidator(perc_ph) {
			@Override
			final public void validate(TextView textView, String text) {
				double val = -1;
				try {
					val = Double.parseDouble(text);
				} catch (NumberFormatException nfe) {
				}
				;

				if (val < 0 || val > 100) {
					textView.setError("Range is 0 to 100");
					perc_ph_valid = false;
				} else {
					perc_ph_valid = true;
				}
				
				checkAllValid();
			}
		});

		this.perc_do.setText(Integer.toString(sd_do.percent));
		this.perc_do.addTextChangedListener(new TextValidator(perc_do) {
			@Override
			final public void validate(TextView textView, String text) {
				double val = -1;
				try {
					val = Double.parseDouble(text);
				} catch (NumberFormatException nfe) {
				}
				;

				if (val < 0 || val > 100) {
					textView.setError("Range is 0 to 100");
					perc_do_valid = false;
				} else {
					perc_do_valid = true;
				}
				
				checkAllValid();
			}
		});

		this.perc_orp.setText(Integer.toString(sd_orp.percent));
		this.perc_orp.addTextChangedListener(new TextValidator(perc_orp) {
			@Override
			final public void validate(TextView textView, String text) {
				double val = -1;
				try {
					val = Double.parseDouble(text);
				} catch (NumberFormatException nfe) {
				}
				;

				if (val < 0 || val > 100) {
					textView.setError("Range is 0 to 100");
					perc_orp_valid = false;
				} else {
					perc_orp_valid = true;
				}
				
				checkAllValid();
			}
		});

		this.perc_turb.setText(Integer.toString(sd_turb.percent));
		this.perc_turb.addTextChangedListener(new TextValidator(perc_turb) {
			@Override
			final public void validate(TextView textView, String text) {
				double val = -1;
				try {
					val = Double.parseDouble(text);
				} catch (NumberFormatException nfe) {
				}
				;

				if (val < 0 || val > 100) {
					textView.setError("Range is 0 to 100");
					perc_turb_valid = false;
				} else {
					perc_turb_valid = true;
				}
				
				checkAllValid();
			}
		});

		this.perc_temp.setText(Integer.toString(sd_temp.percent));
		this.perc_temp.addTextChangedListener(new TextValidator(perc_temp) {
			@Override
			final public void validate(TextView textView, String text) {
				double val = -1;
				try {
					val = Double.parseDouble(text);
				} catch (NumberFormatException nfe) {
				}
				;

				if (val < 0 || val > 100) {
					textView.setError("Range is 0 to 100");
					perc_temp_valid = false;
				} else {
					perc_temp_valid = true;
				}
				
				checkAllValid();
			}
		});

		// set element visibility based on headers
		boolean stab_spc_index = false;
		boolean stab_spcus_index = false;
		boolean stab_ph_index = false;
		boolean stab_do_index = false;
		boolean stab_orp_index = false;
		boolean stab_turb_index = false;
		boolean stab_temp_index = false;

		// Loops over headers_left and indexes headers_right with the same i, so headers_right must
		// be at least as long.
		for (int i = 0; i < headers_left.length; i++) {
			if (headers_left[i].equals("SpCond")
					&& headers_right[i].equals("mS/cm")) {
				stab_spc_index = true;
			}
			if (headers_left[i].equals("SpCond")
					&& headers_right[i].equals("uS/cm")) {
				stab_spcus_index = true;
			}
			if (headers_left[i].equals("pH")
					&& headers_right[i].equals("units")) {
				stab_ph_index = true;
			}
			if (headers_left[i].equals("HDO")
					&& headers_right[i].equals("mg/l")) {
				stab_do_index = true;
			}
			if (headers_left[i].equals("ORP")
					&& headers_right[i].equals("mV")) {
				stab_orp_index = true;
			}
			if (headers_left[i].equals("Turb")
					&& headers_right[i].equals("NTU")) {
				stab_turb_index = true;
			}
			// Temperature is the only row that accepts two units, either of which turns the flag
			// on.
			if (headers_left[i].equals("Temp")
					&& (headers_right[i].equals("deg/C") || headers_right[i]
							.equals("deg/F"))) {
				stab_temp_index = true;
			}
		}

		// Logs only the SpCond and pH flags.
		Log.d(TAG, "headers present: " + stab_spc_index + ", " + stab_ph_index);

		// Each row whose flag stayed false has its widgets set to GONE. Example: headers pH/units
		// and Temp/deg/F keep only the pH and Temp rows visible.
		if (!stab_spc_index) {
			spinner_spc.setVisibility(View.GONE);
			this.units_spc.setVisibility(View.GONE);
			this.perc_spc.setVisibility(View.GONE);
			ena_spc.setVisibility(View.GONE);
			units_spc_cb.setVisibility(View.GONE);
			perc_spc_cb.setVisibility(View.GONE);
			unit_name_spc.setVisibility(View.GONE);
			sign_spc.setVisibility(View.GONE);
			name_spc.setVisibility(View.GONE);
		}

		if (!stab_spcus_index) {
			spinner_spcus.setVisibility(View.GONE);
			this.units_spcus.setVisibility(View.GONE);
			this.perc_spcus.setVisibility(View.GONE);
			ena_spcus.setVisibility(View.GONE);
			units_spcus_cb.setVisibility(View.GONE);
			perc_spcus_cb.setVisibility(View.GONE);
			unit_name_spcus.setVisibility(View.GONE);
			sign_spcus.setVisibility(View.GONE);
			name_spcus.setVisibility(View.GONE);
		}

		if (!stab_ph_index) {
			spinner_ph.setVisibility(View.GONE);
			this.units_ph.setVisibility(View.GONE);
			this.perc_ph.setVisibility(View.GONE);
			ena_ph.setVisibility(View.GONE);
			units_ph_cb.setVisibility(View.GONE);
			perc_ph_cb.setVisibility(View.GONE);
			unit_name_ph.setVisibility(View.GONE);
			sign_ph.setVisibility(View.GONE);
			name_ph.setVisibility(View.GONE);
		}

		if (!stab_do_index) {
			spinner_do.setVisibility(View.GONE);
			this.units_do.setVisibility(View.GONE);
			this.perc_do.setVisibility(View.GONE);
			ena_do.setVisibility(View.GONE);
			units_do_cb.setVisibility(View.GONE);
			perc_do_cb.setVisibility(View.GONE);
			unit_name_do.setVisibility(View.GONE);
			sign_do.setVisibility(View.GONE);
			name_do.setVisibility(View.GONE);
		}

		if (!stab_orp_index) {
			spinner_orp.setVisibility(View.GONE);
			this.units_orp.setVisibility(View.GONE);
			this.perc_orp.setVisibility(View.GONE);
			ena_orp.setVisibility(View.GONE);
			units_orp_cb.setVisibility(View.GONE);
			perc_orp_cb.setVisibility(View.GONE);
			unit_name_orp.setVisibility(View.GONE);
			sign_orp.setVisibility(View.GONE);
			name_orp.setVisibility(View.GONE);
		}

		if (!stab_turb_index) {
			spinner_turb.setVisibility(View.GONE);
			this.units_turb.setVisibility(View.GONE);
			this.perc_turb.setVisibility(View.GONE);
			ena_turb.setVisibility(View.GONE);
			units_turb_cb.setVisibility(View.GONE);
			perc_turb_cb.setVisibility(View.GONE);
			unit_name_turb.setVisibility(View.GONE);
			sign_turb.setVisibility(View.GONE);
			name_turb.setVisibility(View.GONE);
		}

		if (!stab_temp_index) {
			spinner_temp.setVisibility(View.GONE);
			this.units_temp.setVisibility(View.GONE);
			this.perc_temp.setVisibility(View.GONE);
			ena_temp.setVisibility(View.GONE);
			units_temp_cb.setVisibility(View.GONE);
			perc_temp_cb.setVisibility(View.GONE);
			unit_name_temp.setVisibility(View.GONE);
			sign_temp.setVisibility(View.GONE);
			name_temp.setVisibility(View.GONE);
		}
		
	}
	
	@Override
    public void onResume() {
		// Disabling the pH spinner here rather than in onCreate applies it again each time the
		// activity comes back to the foreground.
		super.onResume();
		
		// pH has no type choice
		spinner_ph.setEnabled(false);
	}
}
