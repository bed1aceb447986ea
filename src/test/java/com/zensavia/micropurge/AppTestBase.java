package com.zensavia.micropurge;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Starts MainIntf on the stand-in phone with a stand-in sonde, and closes both after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected SimulatedSonde sonde = new SimulatedSonde("MP25-0042", "00:11:22:33:44:55");
    protected ActivityController<MainIntf> controller;
    protected MainIntf m;

    protected MainIntf start() {
        controller = Robolectric.buildActivity(MainIntf.class).setup();
        m = controller.get();
        return m;
    }

    /** Bluetooth on, the sonde paired, the app started and connected by itself, the sonde scrolling. */
    protected MainIntf connected() {
        Phone.phoneOn();
        BluetoothDevice d = Phone.pair(sonde);
        start();
        Phone.discover(d);
        assertTrue(sent("read"));
        assertTrue(Phone.until(() -> m.comm_state == MainIntf.EXPECT_DATA));
        return m;
    }

    /** The sonde sends n data rows and the app shows them. */
    protected void rows(int n) {
        for (int i = 0; i < n; i++) {
            sonde.row();
            assertTrue(Phone.until(() -> shownNewest().equals(sentNewest())));
        }
    }

    /** The newest value of each row on screen. */
    protected java.util.List<String> shownNewest() {
        java.util.List<String> res = new java.util.ArrayList<>();
        android.widget.ListAdapter a = ((ListView) m.findViewById(R.id.center_list)).getAdapter();
        for (int i = 0; i < a.getCount(); i++)
            res.add((String) ((java.util.Map<?, ?>) a.getItem(i)).get("data"));
        return res;
    }

    /** The last row the sonde sent, without the circulator value at index 2. */
    protected java.util.List<String> sentNewest() {
        java.util.List<String> res = new java.util.ArrayList<>(java.util.Arrays.asList(sonde.last_row));
        res.remove(2);
        return res;
    }

    protected int rowCount() {
        return ((ListView) m.findViewById(R.id.center_list)).getAdapter().getCount();
    }

    protected String text(int id) {
        return ((TextView) m.findViewById(id)).getText().toString();
    }

    protected boolean visible(int id) {
        return m.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected void click(int id) {
        assertTrue(m.findViewById(id).isEnabled());
        m.findViewById(id).performClick();
        Phone.until(() -> true);
    }

    /** "More", then the item, as PopupMenu hands a tap on it to MainIntf. */
    protected void menu(int id) {
        click(R.id.more);
        android.widget.PopupMenu p = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        android.view.MenuItem item = p.getMenu().findItem(id);
        assertTrue(item.getTitle() + " is enabled", item.isEnabled());
        shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(item);
        Phone.until(() -> true);
    }

    protected String menuTitle(int id) {
        click(R.id.more);
        return org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(id).getTitle().toString();
    }

    /** The snapshot button, then Save with no note. */
    protected void snapshot() {
        click(R.id.snapshot_btn);
        press(alert(), android.content.DialogInterface.BUTTON_POSITIVE);
    }

    /** The phone's GPS on; call before the app starts. */
    protected android.location.LocationManager gpsOn() {
        android.location.LocationManager lm = (android.location.LocationManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        return lm;
    }

    /** The location permission result comes back, then the GPS reports a fix taken now. */
    protected void fix(android.location.LocationManager lm, double lat, double lon, double alt) {
        m.onRequestPermissionsResult(1013, new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {0});
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAltitude(alt);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        assertTrue(Phone.until(() -> text(R.id.coords).equals(String.format("%.2f, %.2f, %.2f", lat, lon, alt))));
    }

    /** The PurgeScan log file of the connected sonde. */
    protected java.io.File snapshotFile() {
        return Review.getSnapshotFileName(m, sonde.serial, false);
    }

    protected java.util.List<String> lines(java.io.File f) {
        return Review.loadFile(f);
    }

    /** The AlertDialog shown last. */
    protected static AlertDialog alert() {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i) instanceof AlertDialog)
                return (AlertDialog) shown.get(i);
        return null;
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        Phone.until(() -> true);
    }

    /** Waits until the sonde has received this command. */
    protected boolean sent(String command) {
        return Phone.until(() -> {
            synchronized (sonde) {
                return sonde.received.contains(command);
            }
        });
    }

    /** Forgets what the sonde received so far. */
    protected void forget() {
        synchronized (sonde) {
            sonde.received.clear();
        }
    }

    /** Waits for the app to start this activity; other started activities are passed over. */
    protected android.content.Intent started(Class<?> activity) {
        android.content.Intent[] found = {null};
        assertTrue(Phone.until(() -> {
            android.content.Intent i;
            while ((i = shadowOf(m).getNextStartedActivity()) != null)
                if (i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName())) {
                    found[0] = i;
                    return true;
                }
            return false;
        }));
        return found[0];
    }

    /** What the sonde received from one command to the next, both included. */
    protected java.util.List<String> received(String from, String to) {
        synchronized (sonde) {
            java.util.List<String> r = sonde.received;
            return new java.util.ArrayList<>(r.subList(r.indexOf(from), r.indexOf(to) + 1));
        }
    }

    /** The job ended with scrolling restarted and live rows again. */
    protected void scrollingAgain() {
        assertTrue(sent("read"));
        assertTrue(Phone.until(() -> m.comm_state == MainIntf.EXPECT_DATA));
        rows(1);
    }

    /** Checks a row of a single-choice AlertDialog list, as a tap on it does. */
    protected static void choose(AlertDialog d, int pos) {
        ListView l = d.getListView();
        l.performItemClick(null, pos, l.getItemIdAtPosition(pos));
    }

    @After
    public void closeAll() throws Exception {
        if (controller != null)
            controller.pause().stop().destroy();
        sonde.powerOff();
        // Robolectric resets only its own shadows, so the sonde leaves radio range here.
        ShadowSondeDevice.clear();
        Review.snapshot_file_name = null;
    }
}
