/*
 * Sends one position report per call of enviarUbicacion and applies the reply to the shared
 * GlobalVars and to LocationService. The call checks connectivity, arms a watchdog on a Handler of
 * the calling thread's looper, then runs ConsumirEnviarUbicacion. Its doInBackground posts a JSON
 * body with method actualizarPosicionTaxista and parses RESULT into the task's fields. Its
 * onPostExecute, back on the main thread, cancels the watchdog, clears the running flag and copies
 * the result out. One HttpPost and one HttpClient serve every report.
 */
package conexiones;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.dranefen.luxortaxista.LocationService;
import com.dranefen.luxortaxista.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import objetos.PistaObjeto;
import objetos.ServicioObjeto;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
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
 * Sends the taxi's position to R.string.urlConexion and hands the reply on to LocationService: the
 * driver's company state, the zone the taxi is in, the zones and queue, the services on offer, a
 * cancelled service and a message from the client. ServiceRunning is set while the request runs.
 */
public class ControlPosicionWS {

	private final LocationService locationService;
	/**
	 * Built once in the constructor and reused by every report; GlobalVars.timeOutGeneral bounds
	 * both connecting and each socket read.
	 */
	private final HttpClient httpClient;
	private final HttpPost httpPost;
	/**
	 * Replaced on each enviarUbicacion call, so the task removes the callback from whatever
	 * handler and runnable these fields hold when it reaches removeCallbacks.
	 */
	private Handler handler;
	private Runnable timeoutRunnable;

	public ControlPosicionWS(LocationService service) {
		locationService = service;
		httpPost = new HttpPost(service.getString(R.string.urlConexion));
		HttpParams httpParams = new BasicHttpParams();
		httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		HttpConnectionParams.setTcpNoDelay(httpParams, true);
		HttpConnectionParams.setConnectionTimeout(httpParams, GlobalVars.timeOutGeneral);
		HttpConnectionParams.setSoTimeout(httpParams, GlobalVars.timeOutGeneral);
		httpClient = new DefaultHttpClient(httpParams);
	}

	public void enviarUbicacion(String idConductorTaxi, String latitud, String longitud) {
		// The order matters: doInBackground reads index 0 as the driver id, 1 as the latitude and
		// 2 as the longitude.
		String[] params = {idConductorTaxi, latitud, longitud};
		// With no connection nothing is sent and ServiceRunning keeps its previous value.
		if (Conexion.isConnectingToInternet(locationService)) {
			handler = new Handler();
			// Watchdog: a request still running after timeOutControlPosicion is aborted, so that
			// the next tick may send again.
			timeoutRunnable = new Runnable() {
				@Override
				public void run() {
					httpPost.abort();
					httpClient.getConnectionManager().shutdown();
					GlobalVars.getSigleObject(locationService).ServiceRunning = false;
				}
			};
			handler.postDelayed(timeoutRunnable, GlobalVars.timeOutControlPosicion);
			new ConsumirEnviarUbicacion().execute(params);
		}
	}

	public class ConsumirEnviarUbicacion extends AsyncTask<String, Void, String> {

		/**
		 * The results are kept in fields because doInBackground returns null. estado starts empty,
		 * which onPostExecute treats as a failure.
		 */
		String estado = "";
		String estadoConductorEmpresa = "";
		String idZona = "";
		String zonaNombre = "";
		String pistaActual = "";
		String turnoActual = "";
		String servicioCancelado = "";
		String mensajeUsuario = "";
		Boolean servicioActivo = false;
		final ArrayList<ServicioObjeto> servicios = new ArrayList<ServicioObjeto>();
		final ArrayList<PistaObjeto> pistas = new ArrayList<PistaObjeto>();

