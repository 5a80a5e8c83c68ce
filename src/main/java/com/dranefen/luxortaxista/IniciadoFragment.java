/*
 * Shows the active service held in the GlobalVars singleton (address, reference, client name, id
 * in hex and any bonus) and wires a button that asks the server to set that service to FINALIZA.
 * All fields are filled in onCreateView through referenciarObjetos; when no active service is set,
 * the texts stay as in the layout and the button gets no listener.
 */
package com.dranefen.luxortaxista;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import conexiones.ControlServicioWS;

import utils.GlobalVars;

public class IniciadoFragment extends Fragment {

    public IniciadoFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Hands the superclass null rather than the saved bundle, so no saved state is passed to
        // the base class.
        super.onCreate(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View myView = inflater.inflate(R.layout.fragment_iniciado_fragmnet, container, false);
        referenciarObjetos(myView);
        return myView;
    }

    private void referenciarObjetos(View view) {
        TextView direccionTV = (TextView) view.findViewById(R.id.direccionTV);
        TextView referenciaTV = (TextView) view.findViewById(R.id.referenciaTV);
        TextView nombreClienteTV = (TextView) view.findViewById(R.id.nombreClienteTV);
        TextView idServicioTV = (TextView) view.findViewById(R.id.idServicioTV);
        Button botonIniciar = (Button) view.findViewById(R.id.finalizarButton);
        if (GlobalVars.getSigleObject(getActivity()).servicioActivo != null) {
            direccionTV.setText(GlobalVars.getSigleObject(getActivity()).servicioActivo.direccion);
            referenciaTV.setText(GlobalVars.getSigleObject(getActivity()).servicioActivo.referencia);
            nombreClienteTV.setText(GlobalVars.getSigleObject(getActivity()).servicioActivo.nombreCliente);
            // idServicio is a decimal string shown in hex, e.g. "255" becomes "ff"; a non-numeric
            // id makes Integer.valueOf throw NumberFormatException.
            idServicioTV.setText(Integer.toHexString(Integer.valueOf(GlobalVars.getSigleObject(getActivity()).servicioActivo.idServicio)));
            String bono = GlobalVars.getSigleObject(getActivity()).servicioActivo.bono;
            // bono is pipe-separated; field 0 is shown as the bonus and field 2, when there is
            // one, as its value.
            if (bono != null && bono.contains("|")) {
                // Example: "Bono5|x|2000" gives BONO: Bono5 and VALOR:2000; "Bono5|x" or
                // "Bono5|x|" (split drops trailing empty parts) has fewer than three parts, so
                // VALOR is left blank.
                String[] partBono = bono.split("\\|");
                idServicioTV.setText(idServicioTV.getText() + System.getProperty("line.separator")
                        + "BONO: " + partBono[0] + System.getProperty("line.separator") + "VALOR:" + (partBono.length > 2 ? partBono[2] : ""));
                idServicioTV.setBackgroundColor(Color.rgb(10, 230, 10));
            }
            botonIniciar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends nothing while the singleton's isCallWebService flag is set.
                    if (!GlobalVars.getSigleObject(getActivity()).isCallWebService)
                    {
                        ControlServicioWS controlServicioWS = new ControlServicioWS(getActivity());
                        controlServicioWS.cambiarEstadoServicio(GlobalVars.getSigleObject(getActivity()).servicioActivo.idServicio,"FINALIZA");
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
