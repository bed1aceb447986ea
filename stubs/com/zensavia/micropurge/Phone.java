/*
 * Stand-in for the phone that hosts the app: Robolectric is the Android system, and this class does
 * what the phone and its user do around the app (Bluetooth on, permissions granted, a sonde paired,
 * discovery broadcasts), nothing that the app's own code does. main() is the README's start
 * command: the app finds the stand-in sonde, connects by itself and shows live rows.
 */
package com.zensavia.micropurge;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    /**
     * The phone on: its clock at the real time, storage mounted, Bluetooth switched on, and the
     * permissions a user grants at first start.
     */
    public static BluetoothAdapter phoneOn() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /** A device in range with this name; paired when bonded is true. */
    public static BluetoothDevice device(String name, String address, boolean bonded) {
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(d).setName(name);
        shadowOf(d).setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        return d;
    }

    /** Puts the sonde in range and pairs it. */
    public static BluetoothDevice pair(SimulatedSonde sonde) {
        ShadowSondeDevice.place(sonde);
        return device(sonde.name, sonde.address, true);
    }

    /** The radio's discovery: one ACTION_FOUND per device, then ACTION_DISCOVERY_FINISHED. */
    public static void discover(BluetoothDevice... found) {
        Context c = RuntimeEnvironment.getApplication();
        for (BluetoothDevice d : found)
            c.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        c.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds or ten seconds pass. */
    public static boolean until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Runs the main looper for this long. */
    public static void idleFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        until(() -> System.currentTimeMillis() > end);
    }

    /** The data rows as shown: label, newest value, two older values, unit. */
    public static String rows(MainIntf m) {
        ListAdapter a = ((ListView) m.findViewById(R.id.center_list)).getAdapter();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < a.getCount(); i++) {
            @SuppressWarnings("unchecked")
            HashMap<String, String> r = (HashMap<String, String>) a.getItem(i);
            b.append(String.format("%-8s %10s %10s %10s  %s%n", r.get("hdr1"), r.get("data"), r.get("data1"), r.get("data2"), r.get("hdr2")));
        }
        return b.toString();
    }

    public static void screenshot(MainIntf m, String path) throws Exception {
        View v = m.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void start() throws Exception {
        phoneOn();
        SimulatedSonde sonde = new SimulatedSonde("MP25-0042", "00:11:22:33:44:55");
        sonde.speed = 60;
        BluetoothDevice d = pair(sonde);
        ActivityController<MainIntf> c = Robolectric.buildActivity(MainIntf.class).setup();
        MainIntf m = c.get();
        discover(d);
        until(() -> ((ListView) m.findViewById(R.id.center_list)).getAdapter().getCount() > 0
                && ((TextView) m.findViewById(R.id.status)).getText().toString().contains("Backup Log"));
        until(() -> false == ((String) ((HashMap<?, ?>) ((ListView) m.findViewById(R.id.center_list)).getAdapter().getItem(0)).get("data2")).isEmpty());
        System.out.println("Status: " + ((TextView) m.findViewById(R.id.status)).getText());
        System.out.print(rows(m));
        screenshot(m, "target/main-screen.png");
        System.out.println("Screenshot: target/main-screen.png");
        c.pause().stop().destroy();
        sonde.powerOff();
    }

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result r = JUnitCore.runClasses(Phone.class);
        r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