		@Override
		protected String doInBackground(String... params) {
			try {
				JSONObject paramsJson = new JSONObject();
				paramsJson.put("IDCONDUCTORTAXI", params[0]);
				paramsJson.put("LATITUD", params[1]);
				paramsJson.put("LONGITUD", params[2]);

				JSONObject objSend = new JSONObject();
				objSend.put("METHOD", "actualizarPosicionTaxista");
				objSend.put("PARAMS", paramsJson);

				httpPost.setEntity(new StringEntity("data=" + objSend.toString()));
				httpPost.addHeader("content-type", "application/x-www-form-urlencoded");
				HttpResponse response = httpClient.execute(httpPost);
				// The watchdog is cancelled as soon as the server answers, so a slow body read is
				// not aborted by it.
				handler.removeCallbacks(timeoutRunnable);
				StringBuilder answer = inputStreamToString(response.getEntity().getContent());

				// A missing key or a value of the wrong type throws here or below and lands in the
				// catch, which marks the report as failed. Lists filled up to that point are then
				// ignored, because onPostExecute stops on a non-TRUE estado.
				JSONObject resultJson = (JSONObject) new JSONObject(answer.toString()).get("RESULT");
				estado = resultJson.getString("ESTADO");
				if (estado.equals("TRUE")) {
					JSONObject resultado = (JSONObject) resultJson.get("RESULTADO");
					estadoConductorEmpresa = resultado.getString("ESTADO_CONDUCTOR");
					idZona = resultado.getString("ZONA_ID");
					zonaNombre = resultado.getString("ZONA_NAME");
					pistaActual = resultado.getString("PISTA_ACTUAL");
					turnoActual = resultado.getString("TURNO_ACTUAL");
					servicioActivo = resultado.getString("SERVICIO_ACTIVO").equals("TRUE");
					servicioCancelado = resultado.getString("SERVICIO_CANCELADO");
					mensajeUsuario = resultado.getString("MENSAJE_USUARIO");

					// The zones and the services come as parallel arrays, read by the same index.
					JSONObject pistasJson = (JSONObject) resultado.get("PISTAS");
					JSONArray ids = pistasJson.getJSONArray("IDS");
					// Each named array must be at least as long as IDS, or getString throws and
					// the whole report fails. For example, IDS [7,9] with NOMBRES [Centro] fails
					// at i=1.
					for (int i = 0; i < ids.length(); i++) {
						PistaObjeto pista = new PistaObjeto();
						pista.id = ids.getString(i);
						pista.nombre = pistasJson.getJSONArray("NOMBRES").getString(i);
						pista.latitud = pistasJson.getJSONArray("LATITUDS").getString(i);
						pista.longitud = pistasJson.getJSONArray("LONGITUDS").getString(i);
						pista.cantidad = pistasJson.getJSONArray("CANTIDADS").getString(i);
						pistas.add(pista);
					}

					JSONObject serviciosJson = (JSONObject) resultado.get("SERVICIOS");
					ids = serviciosJson.getJSONArray("IDS");
					for (int i = 0; i < ids.length(); i++) {
						ServicioObjeto servicio = new ServicioObjeto();
						servicio.idServicio = ids.getString(i);
						servicio.fechaCreacion = serviciosJson.getJSONArray("FECHACREACIONS").getString(i);
						servicio.idCliente = serviciosJson.getJSONArray("IDCLIENTES").getString(i);
						servicio.nombreCliente = serviciosJson.getJSONArray("NOMBRECLIENTES").getString(i);
						servicio.direccion = serviciosJson.getJSONArray("DIRECCIONS").getString(i);
						servicio.referencia = serviciosJson.getJSONArray("REFERENCIAS").getString(i);
						servicio.latitud = serviciosJson.getJSONArray("LATITUDS").getString(i);
						servicio.longitud = serviciosJson.getJSONArray("LONGITUDS").getString(i);
						servicio.estado = serviciosJson.getJSONArray("ESTADOS").getString(i);
						servicio.confirmacionCola = serviciosJson.getJSONArray("CONFIRMACIONCOLAS").getString(i);
						servicio.fechaInicio = serviciosJson.getJSONArray("FECHAINICIOS").getString(i);
						servicio.fechaFinalizacion = serviciosJson.getJSONArray("FECHAFINALIZACIONS").getString(i);
						servicio.conductorTaxiID = serviciosJson.getJSONArray("CONDUCTORTAXIIDS").getString(i);
						servicio.urlFotoUbicacion = serviciosJson.getJSONArray("URLFOTOUBICACIONS").getString(i);
						servicio.tipoCliente = serviciosJson.getJSONArray("TIPOCLIENTES").getString(i);
						servicio.codigoCliente = serviciosJson.getJSONArray("CODIGOCLIENTES").getString(i);
						// A JSON null in BONOS is stored as a Java null; every other field takes
						// getString's result as it is.
						servicio.bono = serviciosJson.getJSONArray("BONOS").isNull(i) ? null
								: serviciosJson.getJSONArray("BONOS").getString(i);
						servicios.add(servicio);
					}
				} else {
					// A reply whose ESTADO is not TRUE keeps that estado, so onPostExecute ignores
					// everything but the flag resets.
					Log.w("Error", answer.toString());
				}
			} catch (Exception e) {
				// A network error, a timeout, an abort by the watchdog and a parse error all end
				// here alike.
				estado = "FALSE";
				Log.w("Exception", e.toString());
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before the request starts; the watchdog and onPostExecute
			// are the two places that clear the flag.
			GlobalVars.getSigleObject(locationService).ServiceRunning = true;
		}

		@Override
		protected void onPostExecute(String result) {
			// Removed here as well, because doInBackground can end in an exception before its own
			// removeCallbacks.
			handler.removeCallbacks(timeoutRunnable);
			GlobalVars.getSigleObject(locationService).ServiceRunning = false;
			GlobalVars.getSigleObject(locationService).contadorServiceRunning = 0;
			if (!estado.equals("TRUE")) {
				return;
			}
			GlobalVars.getSigleObject(locationService).estadoConductorEmpresa = estadoConductorEmpresa;
			GlobalVars.getSigleObject(locationService).idZona = idZona;
			GlobalVars.getSigleObject(locationService).zonaNombre = zonaNombre;

			if (!servicioCancelado.equals("")) {
				// When the driver is already in a service, the flag is set before
				// servicioCancelado is called, so that call sees it.
				if (GlobalVars.getSigleObject(locationService).enServicio) {
					GlobalVars.getSigleObject(locationService).banderaAceptadoPreviamente = true;
				}
				locationService.servicioCancelado();
			}
			if (!mensajeUsuario.equals("")) {
				locationService.mensajeEnviadoUsuario(mensajeUsuario);
			}
			// An assigned service that asks for confirmation shows the countdown.
			if (servicioActivo && !servicios.isEmpty() && "1".equals(servicios.get(0).confirmacionCola)) {
				GlobalVars.getSigleObject(locationService).banderaMostrarContador = true;
			}
			// The second argument is true only when SERVICIO_ACTIVO is TRUE and at least one
			// service arrived. With an empty list it is false even if the server reported an
			// active service.
			locationService.cargaServicios(servicios, servicioActivo && !servicios.isEmpty(), pistas, pistaActual, turnoActual);
			GlobalVars.commitGlobal();
		}
	}

	/**
	 * Joins the lines without their line breaks, so {"a":\n1} becomes {"a":1}, which still parses
	 * as JSON. An IOException leaves only the text read so far, and the parse in doInBackground
	 * then decides.
	 */
	private StringBuilder inputStreamToString(InputStream is) {
		StringBuilder answer = new StringBuilder();
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		String rLine;
		try {
			while ((rLine = rd.readLine()) != null) {
				answer.append(rLine);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return answer;
	}
}
