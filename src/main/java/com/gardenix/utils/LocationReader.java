/*
 * Gets a location fix from the AMap location client, reached through Reflect calls, and reports it
 * to a callback. The client is built on the first request and reused; each request installs a new
 * proxy listener and starts locating. The proxy stops the client on the first update whose error
 * code is 0 and passes longitude, latitude and that code to the caller. Updates with any other
 * code are ignored and the client keeps running.
 */
package com.gardenix.utils;

import android.content.Context;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class LocationReader {
	public static final int ERROR_NOERROR 		= 0;
	public static final int ERROR_UNKNOW 		= 1;
	public static final int ERROR_TIMEOUT 		= 2;
	
	public Object mLocationClient = null;
	
	public interface OnLocationListener{
		public void onComplete(double longitude, double latitude, int errorcode);
	}

	private void requestLocation(final Context context, final OnLocationListener listener) {
		if (mLocationClient == null) {
			mLocationClient = Reflect.newInstance(context.getClassLoader(), AMapLocationClient.class.getName(), new Object[]{context}, Context.class);
		}
		InvocationHandler handler = new InvocationHandler() {
			
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) {
				// Every listener method passes through this handler; only onLocationChanged with
				// an argument is acted on, and each call returns null.
				if (method.getName().equals("onLocationChanged") && args.length > 0) {
					Object location = args[0];
					int errorcode = (Integer) Reflect.callMethod(location, "getErrorCode");
					if (errorcode == 0) {
						Reflect.callMethod(mLocationClient, "stopLocation");
						if (listener != null) {
							double lat = (Double) Reflect.callMethod(location, "getLatitude");
							double lon = (Double) Reflect.callMethod(location, "getLongitude");
							// The interface takes longitude first, so the values are passed in the
							// opposite order from how they were read.
							listener.onComplete(lon, lat, errorcode);
						}
					}
				}
				return null;
			}
		};
		Object locationListener = Reflect.createProxy(context.getClassLoader(), AMapLocationListener.class.getName(), handler);
		Reflect.callMethod(mLocationClient, "setLocationListener", locationListener);
		Reflect.callMethod(mLocationClient, "startLocation");
		
    }

	public void getLocation(Context context, OnLocationListener listener) {
		requestLocation(context, listener);
	}
	
	public void stopLocation() {
		Reflect.callMethod(mLocationClient, "stopLocation");
	}
	
}
