/*
 * Two Robolectric checks that need no sonde: MainIntf opened with Bluetooth off and storage
 * unavailable must show the Bluetooth-off pane, whose settings button starts the system Bluetooth
 * settings, and StabFrontend must keep its ORP units and percent buttons exclusive. Each test
 * builds its own activity and asserts directly on its views.
 */
package com.zensavia.micropurge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {
    @Test
    public void mainScreenOpensOnAPane() {
        // A storage volume that is not available is a null entry among the external files folders.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState("unknown");
        // setup() takes the activity through create, start and resume, so the pane chosen at
        // startup is already on screen when the assertions run.
        MainIntf m = Robolectric.buildActivity(MainIntf.class).setup().get();
        // Bluetooth is off in a fresh Robolectric, so the "Bluetooth is off" pane is the one shown.
        assertEquals(View.VISIBLE, m.findViewById(R.id.bt_is_off).getVisibility());
        assertEquals(View.GONE, m.findViewById(R.id.scanning).getVisibility());
        m.findViewById(R.id.bt_settings).performClick();
        android.content.Intent i;
        // Started activities are popped until the Bluetooth settings action appears; if it was
        // never started, getNextStartedActivity returns null, i.getAction() throws and the test
        // fails.
        do
            i = org.robolectric.Shadows.shadowOf(m).getNextStartedActivity();
        while (!android.provider.Settings.ACTION_BLUETOOTH_SETTINGS.equals(i.getAction()));
    }

    @Test
    public void stabUnitsAndPercentStayExclusive() {
        android.content.Intent i = new android.content.Intent();
        i.putExtra("headers_left", new String[] {"Date", "Time", "pH", "ORP"});
        i.putExtra("headers_right", new String[] {"", "", "units", "mV"});
        StabFrontend s = Robolectric.buildActivity(StabFrontend.class, i).setup().get();
        RadioButton units = s.findViewById(R.id.stab_orp_units_cb);
        RadioButton perc = s.findViewById(R.id.stab_orp_percent_cb);
        // Checking either button must uncheck the other, so both directions are tried in turn.
        perc.setChecked(true);
        assertTrue(perc.isChecked());
        assertFalse(units.isChecked());
        units.setChecked(true);
        assertFalse(perc.isChecked());
    }
}
