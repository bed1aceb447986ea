/*
 * Loads and saves stabilization settings in the "Manta" shared preferences and opens the activity
 * that edits them. loadStabData() returns a map keyed by name. Three entries, "on", "interval" and
 * "trending", keep their single value in units, and seven sensor entries carry enabled, type,
 * units and percent with per-sensor defaults. saveStabData() writes the same keys back and expects
 * all ten entries to be present in the map. The instance methods start StabFrontend for a result
 * and restart scrolling when it is handled.
 */
package com.zensavia.micropurge;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;

public class Stabilization {
	private MainIntf m;

	public static final String TAG="MantaStabilization";

	public static final int SSTAT_GATHERING=0;
	public static final int SSTAT_TRENDING_GOOD=1;
	public static final int SSTAT_TRENDING_BAD=2;
	public static final int SSTAT_STABLE=3;

	public static final double TRENDING_COEF=0.5;

	public static final int STYPE_PERCENT=0;
	public static final int STYPE_UNITS=1;
	public static final int STYPE_GREATER=2;
	public static final int STYPE_THRESHOLD=3;

	/**
	 * One reading row: the tokens from index 2 on become numbers, timestamped when the row is
	 * built.
	 */
	public static class StabValues {
		long when;
		Double vals[];

		public StabValues(String as_text[]) {
			when=System.currentTimeMillis();
			// Needs at least two tokens; otherwise the array size is negative and construction
			// throws.
			vals=new Double[as_text.length-2];

			for(int i=2;i<as_text.length;i++) {
				Double tmp;
				try {
					tmp=Double.parseDouble(as_text[i]);
				} catch(NumberFormatException e) {
					// A token that is not a number becomes -Double.MAX_VALUE: {"a","b","7.1","x"}
					// gives [7.1, -Double.MAX_VALUE].
					tmp=-Double.MAX_VALUE;
				}
				vals[i-2]=tmp;
			}
		}
	}

	public static class StabData {
		public String sensor;

		public boolean enabled;

		public int type;
		public int units;
		public int percent;

        public LinkedList<Double> avg_vals=new LinkedList<Double>();

        public LinkedList<Double> trending_vals=new LinkedList<Double>();
	}
	
	/**
	 * Keys follow stab_<name>_<field>; enabled defaults to true, and the other fields take the
	 * given defaults.
	 */
	private static StabData getSensorData(SharedPreferences sp,String name,int def_type,int def_units,int def_percent) {
		StabData res=new StabData();
		res.sensor=name;
		res.enabled=sp.getBoolean("stab_"+name+"_enabled",true);
		res.type=sp.getInt("stab_"+name+"_type",def_type);
		res.units=sp.getInt("stab_"+name+"_units",def_units);
		res.percent=sp.getInt("stab_"+name+"_percent",def_percent);
		return res;
	}

