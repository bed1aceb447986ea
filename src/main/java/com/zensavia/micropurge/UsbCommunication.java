package com.zensavia.micropurge;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;

/**
 * Loop run on its own thread. Every state change is posted to the handler as
 * MESSAGE_STATE_CHANGE with the new state in arg1.
 */
public class UsbCommunication implements Runnable {
    private static final String TAG = "MantaUsbComm";

    // Read by the run loop without the lock, so close() on another thread is seen.
    private volatile int state;
    
    private Handler handler;

    private Context ctx;
    private UsbDevice dev;
    private UsbManager usbmgr;
 
    // Constants that indicate the current connection state
    public static final int STATE_IDLE=0;
    public static final int STATE_CONNECTING=1;
    public static final int STATE_CONNECTED=2;
    public static final int STATE_CLOSED=3;
    public static final int STATE_ERROR=4;

    public UsbCommunication(Context context,Handler handler,UsbDevice dev) {
    	this.handler=handler;
        ctx=context;
        this.dev=dev;
        usbmgr=(UsbManager)ctx.getSystemService(Context.USB_SERVICE);

        state=STATE_IDLE;
    }

    private synchronized void setState(int s) {
        Log.d(TAG,"setState() " + state + " -> " + s);
        state=s;
        
        handler.obtainMessage(MainIntf.MESSAGE_STATE_CHANGE,state,-1).sendToTarget();
    }

    public synchronized int getState() { return state; }

    /**
     * Moves to CONNECTING and then CONNECTED, or to ERROR and returns false on an exception.
     */
    private boolean connect() {
       setState(STATE_CONNECTING);

       try {
            Log.d(TAG,"Running on any other device, using createInsecure method of creating socket");
            Log.i(TAG, "CONNECTING SOCKET");
        } catch (Exception e) {
            Log.e(TAG, "Failed to connect", e);
            setState(STATE_ERROR);
            return false;
        }

        setState(STATE_CONNECTED);
        return true;
    }

    @Override
	public void run() {
        // Only close() or a failed connect ends this loop.
        while(state!=STATE_CLOSED && state!=STATE_ERROR) {
        	switch(state) {
        	case STATE_IDLE:
        		connect();
        		break;
        	}

        	switch(state) {
        	case STATE_CONNECTED:
        	case STATE_CLOSED:
        		// still connected, or closed by close(): do nothing
        		break;
        	default:
        		connect();
        		break;
        	}
        }
        Log.i(TAG, "BT thread finished");
    }

    /**
     * Outside CONNECTED the buffer is dropped without notice. Otherwise it goes to the handler as
     * MESSAGE_WRITE with its length in arg1.
     */
    public void write(byte[] buffer) {
    	if(state!=STATE_CONNECTED) return;

        try {
            handler.obtainMessage(MainIntf.MESSAGE_WRITE,buffer.length,-1,buffer).sendToTarget();
        } catch(Exception e) {
            Log.e(TAG, "Exception during write", e);
        }
    }

	/**
	 * Pass the thread running run(). Calling this from that same thread would make join wait
	 * forever.
	 */
	public void close(Thread containing_thread) {
		// move to closed so the loop in run() ends
		setState(STATE_CLOSED);
    	
		try {
        	containing_thread.join();
        } catch(InterruptedException e) {
        	Log.e(TAG,"Exception during join",e);
        }

    	try {
        	setState(STATE_CLOSED);
		} catch (Exception e) {
			Log.e(TAG, "Exception during close", e);
		}
    }

}
