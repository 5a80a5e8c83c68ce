/*
 * Shows the central's push messages in a list. On view creation the held temporary messages become
 * the displayed list and are bound to an adapter. The clear button empties both GlobalVars lists
 * and refreshes the adapter.
 */
package com.dranefen.luxortaxista;

import adapters.ListViewAdapterMensajesPush;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import utils.GlobalVars;

public class MensajesGeneralesFragment extends Fragment{
	public void onCreate(Bundle savedInstanceState) {
		// Passes null instead of the saved state, so any state the framework saved for this
		// fragment is not restored.
		super.onCreate(null);
	}
	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View vista= inflater.inflate(R.layout.fragment_mensajes_central, container, false);
		referenciarObjetos(vista);
		
		return vista;
	}
	
	private void referenciarObjetos(View vista){
		ListViewAdapterMensajesPush listViewAdapterMensajesPush;
		ListView listaMensajesPush=(ListView) vista.findViewById(R.id.listViewMensajesPushCentral);
		
		// VOLCAR LOS TEMPORALES
		GlobalVars.getSigleObject(getActivity()).mensajesCentral=GlobalVars.getSigleObject(getActivity()).tempMensajesCentral;
		
		// Because of the copy above, the adapter and both GlobalVars fields refer to one list at
		// this point, so clearing it empties what the list view shows.
		listViewAdapterMensajesPush= new ListViewAdapterMensajesPush(getActivity(), GlobalVars.getSigleObject(getActivity()).mensajesCentral);
		listaMensajesPush.setAdapter(listViewAdapterMensajesPush);
		
		ImageButton botonEliminarMensaje=(ImageButton) vista.findViewById(R.id.limpiarMensajesMCF);
		
		botonEliminarMensaje.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				GlobalVars.getSigleObject(getActivity()).mensajesCentral.clear();
				GlobalVars.getSigleObject(getActivity()).tempMensajesCentral.clear();
				if(listViewAdapterMensajesPush!=null){
					listViewAdapterMensajesPush.notifyDataSetChanged();
				}
			}
		});
	}
	
}
