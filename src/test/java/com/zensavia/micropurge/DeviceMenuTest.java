/*
 * Menu jobs that exchange commands with a connected sonde, each driven through the More popup by
 * AppTestBase.menu and checked by the commands the sonde received, the dialogs and toasts shown
 * and MainIntf's comm_state. Tests often clear the received list with forget() just before an
 * action, so that sent() and received() see only that action's commands. A job is taken as
 * finished when scrollingAgain() sees a new "read", the EXPECT_DATA state and one fresh row on
 * screen. Direct writes to MainIntf fields such as logging_on and picked_device_ver_major set up
 * the branches that are hard to reach through the sonde.
 */
package com.zensavia.micropurge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Menu jobs that talk to the sonde: 13, 14, 15, 19, 20, 21, 23, 24, 25, 27, 29. */
public class DeviceMenuTest extends AppTestBase {
    @Test
    public void downloadBackupLogSavesItAndOpensReview() {
        connected();
        forget();
        menu(R.id.download_logs_menu);
        assertTrue(sent("DIR"));
        // The file chooser counts as ready only once the latest AlertDialog has a list and is
        // showing; the DIR reply becomes one row per file, labelled with its name and its size in
        // brackets.
        assertTrue(Phone.until(() -> alert() != null && alert().getListView() != null && alert().isShowing()));
        AlertDialog chooser = alert();
        ListView l = chooser.getListView();
        assertEquals(2, l.getAdapter().getCount());
        assertEquals("LOG01.CSV [" + sonde.files.get("LOG01.CSV").length() + "]", l.getAdapter().getItem(0));
        // Row 1 is LOG02.CSV, so Download fetches it with "gf LOG02.CSV".
        choose(chooser, 1);
        press(chooser, DialogInterface.BUTTON_POSITIVE);
        assertTrue(sent("gf LOG02.CSV"));
        assertTrue(Phone.until(() -> "Log succesfully saved".equals(ShadowToast.getTextOfLatestToast())));
        List<String> saved = Review.loadFile(new File(Review.getLogsDir(m), "LOG02.CSV"));
        // The saved copy is expected to hold seven lines, starting with the model, firmware and
        // serial header line.
        assertEquals(7, saved.size());
        assertEquals("MP25,v6.96,SN0042", saved.get(0));
        // After saving, the app starts Review with the file name in the logfile extra.
        Intent review = started(Review.class);
        assertEquals("LOG02.CSV", review.getStringExtra("logfile"));
        scrollingAgain();
    }

