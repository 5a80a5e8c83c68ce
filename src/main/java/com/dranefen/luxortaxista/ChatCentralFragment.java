/*
 * Runs the chat with the central: a ListView shows GlobalVars.mensajesChat, and both the list view
 * and its adapter are stored in GlobalVars so other code can refresh them. Sending adds a local
 * entry marked PENDIENTE with a random temporary id, then passes the text and that id to ChatWS.
 * On creation and on resume, the fragment sets onFragmentChat, cancels notification 2 and moves
 * buffered tempMensajesNuevos into the shown list. onDetach clears onFragmentChat.
 */
package com.dranefen.luxortaxista;

import adapters.ListViewAdapterChat;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import conexiones.ChatWS;
import conexiones.Conexion;

import java.util.Random;

import objetos.MensajeChatObjeto;

import utils.GlobalVars;

public class ChatCentralFragment extends Fragment {

	public ChatCentralFragment() {
	}


	/**
	 * Returns a value from min to max inclusive. For example, (1, 1000) gives nextInt(1000), which
	 * is 0 to 999, plus 1, for a range of 1 to 1000.
	 */
	private static int randInt(int min, int max) {

	    // NOTE: Usually this should be a field rather than a method
	    // variable so that it is not re-seeded every call.
	    Random rand = new Random();
	    // nextInt is normally exclusive of the top value,
	    // so add 1 to make it inclusive
	    int randomNum = rand.nextInt((max - min) + 1) + min;

	    return randomNum;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_chat_central, container, false);
		
		GlobalVars.getSigleObject(getActivity()).onFragmentChat = true;
		eliminarNotificacion();
		referenciarObjetos(view, getActivity());
		
		cargarNuevosMensajesChat();
		
		return view;
	}
	
	private void referenciarObjetos(View view, Context context){
		ListView listViewChat = (ListView) view.findViewById(R.id.listViewChat);
		GlobalVars.getSigleObject(getActivity()).listViewChat = listViewChat;
		ListViewAdapterChat listViewAdapterChat = new ListViewAdapterChat(getActivity());
		GlobalVars.getSigleObject(getActivity()).listViewAdapterChat = listViewAdapterChat;
		listViewChat.setAdapter(listViewAdapterChat);
		
		
		//***Botton Enviar Mensaje**
		final ChatWS chatWS = new ChatWS(context);
		final EditText textMensaje = (EditText) view.findViewById(R.id.editTextChat);
		ImageButton enviarMensaje = (ImageButton) view.findViewById(R.id.sendMessage);
		enviarMensaje.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final String mensajeTxt = textMensaje.getText().toString();
				// With no connection, a toast is shown and the typed text stays in the box. Empty
				// text is ignored without any message.
				if (Conexion.isConnectingToInternet(getActivity())) {
					if(!mensajeTxt.equals("")){
						
						// The pending entry is added before the send call so it appears at once;
						// the box is cleared only after the call.
						String idTempMensaje =  insertarMensajePendiente(mensajeTxt);
						chatWS.enviarMensajeChat(mensajeTxt,idTempMensaje);
						
						textMensaje.setText("");
					}
				} else {
					Toast.makeText(getActivity(),getResources().getString(R.string.sinInternet), Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	private String insertarMensajePendiente(String mensaje){
		
		MensajeChatObjeto tempMensaje = new MensajeChatObjeto();
		// The random id, from 1 to 1000, is returned so the ChatWS request carries the same id as
		// the local entry.
		tempMensaje.id = String.valueOf(randInt(1, 1000));
		tempMensaje.mensaje = mensaje;
		tempMensaje.remitente = "TAXISTA";
		tempMensaje.fechaRegistro = "";
		tempMensaje.estado = "PENDIENTE";
		
		GlobalVars.getSigleObject(getActivity()).mensajesChat.add(tempMensaje);
		if (GlobalVars.getSigleObject(getActivity()).listViewAdapterChat != null) {
			GlobalVars.getSigleObject(getActivity()).listViewAdapterChat.notifyDataSetChanged();
		}
		return tempMensaje.id;
	}
	
	
	/**
	 * Buffered messages are appended in order, the adapter is refreshed, and then the buffer is
	 * emptied so the same messages are never added twice. onCreateView and onResume both call this
	 * method; on first display, the second call finds the buffer empty and adds nothing.
	 */
	public void cargarNuevosMensajesChat(){
		
		GlobalVars.getSigleObject(getActivity()).banderaMensajeChat = false;
		
		if(GlobalVars.getSigleObject(getActivity()).tempMensajesNuevos !=null){
			for (int i = 0; i < GlobalVars.getSigleObject(getActivity()).tempMensajesNuevos.size(); i++) {
				
				GlobalVars.getSigleObject(getActivity()).mensajesChat.add(GlobalVars.getSigleObject(getActivity()).tempMensajesNuevos.get(i));
			}
		}
		
		if(GlobalVars.getSigleObject(getActivity()).listViewAdapterChat != null){
			GlobalVars.getSigleObject(getActivity()).listViewAdapterChat.notifyDataSetChanged();
		}
		
		if(GlobalVars.getSigleObject(getActivity()).tempMensajesNuevos !=null){
			GlobalVars.getSigleObject(getActivity()).tempMensajesNuevos.clear();
		}
	}
	
	private void eliminarNotificacion() {
		NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels only the notification that was posted with id 2.
		notificationManager.cancel(2);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		GlobalVars.getSigleObject(getActivity()).onFragmentChat = true;
		eliminarNotificacion();
		
		cargarNuevosMensajesChat();
	}
	
	@Override
	public void onDetach() {
		
		GlobalVars.getSigleObject(getActivity()).onFragmentChat = false;
		
		super.onDetach();
	}
}
