// Stand-in for the AMap (Gaode) location SDK (com.amap.api.location), which no registry here serves.
// Replaces com.amap.api.location.AMapLocation: one fix from android.location, or an error code with no position.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation {
	public static final int LOCATION_SUCCESS = 0;
	/** The app may not read the location (no permission). */
	public static final int ERROR_CODE_NO_PERMISSION = 12;
	/** No location provider (GPS, network) is switched on. */
	public static final int ERROR_CODE_NO_PROVIDER = 13;

	private final int errorCode;
	private final double latitude;
	private final double longitude;

	AMapLocation(Location location) {
		this.errorCode = LOCATION_SUCCESS;
		this.latitude = location.getLatitude();
		this.longitude = location.getLongitude();
	}

	AMapLocation(int errorCode) {
		this.errorCode = errorCode;
		this.latitude = 0;
		this.longitude = 0;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
