/*
 * Shows the accepted service's address, reference, client name and id, plus any bonus, and lets
 * the driver mark the service as started through ControlServicioWS. All of this data is read from
 * the GlobalVars object. When the shared flag banderaMostrarContador is set, onCreateView hides
 * the start button and shows a confirmation button instead. That button counts down once a second
 * on a Timer. When the count runs out, the button is disabled and the flag is cleared and
 * committed, so the next time the view is created it shows the start button.
 */
package com.dranefen.luxortaxista;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import conexiones.ControlServicioWS;

import java.util.Timer;
import java.util.TimerTask;

import utils.GlobalVars;

public class AceptadoFragment extends Fragment {
	View view;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(null);
	}
	@Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) 
	{
		
    }
	
	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 view = inflater.inflate(R.layout.fragment_aceptado, container, false);
		 Button btTiempo =(Button)view.findViewById(R.id.confirmacionServicio);
		 // All setup depends on the layout having the confirmation button; without it the inflated
		 // view is returned with nothing filled in.
		 if(btTiempo != null){
		   		referenciarObjetos(view);
		   		
		   		if(btTiempo != null){
					btTiempo.setVisibility(View.GONE);
				}
				
				// By default the countdown is hidden and the start button is visible; the flag
				// below swaps the two.
				Button finalizarButton = (Button)view.findViewById(R.id.irfinalizarButton);
				if(finalizarButton != null){
					finalizarButton.setVisibility(View.VISIBLE);
				}
				
				if(GlobalVars.getSigleObject(getActivity()).banderaMostrarContador){
					
					 if(btTiempo != null){
						 btTiempo.setVisibility(View.VISIBLE);						 
					 }
					
					if(finalizarButton != null){
						finalizarButton.setVisibility(View.GONE);
					}
					
					 // A one-element array lets the anonymous TimerTask change the count while the
					 // captured variable stays final. Trace: the ticks at 0 s through 14 s show 15
					 // down to 1. At 15 s the tick shows 0, the count drops to -1, and the text is
					 // at once replaced by the reassignment message.
					 final int[] counter = {15};
					 final Timer timer = new Timer();
					 timer.schedule(new TimerTask()
					 {
				         @Override
				         public void run()
				         {
				        	 // This runs on the Timer thread. After detach getActivity() is null
				        	 // and the timer is cancelled.
				        	 if(getActivity() == null){
				        		 timer.cancel();
				        	 }else{
				        		 // Views may only be changed on the UI thread, so each tick posts
				        		 // its work there. The activity is checked again because the
				        		 // fragment can detach before the posted Runnable runs.
				        		 getActivity().runOnUiThread(new Runnable()
						         {
						           public void run()
						           {
						        	   if(getActivity() != null){
						        		   
						        		   Button btTiempo =(Button)getActivity().findViewById(R.id.confirmacionServicio);
									       if(btTiempo != null){
									    	   btTiempo.setText("Confirmar Servicio "+counter[0]);
									       }
									        counter[0]--;
									        if(counter[0]<0){
									        	timer.cancel();
									        	if(btTiempo != null){
									        		btTiempo.setText("El Servicio se Reasignará...");
										        	btTiempo.setEnabled(false);
										        	// Clearing and committing the flag keeps the
										        	// countdown from starting again when the view is
										        	// recreated.
										        	GlobalVars.getSigleObject(getActivity()).banderaMostrarContador = false;
										        	GlobalVars.commitGlobal();
									        	}
									        }
						        	   }
						           }
						         });
				        	 }
				         }
				       }, 0, 1000);
				}
		   	}
	        return view;
	     }
	 
	 @Override
	 public void onResume() {
	     super.onResume();
	 }
	 
	 private void referenciarObjetos(View view){
		 
			TextView direccionTV = (TextView)view.findViewById(R.id.direccionTV);
			TextView referenciaTV = (TextView)view.findViewById(R.id.referenciaTV);
			TextView nombreClienteTV = (TextView)view.findViewById(R.id.nombreClienteTV);
			TextView idServicioTV = (TextView)view.findViewById(R.id.idServicioTV);
			Button botonIniciar = (Button)view.findViewById(R.id.irfinalizarButton);
			
			// With no active service, no text is filled in and the start button gets no listener.
			if(GlobalVars.getSigleObject(getActivity()).servicioActivo != null){
				direccionTV.setText(GlobalVars.getSigleObject(getActivity()).servicioActivo.direccion);
				referenciaTV.setText(GlobalVars.getSigleObject(getActivity()).servicioActivo.referencia);
				nombreClienteTV.setText(GlobalVars.getSigleObject(getActivity()).servicioActivo.nombreCliente);
				// Integer.valueOf followed by toHexString shows the id in base 16; for example,
				// 255 is shown as "ff".
				idServicioTV.setText(Integer.toHexString(Integer.valueOf(GlobalVars.getSigleObject(getActivity()).servicioActivo.idServicio)));
				
				//BONO
				String bono = GlobalVars.getSigleObject(getActivity()).servicioActivo.bono;
				if(bono !=null){
					// The first '|' field is shown as BONO and the third, when there is one, as
					// VALOR; the second is not used.
					if(bono.contains("|")){
						// split takes a regular expression, so the pipe must be escaped. For
						// example, "A|x|50" shows BONO: A and VALOR:50, while "A|x" leaves VALOR
						// empty. The green background marks a service that has a bonus.
						final String[] partBono = bono.split("\\|");
						idServicioTV.setText(idServicioTV.getText()+System.getProperty("line.separator")+"BONO: "+partBono[0]+System.getProperty("line.separator")+"VALOR:"+(partBono.length > 2 ? partBono[2] : ""));
						idServicioTV.setBackgroundColor(Color.rgb(10, 230, 10));
					}
				}
				
				botonIniciar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// While isCallWebService is true, taps do nothing; otherwise a request
						// sets the service state to "INICIA".
						if(!GlobalVars.getSigleObject(getActivity()).isCallWebService){
							ControlServicioWS controlServicioWS = new ControlServicioWS(getActivity());
							controlServicioWS.cambiarEstadoServicio(GlobalVars.getSigleObject(getActivity()).servicioActivo.idServicio,"INICIA");
						}
					}
				});
			}
				 		
	 }
	 
	 @Override
	    public void onDetach() {
	    		super.onDetach();
	    		System.gc();
	    }

}
