/*
 * Lists the taxis in the shared global listaTaxis and starts a session for the one the user taps.
 * Each row shows the taxi's lateral and placa. getView sets a click listener on the whole row that
 * builds a ConexionServidor and calls iniciarSesion with the global conductor's user and pass, the
 * tapped taxi's id and the global idTelefono. The count and the items are read from the global
 * list on every call.
 */
package adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dranefen.luxortaxista.R;

import conexiones.ConexionServidor;

import objetos.TaxiObjeto;

import utils.GlobalVars;

public class ListViewAdapterListaTaxis extends BaseAdapter {
	 
    private final Activity actividad;
 
    static class ViewHolder {
        TextView lateralTaxi;
        TextView placaTaxi;
    }
 
    public ListViewAdapterListaTaxis(Activity activity) {
        super();
        this.actividad = activity;
    }
 
    public View getView(int position, View convertView, ViewGroup parent) {
 
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = actividad.getLayoutInflater();
            convertView = inflater.inflate(R.layout.celda_lista_taxis, parent, false);
            holder = new ViewHolder();
            holder.lateralTaxi  = (TextView) convertView.findViewById(R.id.lateralTaxi);
            holder.placaTaxi    = (TextView) convertView.findViewById(R.id.placaTaxi);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The taxi is final, so the listener below captures the entry bound now. Because the
        // listener is replaced on every bind, a recycled row never uses the taxi it showed before.
        final TaxiObjeto taxiObjeto = GlobalVars.getSigleObject(actividad).listaTaxis.get(position);
        String lateralTaxi = taxiObjeto.lateral;
        // A null lateral or placa is skipped, which leaves a recycled row showing the previous
        // taxi's text in that field.
        if(lateralTaxi != null){
        	holder.lateralTaxi.setText(lateralTaxi);
        }
        String placaTaxi = taxiObjeto.placa;
        if(placaTaxi != null){
        	holder.placaTaxi.setText(placaTaxi);
        }
        
        convertView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each tap builds a new connection object, and repeated taps each call
				// iniciarSesion again.
				ConexionServidor conexionServidor = new ConexionServidor(actividad);
				conexionServidor.iniciarSesion(GlobalVars.getSigleObject(actividad).conductor.user,
						   GlobalVars.getSigleObject(actividad).conductor.pass,
						   taxiObjeto.id,
						   GlobalVars.getSigleObject(actividad).idTelefono);
			}
		});
 
        return convertView;
    }
 
    @Override
    public int getCount() {
        return GlobalVars.getSigleObject(actividad).listaTaxis.size();
    }
 
    @Override
    public Object getItem(int position) {
        return GlobalVars.getSigleObject(actividad).listaTaxis.get(position);
    }
 
    @Override
    public long getItemId(int position) {
        // The position serves as the id.
        return position;
    }
 
}
