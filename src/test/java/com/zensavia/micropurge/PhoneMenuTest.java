/*
 * Exercises the main screen's overflow menu against a fake sonde. It covers PurgeScan and scroll
 * intervals that bound each other, items disabled without a sonde, the log file name, logging on
 * and off, and the Review screen for logs and snapshots. It also covers the version, tagged
 * locations, quit, stabilization settings, storage location and the stabilization toggle.
 * scrollDialog and purgeScanDialog open a menu item and return the newest dialog, and scrollDialog
 * first waits for comm_state EXPECT_SCR_IDLE. Most dialog steps are followed by scrollingAgain
 * before the next menu action.
 */
package com.zensavia.micropurge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Menu jobs kept on the phone: 16, 17, 18, 22, 26, 28, 30 to 35. */
public class PhoneMenuTest extends AppTestBase {
    private Dialog scrollDialog() {
        menu(R.id.scroll_menu);
        // The dialog is fetched only once the app has reached EXPECT_SCR_IDLE.
        assertTrue(Phone.until(() -> m.comm_state == MainIntf.EXPECT_SCR_IDLE));
        return ShadowDialog.getLatestDialog();
    }

    private Dialog purgeScanDialog() {
        menu(R.id.snapshot_int_menu);
        return ShadowDialog.getLatestDialog();
    }

    /** Jobs 18 and 16: the PurgeScan interval bounds the scroll interval and the other way round. */
    @Test
    public void purgeScanAndScrollIntervals() {
        connected();
        Dialog ps = purgeScanDialog();
        // The interval spinner starts at position 0, and typing 3 in the custom field sets three
        // minutes on OK.
        assertEquals(0, ((Spinner) ps.findViewById(R.id.log_seconds)).getSelectedItemPosition());
        ((EditText) ps.findViewById(R.id.log_custom)).setText("3");
        ps.findViewById(R.id.log_ok).performClick();
        Phone.until(() -> true);
        assertEquals(3, m.purgescan_interval_min);
        scrollingAgain();
        // PurgeScan Log on: one snapshot every three rows of a minute each.
        menu(R.id.auto_snapshot_menu);
        // Yes to logging and no to stabilization, so the rows only append snapshots.
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        press(alert(), DialogInterface.BUTTON_NEGATIVE);
        rows(5);
        // With a three-minute interval, five rows give the header and one snapshot, and the sixth
        // row adds the second snapshot.
        assertEquals(2, lines(snapshotFile()).size());
        rows(1);
        assertEquals(3, lines(snapshotFile()).size());

        Dialog sc = scrollDialog();
        // The scroll dialog opens in seconds mode with its spinner at position 0.
        assertTrue(((android.widget.RadioButton) sc.findViewById(R.id.scroll_rb_seconds)).isChecked());
        assertEquals(0, ((Spinner) sc.findViewById(R.id.scroll_seconds)).getSelectedItemPosition());
        ((EditText) sc.findViewById(R.id.scroll_custom)).setText("4");
        sc.findViewById(R.id.scroll_ok).performClick();
        // A scroll interval of 4 against a PurgeScan interval of 3 brings the too-high alert, and
        // the scroll dialog stays open.
        assertEquals("Scroll Interval Too High", shadowOf(alert()).getTitle().toString());
        assertTrue(sc.isShowing());
        forget();
        ((EditText) sc.findViewById(R.id.scroll_custom)).setText("2");
        sc.findViewById(R.id.scroll_ok).performClick();
        // Two minutes goes to the sonde as 2 × 60 = 120 seconds.
        assertTrue(sent("scr -on -t 120"));
        assertFalse(sc.isShowing());
        scrollingAgain();

        ps = purgeScanDialog();
        ((EditText) ps.findViewById(R.id.log_custom)).setText("1");
        // A PurgeScan interval of 1 is below the scroll interval of 2, so OK is disabled and the
        // too-low note shows.
        assertFalse(ps.findViewById(R.id.log_ok).isEnabled());
        assertEquals(View.VISIBLE, ps.findViewById(R.id.pslog_too_low).getVisibility());
        ((Spinner) ps.findViewById(R.id.log_seconds)).setSelection(2);
        Phone.until(() -> true);
        // Spinner preset 2 is accepted, which enables OK and hides the note again.
        assertTrue(ps.findViewById(R.id.log_ok).isEnabled());
        assertEquals(View.INVISIBLE, ps.findViewById(R.id.pslog_too_low).getVisibility());
        // Cancel leaves the saved three minutes in place.
        ps.findViewById(R.id.log_cancel).performClick();
        assertEquals(3, m.purgescan_interval_min);
        scrollingAgain();

        // Custom intervals reopen as custom, and OK untouched keeps them.
        ps = purgeScanDialog();
        ((EditText) ps.findViewById(R.id.log_custom)).setText("20");
        ps.findViewById(R.id.log_ok).performClick();
        scrollingAgain();
        ps = purgeScanDialog();
        // Reopening shows the custom radio button selected, and OK without edits keeps 20.
        assertTrue(((android.widget.RadioButton) ps.findViewById(R.id.log_rb_custom)).isChecked());
        ps.findViewById(R.id.log_ok).performClick();
        assertEquals(20, m.purgescan_interval_min);
        scrollingAgain();
        // The first pass types 16 and the second (null) confirms without typing. Both send 16 × 60
        // = 960 seconds, so a custom scroll value is kept as well.
        for (String custom : new String[] {"16", null}) {
            sc = scrollDialog();
            if (custom != null)
                ((EditText) sc.findViewById(R.id.scroll_custom)).setText(custom);
            forget();
            sc.findViewById(R.id.scroll_ok).performClick();
            assertTrue(sent("scr -on -t 960"));
            scrollingAgain();
        }
    }

