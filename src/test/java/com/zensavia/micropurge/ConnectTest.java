/*
 * Connection tests for MainIntf built on AppTestBase: each turns Bluetooth on, arranges through
 * Phone which devices the phone knows, then drives discovery, taps and dialogs and checks panes,
 * list rows, status text and the commands the sonde received. A link counts as made once the sonde
 * has received "read" and rows reach the screen. The scan filter and the last typed MAC are
 * checked as they carry over into later scans within the same test.
 */
package com.zensavia.micropurge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 4: start, scan, connect to a listed device, connect by MAC. */
public class ConnectTest extends AppTestBase {
    @Test
    public void startWithBluetoothOnScans() {
        BluetoothAdapter a = Phone.phoneOn();
        start();
        assertTrue(visible(R.id.scanning));
        assertFalse(visible(R.id.bt_is_off));
        assertTrue(a.isDiscovering());
        assertEquals("Scanning...", text(R.id.status));
        // Cancel on the scan pane stops discovery on the adapter itself, not just the spinner.
        click(R.id.cancel_scan);
        assertFalse(a.isDiscovering());
    }

    @Test
    public void scanListsNamedDevicesWithBondStateThroughTheFilter() {
        Phone.phoneOn();
        BluetoothDevice d = Phone.pair(sonde);
        BluetoothDevice unpaired = Phone.device("MP25-0043", "00:11:22:33:44:66", false);
        BluetoothDevice headset = Phone.device("Headset", "00:11:22:33:44:88", true);
        BluetoothDevice nameless = Phone.device(null, "00:11:22:33:44:77", true);
        start();
        assertEquals("No filter", text(R.id.disp_scan_filter));
        // The filter dialog of the scan pane saves the filter and scans again.
        click(R.id.change_scan_filter);
        ((EditText) shadowOf(alert()).getView()).setText(" mp25 ");
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Filter: mp25", text(R.id.disp_scan_filter));
        // The saved filter is trimmed and matched without regard to case: the headset and the
        // nameless device drop out, leaving two rows, each with its bond state on a second line.
        Phone.discover(d, unpaired, headset, nameless);
        assertTrue(visible(R.id.results));
        ListView list = m.findViewById(R.id.results);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("MP25-0042\n[Paired]", list.getAdapter().getItem(0));
        assertEquals("MP25-0043\n[Open settings to pair]", list.getAdapter().getItem(1));
        // Nothing found: the no-devices pane.
        click(R.id.scan_btn);
        // A discovery that finds nothing switches to the no-devices pane and hides the results
        // list.
        Phone.discover();
        assertTrue(visible(R.id.results_no_mantas));
        assertFalse(visible(R.id.results));
    }

    @Test
    public void tappingAPairedDeviceConnectsAndShowsRows() {
        Phone.phoneOn();
        // The sonde is paired but out of range: the link fails and the app scans again.
        BluetoothDevice d = Phone.device(sonde.name, sonde.address, true);
        BluetoothDevice other = Phone.device("MP25-0043", "00:11:22:33:44:66", true);
        start();
        Phone.discover(d, other);
        ListView list = m.findViewById(R.id.results);
        list.performItemClick(null, 0, 0);
        assertTrue(Phone.until(() -> visible(R.id.scanning)));
        // Pairing the sonde now lets the same list position connect on the second tap.
        Phone.pair(sonde);
        Phone.discover(d, other);
        list.performItemClick(null, 0, 0);
        assertTrue(sent("read"));
        // The init progress dialog is picked from every dialog shown so far and is expected to be
        // closed once the sonde has answered "read".
        ProgressDialog init = (ProgressDialog) org.robolectric.shadows.ShadowDialog.getShownDialogs().stream()
                .filter(x -> x instanceof ProgressDialog).findFirst().get();
        assertFalse(init.isShowing());
        rows(3);
        assertTrue(visible(R.id.center_container));
        // Item 3 is the pH row; its map carries the header in hdr1, the unit in hdr2 and a
        // non-empty second value in data2.
        java.util.Map<?, ?> ph = (java.util.Map<?, ?>) ((ListView) m.findViewById(R.id.center_list)).getAdapter().getItem(3);
        assertEquals("pH", ph.get("hdr1"));
        assertEquals("units", ph.get("hdr2"));
        assertFalse(((String) ph.get("data2")).isEmpty());
        assertTrue(text(R.id.status).startsWith("Backup Log OFF  to LOG01.CSV (5 min)"));
        assertTrue(text(R.id.status).contains("PurgeScan Log: SN0042"));
        // Firmware v6.96 splits into major 6 and minor 96, joined back here as "6.96".
        assertEquals("6.96", m.picked_device_ver_major + "." + m.picked_device_ver_minor);
    }

    /** A version with no minor number and a backup log not yet set up still connect. */
    @Test
    public void initRepliesWithoutMinorVersionOrLogInterval() {
        sonde.version = "v7";
        sonde.log_file = null;
        connected();
        rows(1);
        // For "v7" the major is expected to stay 0, and a sonde with no log file shows an empty
        // name and an interval of -1 in the status.
        assertEquals(0, m.picked_device_ver_major);
        assertTrue(text(R.id.status).startsWith("Backup Log OFF  to  (-1 min)"));
    }

    @Test
    public void connectByMacChecksTheAddressAndRemembersIt() {
        Phone.phoneOn();
        Phone.pair(sonde);
        start();
        Phone.discover();
        click(R.id.by_mac);
        AlertDialog dlg = alert();
        EditText input = (EditText) shadowOf(dlg).getView();
        // Five octets are refused with a toast, and no device is picked.
        input.setText("00:11:22:33:44");
        press(dlg, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Invalid MAC", ShadowToast.getTextOfLatestToast());
        assertNull(m.picked_device);

        click(R.id.by_mac);
        dlg = alert();
        input = (EditText) shadowOf(dlg).getView();
        // The full address of the paired sonde connects straight away, though the scan found
        // nothing.
        input.setText("00:11:22:33:44:55");
        press(dlg, DialogInterface.BUTTON_POSITIVE);
        assertTrue(sent("read"));
        rows(1);

        // After a new scan the MAC dialog opens prefilled with the address that connected last.
        click(R.id.scan_btn);
        click(R.id.by_mac);
        assertEquals("00:11:22:33:44:55", ((EditText) shadowOf(alert()).getView()).getText().toString());
    }
}
