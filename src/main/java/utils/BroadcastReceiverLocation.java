/*
 * Keeps LocationService running: each received broadcast checks whether the service is among the
 * running services and starts it when it is not.
 */
package utils;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dranefen.luxortaxista.LocationService;

public class BroadcastReceiverLocation extends BroadcastReceiver {

	public final static int REQUEST_CODE = 12345;

	public BroadcastReceiverLocation() {
		Log.w("ALARMA", "Ejecutada 0");
	}

	@Override
	public void onReceive(Context c, Intent intent) {
	       
		System.gc();
		
		Log.w("ALARMA", "Ejecutada 1");
		// The start is skipped whenever a running instance is found, so repeated broadcasts do
		// nothing while the service is alive.
		if (!isMyServiceRunning(c, LocationService.class)) {
			Log.w("ALARMA", "Ejecutada 2");
			// restart the location service if it is not running
			Intent i = new Intent(c, LocationService.class);
			i.putExtra("foo", "bar");
			c.startService(i);
			Log.w("RESTART_SERVICE", "Ejecutada");
		}
		Log.w("ALARMA", "Ejecutada 3");
	}
	/**
	 * Lists all running services, using Integer.MAX_VALUE as the limit, and matches on the fully
	 * qualified class name; returns true on the first match and false if none matches.
	 */
	private boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
}