    /** Before a sonde is connected, the items that reach the link or its header are disabled. */
    @Test
    public void linkItemsWaitForASonde() {
        // No connected() here: the phone is on and the screen started, but no sonde is attached.
        Phone.phoneOn();
        start();
        click(R.id.more);
        android.view.Menu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // Each of the four items must be disabled, and the item's title serves as the failure
        // message.
        for (int id : new int[] {R.id.circ_menu, R.id.snapshot_int_menu, R.id.auto_snapshot_menu, R.id.stab_on_menu})
            assertFalse(menu.findItem(id).getTitle().toString(), menu.findItem(id).isEnabled());
    }

    @Test
    public void purgeScanLogFileName() {
        connected();
        rows(1);
        snapshot();
        menu(R.id.snapshot_loc_menu);
        Dialog d = ShadowDialog.getLatestDialog();
        EditText name = d.findViewById(R.id.snapshot_name);
        // The name field and the existing-files spinner both default to the sonde serial.
        assertEquals("SN0042", name.getText().toString());
        assertEquals("SN0042", ((Spinner) d.findViewById(R.id.snapshot_existing)).getSelectedItem());
        name.setText("");
        // An empty name disables OK.
        assertFalse(d.findViewById(R.id.snapshot_ok).isEnabled());
        name.setText("river");
        d.findViewById(R.id.snapshot_ok).performClick();
        // The status shows the name in capitals, while the file on disk keeps the typed case as
        // river.csv.
        assertTrue(text(R.id.status).endsWith("PurgeScan Log: RIVER (Auto OFF)"));
        snapshot();
        File river = new File(Review.getSnapshotDir(m), "river.csv");
        // The file holds the header and one row, and snapshotFile now resolves to it.
        assertEquals(2, lines(river).size());
        assertEquals(river, snapshotFile());
    }