    @Test
    public void deleteABackupLogOnTheSonde() {
        connected();
        menu(R.id.download_logs_menu);
        assertTrue(Phone.until(() -> alert() != null && alert().getListView() != null));
        choose(alert(), 0);
        // Neutral is Delete; it first asks for confirmation, naming the checked file, before
        // anything is sent.
        press(alert(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(m.getString(R.string.files_delete_from_manta, "LOG01.CSV"), shadowOf(alert()).getMessage().toString());
        forget();
        // Confirming sends delete with the checked name, and the file is gone from the sonde's
        // files map afterwards.
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(sent("delete LOG01.CSV"));
        assertTrue(Phone.until(() -> "Successfully deleted".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(sonde.files.containsKey("LOG01.CSV"));
        scrollingAgain();
        // With no file checked, Download and Delete leave as Cancel does.
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL}) {
            menu(R.id.download_logs_menu);
            assertTrue(Phone.until(() -> alert().getListView() != null && alert().isShowing()));
            forget();
            // forget() comes first so that scrollingAgain() waits for a "read" from this round,
            // not one left over from before.
            press(alert(), button);
            scrollingAgain();
        }
    }

    /**
     * Opens the calibrate list, checks the seven sensors the sonde reported, in this order, checks
     * row listPos and presses the negative button, which here starts calibration of that sensor;
     * the received list is cleared just before, so the "cal" command is the first thing seen.
     */
    private Dialog openCalibration(int listPos) {
        menu(R.id.calibrate_menu);
        AlertDialog list = alert();
        assertEquals(Arrays.asList("BP_mmHg", "HDO_mg/l", "ORP_mV", "pH_units", "SpCond_uS/cm", "Temp_deg_C", "Turb_NTU"), m.sensors_list);
        assertEquals(7, list.getListView().getAdapter().getCount());
        choose(list, listPos);
        forget();
        press(list, DialogInterface.BUTTON_NEGATIVE);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void calibrateAParameter() {
        connected();
        // Position 3 is pH_units in that list, so "cal pH_units" is expected.
        openCalibration(3);
        assertTrue(sent("cal pH_units"));
        assertTrue(Phone.until(() -> m.comm_state == MainIntf.EXPECT_CAL_DATA));
        Dialog cal = ShadowDialog.getLatestDialog();
        assertEquals("Place the pH sensor in the standard", ((TextView) cal.findViewById(R.id.cal_text1)).getText().toString());
        assertEquals("Enter the standard's value", ((TextView) cal.findViewById(R.id.cal_text2)).getText().toString());
        // A data row sent while in EXPECT_CAL_DATA fills the dialog's live reading field.
        sonde.row();
        assertTrue(Phone.until(() -> ((TextView) cal.findViewById(R.id.cal_reading)).getText().length() > 0));
        Button ok = cal.findViewById(R.id.cal_btn_2);
        EditText value = cal.findViewById(R.id.cal_value);
        // OK stays disabled until the value is a number: "7.0x" keeps it off, "7.00" turns it on.
        assertFalse(ok.isEnabled());
        value.setText("7.0x");
        assertFalse(ok.isEnabled());
        // Button 1 is help and shows the first cal_help text for this sensor.
        cal.findViewById(R.id.cal_btn_1).performClick();
        assertEquals(m.getResources().getStringArray(R.array.cal_help)[0], shadowOf(alert()).getMessage().toString());
        value.setText("7.00");
        assertTrue(ok.isEnabled());
        ok.performClick();
        // OK sends the typed value exactly as written, "7.00", not a reformatted number.
        assertTrue(sent("7.00"));
        assertTrue(Phone.until(() -> "Calibration Result".equals(String.valueOf(shadowOf(alert()).getTitle()))));
        AlertDialog result = alert();
        assertEquals("Cal pH_units Done", shadowOf(result).getMessage().toString());
        // The result alert closes itself after about two seconds, so idling the main looper for
        // 2.1 s must dismiss it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertFalse(result.isShowing());
        scrollingAgain();
    }

    @Test
    public void calibrationQuitAndErrorsAndWarnings() {
        // A sensor still warming up offers Quit alone.
        sonde.warming.add("Temp");
        connected();
        openCalibration(5);
        assertTrue(Phone.until(() -> m.comm_state == MainIntf.EXPECT_CAL_DATA));
        // While a sensor warms, OK is INVISIBLE and button 3, Quit, sends exit, ending in a Failed
        // result for Temp_deg_C.
        assertEquals(android.view.View.INVISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.cal_btn_2).getVisibility());
        ShadowDialog.getLatestDialog().findViewById(R.id.cal_btn_3).performClick();
        assertTrue(sent("exit"));
        assertTrue(Phone.until(() -> String.valueOf(shadowOf(alert()).getMessage()).startsWith("Cal Temp_deg_C Failed")));
        scrollingAgain();

        // An unplugged ORP sensor makes calibration of ORP_mV end in a "Calibration error" alert
        // naming the sensor.
        sonde.unplugged.add("ORP");
        openCalibration(2);
        assertTrue(Phone.until(() -> "Calibration error".equals(String.valueOf(shadowOf(alert()).getTitle()))));
        assertEquals("ORP sensor not found", shadowOf(alert()).getMessage().toString());
        scrollingAgain();

        // With backup logging on, the confirmation comes first.
        m.logging_on = true;
        menu(R.id.calibrate_menu);
        assertEquals("Proceeding with Calibration will turn off backup logging.  Continue?", shadowOf(alert()).getTitle().toString());
        // Positive on the confirmation goes on to the parameter list.
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Select parameter to calibrate", shadowOf(alert()).getTitle().toString());
        // Old firmware gets the warning.
        m.picked_device_ver_major = 5;
        menu(R.id.calibrate_menu);
        // With major version 5 the menu shows the firmware-too-old title instead of the list.
        assertEquals(m.getString(R.string.main_manta_firmware_too_old), shadowOf(alert()).getTitle().toString());
    }

    @Test
    public void barometricPressure() {
        connected();
        openCalibration(0);
        assertTrue(Phone.until(() -> m.comm_state == MainIntf.EXPECT_CALBP_IDLE));
        Dialog bp = ShadowDialog.getLatestDialog();
        EditText mmhg = bp.findViewById(R.id.bp_mmhg);
        EditText ft = bp.findViewById(R.id.bp_ft);
        Button ok = bp.findViewById(R.id.bp_ok);
        // Feet and mmHg convert into each other as typed: 1000 ft gives 733 mmHg, 760 mmHg gives 0
        // ft, and 100 mmHg leaves feet empty.
        ft.setText("1000");
        assertEquals("733", mmhg.getText().toString());
        mmhg.setText("760");
        assertEquals("0", ft.getText().toString());
        mmhg.setText("100");
        assertEquals("", ft.getText().toString());
        assertFalse(ok.isEnabled());
        // Check fills mmHg with 760.00 and enables OK; Get then fills 752.40, which OK sends with
        // bp before saving it with wconfig.
        bp.findViewById(R.id.bp_check).performClick();
        assertTrue(Phone.until(() -> mmhg.getText().toString().equals("760.00")));
        assertTrue(ok.isEnabled());
        bp.findViewById(R.id.bp_get).performClick();
        assertTrue(Phone.until(() -> mmhg.getText().toString().equals("752.40")));
        ok.performClick();
        assertTrue(sent("bp 752.40"));
        assertTrue(sent("wconfig"));
        assertTrue(Phone.until(() -> !bp.isShowing()));
        scrollingAgain();
    }

    @Test
    public void backupLogOnOffFollowsTheSonde() {
        connected();
        // The menu title follows the sonde's logging flag: off at first gives "Turn Backup Log
        // ON", and after "log -on" both the status and the title flip.
        assertEquals("Turn Backup Log ON", menuTitle(R.id.log_on_menu));
        forget();
        menu(R.id.log_on_menu);
        assertTrue(sent("log -on"));
        assertTrue(Phone.until(() -> text(R.id.status).startsWith("Backup Log ON  to LOG01.CSV (5 min)")));
        assertTrue(sonde.logging);
        assertEquals("Turn Backup Log OFF", menuTitle(R.id.log_on_menu));
        scrollingAgain();
    }

    @Test
    public void circulatorAndWipe() {
        connected();
        forget();
        menu(R.id.circ_menu);
        // The circulator item toggles, first "circ -on", then "circ -off"; with a fault the error
        // comes back as a toast and rows still arrive afterwards.
        assertTrue(sent("circ -on"));
        assertTrue(Phone.until(() -> m.comm_state == MainIntf.EXPECT_DATA));
        rows(1);
        assertTrue(sonde.circulator);
        menu(R.id.circ_menu);
        assertTrue(sent("circ -off"));
        rows(1);
        sonde.circulator_fault = true;
        menu(R.id.circ_menu);
        assertTrue(Phone.until(() -> "Circulator error: circulator not responding".equals(ShadowToast.getTextOfLatestToast())));
        rows(1);
        forget();
        // Wipe sends "wipe" and rows keep arriving after it.
        menu(R.id.wipe_menu);
        assertTrue(sent("wipe"));
        rows(1);
    }

    @Test
    public void backupLogSetup() {
        sonde.logging = true;
        connected();
        forget();
        menu(R.id.log_setup_menu);
        assertTrue(sent("log"));
        assertTrue(Phone.until(() -> m.comm_state == 35));
        // With the sonde already logging, a warning alert comes first; its positive button opens
        // the setup dialog.
        assertEquals("Backup Logging Is Active", shadowOf(alert()).getTitle().toString());
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        Dialog d = ShadowDialog.getLatestDialog();
        EditText name = d.findViewById(R.id.log_name);
        EditText custom = d.findViewById(R.id.log_custom);
        Button ok = d.findViewById(R.id.log_ok);
        assertEquals("LOG01.CSV", name.getText().toString());
        // The sonde's current interval preselects spinner position 2.
        assertEquals(2, ((Spinner) d.findViewById(R.id.log_seconds)).getSelectedItemPosition());
        // OK needs a non-empty name and a custom interval above zero; "30s" means 30 seconds.
        name.setText("");
        assertFalse(ok.isEnabled());
        name.setText("site7");
        custom.setText("0");
        assertFalse(ok.isEnabled());
        custom.setText("30s");
        assertTrue(ok.isEnabled());
        ok.performClick();
        // The commands go in a fixed order: logging off, the new interval and file with -sec,
        // wconfig, then logging back on; the status shows the name upper-cased as SITE7.
        assertTrue(sent("log -i 30 -f site7 -sec"));
        assertTrue(sent("log -on"));
        assertEquals(Arrays.asList("log", "log -off", "log -i 30 -f site7 -sec", "wconfig", "log -on"), received("log", "log -on"));
        assertTrue(Phone.until(() -> text(R.id.status).startsWith("Backup Log ON  to SITE7 (30 sec)")));
        scrollingAgain();
        // Reopened, OK untouched keeps the current file and custom interval.
        menu(R.id.log_setup_menu);
        assertTrue(Phone.until(() -> m.comm_state == 35));
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        forget();
        // OK untouched after reopening resends the file as SITE7.CSV with the 30 second interval.
        ShadowDialog.getLatestDialog().findViewById(R.id.log_ok).performClick();
        assertTrue(sent("log -on"));
        assertTrue(received("log -off", "log -on").contains("log -i 30 -f SITE7.CSV -sec"));
    }

    @Test
    public void secondsNeedFirmware696() {
        sonde.version = "v6.95";
        connected();
        menu(R.id.log_setup_menu);
        assertTrue(Phone.until(() -> m.comm_state == 35));
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.log_custom)).setText("30s");
        d.findViewById(R.id.log_ok).performClick();
        // A seconds interval on firmware 6.95 is refused with a "Not supported" alert, and
        // comm_state stays at 35.
        assertEquals("Not supported", shadowOf(alert()).getTitle().toString());
        assertEquals(35, m.comm_state);
    }