	public static HashMap<String,StabData> loadStabData(Activity a) {
		HashMap<String,Stabilization.StabData> res=new HashMap<String,Stabilization.StabData>();

		SharedPreferences sp=a.getSharedPreferences("Manta",0);

		// Add the non-sensor data
		int stab_on=sp.getInt("stabilization_on",1);
		Log.d(TAG,"loadStabData="+stab_on);
		// Non-sensor settings reuse StabData and hold their value in units; "on" defaults to 1
		// when nothing is stored.
		StabData tmp=new StabData();
		tmp.sensor="on";
		tmp.units=stab_on;
		res.put("on",tmp);

		int stab_interval=sp.getInt("stab_interval",1);
		tmp=new StabData();
		tmp.sensor=new String("interval");
		tmp.units=stab_interval;
		res.put("interval",tmp);

		int stab_trending=sp.getInt("stab_trending",1);
		tmp=new StabData();
		tmp.sensor=new String("trending");
		tmp.units=stab_trending;
		res.put("trending",tmp);

		tmp=getSensorData(sp,"spc",0,5,3);
		// Only percent or units is kept: a stored 2 (STYPE_GREATER) or 3 (STYPE_THRESHOLD) becomes
		// STYPE_PERCENT.
		if(tmp.type!=STYPE_PERCENT && tmp.type!=STYPE_UNITS)
			tmp.type=STYPE_PERCENT;
		res.put("spc",tmp);

		tmp=getSensorData(sp,"spcus",0,5,3);
		if(tmp.type!=STYPE_PERCENT && tmp.type!=STYPE_UNITS)
			tmp.type=STYPE_PERCENT;
		res.put("spcus",tmp);

		tmp=getSensorData(sp,"ph",1,1,5);
		// pH is always set to units, whatever type is stored.
		tmp.type=STYPE_UNITS;
		res.put("ph",tmp);

		tmp=getSensorData(sp,"do",1,2,5);
		if(tmp.type!=STYPE_PERCENT && tmp.type!=STYPE_UNITS)
			tmp.type=STYPE_PERCENT;
		res.put("do",tmp);

		tmp=getSensorData(sp,"orp",1,10,5);
		if(tmp.type!=STYPE_PERCENT && tmp.type!=STYPE_UNITS)
			tmp.type=STYPE_PERCENT;
		res.put("orp",tmp);

		tmp=getSensorData(sp,"turb",1,5,5);
		if(tmp.type!=STYPE_PERCENT && tmp.type!=STYPE_UNITS)
			tmp.type=STYPE_PERCENT;
		res.put("turb",tmp);

		tmp=getSensorData(sp,"temp",0,1,3);
		if(tmp.type!=STYPE_PERCENT && tmp.type!=STYPE_UNITS)
			tmp.type=STYPE_PERCENT;
		res.put("temp",tmp);

		return res;
	}

	public static void saveSensorData(SharedPreferences.Editor se,StabData item) {
		se.putBoolean("stab_"+item.sensor+"_enabled",item.enabled);
		se.putInt("stab_"+item.sensor+"_type",item.type);
		se.putInt("stab_"+item.sensor+"_units",item.units);
		se.putInt("stab_"+item.sensor+"_percent",item.percent);
	}

	/**
	 * A missing key in values yields null and a NullPointerException before commit, so nothing is
	 * written.
	 */
	public static void saveStabData(Activity a,HashMap<String,StabData> values) {
		SharedPreferences sp=a.getSharedPreferences("Manta",0);
		SharedPreferences.Editor se=sp.edit();

		StabData tmp=values.get("on");
		Log.d(TAG,"saveStabData on.units="+tmp.units);
		se.putInt("stabilization_on",tmp.units);
		se.putInt("stab_interval",values.get("interval").units);
		se.putInt("stab_trending",values.get("trending").units);

		saveSensorData(se,values.get("spc"));
		saveSensorData(se,values.get("spcus"));
		saveSensorData(se,values.get("ph"));
		saveSensorData(se,values.get("do"));
		saveSensorData(se,values.get("orp"));
		saveSensorData(se,values.get("turb"));
		saveSensorData(se,values.get("temp"));

		se.commit();
	}

	/**
	 * Writes 0 to stabilization_on, the key that loadStabData() reads into the "on" entry.
	 */
	public static void turnStabOff(Activity a) {
		SharedPreferences sp=a.getSharedPreferences("Manta",0);
		SharedPreferences.Editor se=sp.edit();
		se.putInt("stabilization_on",0);
		se.commit();
	}

	/**
	 * Performs the same write as turnStabOff().
	 */
	public static void forceStabOff(Activity a) {
		SharedPreferences sp=a.getSharedPreferences("Manta",0);
		SharedPreferences.Editor se=sp.edit();
		se.putInt("stabilization_on",0);
		se.commit();
	}

	public Stabilization(MainIntf main) {
		m=main;
	}

    public void start() {
		createDialog();
	}

	public void createDialog() {
		// Open the stabilization settings activity
		m.pause=false;
		m.restartscrollonresume=false;
		// The header arrays go along as extras, and the activity is started with request code
		// STAB_ACTIVITY_ID.
		Intent i=new Intent(m,StabFrontend.class);
		i.putExtra("headers_left",m.headers_left);
		i.putExtra("headers_right",m.headers_right);
		m.startActivityForResult(i,MainIntf.STAB_ACTIVITY_ID);
	}

	/**
	 * The returned data is ignored; only scrolling is restarted.
	 */
	public void handleActivityResult(Intent data) {
		m.restartScroll();
	}

	public void getOut() {
		m.restartScroll();
	}

}
