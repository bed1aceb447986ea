package com.zensavia.micropurge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Serial link worker; every state change and all data go to the handler as messages, so callers
 * watch those rather than the return values.
 */
public class BluetoothCommunication implements Runnable {
    private static final String TAG = "MantaComm";
    private static final UUID SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public String MantaDeviceAddr = "00:00:00:00:00:00";
    public int ConnectionMethod = MainIntf.METHOD_INSECURE;
    private Handler handler; // handler that gets info from Bluetooth service
    public static final int STATE_IDLE = 0;        // we're doing nothing
    public static final int STATE_CONNECTING = 1; // now initiating an outgoing connection
    public static final int STATE_CONNECTED = 2;  // now connected to a remote device
    public static final int STATE_CLOSED = 3;
    public static final int STATE_ERROR = 4;
    private final BluetoothAdapter adapter;
    // Read by the run loop without the lock, so close() on another thread is seen.
    private volatile int state;
    private BluetoothSocket sock = null;
    private BluetoothDevice device = null;
    private InputStream iStream = null;
    private OutputStream oStream = null;

    public BluetoothCommunication(Context context, Handler handler) {
        this.handler = handler;
        adapter = BluetoothAdapter.getDefaultAdapter();
        state = STATE_IDLE;
    }

    /**
     * Each transition is posted to the handler as MESSAGE_STATE_CHANGE, with the new state in arg1.
     */
    private synchronized void setState(int s) {
        // Once close() has set CLOSED, the worker's own changes, made while it was connecting,
        // no longer apply, so its loop ends.
        if (state == STATE_CLOSED && s != STATE_CLOSED)
            return;
        Log.d(TAG, "setState() " + state + " -> " + s);
        state = s;
        handler.obtainMessage(MainIntf.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return state;
    }

    /**
     * Every failure path has already set ERROR or CLOSED before returning false, and either state
     * ends the run loop. A socket made before a failure is closed by close().
     */
    private boolean connect() {
        Log.i(TAG, "connect() to addr: " + MantaDeviceAddr);

        // Checked first so a malformed address is reported as ERROR.
        if (!BluetoothAdapter.checkBluetoothAddress(MantaDeviceAddr)) {
            Log.e(TAG, "Incorrect MAC address format");
            setState(STATE_ERROR);
            return false;
        }

        try {
            device = adapter.getRemoteDevice(MantaDeviceAddr);
        } catch(IllegalArgumentException e) {
            Log.e(TAG, "Cannot get remote device", e);
            setState(STATE_ERROR);
            return false;
        }

        // Only an already bonded device is used; an unbonded one ends as CLOSED and no pairing is
        // attempted here.
        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            setState(STATE_CLOSED);
            return false;
        }

        setState(STATE_CONNECTING);

        try {
            // One product gets a socket on RFCOMM channel 1 through reflection; if that lookup or
            // call fails, the UUID-based insecure socket is used instead.
            if (Build.PRODUCT.equals("PantechP4100")) {
                Log.d(TAG, "Running on Pantech, using reflection method of creating socket");
                boolean reflection_ok = true;
                try {
                    Method m = device.getClass().getMethod("createRfcommSocket", new Class[] {int.class});
                    sock = (BluetoothSocket)m.invoke(device, 1);
                } catch (NoSuchMethodException e) {
                    reflection_ok = false;
                } catch (IllegalAccessException e) {
                    reflection_ok = false;
                } catch (InvocationTargetException e) {
                    reflection_ok = false;
                }

                if (!reflection_ok) {
                    Log.d(TAG, "connect with reflection method failed, falling back to standard method");
                    sock = device.createInsecureRfcommSocketToServiceRecord(SERIAL_UUID);
                }
            } else {
                Log.d(TAG, "Running on any other device, using createInsecure method of creating socket");
                sock = device.createInsecureRfcommSocketToServiceRecord(SERIAL_UUID);
            }
            Log.i(TAG, "CONNECTING SOCKET");
            sock.connect();
            oStream = sock.getOutputStream();
            iStream = sock.getInputStream();
        } catch(IOException e) {
            Log.e(TAG, "Failed to connect", e);
            setState(STATE_ERROR);
            return false;
        }

        setState(STATE_CONNECTED);

        return true;
    }

    public void run() {
        // A failed connect leaves CLOSED or ERROR, so the loop ends at its next check.
        while (state != STATE_CLOSED && state != STATE_ERROR) {
            if (state == STATE_IDLE) connect();

            else if (state != STATE_CONNECTED) connect();

            if (state == STATE_CONNECTED) {
                try {
                    // Reads only what available() reports; MESSAGE_READ carries the count read and
                    // the buffer.
                    int bytes = iStream.available();
                    if (bytes > 0) {
                        byte[] buffer = new byte[bytes];
                        int len = iStream.read(buffer);
                        handler.obtainMessage(MainIntf.MESSAGE_READ, len, -1, buffer).sendToTarget();
                    }
                } catch(IOException e) {
                    // Leaves state IDLE and ends the thread; nothing reconnects from here.
                    Log.e(TAG, "Connection Lost", e);
                    setState(STATE_IDLE);
                    break;
                }
            }
        }
        Log.i(TAG, "BT thread finished");
    }

    /**
     * Data is dropped without notice unless connected, and a failed write is only logged. Sent
     * bytes are echoed as MESSAGE_WRITE.
     */
    public void write(byte[] data) {
        if (state == STATE_CONNECTED) {
            try {
                oStream.write(data);
                handler.obtainMessage(MainIntf.MESSAGE_WRITE, data.length, -1, data).sendToTarget();
            } catch (IOException e) {
                Log.e(TAG, "Exception during write", e);
            }
        }
    }

    /**
     * CLOSED is set first so the run loop exits, and the join comes before closing so the streams
     * are not closed under the reader. Calling this from containing_thread itself would wait
     * forever.
     */
    public void close(Thread containing_thread) {
        setState(STATE_CLOSED);

        try {
            containing_thread.join();
        } catch (InterruptedException e) {
            Log.e(TAG, "Exception during join", e);
        }

        try {
            if (oStream != null) oStream.close();
            if (iStream != null) iStream.close();
            if (sock != null) sock.close();
            oStream = null;
            iStream = null;
            sock = null;
            setState(STATE_CLOSED);
        } catch(IOException e) {
            Log.e(TAG, "Exception during close", e);
        }
    }

}