    @Test
    public void setDateAndTime() {
        connected();
        forget();
        menu(R.id.setupdt_menu);
        assertTrue(sent("time"));
        assertTrue(Phone.until(() -> m.comm_state == 42));
        Dialog d = ShadowDialog.getLatestDialog();
        Button date = d.findViewById(R.id.date_edit);
        String today = new java.text.SimpleDateFormat("MM/dd/yy").format(new java.util.Date());
        // The date button starts at today's date in MM/dd/yy.
        assertEquals(today, date.getText().toString());
        date.performClick();
        DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based in updateDate, so 0 is January and the button shows 01/05/27.
        dp.updateDate(2027, 0, 5);
        press(dp, DialogInterface.BUTTON_POSITIVE);
        assertEquals("01/05/27", date.getText().toString());
        d.findViewById(R.id.time_edit).performClick();
        TimePickerDialog tp = (TimePickerDialog) ShadowDialog.getLatestDialog();
        tp.updateTime(8, 30);
        press(tp, DialogInterface.BUTTON_POSITIVE);
        assertEquals("08:30:00", ((Button) d.findViewById(R.id.time_edit)).getText().toString());
        // OK sends the date year first and the time as hour, minute and second, each as
        // space-separated fields.
        d.findViewById(R.id.time_ok).performClick();
        assertTrue(sent("date 2027 01 05"));
        assertTrue(sent("time 08 30 00"));
        assertTrue(Phone.until(() -> "Finished".equals(String.valueOf(shadowOf(alert()).getTitle()))));
        scrollingAgain();
        // The sonde's own date reply now starts with the chosen date.
        assertTrue(sonde.command("date").startsWith("01/05/27"));
    }

