/*
 * Binds the shared chat message list, read through
 * GlobalVars.getSigleObject(actividad).mensajesChat, to ListView rows and styles each bubble by
 * its sender. getCount, getItem and getView read that same list on every call and keep no copy, so
 * the rows follow whatever the list holds when the ListView asks. getView inflates celda_chat only
 * when no recycled view is offered and caches its three child views in a ViewHolder tag. Messages
 * from "TAXISTA" are aligned right, and those from "CENTRAL" are aligned left.
 */
package adapters;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranefen.luxortaxista.R;

import objetos.MensajeChatObjeto;

import utils.GlobalVars;

public class ListViewAdapterChat extends BaseAdapter {
	 
    private final Activity actividad;
 
    /**
     * Child views of one celda_chat row, stored as the row's tag so a recycled row skips the
     * findViewById lookups.
     */
    static class ViewHolder {
        TextView mensaje;
        TextView hora;
        LinearLayout linearMensajes;
    }
 
    public ListViewAdapterChat(Activity activity) {
        super();
        this.actividad = activity;
    }
 
    public View getView(int position, View convertView, ViewGroup parent) {
 
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = actividad.getLayoutInflater();
            convertView = inflater.inflate(R.layout.celda_chat, parent, false);
            holder = new ViewHolder();
            holder.mensaje  = (TextView) convertView.findViewById(R.id.mensajeUserText);
            holder.hora     = (TextView) convertView.findViewById(R.id.timeUserText);
            holder.linearMensajes = (LinearLayout) convertView.findViewById(R.id.linearMensajes);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        MensajeChatObjeto tempMensaje = GlobalVars.getSigleObject(actividad).mensajesChat.get(position);
        holder.mensaje.setText(tempMensaje.mensaje);
		holder.hora.setText(tempMensaje.fechaRegistro);
		
		// New wrap-content params are built on every bind, so a recycled row never keeps the
		// gravity or margins of the message it showed before.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
		
		// remitente must be non-null, and so must estado for "TAXISTA", or equals throws. A sender
		// matching neither branch keeps the background and text gravity its recycled row already
		// had, and only the reset params apply.
		if(tempMensaje.remitente.equals("TAXISTA")){
			if(tempMensaje.estado.equals("FALLO")){
				holder.linearMensajes.setBackgroundResource(R.drawable.mensaje_user_style_fail);
			}else{
				holder.linearMensajes.setBackgroundResource(R.drawable.mensaje_user_style);
			}
			holder.mensaje.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			holder.hora.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			params.gravity = Gravity.RIGHT;
			// LayoutParams margins are in pixels. Here 20 on the left and 1 on the right push the
			// bubble toward the right edge, and the "CENTRAL" branch mirrors them.
			params.leftMargin = 20;
			params.rightMargin = 1;
		}else if(tempMensaje.remitente.equals("CENTRAL")){
			holder.linearMensajes.setBackgroundResource(R.drawable.mensaje_sucessfull_style);
			holder.mensaje.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			holder.hora.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			params.gravity = Gravity.LEFT;
			params.rightMargin = 20;
			params.leftMargin = 1;
		}
    	holder.linearMensajes.setLayoutParams(params);
 
        return convertView;
    }
 
    @Override
    public int getCount() {
        return GlobalVars.getSigleObject(actividad).mensajesChat.size();
    }
 
    @Override
    public Object getItem(int position) {
        return GlobalVars.getSigleObject(actividad).mensajesChat.get(position);
    }
 
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names a different message once the list shifts.
        return position;
    }
 
}
