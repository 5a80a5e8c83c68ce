/*
 * Shows a list of RecorridoObjeto records, one celda_recorrido row each, filling six TextViews
 * with the record's id, direccion, referencia, fecha, nombre and tipo. The list is the one passed
 * to the constructor, held by reference, so getCount and getItem see any later changes the caller
 * makes to it. getView reuses recycled rows through a ViewHolder tag and rebinds every field on
 * each call.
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

import objetos.RecorridoObjeto;

public class ListViewAdapterHistorialRecorrido extends BaseAdapter {
	 
    private final Activity actividad;
    /**
     * This is the caller's list, not a copy, and it must be non-null because getCount calls size()
     * on it.
     */
    private ArrayList<RecorridoObjeto> listaRecorridos;
 
    /**
     * Child views of one celda_recorrido row, kept as the row's tag so rebinding a recycled row
     * needs no lookups.
     */
    static class ViewHolder {
        TextView idRecorrido;
        TextView direccicon;
        TextView referencia;
        TextView fecha;
        TextView nombreCliente;
        TextView tipoCliente;
    }
 
    public ListViewAdapterHistorialRecorrido(Activity activity, ArrayList<RecorridoObjeto> listaRecorridosArray) {
        super();
        this.actividad = activity;
        this.listaRecorridos = listaRecorridosArray;
    }
 
    public View getView(int position, View convertView, ViewGroup parent) {
 
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = actividad.getLayoutInflater();
            convertView = inflater.inflate(R.layout.celda_recorrido, parent, false);
            holder = new ViewHolder();
            holder.idRecorrido      = (TextView) convertView.findViewById(R.id.idRecorrido);
            holder.direccicon       = (TextView) convertView.findViewById(R.id.direccionRecorrido);
            holder.referencia       = (TextView) convertView.findViewById(R.id.referenciaRecorrido);
            holder.fecha            = (TextView) convertView.findViewById(R.id.fechaRecorrido);
            holder.nombreCliente    = (TextView) convertView.findViewById(R.id.nombreRecorrido);
            holder.tipoCliente      = (TextView) convertView.findViewById(R.id.tipoRecorrido);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // A null entry skips binding. A recycled row then still shows the previous record's text,
        // and a freshly inflated one shows the layout's defaults. Each field re-reads the list by
        // position.
        if(listaRecorridos.get(position) != null){
        	holder.idRecorrido.setText(listaRecorridos.get(position).id);
        	holder.direccicon.setText(listaRecorridos.get(position).direccion);
        	holder.referencia.setText(listaRecorridos.get(position).referencia);
        	holder.fecha.setText(listaRecorridos.get(position).fecha);
        	holder.nombreCliente.setText(listaRecorridos.get(position).nombre);
        	holder.tipoCliente.setText(listaRecorridos.get(position).tipo);
            
        }
        
 
        return convertView;
    }
 
    @Override
    public int getCount() {
        // An empty list gives zero rows, so getView is never called.
        return listaRecorridos.size();
    }
 
    @Override
    public Object getItem(int position) {
        return listaRecorridos.get(position);
    }
 
    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids are not stable across inserts or removals.
        return position;
    }
 
}