    @Test
    public void syncAndUnreadableDate() {
        connected();
        menu(R.id.setupdt_menu);
        assertTrue(Phone.until(() -> m.comm_state == 42));
        forget();
        // Sync sends the phone's current date in yyyy MM dd order.
        ShadowDialog.getLatestDialog().findViewById(R.id.time_sync).performClick();
        String today = new java.text.SimpleDateFormat("yyyy MM dd").format(new java.util.Date());
        assertTrue(sent("date " + today));
        scrollingAgain();
        // With the sonde's clock lost its date reply cannot be read, so the menu ends in the
        // setupdt_no_date toast and a return to scrolling.
        sonde.clock_lost = true;
        menu(R.id.setupdt_menu);
        assertTrue(Phone.until(() -> m.getString(R.string.setupdt_no_date).equals(ShadowToast.getTextOfLatestToast())));
        scrollingAgain();
    }

    @Test
    public void calibrationLogOpensReviewOrSaysThereIsNone() {
        connected();
        forget();
        menu(R.id.callog_menu);
        // The calibration log is fetched as CAL.LOG, handed to Review as a three-line callog extra
        // and saved locally as CALLOG.csv.
        assertTrue(sent("gf CAL.LOG"));
        Intent review = started(Review.class);
        assertEquals(3, review.getStringArrayListExtra("callog").size());
        assertEquals(3, Review.loadFile(new File(Review.getLogsDir(m), "CALLOG.csv")).size());
        scrollingAgain();
        // With CAL.LOG gone, the same item ends in a toast instead of opening Review.
        sonde.files.remove("CAL.LOG");
        menu(R.id.callog_menu);
        assertTrue(Phone.until(() -> "No calibration log present".equals(ShadowToast.getTextOfLatestToast())));
        scrollingAgain();
    }

