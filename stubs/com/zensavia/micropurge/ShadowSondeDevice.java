/*
 * Stand-in for the phone's Bluetooth radio: the remote device that the app opens a serial socket to.
 * Robolectric does not shadow createInsecureRfcommSocketToServiceRecord, so this shadow makes a
 * fresh socket for each connection and hands it to the SimulatedSonde in range at that address.
 */
package com.zensavia.micropurge;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowSondeDevice extends ShadowBluetoothDevice {
    private static final Map<String, SimulatedSonde> in_range = new HashMap<>();

    @RealObject
    private BluetoothDevice device;

    /** Puts a sonde in radio range. */
    public static synchronized void place(SimulatedSonde sonde) {
        in_range.put(sonde.address, sonde);
    }

    @Resetter
    public static synchronized void clear() {
        in_range.clear();
        ShadowBluetoothDevice.reset();
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        SimulatedSonde sonde;
        synchronized (ShadowSondeDevice.class) {
            sonde = in_range.get(device.getAddress());
        }
        if (sonde == null)
            throw new IOException("no device at " + device.getAddress());
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        sonde.attach(socket);
        return socket;
    }
}
