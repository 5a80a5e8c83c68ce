/*
 * Lists the predefined messages from the shared static GlobalVars.mensajesUsuario list; tapping
 * one closes the hosting dialog and sends that text to the server for the given driver and user
 * ids. Count, items and rows all read the same static list, so if it shrinks after getCount,
 * get(position) in getView throws.
 */
package com.dranefen.luxortaxista;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import conexiones.ConexionServidor;

import utils.GlobalVars;

public class ListViewAdapterMensajes extends BaseAdapter {

    private final Activity actividad;
    private final AlertDialog alertDialog;
    private final String idConductor;
    private final String idUsuario;

    public ListViewAdapterMensajes(Activity actividad,AlertDialog alertDialog,String idConductor,String idUsuario) {
        this.actividad=actividad;
        this.alertDialog=alertDialog;
        this.idConductor=idConductor;
        this.idUsuario=idUsuario;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView=convertView;

        // reutilizamos celdas previamente cargadas
        if(rowView==null)
        {
            LayoutInflater inflater=actividad.getLayoutInflater();
            rowView=inflater.inflate(R.layout.celda_mensaje_usuario, parent, false);
            // cargamos la vista personalizada desde el XML

            ViewHolder viewHolder=new ViewHolder();
            viewHolder.textMensaje=(TextView)rowView.findViewById(R.id.mensajeUsuario);

            rowView.setTag(viewHolder);
        }

        // rellenamos los datos
        ViewHolder holder=(ViewHolder)rowView.getTag();

        // The holder keeps the bound message and the click listener below reads it at tap time;
        // since recycled rows reuse their holder, a tap sends whatever message was bound to that
        // row last.
        holder.mensajesUsuario=GlobalVars.mensajesUsuario.get(position);

        holder.textMensaje.setText(holder.mensajesUsuario.getMensaje());

        // A new listener replaces the previous one on every bind.
        holder.textMensaje.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The dialog is cancelled before sending, and any exception from the send is
                    // only logged, so the dialog stays closed even when sending fails.
                    alertDialog.cancel();
                    ConexionServidor conexion = new ConexionServidor(actividad);
                    conexion.enviarMensajeUsuario(holder.mensajesUsuario.getMensaje(),idConductor,idUsuario);
                }catch (Exception e)
                {
                    Log.w("Error", "Acepta ListView Mensajes:" + e.toString());
                }
            }
        });
        return rowView;
    }

    @Override
    public int getCount() {
        return GlobalVars.mensajesUsuario.size();
    }

    @Override
    public Object getItem(int position) {
        return GlobalVars.mensajesUsuario.get(position);
    }

    @Override
    public long getItemId(int position)	{
        // Positions double as ids, so an id does not follow its message if the list is reordered.
        return position;
    }

    static class ViewHolder
    {
        MensajeObjeto mensajesUsuario;
        TextView textMensaje;
    }
}