    @Test
    public void deviceVersion() {
        connected();
        menu(R.id.manta_version_menu);
        // The version alert puts firmware, serial and MAC on three lines.
        assertEquals("Firmware ver: v6.96\nSerial no: SN0042\nMac addr: 00:11:22:33:44:55", shadowOf(alert()).getMessage().toString());
    }

    @Test
    public void sensorsSetupReordersAndHidesParameters() {
        connected();
        forget();
        menu(R.id.manta_sp_menu);
        assertTrue(sent("P"));
        Intent i = started(SensorsFrontend.class);
        // Robolectric only records the start, so SensorsFrontend is built from that intent by
        // hand.
        SensorsFrontend sf = Robolectric.buildActivity(SensorsFrontend.class, i).setup().get();
        ListView list = sf.findViewById(R.id.sp);
        // Six parameter rows, each showing name with unit, sensor serial and port.
        assertEquals(6, list.getAdapter().getCount());
        android.view.View first = list.getAdapter().getView(0, null, list);
        assertEquals("Temp (deg/C)", ((TextView) first.findViewById(R.id.param)).getText().toString());
        assertEquals("S1001", ((TextView) first.findViewById(R.id.sn)).getText().toString());
        assertEquals("1", ((TextView) first.findViewById(R.id.port)).getText().toString());
        // pH up above Temp, Turb hidden.
        list.performItemClick(null, 1, 1);
        // Row 1 is selected by an item click before Up, and row 5's visibility box is then
        // cleared.
        sf.findViewById(R.id.btn_up).performClick();
        ((CheckBox) list.getAdapter().getView(5, null, list).findViewById(R.id.vis)).setChecked(false);
        sf.findViewById(R.id.btn_save).performClick();
        assertTrue(sf.isFinishing());
        // The result is handed back to MainIntf by hand; it rewrites the list as delete all, one
        // add per visible parameter in the new order, then wconfig, and rereads headers with hdr.
        shadowOf(m).receiveResult(i, Activity.RESULT_OK, shadowOf(sf).getResultIntent());
        assertTrue(sent("wconfig"));
        assertEquals(Arrays.asList("p -del -all", "p -add pH_units", "p -add Temp_deg_C", "p -add SpCond_uS/cm", "p -add HDO_mg/l", "p -add ORP_mV", "wconfig"),
                received("p -del -all", "wconfig"));
        assertTrue(sent("hdr"));
        scrollingAgain();
        // headers_left from index 2 follows the new order without Turb, and the main list has 7
        // rows.
        assertEquals(Arrays.asList("pH", "Temp", "SpCond", "HDO", "ORP"), Arrays.asList(m.headers_left).subList(2, 7));
        assertEquals(7, rowCount());
    }

    @Test
    public void sensorsSetupCancelRestartsScrolling() {
        // An unplugged sensor's short row in the sensor listing is passed over.
        sonde.unplugged.add("ORP");
        connected();
        menu(R.id.manta_sp_menu);
        assertTrue(sent("P"));
        // While SensorsFrontend is open the app waits in EXPECT_SP_IDLE; a cancelled result must
        // still bring scrolling back.
        assertTrue(Phone.until(() -> m.comm_state == MainIntf.EXPECT_SP_IDLE));
        forget();
        shadowOf(m).receiveResult(started(SensorsFrontend.class), Activity.RESULT_CANCELED, null);
        scrollingAgain();
    }
}
