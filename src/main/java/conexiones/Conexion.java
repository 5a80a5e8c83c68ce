/*
 * Reports whether an active network exists and is connected. A missing ConnectivityManager or no
 * active network both give false, and ControlPosicionWS then sends nothing.
 */
package conexiones;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Conexion {

	/**
	 * True when the active network is connected.
	 */
	public static boolean isConnectingToInternet(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity == null) {
			return false;
		}
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
