/*
 * Fills the driver profile screen from GlobalVars: name, phone, e-mail, city and status come from
 * conductor, and plate and side number come from taxiSeleccionado. Both objects must be set before
 * the view is created. The status, plate and side-number values must also be non-null, or a
 * NullPointerException is thrown.
 */
package com.dranefen.luxortaxista;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import utils.GlobalVars;

public class PerfilFragment extends Fragment{

	public PerfilFragment(){}
	public void onCreate(Bundle savedInstanceState) {
		// Saved state is dropped by passing null to the superclass.
		super.onCreate(null);
	}
	
	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View vista= inflater.inflate(R.layout.fragment_perfil, container, false);
		referenciarObjetos(vista,getActivity());
		
		return vista;
	}
	
	/**
	 * context supplies only the colors; the text values are read through getActivity().
	 */
	private void referenciarObjetos(View vista,Context context) {
		
		TextView nombrePU=(TextView) vista.findViewById(R.id.nombrePU);
		nombrePU.setText(GlobalVars.getSigleObject(getActivity()).conductor.nombreCompleto);
		
		TextView telefonoPU=(TextView) vista.findViewById(R.id.telefonoPU);
		telefonoPU.setText(GlobalVars.getSigleObject(getActivity()).conductor.numTelefono);
		
		TextView correooPU=(TextView) vista.findViewById(R.id.correoPU);
		correooPU.setText(GlobalVars.getSigleObject(getActivity()).conductor.correo);
		
		TextView estadoPU=(TextView) vista.findViewById(R.id.estadoPU);
		// Status codes map as follows: "0" is Inactivo in red, "1" is Activo in green and "2" is
		// Suspendido in yellow. Any other string, such as "3", falls through to Activo in black.
		if(GlobalVars.getSigleObject(getActivity()).conductor.activo.equals("0")){
			estadoPU.setText("Inactivo");
			estadoPU.setTextColor(context.getResources().getColor(R.color.rojo));
		}else if(GlobalVars.getSigleObject(getActivity()).conductor.activo.equals("1")){
			estadoPU.setText("Activo");
			estadoPU.setTextColor(context.getResources().getColor(R.color.verde));
		}else if(GlobalVars.getSigleObject(getActivity()).conductor.activo.equals("2")){
			estadoPU.setText("Suspendido");
			estadoPU.setTextColor(context.getResources().getColor(R.color.amarillo));
		}else{
			estadoPU.setText("Activo");
			estadoPU.setTextColor(context.getResources().getColor(R.color.negro));
		}
		
		TextView ciudadPU=(TextView) vista.findViewById(R.id.ciudadPU);
		ciudadPU.setText(GlobalVars.getSigleObject(getActivity()).conductor.ciudadGrupo);
		
		TextView placaPU=(TextView) vista.findViewById(R.id.placaPU);
		placaPU.setText(GlobalVars.getSigleObject(getActivity()).taxiSeleccionado.placa.toUpperCase());
		
		TextView lateralPU=(TextView) vista.findViewById(R.id.lateralPU);
		lateralPU.setText(GlobalVars.getSigleObject(getActivity()).taxiSeleccionado.lateral.toUpperCase());
	}
	@Override
	public void onDetach() {
		super.onDetach();
		// Only requests a collection; the runtime may ignore it.
		System.gc();
	}
}
