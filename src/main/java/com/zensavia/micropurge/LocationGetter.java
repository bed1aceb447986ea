/*
 * Obtains a single location fix: getLocation registers listeners on whichever of the GPS and
 * network providers is enabled and starts a 20-second timer. The first update from either listener
 * cancels the timer, removes both listeners and goes to the caller's OnGotLocationListener. If no
 * update arrives, GetLastLocation removes the listeners and reports the newer last-known fix, or
 * null. cancelRequests stops both paths.
 */
package com.zensavia.micropurge;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class LocationGetter {

	public final static String TAG = "MantaLocationGetter";

	/**
	 * Shared by both listeners, getLocation and cancelRequests. A new Timer is made on each
	 * getLocation call because a cancelled Timer cannot schedule again.
	 */
	Timer timer = null;
	LocationManager lm = null;
	OnGotLocationListener listener = null;

	/**
	 * Provider states from the last getLocation call; GetLastLocation uses them to choose which
	 * providers to query.
	 */
	boolean gps_enabled = false;
	boolean network_enabled = false;

	public interface OnGotLocationListener {
		public void onGotLocation(Location location);
	}

	/**
	 * On a fix, each listener also removes the other one, so later fixes from either provider are
	 * not reported.
	 */
	LocationListener locationListenerGps = new LocationListener() {
		public void onLocationChanged(Location location) {
			timer.cancel();
			listener.onGotLocation(location);
			lm.removeUpdates(this);
			lm.removeUpdates(locationListenerNetwork);
		}
		public void onProviderDisabled(String provider) {}
		public void onProviderEnabled(String provider) {}
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};

	LocationListener locationListenerNetwork = new LocationListener() {
		public void onLocationChanged(Location location) {
			timer.cancel();
			listener.onGotLocation(location);
			lm.removeUpdates(this);
			lm.removeUpdates(locationListenerGps);
		}
		public void onProviderDisabled(String provider) {}
		public void onProviderEnabled(String provider) {}
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};

	public boolean getLocation(Context context, OnGotLocationListener l) {

		listener = l;
		if (lm == null) {
			lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		}

		// If the query throws, the flag keeps its previous value, which is false on the first
		// call.
		try {
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
			Log.d(TAG, "Exception getting state of GPS location provider", ex);
		}

		try {
			network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
			Log.d(TAG, "Exception getting state of network location provider", ex);
		}

		if (!gps_enabled && !network_enabled) {
			// When neither provider is enabled, this returns false with no listener registered and
			// no callback made.
			return false;
		}

		if (gps_enabled) {
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
		}
		if (network_enabled) {
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
		}
		// An earlier request's timeout is dropped, so it fires no second, stale callback.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timer.schedule(new GetLastLocation(), 20000);

		return true;
	}

	public void cancelRequests() {
		if (lm != null) {
			lm.removeUpdates(locationListenerGps);
			lm.removeUpdates(locationListenerNetwork);
		}
		if (timer != null) {
			timer.cancel();
		}
	}

	class GetLastLocation extends TimerTask {
		@Override
		public void run() {
			 // Runs on the Timer's background thread, so onGotLocation from this path is not
			 // called on the thread that called getLocation.
			 lm.removeUpdates(locationListenerGps);
			 lm.removeUpdates(locationListenerNetwork);

			 Location net_loc = null;
			 Location gps_loc = null;

			 if (gps_enabled) {
				 gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			 }
			 if (network_enabled) {
				 net_loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			 }

			 //if there are both values use the latest one
			 if(gps_loc!=null && net_loc!=null){
				 // getTime is the fix time in milliseconds, so the larger value is the newer fix.
				 if (gps_loc.getTime() > net_loc.getTime()) {
					 listener.onGotLocation(gps_loc);
				 } else {
					 listener.onGotLocation(net_loc);
				 }
				 return;
			 }

			 if(gps_loc!=null) {
				 listener.onGotLocation(gps_loc);
				 return;
			 }
			 if (net_loc != null) {
				 listener.onGotLocation(net_loc);
				 return;
			 }
			 // null tells the caller that no enabled provider had a fix available.
			 listener.onGotLocation(null);			
		}
	}
}
