/*
 * Reads the parameter and sensor setup from the instrument, hands it to SensorsFrontend for
 * editing and writes the result back. start filters m.sensors_list_all into params and sends "SI",
 * after which handleMessage steps through m.comm_state. It collects sensor lines, sends "P" on the
 * prompt, collects visible parameter names, then merges everything in completeParamList and opens
 * the frontend. handleActivityResult deletes all parameters on the device and adds back each
 * visible one, one per prompt in list order, then sends "wconfig"; an "OK" reply restarts
 * everything on m.
 */
package com.zensavia.micropurge;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;

public class SensorsBackend extends CalBase
{
    public static final String TAG = "MantaSensorsBackend";

    public SensorsBackend(final MainIntf main)
    {
	super(main);
    }

    /**
     * sensors and visible_params are filled from replies, params is the list shown and sent back,
     * and pi walks params across successive prompts while saving.
     */
    private LinkedList<Sensor> sensors = new LinkedList<Sensor>();
    private ArrayList<Parameter> params = new ArrayList<Parameter>();
    private Iterator<Parameter> pi = null;
    private LinkedList<String> visible_params = new LinkedList<String>();

    int selected_pos = -1;

    private ProgressDialog download_progress = null;
    private ProgressDialog save_progress = null;

    public void start()
    {
	parseParamList();

	sensors.clear();
	visible_params.clear();
	download_progress = ProgressDialog.show(m, "Downloading", "Getting parameter info", true);
	m.sendCommandAfterPrompt("SI", MainIntf.EXPECT_SP_SI_1);
    }

    public void parseParamList()
    {
	params.clear();
	for (String s : m.sensors_list_all) {
	    try {
		// Each entry is name, serial, sensor and a C flag: "pH_units, 12, pH, C" gives a
		// calibratable pH_units. An entry with fewer than four fields throws on the index and is
		// skipped by the catch.
		String[] parts = s.split(",");
		Parameter tmp = new Parameter();
		tmp.name = parts[0].trim();
		tmp.sn = parts[1].trim();
		tmp.sensor = parts[2].trim();
		tmp.can_calibrate = parts[3].trim().equals("C");
		Log.d(TAG, "param name: "+tmp.name);
		// Only names listed in qed_param_filter are kept.
		if (Arrays.asList(qed_param_filter).contains(tmp.name)) {
		    Log.d(TAG, "adding for qed version");
		    params.add(tmp);
		} else {
		    Log.d(TAG, "not adding for qed version");
		}
	    } catch (Exception e) {
		Log.d(TAG, "Could not parse this parameter line: "+s+", ignoring it");
	    }
	}
    }

    // This function fills in data about sensor defined for the param
    // and adds the "visible" parameters to the beginning of the list
    public void completeParamList()
    {
	for (Parameter p : params) {
	    // If several sensors share this name, the loop keeps the last one; with none, the fields
	    // are blanked and the port set to 0.
	    Sensor s = null;
	    Iterator<Sensor> is = sensors.iterator();
	    while (is.hasNext()) {
		Sensor ss = is.next();
		if (p.sensor.equals(ss.sensor)) {
		    s = ss;
		}
	    }

	    if (s != null) {
		p.sensor_sn = s.sn;
		p.SRF = s.SRF;
		p.portno = s.portno;
		p.ver = s.ver;
	    } else {
		p.sensor_sn = "";
		p.SRF = "";
		p.portno = 0;
		p.ver = "";
	    }

	    p.is_visible = false;
	}
	
	// Example: with visible_params [A, B], B moves to the front first and then A, leaving A, B at
	// the head in the device's order. Names missing from params, such as filtered ones, are
	// skipped.
	for (int i = visible_params.size() - 1; i >= 0; i--) { // We go backward since adding to head
	    String[] vistmp = visible_params.get(i).split(",");
	    Iterator<Parameter> ip = params.iterator();
	    Parameter found = null;
	    while (ip.hasNext()) {
		Parameter tmp = ip.next();
		if (tmp.name.equals(vistmp[0])) {
		    found = tmp;
		    break;
		}
	    }

	    if (found != null) {
		found.is_visible = true;
		params.remove(found);
		params.add(0, found);
	    }
	}
    }

