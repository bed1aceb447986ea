/*
 * Drives the main screen in Robolectric against a fake sonde and checks scan filtering, snapshot
 * files and their headers, automatic PurgeScan logging with stabilization, device error dialogs,
 * font sizing by seek bar and pinch, location columns, the silent-link watchdog and the Review
 * button. Most tests start from connected() and then alternate helper calls with assertions. The
 * helpers feed rows, open menu items or press dialogs, and the assertions check views, the
 * snapshot CSV and the commands the sonde received. Each dialog press follows the action that
 * opened that dialog.
 */
package com.zensavia.micropurge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.List;

/** Jobs 5 to 12 of the main screen. */
public class MainScreenTest extends AppTestBase {
    @Test
    public void scanFilterFromTheMenuAppliesToTheNextScan() {
        connected();
        menu(R.id.scan_filter_menu);
        ((EditText) shadowOf(alert()).getView()).setText("nomatch");
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        // Confirming the filter leaves the data screen up with comm_state still EXPECT_DATA. The
        // filter only takes effect once scan_btn starts a scan.
        assertTrue(visible(R.id.center_container));
        assertEquals(MainIntf.EXPECT_DATA, m.comm_state);
        click(R.id.scan_btn);
        assertEquals("Filter: nomatch", text(R.id.disp_scan_filter));
        // With the filter set, discovering the paired sonde leaves the no-results view shown.
        Phone.discover(Phone.pair(sonde));
        assertTrue(visible(R.id.results_no_mantas));
    }

    @Test
    public void snapshotAppendsOneRowAndWritesTheHeaderOnce() {
        connected();
        // With no row received yet, the snapshot button shows a toast and writes nothing.
        click(R.id.snapshot_btn);
        assertEquals("No data yet", ShadowToast.getTextOfLatestToast());
        rows(1);
        // The button opens an annotation prompt, and "well 3" becomes the Annotation column of the
        // first data row.
        click(R.id.snapshot_btn);
        ((EditText) shadowOf(alert()).getView()).setText("well 3");
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        rows(1);
        // The second snapshot goes through the helper and adds a row with an empty annotation.
        snapshot();
        List<String> l = lines(snapshotFile());
        // Three lines: the header written once, the annotated row, then the plain row.
        assertEquals(3, l.size());
        assertEquals("\"Date\", \"Time\", \"Temp_deg_C\", \"pH_units\", \"SpCond_uS/cm\", \"HDO_mg/l\", \"ORP_mV\", \"Turb_NTU\", \"IBatt_Volts\", "
                + "\"Annotation\", \"Latitude\", \"Longitude\", \"Altitude\"", l.get(0));
        // The newest row is split with the Review parser so that its first nine fields, Date
        // through IBatt_Volts, can be compared with the values the fake sonde last sent.
        String[] row = Review.splitCSVLine(l.get(2));
        assertEquals(sentNewest(), java.util.Arrays.asList(row).subList(0, 9));
        assertEquals("", row[9]);
        // With no location fix, latitude, longitude and altitude are written as 0.0.
        assertTrue(l.get(1).endsWith(", \"well 3\", 0.0, 0.0, 0.0"));
    }

    @Test
    public void snapshotWarnsInRedWhenTheSavedHeaderDiffers() throws Exception {
        connected();
        rows(1);
        File f = snapshotFile();
        // A header from another sensor set is written first, so the saved header and the current
        // one differ.
        try (FileWriter w = new FileWriter(f)) {
            w.write("\"Date\", \"Time\", \"Depth_m\", \"Annotation\", \"Latitude\", \"Longitude\", \"Altitude\"\n");
        }
        click(R.id.snapshot_btn);
        // The warning is read from the dialog's message view so that both its text and its colour
        // can be checked.
        TextView msg = alert().findViewById(android.R.id.message);
        assertEquals("Saved headers different from current headers!", msg.getText().toString());
        assertEquals(Color.RED, msg.getCurrentTextColor());
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        // The file began with one line, so two lines after OK means the snapshot added exactly
        // one.
        assertEquals(2, lines(f).size());
    }

