// Stand-in for the AMap (Gaode) location SDK (com.amap.api.location), which no registry here serves.
// Replaces com.amap.api.location.AMapLocationListener: gets each fix (or error) of AMapLocationClient.
package com.amap.api.location;

public interface AMapLocationListener {
	void onLocationChanged(AMapLocation location);
}
