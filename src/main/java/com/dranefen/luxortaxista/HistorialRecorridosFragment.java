/*
 * Lists the driver's past trips from GlobalVars.listaRecorridos. The refresh button asks
 * ConexionServidor for the latest trips of the conductor's taxiConductorID. The delete button
 * empties the shared list and redraws it.
 */
package com.dranefen.luxortaxista;

import adapters.ListViewAdapterHistorialRecorrido;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import conexiones.ConexionServidor;

import utils.GlobalVars;

public class HistorialRecorridosFragment extends Fragment {
	/**
	 * Static, so actualizarListViewRecorridos works on the list view set by the most recent
	 * onCreateView.
	 */
	private static ListView listViewRecorridos;
	private ConexionServidor conexionServidor;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(null);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_historial_recorridos, container, false);
		
		referenciarObjetos(view);
		actualizarListViewRecorridos();
		
		return view;
	}
	
	private void referenciarObjetos(View view){
		conexionServidor = new ConexionServidor(getActivity());
		listViewRecorridos = (ListView) view.findViewById(R.id.listViewHistorial);
		ImageButton botonRefresh = (ImageButton) view.findViewById(R.id.descargarRecorridos);
		botonRefresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				conexionServidor.ultimosRecorridos(GlobalVars.getSigleObject(getActivity()).conductor.taxiConductorID);
			}
		});
		
		ImageButton botonElimnarRecorridos = (ImageButton) view.findViewById(R.id.eliminarRecorridos);
		botonElimnarRecorridos.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clears only the local shared list; no server call is made here.
				GlobalVars.getSigleObject(getActivity()).listaRecorridos.clear();
				actualizarListViewRecorridos();
			}
		});
	}
	
	public void actualizarListViewRecorridos(){
		if(listViewRecorridos != null){
			// Builds a new adapter over the shared list on every call, and does nothing until the
			// list view has been assigned.
			ListViewAdapterHistorialRecorrido LVAHR = new ListViewAdapterHistorialRecorrido(getActivity(),GlobalVars.getSigleObject(getActivity()).listaRecorridos);
			listViewRecorridos.setAdapter(LVAHR);
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		System.gc();
	}

}
