// Stand-in for the AMap (Gaode) location SDK (com.amap.api.location), which no registry here serves.
// Replaces com.amap.api.location.AMapLocationClient. It hands on to android.location.LocationManager:
// startLocation asks every enabled provider among GPS and network for updates on the main looper and
// passes each fix to the listener until stopLocation; with no provider enabled, or no permission, the
// listener gets one AMapLocation with an error code instead.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
	private static final long MIN_INTERVAL_MS = 2000;

	private final LocationManager manager;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile AMapLocationListener listener;

	private final LocationListener systemListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			deliver(new AMapLocation(location));
		}
	};

	public AMapLocationClient(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void setLocationListener(AMapLocationListener listener) {
		this.listener = listener;
	}

	public void startLocation() {
		// A new start replaces a running one.
		stopLocation();
		int started = 0;
		try {
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
				if (manager.isProviderEnabled(provider)) {
					manager.requestLocationUpdates(provider, MIN_INTERVAL_MS, 0, systemListener, Looper.getMainLooper());
					started++;
				}
			}
		} catch (SecurityException e) {
			stopLocation();
			post(new AMapLocation(AMapLocation.ERROR_CODE_NO_PERMISSION));
			return;
		}
		if (started == 0) {
			post(new AMapLocation(AMapLocation.ERROR_CODE_NO_PROVIDER));
		}
	}

	public void stopLocation() {
		manager.removeUpdates(systemListener);
	}

	private void post(final AMapLocation location) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				deliver(location);
			}
		});
	}

	private void deliver(AMapLocation location) {
		AMapLocationListener l = listener;
		if (l != null) {
			l.onLocationChanged(location);
		}
	}
}