    /** PurgeScan Log ON with stabilization: a snapshot each interval, evaluated until stable. */
    @Test
    public void automaticSnapshotsReachStabilization() {
        connected();
        menu(R.id.auto_snapshot_menu);
        AlertDialog choice = alert();
        // The on/off choice opens with item 0 checked while logging is off.
        assertEquals(0, choice.getListView().getCheckedItemPosition());
        press(choice, DialogInterface.BUTTON_POSITIVE);
        // After the choice, a second dialog asks about stabilization, and answering yes turns it
        // on together with logging.
        assertEquals("Also Turn On Stabilization?", shadowOf(alert()).getMessage().toString());
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(text(R.id.status).contains("(Auto ON)"));
        TextView stab = m.findViewById(R.id.stab_status);
        assertTrue(visible(R.id.stab_status));
        // Each rows(1) is one interval of data, and over three of them the status moves from
        // starting, to scanning, to achieved.
        rows(1);
        assertEquals("STARTING PURGE SCAN™ STABILIZATION", stab.getText().toString());
        rows(1);
        assertEquals("SCANNING DATA", stab.getText().toString());
        rows(1);
        assertEquals("STABILIZATION ACHIEVED", stab.getText().toString());
        // The status line stays visible after stabilization is achieved.
        assertTrue(visible(R.id.stab_status));
        List<String> l = lines(snapshotFile());
        // Header, one row per interval, and the first stable row marked.
        assertEquals(5, l.size());
        // Index 4 is the fifth line, the extra row marked STABLE.
        assertTrue(l.get(4).contains("\"STABLE \""));
        assertEquals(m.getString(R.string.stab_continue_question), shadowOf(alert()).getMessage().toString());
        // Declining to continue turns logging off, so the next row adds no line and the count
        // stays at 5.
        press(alert(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(text(R.id.status).contains("(Auto OFF)"));
        rows(1);
        assertEquals(5, lines(snapshotFile()).size());
    }

    @Test
    public void criteriaThatCannotBeMetKeepScanning() {
        connected();
        // A zero turbidity tolerance and units 1 for the "on" entry are saved before logging is
        // switched on, so the next evaluation reads them.
        HashMap<String, Stabilization.StabData> d = Stabilization.loadStabData(m);
        d.get("turb").units = 0;
        d.get("on").units = 1;
        Stabilization.saveStabData(m, d);
        menu(R.id.auto_snapshot_menu);
        // Both dialogs get yes, which turns on logging and stabilization.
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        rows(5);
        assertEquals("SCANNING DATA", text(R.id.stab_status));
        // Six lines are the header plus one row for each of the five rows fed, and the status
        // never leaves SCANNING DATA.
        assertEquals(6, lines(snapshotFile()).size());
    }

    @Test
    public void deviceErrorShowsTheDialogAndRestartsScrolling() {
        // An error before the header is known is shown, and the init exchange goes on.
        sonde.fault("sensor bus reset");
        // The fault is queued on the fake sonde before connecting, so it arrives before the header
        // is known.
        connected();
        // Every shown dialog is searched rather than only the newest one.
        assertTrue(org.robolectric.shadows.ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && String.valueOf(shadowOf((AlertDialog) d).getMessage()).startsWith(": sensor bus reset\n")));
        rows(1);
        // Clearing the sonde's received commands makes sent() below see only what the app sends in
        // answer to the second fault.
        sonde.received.clear();
        sonde.fault("pH sensor not responding");
        // After the fault the app sends "to 0" and shows the error, titled from
        // err_error_from_manta, with the fault text and the comm state. It then sends "read", and
        // rows flow again.
        assertTrue(sent("to 0"));
        assertEquals(m.getString(R.string.err_error_from_manta), shadowOf(alert()).getTitle().toString());
        assertTrue(shadowOf(alert()).getMessage().toString().startsWith(": pH sensor not responding\nEXPECT_DATA (4)"));
        assertTrue(sent("read"));
        rows(1);
    }

    @Test
    public void fontSizeFollowsSeekBarAndPinchAndIsRemembered() {
        connected();
        rows(1);
        SeekBar bar = m.findViewById(R.id.font_size);
        // The listener is called directly, as if the user moved the bar to 5. The two asserted
        // pairs, 5 giving 25 sp and later 20 giving 40 sp, fit a size of 20 plus the progress.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5, true);
        assertEquals(25f, rowTextSize(), 0.01);
        // Two fingers spreading apart over the list.
        ListView list = m.findViewById(R.id.center_list);
        long t = SystemClock.uptimeMillis();
        // The pinch: one finger down, then a second at pointer index 1, then ten moves 20 ms apart
        // that widen the fingers from 140 to 500 px. The second finger lifts at 500 px.
        pinch(list, t, MotionEvent.ACTION_DOWN, 1, 100);
        pinch(list, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 100);
        for (int i = 1; i <= 10; i++)
            pinch(list, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, 2, 100 + 40 * i);
        pinch(list, t + 300, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 500);
        assertEquals(40f, rowTextSize(), 0.01);
        assertEquals(20, bar.getProgress());
        // Destroying the activity and starting a fresh one shows that the progress of 20 is
        // restored from storage, not just held by the old view.
        controller.pause().stop().destroy();
        controller = null;
        start();
        assertEquals(20, ((SeekBar) m.findViewById(R.id.font_size)).getProgress());
    }

    private float rowTextSize() {
        ListView list = m.findViewById(R.id.center_list);
        // The header row 0 view is built by the adapter, and its hdr1 text carries the list's font
        // size.
        TextView hdr = list.getAdapter().getView(0, null, list).findViewById(R.id.hdr1);
        // getTextSize is in pixels, and dividing by the pixel size of 1 sp gives sp. At a density
        // where 1 sp is 2 px, a 50 px size reads 50 / 2 = 25.
        return hdr.getTextSize() / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, m.getResources().getDisplayMetrics());
    }

