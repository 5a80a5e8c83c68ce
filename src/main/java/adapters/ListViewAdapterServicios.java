/*
 * Shows ServicioObjeto entries from a caller-supplied list, each row with accept and reject
 * buttons that report the choice through ControlServicioWS.cambiarEstadoServicio. Both click
 * handlers first check the shared isCallWebService flag and do nothing while it is set. Accepting
 * also stores the entry as the global tempServicioActivo and calls GlobalVars.commitGlobal()
 * before sending "ACEPTA". Rejecting sends only the entry's idServicio with "RECHAZA". Every bind
 * re-enables both buttons and replaces their listeners.
 */
package adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.dranefen.luxortaxista.R;

import conexiones.ControlServicioWS;

import java.util.ArrayList;

import objetos.ServicioObjeto;

import utils.GlobalVars;

public class ListViewAdapterServicios extends BaseAdapter {
	 
    private final Activity actividad;
    private final ArrayList<ServicioObjeto> listaServicios;
 
    /**
     * servicioList holds the entry bound to this row for display, while the listeners read the
     * list again by position.
     */
    static class ViewHolder {
        ServicioObjeto servicioList;
        TextView textDireccion;
        TextView textCliente;
        TextView textCodigo;
        Button aceptarServicio;
        Button rechazarServicio;
    }
 
    public ListViewAdapterServicios(Activity activity, ArrayList<ServicioObjeto> listaServicios) {
        super();
        this.actividad = activity;
        this.listaServicios = listaServicios;
    }
 
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = actividad.getLayoutInflater();
            convertView = inflater.inflate(R.layout.celda_servicio, parent, false);
            holder = new ViewHolder();
            holder.textDireccion    = (TextView) convertView.findViewById(R.id.textView2);
            holder.textCliente      = (TextView) convertView.findViewById(R.id.textView3);
            holder.textCodigo       = (TextView) convertView.findViewById(R.id.textView1);
            holder.aceptarServicio  = (Button) convertView.findViewById(R.id.button1);
            holder.rechazarServicio = (Button) convertView.findViewById(R.id.button2);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // tipoCliente, direccion and nombreCliente are read below; the first two must be non-null,
        // or equals and length throw.
        holder.servicioList = listaServicios.get(position);
        
        // "UNIDAD" entries show codigoCliente, and every other type shows the fixed text "App".
        if(holder.servicioList.tipoCliente.equals("UNIDAD")){
        	holder.textCodigo.setText(holder.servicioList.codigoCliente);
        }else{
        	holder.textCodigo.setText("App");
        }
        
        String direccionCut = holder.servicioList.direccion;
        // The substring drops the last 10 characters. A 25-character address without "(R)" keeps
        // its first 15 plus "...", and a 12-character one keeps 2. Addresses of 11 characters or
        // fewer, or containing "(R)", are shown whole.
        if(holder.servicioList.direccion.length() > 11 && !holder.servicioList.direccion.contains("(R)")){
        	direccionCut = direccionCut.substring(0, direccionCut.length()-10) + "...";
        }
        holder.textDireccion.setText(direccionCut);
        holder.textCliente.setText(holder.servicioList.nombreCliente);
        // Both buttons are re-enabled on every bind, so the row starts clickable whatever state
        // its recycled view was left in.
        holder.aceptarServicio.setEnabled(true);
        holder.aceptarServicio.setClickable(true);
        holder.rechazarServicio.setEnabled(true);
        holder.rechazarServicio.setClickable(true);
        
        // The position is final and captured. The list is read at tap time, so a list changed
        // since the bind yields the entry now at that position.
        holder.aceptarServicio.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!GlobalVars.getSigleObject(actividad).isCallWebService){
					// Stored and committed before the request, so the accepted entry is already in
					// global state when cambiarEstadoServicio runs.
					GlobalVars.getSigleObject(actividad).tempServicioActivo = listaServicios.get(position);
					GlobalVars.commitGlobal();
					ControlServicioWS controlServicioWS = new ControlServicioWS(actividad);
					controlServicioWS.cambiarEstadoServicio(GlobalVars.getSigleObject(actividad).tempServicioActivo.idServicio, "ACEPTA");
				}
			}
		});
        
        holder.rechazarServicio.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!GlobalVars.getSigleObject(actividad).isCallWebService){
					ControlServicioWS controlServicioWS = new ControlServicioWS(actividad);
					// Rejecting leaves tempServicioActivo untouched.
					controlServicioWS.cambiarEstadoServicio(listaServicios.get(position).idServicio, "RECHAZA");
				}
			}
		});
 
        return convertView;
    }
 
    @Override
    public int getCount() {
        return listaServicios.size();
    }
 
    @Override
    public Object getItem(int position) {
        return listaServicios.get(position);
    }
 
    @Override
    public long getItemId(int position) {
        // The position is the id, so ids follow the list order only.
        return position;
    }
 
}
