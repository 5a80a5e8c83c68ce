/*
 * Sends driver requests to one backend URL and turns the JSON replies into shared app state and
 * activity callbacks. Each public method packs its arguments into a String array and checks
 * connectivity. If there is a connection it starts one AsyncTask; otherwise it passes the
 * sinInternet message to the calling activity. Each task builds a {METHOD, PARAMS} JSON object and
 * posts it as the form body data=<json> through the shared HttpPost and HttpClient. It reads the
 * reply with inputStreamToString and checks RESULT.ESTADO. Results go to the object from
 * GlobalVars.getSigleObject, or to MainActivity or LoginActivity in onPostExecute on the UI
 * thread.
 */
package conexiones;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dranefen.luxortaxista.LoginActivity;
import com.dranefen.luxortaxista.MainActivity;
import com.dranefen.luxortaxista.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;

import objetos.ConductorObjeto;
import objetos.RecorridoObjeto;
import objetos.TaxiObjeto;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

import utils.GlobalVars;

/**
 * Holds one HttpClient and one HttpPost for the life of the instance, and every inner task reuses
 * them. Each task replaces the entity and the content-type header right before its execute call,
 * so a request carries whatever entity was set just before it.
 */
public class ConexionServidor {

    private final HttpClient httpClient;
    /**
     * Points at the string resource urlConexion. Backend operations are told apart only by the
     * METHOD field in the body, never by the URL.
     */
    private final HttpPost httpPost;
    /**
     * Serves as a Context for resources and dialogs and, through casts, as the calling activity.
     * It must be a MainActivity for every public method except iniciarSesion, which needs a
     * LoginActivity, or the cast throws ClassCastException.
     */
    private final Context context;