    /**
     * Builds one multi-touch event with the given action and finger count and hands it to the
     * list.
     */
    private static void pinch(ListView v, long t, int action, int fingers, float spread) {
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            p[i] = new MotionEvent.PointerProperties();
            p[i].id = i;
            p[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            c[i] = new MotionEvent.PointerCoords();
            // Finger 0 sits at 200 - spread/2 and finger 1 at 200 + spread/2 on the same y, so
            // their distance equals spread. A spread of 100 puts them at 150 and 250.
            c[i].x = 200 + (i == 0 ? -spread : spread) / 2;
            c[i].y = 300;
            c[i].pressure = 1;
            c[i].size = 1;
        }
        // Down time and event time are both t, followed by no meta or button state, x and y
        // precision 1, and device, edge flags, source and flags all 0.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, fingers, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void locationFixShowsAndGoesIntoSnapshots() {
        // gpsOn returns the location manager that fix() later pushes a position through.
        LocationManager lm = gpsOn();
        connected();
        fix(lm, 46.05, 14.51, 295);
        rows(1);
        snapshot();
        // The fix fills the last three columns after the empty annotation, with altitude written
        // as 295.0.
        assertTrue(lines(snapshotFile()).get(1).endsWith(", \"\", 46.05, 14.51, 295.0"));
    }

    /** The watchdog: over two minutes without data on a connected link closes it and scans again. */
    @Test
    public void silentLinkIsClosedAndDataKeepsItOpen() throws Exception {
        connected();
        // last_comms is private, so it is set through reflection.
        java.lang.reflect.Field last = MainIntf.class.getDeclaredField("last_comms");
        last.setAccessible(true);
        // Just under two minutes of silence, then rows every 100 ms: the link stays.
        sonde.speed = 600;
        // This puts the last data MAX_BT_TIMEOUT minus 500 ms in the past, so the link times out
        // in half a second unless data arrives. The 2500 ms idle runs well past that point.
        last.setLong(m, System.currentTimeMillis() - MainIntf.MAX_BT_TIMEOUT + 500);
        Phone.idleFor(2500);
        assertTrue(m.bt != null);
        assertTrue(visible(R.id.center_container));
        // The same silence with no rows: closed, and a scan starts.
        sonde.speed = 0;
        // A row already on its way would restart the silence.
        Phone.idleFor(500);
        // The same offset is set again, now with no rows, so the deadline passes and the watchdog
        // closes the link. until() waits for m.bt to become null.
        last.setLong(m, System.currentTimeMillis() - MainIntf.MAX_BT_TIMEOUT + 500);
        assertTrue(Phone.until(() -> m.bt == null));
        assertTrue(visible(R.id.scanning));
        // Closing the link also sends "gui -off" to the sonde.
        assertTrue(sent("gui -off"));
    }

    /** A tick between the link's connect and the handler's connected message leaves the fresh link. */
    @Test
    public void freshLinkIsNotJudgedSilent() throws Exception {
        // The connection is built by hand rather than with connected(), so the watchdog can run
        // between the link connecting and the handler's message.
        Phone.phoneOn();
        android.bluetooth.BluetoothDevice d = Phone.pair(sonde);
        start();
        // A second device is discovered as well, and clicking item 0 of the results starts the
        // connection.
        Phone.discover(d, Phone.device("MP25-0043", "00:11:22:33:44:66", true));
        ((ListView) m.findViewById(R.id.results)).performItemClick(null, 0, 0);
        // Polls every 5 ms, at most 2000 times (about ten seconds), until m.bt reports state 2.
        for (int i = 0; i < 2000 && m.bt.getState() != 2; i++)
            Thread.sleep(5);
        // One watchdog tick is run by hand at that moment. The link must survive it, so "read"
        // still goes out and a row arrives.
        m.new WatchBTUi().run();
        assertTrue(sent("read"));
        rows(1);
    }

    @Test
    public void reviewButtonOpensTheCurrentPurgeScanLog() throws Exception {
        connected();
        rows(1);
        snapshot();
        // Another log, AB1200.csv, is placed beside the sonde's own, so the Review screen must
        // choose by serial.
        java.nio.file.Files.write(new File(Review.getSnapshotDir(m), "AB1200.csv").toPath(), "\"Date\", \"pH_units\"\n12/18/26, 7.1\n".getBytes());
        click(R.id.review);
        // The started intent carries the connected sonde's serial as devsn.
        Intent i = started(Review.class);
        assertEquals("SN0042", i.getStringExtra("devsn"));
        Review r = Robolectric.buildActivity(Review.class, i).setup().get();
        Phone.until(() -> r.data2 != null);
        Spinner logs = r.findViewById(R.id.logs);
        assertEquals("SN0042", logs.getSelectedItem());
        // Two grid rows: the header and the one snapshot row. Column 2, after Date and Time, is
        // Temp_deg_C shown as "Temp deg/C".
        assertEquals(2, r.data2.length);
        assertEquals("Temp deg/C", r.data2[0][2]);
    }
}
