/*
 * Builds a centred TextView with the latitude and longitude currently held in GlobalVars. The text
 * is set once, when the view is created, so a newer position appears only after the view is
 * rebuilt.
 */
package com.dranefen.luxortaxista;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import utils.GlobalVars;

/**
 * Shows the last position that LocationService stored.
 */
public class MapaFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		TextView posicion = new TextView(getActivity());
		posicion.setGravity(Gravity.CENTER);
		posicion.setText("Latitud: " + GlobalVars.getSigleObject(getActivity()).latitud
				+ "\nLongitud: " + GlobalVars.getSigleObject(getActivity()).longitud);
		return posicion;
	}
}