    public ConexionServidor(Context context) {
        this.context = context;

        // The URL is resolved once, so a changed resource only affects instances built afterwards.
        httpPost = new HttpPost(context.getString(R.string.urlConexion));

		/* Protocolo y timeouts */
        final HttpParams httpParams = new BasicHttpParams();
        httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
                HttpVersion.HTTP_1_1);
        // Disables Nagle's algorithm so the small request bodies go out without waiting to be
        // coalesced.
        HttpConnectionParams.setTcpNoDelay(httpParams, true);
        // The connection timeout and the socket read timeout both use GlobalVars.timeOutGeneral,
        // in milliseconds, and a value of 0 would mean waiting indefinitely.
        HttpConnectionParams.setConnectionTimeout(httpParams, GlobalVars.timeOutGeneral);
        HttpConnectionParams.setSoTimeout(httpParams, GlobalVars.timeOutGeneral);
        httpClient = new DefaultHttpClient(httpParams);
    }

    /**
     * The array order idUser, then idTaxi, must match the indexes that ConsumirCerrarSesion reads.
     */
    public void cerrarSesion(String idUser, String idTaxi) {
        String[] params = {idUser, idTaxi};
        // Without a connection no task starts, and MainActivity shows the sinInternet string.
        if (Conexion.isConnectingToInternet(context))
            new ConsumirCerrarSesion().execute(params);
        else
            ((MainActivity) context).mensajeErrorConsulta(context.getString(R.string.sinInternet));
    }

    /**
     * Passes user, pass, idTaxi and idTelefono at indexes 0 to 3. Offline errors here go to
     * LoginActivity, not MainActivity.
     */
    public void iniciarSesion(String user, String pass, String idTaxi, String idTelefono) {
        String[] params = {user, pass, idTaxi, idTelefono};
        if (Conexion.isConnectingToInternet(context))
            new ConsumirSendLogin().execute(params);
        else
            ((LoginActivity) context).mensajeErrorConsulta(context.getString(R.string.sinInternet));
    }

    /**
     * The task reads the stored driver's id, so a login must already have stored a conductor.
     */
    public void registrarCodigoApp(String codigo) {
        String[] params = {codigo};
        if (Conexion.isConnectingToInternet(context))
            new ConsumirRegistrarCodigoApp().execute(params);
        else
            ((MainActivity) context).mensajeErrorConsulta(context.getString(R.string.sinInternet));
    }

    /**
     * The alarm uses the last stored coordinates, and its result is never shown to the user.
     */
    public void setAlarma(String idConductorTaxi) {
        String[] params = {idConductorTaxi};
        if (Conexion.isConnectingToInternet(context))
            new ConsumirSetAlarma().execute(params);
        else
            ((MainActivity) context).mensajeErrorConsulta(context.getString(R.string.sinInternet));
    }

    /**
     * The value passed here is sent to the server under CONDUCTORESTAXIS_ID.
     */
    public void ultimosRecorridos(String idUser) {
        String[] params = {idUser};
        if (Conexion.isConnectingToInternet(context))
            new ConsumirUltimosRecorridos().execute(params);
        else
            ((MainActivity) context).mensajeErrorConsulta(context.getString(R.string.sinInternet));
    }

    /**
     * The argument order mensaje, idConductor, idCliente maps to indexes 0, 1 and 2 in the task.
     */
    public void enviarMensajeUsuario(String mensaje, String idConductor, String idCliente){
        String[]params={
                mensaje,
                idConductor,
                idCliente};
        if(Conexion.isConnectingToInternet(context))
            new  ConsumirEnviarMensajeUsuario().execute(params);
        else
            ((MainActivity)context).mensajeErrorConsulta(context.getString(R.string.sinInternet));
    }

    /**
     * Posts insertarMensajes with DESTINATARIO fixed to CLIENTE and reports the outcome as one
     * message through MainActivity.mensajeErrorConsulta.
     */
    public class ConsumirEnviarMensajeUsuario extends AsyncTask<String, Void, String> {
        String text="";
        /**
         * Stays false unless RESULT.ESTADO is exactly "TRUE", and any exception also leaves it
         * false.
         */
        Boolean estadoServicios=false;

        @Override
        protected String doInBackground(String... params) {
            try {
                // The one-argument URLEncoder.encode uses the platform default charset, so "Hola
                // mundo?" becomes "Hola+mundo%3F". Only the message is encoded; the JSON around it
                // is sent unencoded.
                String mensaje=URLEncoder.encode(params[0]);//Mensaje del usuario con caracteres especiales
                String idConductor=params[1];
                String idCliente=params[2];
                JSONObject objJson = null;
                HttpResponse response;
                StringBuilder answer;
                JSONObject paramsJson = new JSONObject();
                paramsJson.put("MENSAJE", mensaje);
                paramsJson.put("IDCONDUCTOR", idConductor);
                paramsJson.put("IDCLIENTE", idCliente);
                paramsJson.put("DESTINATARIO", "CLIENTE");
                JSONObject objSend = new JSONObject();
                objSend.put("METHOD", "insertarMensajes");
                objSend.put("PARAMS", paramsJson);
                StringEntity entity = new StringEntity("data=" + objSend.toString());
                Log.w("llamado", "data=" + objSend.toString());
                httpPost.setEntity(entity);
                httpPost.setHeader("content-type",
                        "application/x-www-form-urlencoded");
                // Blocks the background thread until a reply or a timeout, and a timeout reaches
                // the IOException catch below.
                response = httpClient.execute(httpPost);
                answer = inputStreamToString(response.getEntity().getContent());
                Log.w("Respuesta envío mensaje", answer.toString());
                objJson = new JSONObject(answer.toString());
                // A reply without RESULT, or one that is not valid JSON, throws and is caught
                // below.
                JSONObject resultJson = (JSONObject) objJson.get("RESULT");
                // The comparison is case-sensitive, so "true" counts as a failure.
                if (resultJson.getString("ESTADO").equals("TRUE")) {
                    estadoServicios=true;
                }
            } catch (ClientProtocolException e) {
                Log.w("Exception", e.toString());
            } catch (IOException e) {
                Log.w("Exception", e.toString());
            } catch (Exception e) {
                Log.w("Exception", e.toString());
            }
            // Always returns null; the outcome reaches onPostExecute through the field instead.
            return null;
        }

        protected void onPreExecute() {
        }

        /**
         * Every failure, whether from the network or the server, shows the same text saying the
         * user cannot receive messages.
         */
        protected void onPostExecute(String result) {
            if(estadoServicios) {
                ((MainActivity)context).mensajeErrorConsulta("Mensaje enviado");
            }
            else{
                ((MainActivity)context).mensajeErrorConsulta("Servicio, desde central, el usuario no puede recibir mensajes.");
            }
        }
    }

    /**
     * On PENDIENTE or TRUE it stores a ConductorObjeto plus one taxi or a list of taxis in the
     * GlobalVars object. onPostExecute then picks the LoginActivity callback from estado.
     */
    public class ConsumirSendLogin extends AsyncTask<String, Void, String> {
        /**
         * Stays empty if a network or parse error happens before ESTADO is read, and onPostExecute
         * sends that case to errorIniciandoSesion.
         */
        String estado = "";

        @Override
        protected String doInBackground(String... params) {
            try {
                String user = params[0];
                String pass = params[1];
                String idTaxi = params[2];
                String idTelefono = params[3];
                JSONObject objJson = null;
                HttpResponse response;
                StringBuilder answer;
                JSONObject paramsJson = new JSONObject();
                paramsJson.put("USERNAME", user);
                paramsJson.put("PASS", pass);
                paramsJson.put("TAXIID", idTaxi);
                paramsJson.put("IDTELEFONO", idTelefono);
                JSONObject objSend = new JSONObject();
                objSend.put("METHOD", "loginConductor");
                objSend.put("PARAMS", paramsJson);
                // Form-encoded, so that '+', '&' and '%' in the credentials reach the server as typed.
                StringEntity entity = new StringEntity("data=" + URLEncoder.encode(objSend.toString()));
                httpPost.setEntity(entity);
                httpPost.setHeader("content-type",
                        "application/x-www-form-urlencoded");
                response = httpClient.execute(httpPost);
                answer = inputStreamToString(response.getEntity().getContent());
                // Sin los parámetros para no registrar la contraseña
                Log.w("Login-Sent", "METHOD=" + objSend.getString("METHOD"));
                Log.w("Login-Response", answer.toString());
                objJson = new JSONObject(answer.toString());
                JSONObject resultJson = (JSONObject) objJson.get("RESULT");
                // Set before the rest of the reply is parsed, so if a later getString throws,
                // onPostExecute still routes on this value.
                estado = resultJson.getString("ESTADO");
                // MENSAJE is required even on failure, and a reply without it throws here and
                // skips the rest.
                GlobalVars.getSigleObject(context).mensajeServidor = resultJson.getString("MENSAJE");

                // PENDIENTE and TRUE both carry a RESULTADO with the driver's data and differ only
                // in the shape of TAXIS.
                if (resultJson.getString("ESTADO").equals("PENDIENTE") || resultJson.getString("ESTADO").equals("TRUE")) {
                    JSONObject resultadoJson = (JSONObject) resultJson.get("RESULTADO");
                    String id = resultadoJson.getString("ID");
                    String numeroDocumento = resultadoJson.getString("NUMERODOCUMENTO");
                    String nombreCompleto = resultadoJson.getString("NOMBRECOMPLETO");
                    String correo = resultadoJson.getString("CORREO");
                    String numeroTelefono = resultadoJson.getString("NUMEROTELEFONO");
                    String urlFoto = resultadoJson.getString("URLFOTO");
                    String activo = resultadoJson.getString("ACTIVO");
                    String grupoId = resultadoJson.getString("GRUPOS_ID");
                    String nombreGrupo = resultadoJson.getString("NOMBREGRUPO");
                    String descripcionGrupo = resultadoJson.getString("DESCRIPCION");
                    String ciudad = resultadoJson.getString("CIUDAD");
                    String grupoActivo = resultadoJson.getString("GRUPOACTIVO");
                    String taxiConductorID = resultadoJson.getString("TAXICONDUCTORID");

                    ConductorObjeto conductor = new ConductorObjeto();
                    conductor.activo = activo;
                    conductor.correo = correo;
                    conductor.grupoId = grupoId;
                    conductor.id = id;
                    conductor.nombreCompleto = nombreCompleto;
                    conductor.numDocumento = numeroDocumento;
                    conductor.numTelefono = numeroTelefono;
                    conductor.urlFoto = urlFoto;
                    conductor.taxiConductorID = taxiConductorID;
                    conductor.nombreGrupo = nombreGrupo;
                    conductor.descripcionGrupo = descripcionGrupo;
                    conductor.ciudadGrupo = ciudad;
                    conductor.estadoGrupo = grupoActivo;
                    // The typed user name and password are kept in the stored driver object.
                    conductor.user = user;
                    conductor.pass = pass;
                    GlobalVars.getSigleObject(context).conductor = conductor;
                    // Cleared on every TRUE or PENDIENTE reply, so after a PENDIENTE reply no taxi
                    // from an earlier login stays selected.
                    GlobalVars.getSigleObject(context).taxiSeleccionado = null;
                    JSONObject taxisJson = (JSONObject) resultJson.get("TAXIS");

                    // On TRUE, TAXIS holds plain strings describing a single taxi.
                    if (resultJson.getString("ESTADO").equals("TRUE")) {
                        TaxiObjeto taxi = new TaxiObjeto();
                        taxi.id = taxisJson.getString("IDTAXIS");
                        taxi.lateral = taxisJson.getString("LATERALS");
                        taxi.placa = taxisJson.getString("PLACAS");
                        taxi.propietario = taxisJson.getString("PROPIETARIOS");
                        taxi.estado = taxisJson.getString("ACTIVOS");
                        GlobalVars.getSigleObject(context).taxiSeleccionado = taxi;
                    } else {
                        // On PENDIENTE, TAXIS holds five parallel arrays with one entry per taxi
                        // at the same index. IDTAXIS ["7","9"] with PLACAS ["A","B"] gives taxi 7
                        // with plate A and taxi 9 with plate B. The loop runs over the IDTAXIS
                        // length, so a shorter array throws JSONException and leaves the list
                        // partly filled.
                        JSONArray idTaxis = taxisJson.getJSONArray("IDTAXIS");
                        JSONArray placas = taxisJson.getJSONArray("PLACAS");
                        JSONArray laterales = taxisJson.getJSONArray("LATERALS");
                        JSONArray propietarios = taxisJson.getJSONArray("PROPIETARIOS");
                        JSONArray activos = taxisJson.getJSONArray("ACTIVOS");
                        // A new list replaces the old one each time, so taxis from an earlier
                        // pending login do not pile up.
                        GlobalVars.getSigleObject(context).listaTaxis = new ArrayList<TaxiObjeto>();
                        for (int i = 0; i < idTaxis.length(); i++) {
                            TaxiObjeto taxi = new TaxiObjeto();
                            taxi.estado = activos.getString(i);
                            taxi.id = idTaxis.getString(i);
                            taxi.lateral = laterales.getString(i);
                            taxi.placa = placas.getString(i);
                            taxi.propietario = propietarios.getString(i);
                            GlobalVars.getSigleObject(context).listaTaxis.add(taxi);
                        }
                    }
                } else {
                    Log.w("Error", answer.toString());
                }
            } catch (ClientProtocolException e) {
                Log.w("Exception", e.toString());
            } catch (IOException e) {
                Log.w("Exception", e.toString());
            } catch (Exception e) {
                Log.w("Exception", e.toString());
            }
            return null;
        }

        /**
         * Stores the dialog in LoginActivity's field so onPostExecute can find and dismiss it. The
         * dialog is not cancelable, so the user waits for the reply or the timeout.
         */
        protected void onPreExecute() {
            ((LoginActivity) context).dialog = new ProgressDialog(context);
            ((LoginActivity) context).dialog.setMessage("Iniciando Sesion...");
            ((LoginActivity) context).dialog.setCancelable(false);
            ((LoginActivity) context).dialog.show();
        }

        /**
         * Runs on the UI thread after doInBackground, dismisses the dialog, then runs one of four
         * callbacks. Any estado other than PENDIENTE, TRUE or FALSE, including the empty default,
         * counts as an error.
         */
        protected void onPostExecute(String result) {
            if (((LoginActivity) context).dialog != null
                    && ((LoginActivity) context).dialog.isShowing()) {
                ((LoginActivity) context).dialog.dismiss();
            }
            if (estado.equals("PENDIENTE")) {
                ((LoginActivity) context).cargarListaTaxis();
            } else if (estado.equals("TRUE")) {
                ((LoginActivity) context).loginCorrecto();
            } else if (estado.equals("FALSE")) {
                ((LoginActivity) context).loginFalse();
            } else
                ((LoginActivity) context).errorIniciandoSesion();
        }
    }

    /**
     * Posts cerrarSesion with the driver, the taxi and the stored driver's taxiConductorID, and
     * calls MainActivity.cerrarSesion only when ESTADO is TRUE.
     */
    public class ConsumirCerrarSesion extends AsyncTask<String, Void, String> {
        final ProgressDialog dialog = new ProgressDialog(context);
        String estado = "";

        @Override
        protected String doInBackground(String... params) {
            try {
                String idUser = params[0];
                String idTaxi = params[1];
                JSONObject objJson = null;
                HttpResponse response;
                StringBuilder answer;
                JSONObject paramsJson = new JSONObject();
                paramsJson.put("IDCONDUCTOR", idUser);
                paramsJson.put("IDTAXI", idTaxi);
                // With no stored driver this throws NullPointerException, which is caught below,
                // so estado stays empty and the user sees errorConsulta.
                paramsJson.put("IDCONDUCTORTAXI", GlobalVars.getSigleObject(context).conductor.taxiConductorID);
                JSONObject objSend = new JSONObject();
                objSend.put("METHOD", "cerrarSesion");
                objSend.put("PARAMS", paramsJson);
                StringEntity entity = new StringEntity("data=" + objSend.toString());
                httpPost.setEntity(entity);
                httpPost.setHeader("content-type",
                        "application/x-www-form-urlencoded");
                response = httpClient.execute(httpPost);
                answer = inputStreamToString(response.getEntity().getContent());
                objJson = new JSONObject(answer.toString());
                JSONObject resultJson = (JSONObject) objJson.get("RESULT");
                estado = resultJson.getString("ESTADO");
            } catch (ClientProtocolException e) {
                Log.w("Exception", e.toString());
            } catch (IOException e) {
                Log.w("Exception", e.toString());
            } catch (Exception e) {
                Log.w("Exception", e.toString());
            }
            return null;
        }

        /**
         * Replaces MainActivity's dialog field, and onPostExecute reads that same field back to
         * dismiss it.
         */
        protected void onPreExecute() {
            ((MainActivity) context).dialog = new ProgressDialog(context);
            ((MainActivity) context).dialog.setMessage("Cerrando Sesión...");
            ((MainActivity) context).dialog.setCancelable(false);
            ((MainActivity) context).dialog.show();
        }

        protected void onPostExecute(String result) {
            // Exceptions from dismiss, such as when the window is no longer attached, are
            // swallowed so the result is still delivered.
            try {
                // Cierra el diálogo mostrado en onPreExecute
                ProgressDialog dialogoActivo = ((MainActivity) context).dialog;
                if (dialogoActivo != null && dialogoActivo.isShowing()) {
                    dialogoActivo.dismiss();
                }
            } catch (IllegalArgumentException e) {
            } catch (Exception e) {
            }
            if (estado.equals("TRUE"))
                ((MainActivity) context).cerrarSesion();
            else
                ((MainActivity) context).mensajeErrorConsulta(context.getString(R.string.errorConsulta));
        }
    }

    /**
     * Posts registrarCodigoAppTaxista with the code, fixed application and device labels, and the
     * stored driver id. Its only lasting effect is on banderaGCMRegistered.
     */
    public class ConsumirRegistrarCodigoApp extends AsyncTask<String, Void, String> {
        String estado = "";

        @Override
        protected String doInBackground(String... params) {
            try {
                String codigoApp = params[0];
                JSONObject objJson = null;
                HttpResponse response;
                StringBuilder answer;
                JSONObject paramsJson = new JSONObject();
                paramsJson.put("CODIGO", codigoApp);
                paramsJson.put("APLICACION", "TAXISTA_LITE");
                paramsJson.put("DISPOSITIVO", "ANDROID");
                // Without a stored conductor, the NullPointerException is caught and no request is
                // sent.
                paramsJson.put("ID_CONDUCTOR", GlobalVars.getSigleObject(context).conductor.id);
                JSONObject objSend = new JSONObject();
                objSend.put("METHOD", "registrarCodigoAppTaxista");
                objSend.put("PARAMS", paramsJson);
                Log.w("EnviadoCodigoApp", objSend.toString());
                StringEntity entity = new StringEntity("data=" + objSend.toString());
                httpPost.setEntity(entity);
                httpPost.setHeader("content-type",
                        "application/x-www-form-urlencoded");
                response = httpClient.execute(httpPost);
                answer = inputStreamToString(response.getEntity().getContent());
                Log.w("RecibidoCodgoApp", answer.toString());
                objJson = new JSONObject(answer.toString());
                JSONObject resultJson = (JSONObject) objJson.get("RESULT");
                estado = resultJson.getString("ESTADO");
                String mensajeRegistro = resultJson.getString("MENSAJE");
                // The flag is only ever set to true here and never cleared, so a later FALSE reply
                // does not undo an earlier registration.
                if (estado.equals("TRUE")) {
                    Log.w("GCMDemo", "Registrado App!!!!");
                    GlobalVars.getSigleObject(context).banderaGCMRegistered = true;
                }
                Log.w("RespuestaRegistro", "Mensaje:" + mensajeRegistro);
            } catch (ClientProtocolException e) {
                Log.w("Exception", e.toString());
            } catch (IOException e) {
                Log.w("Exception", e.toString());
            } catch (Exception e) {
                Log.w("Exception", e.toString());
            }
            return null;
        }

        protected void onPreExecute() {
        }

        /**
         * There is no UI callback, so the outcome shows only in the log and the flag.
         */
        @Override
        protected void onPostExecute(String result) {
        }
    }

    /**
     * Fetches the driver's past rides as parallel arrays and gives them to MainActivity as a list
     * of RecorridoObjeto.
     */
    public class ConsumirUltimosRecorridos extends AsyncTask<String, Void, String> {
        /**
         * Unlike in the login and logout tasks, this dialog belongs to the task, not to the
         * activity.
         */
        final ProgressDialog dialog = new ProgressDialog(context);
        String estado = "";
        /**
         * Filled in doInBackground and read in onPostExecute, and AsyncTask makes the background
         * writes visible to the UI thread by then.
         */
        final ArrayList<RecorridoObjeto> listRecorridos = new ArrayList<RecorridoObjeto>();

        @Override
        protected String doInBackground(String... params) {
            try {
                String user = params[0];
                JSONObject objJson = null;
                HttpResponse response;
                StringBuilder answer;
                JSONObject paramsJson = new JSONObject();
                paramsJson.put("CONDUCTORESTAXIS_ID", user);
                JSONObject objSend = new JSONObject();
                objSend.put("METHOD", "listarServiciosTaxista");
                objSend.put("PARAMS", paramsJson);
                StringEntity entity = new StringEntity("data=" + objSend.toString());
                httpPost.setEntity(entity);
                httpPost.setHeader("content-type",
                        "application/x-www-form-urlencoded");
                response = httpClient.execute(httpPost);
                answer = inputStreamToString(response.getEntity().getContent());
                objJson = new JSONObject(answer.toString());
                JSONObject resultJson = (JSONObject) objJson.get("RESULT");
                // The inner catch keeps a missing ESTADO from aborting the task, so estado stays
                // empty and the reply is logged as an error below.
                try {
                    estado = resultJson.getString("ESTADO");
                } catch (Exception e) {
                    Log.e("Error", "Error Ultimos Recorridos");
                }

                if (estado.equals("TRUE")) {
                    JSONObject resultadoJson = (JSONObject) resultJson.get("RESULTADO");
                    JSONArray ids = resultadoJson.getJSONArray("IDS");
                    JSONArray fechas = resultadoJson.getJSONArray("FECHAREGISTROS");
                    JSONArray direcciones = resultadoJson.getJSONArray("DIRECCIONS");
                    JSONArray referencias = resultadoJson.getJSONArray("REFERENCIAS");
                    JSONArray nombres = resultadoJson.getJSONArray("NOMBRECOMPLETOS");
                    JSONArray telefonos = resultadoJson.getJSONArray("NUMEROTELEFONOS");
                    JSONArray tipos = resultadoJson.getJSONArray("TIPOS");

                    // Index i across the seven arrays describes one ride, so with IDS of length 3,
                    // indexes 0, 1 and 2 are read from each array. A shorter array throws
                    // JSONException after estado is already TRUE, and a partial list is shown.
                    for (int i = 0; i < ids.length(); i++) {
                        RecorridoObjeto tempRecorridoObjeto = new RecorridoObjeto();
                        tempRecorridoObjeto.id = ids.getString(i);
                        tempRecorridoObjeto.direccion = direcciones.getString(i);
                        tempRecorridoObjeto.fecha = fechas.getString(i);
                        tempRecorridoObjeto.referencia = referencias.getString(i);
                        tempRecorridoObjeto.telefono = telefonos.getString(i);
                        tempRecorridoObjeto.tipo = tipos.getString(i);
                        tempRecorridoObjeto.nombre = nombres.getString(i);
                        listRecorridos.add(tempRecorridoObjeto);
                    }

                } else {
                    Log.w("Error", answer.toString());
                }
            } catch (ClientProtocolException e) {
                Log.w("Exception", e.toString());
            } catch (IOException e) {
                Log.w("Exception", e.toString());
            } catch (Exception e) {
                Log.w("Exception", e.toString());
            }
            return null;
        }

        protected void onPreExecute() {
            dialog.show();
            dialog.setMessage("Descargando tus últimos recorridos...");
            // Because the dialog is cancelable, the back key can dismiss it, but the request
            // continues and onPostExecute still runs.
            dialog.setCancelable(true);
        }

        protected void onPostExecute(String result) {
            try {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
            } catch (Exception e) {
            }
            // Only TRUE shows the list, even an empty one, and anything else shows the fixed
            // unavailable message.
            if (estado.equals("TRUE"))
                ((MainActivity) context).mostrarUltimosRecorridos(listRecorridos);
            else
                ((MainActivity) context).mensajeErrorConsulta("Últimos recorridos no disponibles");
        }
    }

    /**
     * Posts insertarAlarma with type Alarma Conductor, ACTIVO 1, the driver-taxi id and the
     * coordinates from the GlobalVars object. The reply is only parsed and logged, and its empty
     * onPostExecute gives the user no confirmation.
     */
    private class ConsumirSetAlarma extends
            AsyncTask<String, Void, String> {
        String estadoServicio = "";
        String estado = "";

        @Override
        protected String doInBackground(String... params) {
            try {
                String idConductorTaxi = params[0];
                JSONObject objJson = null;
                HttpResponse response;
                StringBuilder answer;
                JSONObject paramsJson = new JSONObject();
                paramsJson.put("TIPO", "Alarma Conductor");
                paramsJson.put("ACTIVO", "1");
                paramsJson.put("CONDUCTORTAXIID", idConductorTaxi);
                // Uses whatever coordinates were last stored, not a fresh location fix.
                paramsJson.put("LATITUD", GlobalVars.getSigleObject(context).latitud);
                paramsJson.put("LONGITUD", GlobalVars.getSigleObject(context).longitud);

                JSONObject objSend = new JSONObject();
                objSend.put("METHOD", "insertarAlarma");
                objSend.put("PARAMS", paramsJson);
                Log.w("Login-Sent", "data=" + objSend.toString());
                StringEntity entity = new StringEntity("data=" + objSend.toString());
                httpPost.setEntity(entity);
                httpPost.setHeader("content-type",
                        "application/x-www-form-urlencoded");
                response = httpClient.execute(httpPost);
                answer = inputStreamToString(response.getEntity().getContent());
                objJson = new JSONObject(answer.toString());
                // Reading RESULT makes a reply without it throw and get logged as an exception,
                // but its contents are never inspected.
                JSONObject resultAlarma = (JSONObject) objJson.get("RESULT");

                Log.w("Login-Response", answer.toString());

            } catch (ClientProtocolException e) {
                Log.w("Exception", e.toString());
            } catch (IOException e) {
                Log.w("Exception", e.toString());
            } catch (Exception e) {
                Log.w("Exception", e.toString());
            }
            return null;
        }

        protected void onPreExecute() {
        }

        protected void onPostExecute(String result) {

        }
    }

    /**
     * Reads the stream line by line with the default charset and joins the lines with no
     * separator, so "a\nb" becomes "ab". On IOException it returns whatever text was read before
     * the error.
     */
    private StringBuilder inputStreamToString(InputStream is) {
        StringBuilder answer = new StringBuilder();
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        try {
            String rLine;
            while ((rLine = rd.readLine()) != null) {
                answer.append(rLine);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return answer;
    }
}
