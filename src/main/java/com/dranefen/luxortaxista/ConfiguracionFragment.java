/*
 * Shows device details and live status, and offers buttons that open the system settings. The
 * carrier and phone id come from GlobalVars; the device name and Android version come from Build.
 * verificarEstadoGPSInternet runs actualizarEstadoGPSInternet at once and then every 2000 ms,
 * through a Handler that re-posts the same Runnable. Only onDetach stops that loop, by removing
 * the Runnable. The status views are static fields assigned in referenciarObjetos, and
 * onCreateView calls that method before starting the loop so the first update finds them set.
 */
package com.dranefen.luxortaxista;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import utils.GlobalVars;

public class ConfiguracionFragment extends Fragment {
	private String memoriaUsada = "";
	/**
	 * Delay in milliseconds between status refreshes, passed to postDelayed.
	 */
	private static final int runActualizar = 2000;
	/**
	 * These views are static, so every instance shares them; the null checks in the update skip
	 * any view that is not assigned.
	 */
	private static TextView estadoGPS,estadoInternet,usoMemoria;
	private Handler handler;
    private Runnable runnableActualizar;
    private Intent intent;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(null);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_configuracion, container, false);
		
		referenciarObjetos(view,getActivity());
		verificarEstadoGPSInternet();
		
		return view;
	}
	
	private void referenciarObjetos(View view, Context context){
		TextView operador = (TextView) view.findViewById(R.id.operadorCF);
		operador.setText(GlobalVars.getSigleObject(context).redCelular);
		
		TextView modeloTelefono = (TextView) view.findViewById(R.id.modeloCF);
		modeloTelefono.setText(getDeviceName());
		
		TextView versionAndroid = (TextView) view.findViewById(R.id.versionCF);
		versionAndroid.setText(Build.VERSION.RELEASE);
		
		TextView idTelefono = (TextView) view.findViewById(R.id.idTelefonoCF);
		idTelefono.setText(GlobalVars.getSigleObject(context).idTelefono);
		
		estadoGPS = (TextView) view.findViewById(R.id.estadoGPSCF);
		estadoInternet = (TextView) view.findViewById(R.id.estadoInternetCF);
		
		usoMemoria = (TextView) view.findViewById(R.id.memoriaCF);
		
		Button configurarGPS = (Button) view.findViewById(R.id.configurarGPSButton);
		configurarGPS.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				getActivity().startActivity(intent);
				
			}
		});
		
		Button configurarInternet = (Button) view.findViewById(R.id.configurarInternetButton);
		configurarInternet.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				intent = new Intent(Settings.ACTION_SETTINGS);
				getActivity().startActivity(intent);
				
			}
		});
	}
	
	/**
	 * Reads the GPS and internet flags kept in GlobalVars and shows green "Activo" text or red
	 * text for each, then the current memory use.
	 */
	private void actualizarEstadoGPSInternet(){
		if(estadoGPS != null){
			if(GlobalVars.getSigleObject(getActivity()).estadoGPS){
				estadoGPS.setText("Activo");
				estadoGPS.setTextColor(getResources().getColor(R.color.verde));
			}else{
				estadoGPS.setText("Desactivado");
				estadoGPS.setTextColor(getResources().getColor(R.color.rojo));
			}
		}
		
		if(estadoInternet != null){
			if(GlobalVars.getSigleObject(getActivity()).estadoInternet){
				estadoInternet.setText("Activo");
				estadoInternet.setTextColor(getResources().getColor(R.color.verde));
			}else{
				estadoInternet.setText("Sin Conexión");
				estadoInternet.setTextColor(getResources().getColor(R.color.rojo));
			}
		}
		
		if(usoMemoria != null){
			usoMemoria.setText(getUsedMemorySize());	
		}
	}
	
	private void verificarEstadoGPSInternet() {
		// The Handler is created during onCreateView on the main thread, so the Runnable runs on
		// the UI thread and may change views.
		handler = new Handler();
	    runnableActualizar = new Runnable() {
	        @Override
	        public void run() {
	        	
	        	Log.i("Handler", "Actualiza");
	        	
	        	actualizarEstadoGPSInternet();
	        	
	            // Re-posting from inside run() is what keeps the refresh repeating.
	            handler.postDelayed(runnableActualizar, runActualizar);
	        }
	    };
	    runnableActualizar.run();
	}
	
	private String getUsedMemorySize() {

		try {
			Runtime info = Runtime.getRuntime();
			long usedByte = (info.totalMemory() - info.freeMemory());
			// Divides by 1048576 (2^20), so the value is in megabytes. For example,
			// 5,767,168 bytes gives "5Mb", with the fraction truncated.
			long usedMB = usedByte / 1048576L;
			memoriaUsada = String.valueOf(usedMB) + "Mb";
			Log.i("Memory", "Usada:"+memoriaUsada);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If reading memory fails, the last value is returned, which is "" before the first
		// success.
		return memoriaUsada;
	}
	
    private String getDeviceName() {
	  String manufacturer = Build.MANUFACTURER;
	  String model = Build.MODEL;
	  // For example, manufacturer "acme" with model "X1" gives "Acme X1", and model "acme X1" also
	  // gives "Acme X1", so the manufacturer is not repeated.
	  if (model.startsWith(manufacturer)) {
	    return capitalize(model);
	  } else {
	    return capitalize(manufacturer) + " " + model;
	  }
	}
	
	private String capitalize(String s) {
	// null or empty input gives ""; only the first character is uppercased and the rest stays as
	// it is.
	if (s == null || s.length() == 0) {
	    return "";
	  }
	  char first = s.charAt(0);
	  if (Character.isUpperCase(first)) {
	    return s;
	  } else {
	    return Character.toUpperCase(first) + s.substring(1);
	  }
	} 
	@Override
    public void onDetach() {
		super.onDetach();
    	// Without this, the Runnable would keep re-posting after detach, and getResources() fails
    	// once the fragment is no longer attached.
    	if(handler != null && runnableActualizar!=null){
    		handler.removeCallbacks(runnableActualizar);
    	}
    	System.gc();
    }

}