    public void handleMessage(String line)
    {
	Log.i(TAG, "SP Line ["+line+"]");
	String[] parts;
	Sensor tmp;
	switch (m.comm_state) {
	case MainIntf.EXPECT_SP_SI_1:
	    if (line.startsWith(">")) {
		Log.d(TAG, "eating prompt");
		m.comm_state = MainIntf.EXPECT_SP_SI_2;
	    }
	    break;
	case MainIntf.EXPECT_SP_SI_2:
	    if (line.startsWith(">")) {
		Log.d(TAG, "received prompt!");
		m.sendCommand("P", MainIntf.EXPECT_SP_P);
	    } else {
		// The header line is skipped; other lines give the seven fields noted on Sensor, and a
		// non-numeric port becomes -1.
		if (!line.contains("Sensor Info")) {
		    parts = line.split(",");
		    // A blank or short line is skipped, as parseParamList skips one.
		    if (parts.length < 7)
			break;
		    tmp = new Sensor();
		    tmp.sensor = parts[0].trim();
		    tmp.sn = parts[1].trim();
		    tmp.date1 = parts[2].trim();
		    tmp.date2 = parts[3].trim();
		    tmp.SRF = parts[4].trim();
		    try {
			tmp.portno = Integer.parseInt(parts[5].trim());
		    } catch (NumberFormatException e) {
			tmp.portno = -1;
		    }
		    tmp.ver = parts[6].trim();
		    sensors.add(tmp);
		}
	    }
	    break;
	case MainIntf.EXPECT_SP_P:
	    if (line.startsWith(">")) {
		m.comm_state = MainIntf.EXPECT_SP_IDLE;
		completeParamList();
		download_progress.dismiss();
		createDialog();
	    } else {
		// Only the text before any ">" is kept.
		parts = line.split(">");
		visible_params.add(parts[0].trim());
	    }
	    break;
	case MainIntf.EXPECT_SP_DELALL:
	case MainIntf.EXPECT_SP_ADDED:
	    if (line.startsWith(">")) {
		// The delete-all prompt starts a fresh iterator; each prompt after an add resumes it where
		// it stopped.
		if (m.comm_state == MainIntf.EXPECT_SP_DELALL) {
		    pi = params.iterator();
		}
		Parameter pp = null;
		// Moves to the next visible parameter; pp ends null when none is left, including for an
		// empty list, and then the configuration is written.
		while (pi.hasNext()) {
		    pp = pi.next();
		    Log.d(TAG, "pp.name="+pp.name+" .isvisible="+(pp.is_visible?"true":"false"));
		    if (pp.is_visible) {
			break;
		    } else {
			if (!pi.hasNext()) {
			    pp = null;
			    break;
			} else {
			    continue;
			}
		    }
		}
		if (pp != null) {
		    sendCommand("p -add "+pp.name, MainIntf.EXPECT_SP_ADDED);
		} else {
		    sendCommand("wconfig", MainIntf.EXPECT_SP_CONFIRM_WCONFIG);
		}
	    }
	    break;
	case MainIntf.EXPECT_SP_CONFIRM_WCONFIG:
	    if (line.contains("OK")) {
		save_progress.dismiss();
		m.restartAll();
	    }
	    break;
	}
    }

    public void createDialog()
    {
	Intent i = new Intent(m, SensorsFrontend.class);
	i.putParcelableArrayListExtra("params", params);
	m.pause = false;
	m.restartscrollonresume = false;
	m.startActivityForResult(i, MainIntf.SENSORS_ACTIVITY_ID);
    }

    public void getOut()
    {
	m.restartScroll();
	return;
    }

    public void handleActivityResult(final Intent data)
    {
	// The returned list replaces params, so its order and is_visible flags decide which add
	// commands go out.
	params = data.getParcelableArrayListExtra("params");
	save_progress = ProgressDialog.show(m, "Saving", "Saving sensors config", true);
	m.sendCommand("p -del -all", MainIntf.EXPECT_SP_DELALL);
    }

    public static final String[] qed_param_filter = {
	    "Temp_deg_C",
	    "Temp_deg_F",
	    "SpCond_uS/cm",
	    "SpCond_mS/cm",
	    "Salinity_PSS",
	    "TDS_mg/l",
	    "pH_units",
	    "pH_mV",
	    "ORP_mV",
	    "HDO_mg/l",
	    "HDO_%Sat",
	    "Turb_NTU",
    };

    public static class Sensor
    {
	// sensor, sn, date, date2, SRF, portno, ver
	String sensor;
	String sn;
	String date1, date2;
	String SRF;
	int portno;
	String ver;
    }

    public static class Parameter implements Parcelable
    {
	// name, snum, sensor, C/F
	String name;
	String sensor;
	String sn;
	boolean can_calibrate;

	// These are from this sensor struct
	String sensor_sn;
	String SRF;
	int portno;
	String ver;

	boolean is_visible;

	@Override
	public int describeContents()
	{
	    return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags)
	{
	    out.writeString(name);
	    out.writeString(sensor);
	    out.writeString(sn);
	    out.writeInt(can_calibrate ? 1 : 0);
	    out.writeString(sensor_sn);
	    out.writeString(SRF);
	    out.writeInt(portno);
	    out.writeString(ver);
	    out.writeInt(is_visible ? 1 : 0);
	}

	/**
	 * Lets getParcelableArrayListExtra rebuild Parameter objects on both sides of the activity
	 * boundary.
	 */
	public static final Parcelable.Creator<Parameter> CREATOR = new Parcelable.Creator<Parameter>() {
	    @Override
	    public Parameter createFromParcel(final Parcel in) {
		return new Parameter(in);
	    }

	    @Override
	    public Parameter[] newArray(final int size)
	    {
		return new Parameter[size];
	    }
	};

	private Parameter(final Parcel in)
	{
	    name = in.readString();
	    sensor = in.readString();
	    sn = in.readString();
	    can_calibrate = in.readInt() != 0;
	    sensor_sn = in.readString();
	    SRF = in.readString();
	    portno = in.readInt();
	    ver = in.readString();
	    is_visible = in.readInt() != 0;
	}

	public Parameter()
	{
	}
    }
}
