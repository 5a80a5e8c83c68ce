/*
 * Services list screen: it binds the services list from the GlobalVars singleton to a ListView.
 * Then, every 5 s while attached, it repaints status indicators from singleton fields: GPS,
 * internet, the driver's company state, memory use, the current zone and the queued turn.
 * onCreateView first looks up the views, then starts the polling loop, which runs one refresh at
 * once; onDetach removes the pending callback so the loop stops. The memory label lives in the
 * hosting MainActivity's layout, so it is looked up through the activity rather than the fragment
 * view.
 */
package com.dranefen.luxortaxista;

import adapters.ListViewAdapterServicios;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import utils.GlobalVars;

public class ListaServiciosFragment extends Fragment {

    private TextView estadoGPSTV, estadoInternetTV, estadoConductorEmpresaTV;
    private Button btZona, btZonaEncolado;
    /**
     * Refresh period in milliseconds for the polling loop.
     */
    private static final int runActualizar = 5000;
    private Handler handler;
    private Runnable runnableActualizar;

    TextView estadoMemoria;
    private int percentMemory = 0;

    public ListaServiciosFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View myView = inflater.inflate(R.layout.fragment_lista_servicios_fragment, container, false);
        referenciarObjetos(myView,getActivity());
        verificarEstadoGPSInternet();
        return myView;
    }

    private void referenciarObjetos(View view,Context context) {
        //Referenciamos ListView
        ListView listViewServicios = (ListView) view.findViewById(R.id.listViewServicios);
        // The ListView is stored in the singleton even when null, replacing any earlier one.
        GlobalVars.getSigleObject(context).listViewServicios = listViewServicios;
        if (listViewServicios != null) {
            ListViewAdapterServicios listVAS = new ListViewAdapterServicios(getActivity(),
                    GlobalVars.getSigleObject(context).listaServicios);
            listViewServicios.setAdapter(listVAS);
            Log.i("ListView","Actualiza");
        } else {
            Log.i("ListView","NullLV");
        }
        estadoGPSTV = (TextView) view.findViewById(R.id.estadoGPS);
        estadoInternetTV = (TextView) view.findViewById(R.id.estadoInternet);
        estadoConductorEmpresaTV = (TextView) view.findViewById(R.id.estadoConductorEmpresa);

        MainActivity mainActivity = (MainActivity)getActivity();
        estadoMemoria = (TextView) mainActivity.findViewById(R.id.estadoMemoria);

        btZona = (Button) view.findViewById(R.id.zonaActualVehiculo);
        btZonaEncolado = (Button) view.findViewById(R.id.vehiculoEncolado);

        Button liberarButton = (Button) view.findViewById(R.id.cambioEstadoLibre);
        Button ocuparButton = (Button) view.findViewById(R.id.cambioEstadoOcupado);
        // Highlights the LIBRE button when the driver state is LIBRE and the OCUPADO button for
        // any other value; a null estadoConductor throws here.
        if(GlobalVars.getSigleObject(context).estadoConductor.equals("LIBRE")) {
            liberarButton.setBackgroundResource(R.drawable.background_libre_button);
            ocuparButton.setBackgroundResource(R.drawable.background_state_gray_button);
        }else{
            liberarButton.setBackgroundResource(R.drawable.background_state_gray_button);
            ocuparButton.setBackgroundResource(R.drawable.background_ocupado_button);
        }
    }

    private void verificarEstadoGPSInternet() {
        handler = new Handler();
        runnableActualizar = new Runnable() {
            @Override
            public void run() {
                actualizarEstadosFragmentServicios();
                // The runnable reposts itself after each refresh, so one run() call starts an
                // endless 5 s loop that only removeCallbacks in onDetach ends.
                handler.postDelayed(runnableActualizar, runActualizar);
            }
        };
        // The first refresh runs synchronously before the view is returned; later ones come from
        // the handler.
        runnableActualizar.run();
    }

    // Porcentaje de memoria usada segun /proc/meminfo
    private int getMemorySize()
    {
        // A line like "MemTotal: 2048000 kB" matches with group 1 = MemTotal and group 2 =
        // 2048000; names with other characters right before the colon do not match.
        Pattern PATTERN = Pattern.compile("([a-zA-Z]+):\\s*(\\d+)");
        int result = 0;
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
            long total=0, free=0;
            String load = reader.readLine();
            while (load!=null) {
                Matcher m = PATTERN.matcher(load);
                if(m.find()) {
                    String name = m.group(1);
                    String size = m.group(2);
                    if (name.equalsIgnoreCase("MemTotal")) {
                        total=Long.parseLong(size);
                    } else if (name.equalsIgnoreCase("MemFree") ||
                            name.equalsIgnoreCase("Buffers") ||
                            name.equalsIgnoreCase("Cached") ||
                            name.equalsIgnoreCase("SwapFree")) {
                        // MemFree, Buffers, Cached and SwapFree are summed as free, e.g. 400000 +
                        // 50000 + 150000 + 0 = 600000 kB.
                        free+=Long.parseLong(size);
                    }
                }
                load = reader.readLine();
            }

            reader.close();
            // With MemTotal 2000000 and free 600000 this gives 1400000 / 2000000 * 100 = 70. If
            // MemTotal is missing, the division by zero yields NaN or -Infinity, which ends as 0
            // through the cast or the caught NumberFormatException. Free can exceed total when
            // swap is counted, which gives a negative percent.
            float temp = (float) (total-free)/total*100;
            result=Integer.valueOf(String.valueOf((long) temp));

        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Returns 0 when reading or parsing fails.
        return result;
    }

    private void actualizarEstadosFragmentServicios() {
        if(estadoGPSTV != null) {
            if (GlobalVars.getSigleObject(getActivity()).estadoGPS) {
                estadoGPSTV.setTextColor(getResources().getColor(R.color.verde));
            } else {
                estadoGPSTV.setTextColor(getResources().getColor(R.color.rojo));
            }
        } else {
            Log.w("estadoGPSTV","TextNull");
        }

        MainActivity mainActivity = (MainActivity)getActivity();
        // Looked up again on each tick from the activity layout; getActivity() must be a
        // MainActivity or the cast throws.
        estadoMemoria = (TextView) mainActivity.findViewById(R.id.estadoMemoria);
        if(estadoMemoria != null)
        {
            percentMemory = getMemorySize();
            estadoMemoria.setText(String.valueOf(percentMemory) + "%");
            // Bands: 90 and above is red, 70 to 89 yellow and 10 to 69 green; anything below 10,
            // including 0 from a failed read or a negative value, is shown green as "10%".
            if(percentMemory >= 90)
            {
                estadoMemoria.setTextColor(getResources().getColor(R.color.rojo));
            }
            else if(percentMemory < 90 && percentMemory >= 70)
            {
                estadoMemoria.setTextColor(getResources().getColor(R.color.amarillo));
            }
            else if(percentMemory < 70 && percentMemory >= 10){
                estadoMemoria.setTextColor(getResources().getColor(R.color.verde));
            }
            else if(percentMemory < 10)
            {
                estadoMemoria.setTextColor(getResources().getColor(R.color.verde));
                estadoMemoria.setText("10%");
            }
        }

        if (estadoInternetTV != null) {
            if (GlobalVars.getSigleObject(getActivity()).estadoInternet) {
                estadoInternetTV.setTextColor(getResources().getColor(R.color.verde));
                estadoInternetTV.setText("Conectado");
            } else {
                estadoInternetTV.setTextColor(getResources().getColor(R.color.rojo));
                estadoInternetTV.setText("Sin Conexión");
            }
        } else {
            Log.w("estadoInternetTV","TextNull");
        }

        if (estadoConductorEmpresaTV != null) {
            // Only INACTIVO, ACTIVO and SUSPENDIDO change the label; any other value leaves the
            // previous text and color.
            if (GlobalVars.getSigleObject(getActivity()).estadoConductorEmpresa.equals("INACTIVO")) {
                estadoConductorEmpresaTV.setTextColor(getResources().getColor(R.color.rojo));
                estadoConductorEmpresaTV.setText("Inactivo");
            }
            else if(GlobalVars.getSigleObject(getActivity()).estadoConductorEmpresa.equals("ACTIVO")) {
                estadoConductorEmpresaTV.setTextColor(getResources().getColor(R.color.verde));
                estadoConductorEmpresaTV.setText("Activo");
            }
            else if(GlobalVars.getSigleObject(getActivity()).estadoConductorEmpresa.equals("SUSPENDIDO")) {
                estadoConductorEmpresaTV.setTextColor(getResources().getColor(R.color.rojo));
                estadoConductorEmpresaTV.setText("Suspendido");
            }
        }

        if(btZona != null)
        {
            // An empty idZona means the vehicle is outside every zone: the button shows a
            // searching text in small type and is disabled; otherwise it shows zonaNombre and can
            // be clicked.
            if(!GlobalVars.getSigleObject(getActivity()).idZona.equals("")) {
                btZona.setText(GlobalVars.getSigleObject(getActivity()).zonaNombre);
                btZona.setTextSize(30f);
                btZona.setEnabled(true);
            } else {
                btZona.setText("(Fuera de Zonas) Buscando...");
                btZona.setTextSize(12f);
                btZona.setEnabled(false);
            }
        }
        if(btZonaEncolado != null)
        {
            // These lookups use the same ids as btZona and btZonaEncolado, searched through the
            // activity. An empty turnoEncolado shows the zone button; otherwise the queued button
            // is shown with the zone and turn.
            Button buttonEncolar = (Button)((MainActivity)getActivity()).findViewById(R.id.zonaActualVehiculo);
            Button buttonDesencolar = (Button)((MainActivity)getActivity()).findViewById(R.id.vehiculoEncolado);
            if(GlobalVars.getSigleObject(getActivity()).turnoEncolado.equals(""))
            {
                if(buttonEncolar != null)buttonEncolar.setVisibility(View.VISIBLE);
                if(buttonDesencolar != null)buttonDesencolar.setVisibility(View.GONE);
            }else {
                if(buttonEncolar != null)buttonEncolar.setVisibility(View.GONE);
                if(buttonDesencolar != null) {
                    buttonDesencolar.setVisibility(View.VISIBLE);
                    String nameZona = GlobalVars.getSigleObject(getActivity()).zonaNombreEncolado;
                    // Names longer than 9 characters are cut to their first 8 plus "...", e.g.
                    // "Aeropuerto" becomes "Aeropuer..."; a 9-character name is kept whole.
                    if(nameZona.length() > 9)nameZona = nameZona.substring(0,8) + "...";
                    buttonDesencolar.setText(nameZona + "  TURNO: " + GlobalVars.getSigleObject(getActivity()).turnoEncolado);
                    buttonDesencolar.setTextSize(30f);
                }
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops the refresh loop; without this the runnable would keep calling getActivity() after
        // detach.
        if(handler != null && runnableActualizar != null)handler.removeCallbacks(runnableActualizar);
        System.gc();
    }
}