    @Test
    public void purgeScanLogOnOff() {
        connected();
        menu(R.id.auto_snapshot_menu);
        AlertDialog d = alert();
        assertEquals("PurgeScan Log is OFF", shadowOf(d).getTitle().toString());
        // Off is item 0. Once logging is on, the checked item is 1, and OK there turns logging
        // off.
        assertEquals(0, d.getListView().getCheckedItemPosition());
        press(d, DialogInterface.BUTTON_POSITIVE);
        // No to stabilization leaves the status line hidden.
        press(alert(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(text(R.id.status).endsWith("(Auto ON)"));
        assertFalse(visible(R.id.stab_status));
        menu(R.id.auto_snapshot_menu);
        d = alert();
        assertEquals(1, d.getListView().getCheckedItemPosition());
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertTrue(text(R.id.status).endsWith("(Auto OFF)"));
    }

    @Test
    public void viewLogsAndSnapshots() {
        connected();
        menu(R.id.view_logs_menu);
        // Before any snapshot exists, the logs view shows a toast and finishes at once.
        Intent logs = started(Review.class);
        Review r = Robolectric.buildActivity(Review.class, logs).setup().get();
        assertEquals("No logs saved", ShadowToast.getTextOfLatestToast());
        assertTrue(r.isFinishing());

        rows(1);
        snapshot();
        menu(R.id.view_snapshots_menu);
        Intent snaps = started(Review.class);
        // The snapshots view gets the serial as devsn and opens with that log selected.
        assertEquals("SN0042", snaps.getStringExtra("devsn"));
        r = Robolectric.buildActivity(Review.class, snaps).setup().get();
        assertFalse(r.isFinishing());
        assertEquals("SN0042", ((Spinner) r.findViewById(R.id.logs)).getSelectedItem());
    }

    @Test
    public void appVersion() {
        connected();
        menu(R.id.sw_ver_menu);
        assertEquals("Version: 1.0", shadowOf(alert()).getMessage().toString());
    }

    @Test
    public void saveLocationWithATag() {
        LocationManager lm = gpsOn();
        connected();
        click(R.id.more);
        // Save location stays disabled until a fix exists.
        assertFalse(org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.save_location_menu).isEnabled());
        fix(lm, 46.5, 15.25, 0);
        menu(R.id.save_location_menu);
        ((EditText) shadowOf(alert()).getView()).setText(" well A ");
        // The tag typed with spaces around it is stored trimmed as "well A", along with the fix's
        // latitude.
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        DBHelper db = new DBHelper(m);
        db.thedb = db.getReadableDatabase();
        db.loadLocations();
        assertEquals(1, db.locations.size());
        assertEquals("well A", db.locations.get(0).tag);
        assertEquals(46.5, db.locations.get(0).lat, 1e-9);
    }

    @Test
    public void quitClosesTheLink() {
        connected();
        forget();
        menu(R.id.quit_menu);
        assertTrue(m.isFinishing());
        controller.pause().stop().destroy();
        controller = null;
        // After destroy, the sonde has received exit, scr -off and gui -off in that order.
        assertTrue(sent("gui -off"));
        assertEquals(java.util.Arrays.asList("exit", "scr -off", "gui -off"), received("exit", "gui -off"));
    }

    @Test
    public void stabilizationSettingsAreShownCheckedAndSaved() {
        connected();
        menu(R.id.stabilizer_menu);
        Intent i = started(StabFrontend.class);
        StabFrontend s = Robolectric.buildActivity(StabFrontend.class, i).setup().get();
        // Of the two specific-conductance unit fields, only the uS one shows, and the temperature
        // percent field shows.
        assertEquals(View.GONE, s.findViewById(R.id.stab_spc_units).getVisibility());
        assertEquals(View.VISIBLE, s.findViewById(R.id.stab_spcus_units).getVisibility());
        assertEquals(View.VISIBLE, s.findViewById(R.id.stab_temp_percent).getVisibility());
        EditText turb = s.findViewById(R.id.stab_turb_units);
        assertEquals("5", turb.getText().toString());
        Button save = s.findViewById(R.id.btn_save);
        turb.setText("51");
        assertFalse(save.isEnabled());
        // 51 is outside 0 to 50, so the field shows an error and Save is disabled.
        assertEquals("Range is 0 to 50", turb.getError().toString());
        turb.setText("0");
        ((EditText) s.findViewById(R.id.stab_orp_units)).setText("2.5");
        ((EditText) s.findViewById(R.id.stab_temp_percent)).setText("2.5");
        // Values 0 and 2.5 are accepted, and 2.5 is stored as 2, as the assertions below show.
        assertTrue(save.isEnabled());
        ((android.widget.Switch) s.findViewById(R.id.stab_on)).setChecked(true);
        ((CheckBox) s.findViewById(R.id.stab_orp_on)).setChecked(false);
        save.performClick();
        assertTrue(s.isFinishing());
        forget();
        // The settings screen's result is handed back to the main activity by hand.
        shadowOf(m).receiveResult(i, Activity.RESULT_CANCELED, null);
        scrollingAgain();
        assertEquals(0, Stabilization.loadStabData(m).get("turb").units);
        assertFalse(Stabilization.loadStabData(m).get("orp").enabled);
        assertEquals(2, Stabilization.loadStabData(m).get("orp").units);
        assertEquals(2, Stabilization.loadStabData(m).get("temp").percent);
        // The next evaluation uses them: Turb drifts, so it never settles within 0 NTU.
        menu(R.id.auto_snapshot_menu);
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        // Four rows under the saved criteria do not reach stabilization.
        rows(4);
        assertTrue(visible(R.id.stab_status));
        assertEquals("SCANNING DATA", text(R.id.stab_status));

        // A PurgeScan interval that no preset of this screen matches is kept on Save.
        Dialog ps = purgeScanDialog();
        ((Spinner) ps.findViewById(R.id.log_seconds)).setSelection(4);
        Phone.until(() -> true);
        // OK is pressed with spinner preset 4 chosen. After an untouched Save in the settings
        // screen, the stored stabilization interval is 15.
        ps.findViewById(R.id.log_ok).performClick();
        scrollingAgain();
        menu(R.id.stabilizer_menu);
        s = Robolectric.buildActivity(StabFrontend.class, started(StabFrontend.class)).setup().get();
        s.findViewById(R.id.btn_save).performClick();
        assertEquals(15, Stabilization.loadStabData(m).get("interval").units);
    }

    @Test
    public void storageLocationGoesToACardWhenOneIsThere() {
        connected();
        // The default folder is recorded before the toggle.
        File internal = Review.getBaseDir(m);
        assertEquals(m.getString(R.string.floc_menu_local), menuTitle(R.id.floc_menu));
        menu(R.id.floc_menu);
        // After it is selected, the item's title flips to the external option.
        assertEquals(m.getString(R.string.floc_menu_ext), menuTitle(R.id.floc_menu));
        // No card: the default folder.
        assertEquals(internal, Review.getBaseDir(m));
        File card = m.getExternalFilesDir(null);
        // Marking the app's external files folder as removable makes getBaseDir return it.
        ShadowEnvironment.setExternalStorageRemovable(card, true);
        assertEquals(card, Review.getBaseDir(m));
        rows(1);
        snapshot();
        // The snapshot lands under PurgeScanLogs on the card, named after the serial.
        assertTrue(new File(card, "PurgeScanLogs/SN0042.csv").exists());
        menu(R.id.floc_menu);
        // Toggling again returns the base folder to internal storage.
        assertEquals(internal, Review.getBaseDir(m));
    }

    @Test
    public void stabilizationOnOff() {
        connected();
        assertEquals("Turn Stabilization ON", menuTitle(R.id.stab_on_menu));
        menu(R.id.stab_on_menu);
        assertTrue(visible(R.id.stab_status));
        // The menu title flips with the state, and the status line follows it.
        assertEquals("Turn Stabilization OFF", menuTitle(R.id.stab_on_menu));
        menu(R.id.stab_on_menu);
        assertFalse(visible(R.id.stab_status));
    }
}
