/*
 * Displays a caller-supplied list of MensajePushObjeto entries, one celda_mensajes_push row per
 * entry showing its mensaje and fecha. The list is held by reference, so getCount and getItem
 * reflect any later edits the caller makes to it. Rows are recycled through a ViewHolder tag
 * holding the two TextViews.
 */
package adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dranefen.luxortaxista.R;

import java.util.ArrayList;

import objetos.MensajePushObjeto;

public class ListViewAdapterMensajesPush extends BaseAdapter {
	 
    private final Activity actividad;
    private final ArrayList<MensajePushObjeto> mensajesPush;
 
    static class ViewHolder {
        TextView mensaje;
        TextView fecha;
    }
 
    public ListViewAdapterMensajesPush(Activity activity, ArrayList<MensajePushObjeto> mensajesArray) {
        super();
        this.actividad = activity;
        this.mensajesPush = mensajesArray;
    }
 
    public View getView(int position, View convertView, ViewGroup parent) {
 
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = actividad.getLayoutInflater();
            convertView = inflater.inflate(R.layout.celda_mensajes_push, parent, false);
            holder = new ViewHolder();
            holder.mensaje          = (TextView) convertView.findViewById(R.id.mensajePush);
            holder.fecha            = (TextView) convertView.findViewById(R.id.horaMensajePush);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // A null entry leaves the row unbound. A recycled view then keeps the earlier message and
        // date.
        if(mensajesPush.get(position) != null){
        	holder.mensaje.setText(mensajesPush.get(position).mensaje);
        	holder.fecha.setText(mensajesPush.get(position).fecha);
        }
        
 
        return convertView;
    }
 
    @Override
    public int getCount() {
        // The list must be non-null, and an empty one yields no rows.
        return mensajesPush.size();
    }
 
    @Override
    public Object getItem(int position) {
        return mensajesPush.get(position);
    }
 
    @Override
    public long getItemId(int position) {
        // The position is used as the id and changes whenever entries shift.
        return position;
    }
 
}
