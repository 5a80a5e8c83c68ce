/*
 * Sends driver and service actions (queueing a vehicle in a zone, setting driver state, releasing
 * a service, confirming attendance) to one web endpoint as form posts that carry a JSON command,
 * then reports each outcome back to MainActivity. Each public method checks connectivity, rebuilds
 * the HTTP client, arms a 12-second watchdog on a Handler and starts an AsyncTask. The task shows
 * a blocking progress dialog, posts the request, parses RESULT.ESTADO and calls into the activity.
 * The client, request, handler and watchdog are instance fields shared with whichever task is
 * running. GlobalVars' isCallWebService flag is raised in onPreExecute and lowered on completion,
 * failure or watchdog timeout.
 */
package conexiones;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dranefen.luxortaxista.MainActivity;
import com.dranefen.luxortaxista.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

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
import org.json.JSONObject;

import utils.GlobalVars;

public class ControlConductorWS {
	
	
	/**
	 * Must be a MainActivity, because every callback and every dialog access casts it without a
	 * check.
	 */
	private final Context context;
	/**
	 * Placeholder instance; the constructor's call to startObjects replaces it with a client
	 * configured with timeouts.
	 */
	private HttpClient httpClient = new DefaultHttpClient();
	/**
	 * Placeholder as well; startObjects replaces it with a request aimed at the urlConexion
	 * resource.
	 */
	private HttpPost httpPost = new HttpPost();
	/**
	 * Replaced on every public call; running tasks cancel whatever instance this field holds at
	 * the moment they read it.
	 */
	private Runnable timeoutRunnable;
	/**
	 * Created on the thread that made the latest public call, so the watchdog is posted to that
	 * thread's looper.
	 */
	private Handler handler;

	public ControlConductorWS(Context ctx){
		context = ctx;
		startObjects();
	}
	
	/**
	 * Called again before every request, so each call gets a fresh client and connection manager,
	 * since the watchdog shuts the previous manager down. The connect timeout and the read timeout
	 * both use GlobalVars.timeOutGeneral, so a stalled call can end either through these timeouts
	 * or through the 12-second watchdog, whichever comes first.
	 */
	public void startObjects(){
		httpPost = new HttpPost(context.getString(R.string.urlConexion));

		HttpParams httpParameters = new BasicHttpParams();
		httpParameters
				.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

		// disable stale check
		HttpConnectionParams.setStaleCheckingEnabled(httpParameters, false);

		// disable tcp delay
		HttpConnectionParams.setTcpNoDelay(httpParameters, true);
		
		HttpConnectionParams.setConnectionTimeout(httpParameters, GlobalVars.timeOutGeneral);
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(httpParameters, GlobalVars.timeOutGeneral);

		httpClient = new DefaultHttpClient(httpParameters);
	}

	/**
	 * The task reads index 0 as the driver-taxi id, index 1 as the zone and index 2 as the state.
	 * With no connectivity only the sinInternet message is shown; no dialog is opened and the flag
	 * is left untouched.
	 */
	public void encolamientoVehiculo(String idConductorTaxi,String idZona,String estado) {

		final String[] params = new String[] {idConductorTaxi,idZona,estado};
		if (Conexion.isConnectingToInternet(context)) {
			// Ejecuta en un nuevo hilo
			startObjects();
			// Handler() needs a Looper on the calling thread; the UI thread already has one, so
			// this only prepares a Looper when none exists.
			if (Looper.myLooper() == null) {
				Looper.prepare();
			}
			handler = new Handler();
			// Runs only if no task removes it within 12000 ms. It aborts the pending post and
			// shuts down the connection manager so the blocked execute fails, then shows the
			// no-internet message and clears the flag. The aborted task still lands in its catch
			// and reaches onPostExecute, which then shows errorConexion as well.
			timeoutRunnable = new Runnable() {
				@Override
				public void run() {
					httpPost.abort();
					httpClient.getConnectionManager().closeExpiredConnections();
					httpClient.getConnectionManager().shutdown();
					handler.removeCallbacks(timeoutRunnable);
					((MainActivity) context).removeDialog();
					((MainActivity) context).mensajeErrorConsulta(context
							.getString(R.string.sinInternet));
					GlobalVars.getSigleObject(context).isCallWebService = false;
				}
			};
			handler.removeCallbacks(timeoutRunnable);
			// The 12000 ms delay is fixed and independent of GlobalVars.timeOutGeneral.
			handler.postDelayed(timeoutRunnable, 12000);

			// onPreExecute runs on this calling thread before the background work starts.
			new ConsumirCambioEstadoEncolamiento().execute(params);
		} else {
			((MainActivity) context).mensajeErrorConsulta(context
					.getString(R.string.sinInternet));
		}

	}

	public void cambioEstadoConductor(String idUser,String idTaxi,String estado) {

		final String[] params = new String[] {idUser,idTaxi,estado};
		if (Conexion.isConnectingToInternet(context)) {
			// Ejecuta en un nuevo hilo
			startObjects();
			if (Looper.myLooper() == null) {
				Looper.prepare();
			}
			handler = new Handler();
			timeoutRunnable = new Runnable() {
				@Override
				public void run() {
					httpPost.abort();
					httpClient.getConnectionManager().closeExpiredConnections();
					httpClient.getConnectionManager().shutdown();
					handler.removeCallbacks(timeoutRunnable);
					((MainActivity) context).removeDialog();
					((MainActivity) context).mensajeErrorConsulta(context
							.getString(R.string.sinInternet));
					GlobalVars.getSigleObject(context).isCallWebService = false;
				}
			};
			handler.removeCallbacks(timeoutRunnable);
			handler.postDelayed(timeoutRunnable, 12000);

			new ConsumirCambioEstadoConductor().execute(params);
		} else {
			((MainActivity) context).mensajeErrorConsulta(context
					.getString(R.string.sinInternet));
		}

	}
	
	public void liberarServicio(String idConductor,String idUser, String idServicio) {

		// The argument order is reshuffled here, because the task expects {idUser, idServicio,
		// idConductor}. For example, liberarServicio("C","U","S") sends ID_CONDUCTORTAXI=U,
		// ID_SERVICIO=S and ID_CONDUCTOR=C.
		final String[] params = new String[] {idUser,idServicio,idConductor};
		if (Conexion.isConnectingToInternet(context)) {
			// Ejecuta en un nuevo hilo
			startObjects();
			if (Looper.myLooper() == null) {
				Looper.prepare();
			}
			handler = new Handler();
			timeoutRunnable = new Runnable() {
				@Override
				public void run() {
					httpPost.abort();
					httpClient.getConnectionManager().closeExpiredConnections();
					httpClient.getConnectionManager().shutdown();
					handler.removeCallbacks(timeoutRunnable);
					((MainActivity) context).removeDialog();
					((MainActivity) context).mensajeErrorConsulta(context
							.getString(R.string.sinInternet));
					GlobalVars.getSigleObject(context).isCallWebService = false;
				}
			};
			handler.removeCallbacks(timeoutRunnable);
			handler.postDelayed(timeoutRunnable, 12000);

			new ConsumirLiberarServicio().execute(params);
		} else {
			((MainActivity) context).mensajeErrorConsulta(context
					.getString(R.string.sinInternet));
		}

	}
	
	public void confirmarAtencion(String idServicioActivo) {

		// Only the active service id is sent; the task reads it from index 0.
		final String[] params = new String[] {idServicioActivo};
		if (Conexion.isConnectingToInternet(context)) {
			// Ejecuta en un nuevo hilo
			startObjects();
			if (Looper.myLooper() == null) {
				Looper.prepare();
			}
			handler = new Handler();
			timeoutRunnable = new Runnable() {
				@Override
				public void run() {
					httpPost.abort();
					httpClient.getConnectionManager().closeExpiredConnections();
					httpClient.getConnectionManager().shutdown();
					handler.removeCallbacks(timeoutRunnable);
					((MainActivity) context).removeDialog();
					((MainActivity) context).mensajeErrorConsulta(context
							.getString(R.string.sinInternet));
					GlobalVars.getSigleObject(context).isCallWebService = false;
				}
			};
			handler.removeCallbacks(timeoutRunnable);
			handler.postDelayed(timeoutRunnable, 12000);

			new ConsumirConfirmacionAtencion().execute(params);
		} else {
			((MainActivity) context).mensajeErrorConsulta(context
					.getString(R.string.sinInternet));
		}

	}

	/**
	 * Results travel from doInBackground to onPostExecute through these fields, because the return
	 * value is always null.
	 */
	public class ConsumirCambioEstadoEncolamiento extends
			AsyncTask<String, Void, String> {

		String estado = "";
		String estadoServicio = "";
		String turnoAsignado = "";
		String zonaId = "";
		String zonaName = "";
		
		/**
		 * Any failure, including a key missing from the reply, ends in a catch that forces estado
		 * to FALSE. For example, a reply whose RESULT has ESTADO TRUE but whose RESULTADO lacks
		 * TURNO_ASIGNADO first sets estado to TRUE, then throws, and the catch resets it to FALSE.
		 */
		@Override
		protected String doInBackground(String... params) {
			try {
				String idConductorTaxi = params[0];
				String idZona = params[1];

				estadoServicio = params[2];

				JSONObject param = new JSONObject();
				param.put("ID_CONDUCTOR", idConductorTaxi);
				param.put("ID_ZONA", idZona);
				param.put("ESTADO", estadoServicio);

				JSONObject objSend = new JSONObject();
				objSend.put("METHOD", "encolarVehiculo");
				objSend.put("PARAMS", param);

				// The body is the literal prefix data= followed by the raw JSON text, with no URL
				// encoding. For example: data={"METHOD":"encolarVehiculo","PARAMS":{...}}.
				StringEntity requestEntity = new StringEntity("data="
						+ objSend.toString());
				httpPost.setEntity(requestEntity);
				httpPost.addHeader("content-type",
						"application/x-www-form-urlencoded");

				HttpResponse response = httpClient.execute(httpPost);
				// Cancels the watchdog as soon as execute returns; reading the body afterwards is
				// bounded only by the socket timeout.
				handler.removeCallbacks(timeoutRunnable);

				StringBuilder answer = inputStreamToString(response.getEntity()
						.getContent());

				JSONObject result = new JSONObject(answer.toString());
				// The expected reply is {RESULT:{ESTADO, RESULTADO:{TURNO_ASIGNADO, ZONA_ID,
				// ZONA_NAME}}}. The casts throw if RESULT or RESULTADO is not a JSON object, and
				// the catch turns that into FALSE.
				JSONObject resultStatus = (JSONObject) result.get("RESULT");
				JSONObject resultado = (JSONObject) resultStatus.get("RESULTADO");
				estado = resultStatus.getString("ESTADO");
				turnoAsignado = resultado.getString("TURNO_ASIGNADO");
				zonaId = resultado.getString("ZONA_ID");
				zonaName = resultado.getString("ZONA_NAME");
				
				// Log enviado y respuesta
				Log.w("CP-Sent", "data=" + objSend.toString());
				// Both log lines are reached only when the whole reply parsed without an
				// exception.
				Log.w("CP-Response", answer.toString());

			} catch (ClientProtocolException e) {
				// The flag is cleared here as well, although onPostExecute clears it again on
				// every path.
				estado = "FALSE";
				GlobalVars.getSigleObject(context).isCallWebService = false;
			} catch (IOException e) {
				estado = "FALSE";
				GlobalVars.getSigleObject(context).isCallWebService = false;
			} catch (Exception e) {
				estado = "FALSE";
				GlobalVars.getSigleObject(context).isCallWebService = false;
			}
			return null;
		}

		/**
		 * Stores the non-cancelable dialog on the activity so that onPostExecute can dismiss it
		 * later, and raises the in-flight flag before the background work starts.
		 */
		@Override
		protected void onPreExecute() {
			((MainActivity) context).dialog = new ProgressDialog(context);
			((MainActivity) context).dialog.show();
			((MainActivity) context).dialog.setCancelable(false);
			((MainActivity) context).dialog
					.setMessage("Procesando Encolamiento...");
			GlobalVars.getSigleObject(context).isCallWebService = true;
		}

		@Override
		protected void onPostExecute(final String result) {

			GlobalVars.getSigleObject(context).isCallWebService = false;
			// Removing the watchdog again covers the path where execute threw before its own
			// removeCallbacks call was reached.
			handler.removeCallbacks(timeoutRunnable);

			if (((MainActivity) context).dialog != null
					&& ((MainActivity) context).dialog.isShowing()) {
				((MainActivity) context).dialog.dismiss();
			}

			// Only the exact string TRUE counts as success; "true" or the initial empty value
			// takes the error branch. With ESTADO TRUE, an empty TURNO_ASIGNADO routes to
			// vehiculoSaleEncolamiento, and any other turn is passed on together with the zone id
			// and name.
			if (estado.equals("TRUE")) {
				if (turnoAsignado.equals("")) {
					((MainActivity) context).vehiculoSaleEncolamiento();
				}else {
					((MainActivity) context).vehiculoEncolado(turnoAsignado, zonaId, zonaName);
				}
				
			} else {
				((MainActivity) context).mensajeErrorConsulta(context
						.getString(R.string.errorConexion));
			}

		}
	}

	/**
	 * The reply needs only RESULT.ESTADO; unlike the queueing task, each exception here is also
	 * logged.
	 */
	public class ConsumirConfirmacionAtencion extends
	AsyncTask<String, Void, String> {

		String estado = "";

		@Override
		protected String doInBackground(String... params) {
			try {
				String idServicioActivo = params[0];

				JSONObject param = new JSONObject();
				param.put("ID_SERVICIO", idServicioActivo);

				JSONObject objSend = new JSONObject();
				objSend.put("METHOD", "confirmarAtencion");
				objSend.put("PARAMS", param);

				StringEntity requestEntity = new StringEntity("data="
						+ objSend.toString());
				httpPost.setEntity(requestEntity);
				httpPost.addHeader("content-type",
						"application/x-www-form-urlencoded");

				HttpResponse response = httpClient.execute(httpPost);
				handler.removeCallbacks(timeoutRunnable);

				StringBuilder answer = inputStreamToString(response.getEntity()
						.getContent());

				JSONObject result = new JSONObject(answer.toString());
				JSONObject resultStatus = (JSONObject) result.get("RESULT");
				estado = resultStatus.getString("ESTADO");

				// Log enviado y respuesta
				Log.w("CP-Sent", "data=" + objSend.toString());
				Log.w("CP-Response", answer.toString());

			} catch (ClientProtocolException e) {
				estado = "FALSE";
				Log.w("Exception", e.toString());
				GlobalVars.getSigleObject(context).isCallWebService = false;
			} catch (IOException e) {
				estado = "FALSE";
				Log.w("Exception", e.toString());
				GlobalVars.getSigleObject(context).isCallWebService = false;
			} catch (Exception e) {
				estado = "FALSE";
				Log.w("Exception", e.toString());
				GlobalVars.getSigleObject(context).isCallWebService = false;
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			((MainActivity) context).dialog = new ProgressDialog(context);
			((MainActivity) context).dialog.show();
			((MainActivity) context).dialog.setCancelable(false);
			((MainActivity) context).dialog
					.setMessage("Confirmando Atención...");
			GlobalVars.getSigleObject(context).isCallWebService = true;
		}

		@Override
		protected void onPostExecute(final String result) {
			handler.removeCallbacks(timeoutRunnable);
			GlobalVars.getSigleObject(context).isCallWebService = false;

			if (((MainActivity) context).dialog != null
					&& ((MainActivity) context).dialog.isShowing()) {
				((MainActivity) context).dialog.dismiss();
			}

			// On success this clears banderaMostrarContador and persists it through commitGlobal.
			// On failure the message is a fixed literal rather than a string resource.
			if (estado.equals("TRUE")) {
				((MainActivity) context).confirmacionEnviada();
				GlobalVars.getSigleObject(context).banderaMostrarContador = false;
				GlobalVars.commitGlobal();
			} else {
				((MainActivity) context).mensajeErrorConsulta("Problemas de Comunicación el Servicio Será Reasignado");
			}

		}
	}
	
	/**
	 * estadoServicio keeps the requested state so that onPostExecute can pass it to
	 * actualizarEstadoConductor once the server answers TRUE. Unlike the other tasks, this one
	 * logs neither the request nor the reply.
	 */
	public class ConsumirCambioEstadoConductor extends
			AsyncTask<String, Void, String> {

		String estado = "";
		String estadoServicio = "";

		@Override
		protected String doInBackground(String... params) {
			try {
				String idUser = params[0];
				String idTaxi = params[1];

				// The value is kept in a field rather than a local so that it survives into
				// onPostExecute.
				estadoServicio = params[2];

				JSONObject param = new JSONObject();
				param.put("IDCONDUCTOR", idUser);
				param.put("IDTAXI", idTaxi);
				param.put("ESTADO", estadoServicio);

				JSONObject objSend = new JSONObject();
				objSend.put("METHOD", "setEstadoConductor");
				objSend.put("PARAMS", param);

				StringEntity requestEntity = new StringEntity("data="
						+ objSend.toString());
				httpPost.setEntity(requestEntity);
				httpPost.addHeader("content-type",
						"application/x-www-form-urlencoded");

				HttpResponse response = httpClient.execute(httpPost);
				handler.removeCallbacks(timeoutRunnable);

				StringBuilder answer = inputStreamToString(response.getEntity()
						.getContent());

				JSONObject result = new JSONObject(answer.toString());
				JSONObject resultStatus = (JSONObject) result.get("RESULT");
				estado = resultStatus.getString("ESTADO");

			} catch (ClientProtocolException e) {
				estado = "FALSE";
				GlobalVars.getSigleObject(context).isCallWebService = false;
			} catch (IOException e) {
				estado = "FALSE";
				GlobalVars.getSigleObject(context).isCallWebService = false;
			} catch (Exception e) {
				estado = "FALSE";
				GlobalVars.getSigleObject(context).isCallWebService = false;
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			((MainActivity) context).dialog = new ProgressDialog(context);
			((MainActivity) context).dialog.show();
			((MainActivity) context).dialog.setCancelable(false);
			((MainActivity) context).dialog
					.setMessage("Cambiando Estado...");
			GlobalVars.getSigleObject(context).isCallWebService = true;
		}

		@Override
		protected void onPostExecute(final String result) {

			handler.removeCallbacks(timeoutRunnable);
			GlobalVars.getSigleObject(context).isCallWebService = false;

			if (((MainActivity) context).dialog != null
					&& ((MainActivity) context).dialog.isShowing()) {
				((MainActivity) context).dialog.dismiss();
			}

			// A failed or timed-out change leaves the activity's driver state untouched and only
			// shows errorConexion.
			if (estado.equals("TRUE")) {
				((MainActivity) context)
						.actualizarEstadoConductor(estadoServicio);
			} else {
				((MainActivity) context).mensajeErrorConsulta(context
						.getString(R.string.errorConexion));
			}

		}
	}
	
	/**
	 * The request carries three ids and reads only RESULT.ESTADO; on TRUE the activity's
	 * finalizaServicio is called.
	 */
	public class ConsumirLiberarServicio extends
	AsyncTask<String, Void, String> {

		String estado = "";
		String estadoServicio = "";

		@Override
		protected String doInBackground(String... params) {
			try {
				String idUser = params[0];
				String idServicio = params[1];
				String idConductor = params[2];



				JSONObject param = new JSONObject();
				// The value in params[0] came from the idUser argument of liberarServicio and is
				// sent under ID_CONDUCTORTAXI.
				param.put("ID_CONDUCTORTAXI", idUser);
				param.put("ID_SERVICIO", idServicio);
				param.put("ID_CONDUCTOR", idConductor);

				JSONObject objSend = new JSONObject();
				objSend.put("METHOD", "liberarServicio");
				objSend.put("PARAMS", param);

				StringEntity requestEntity = new StringEntity("data="
						+ objSend.toString());
				httpPost.setEntity(requestEntity);
				httpPost.addHeader("content-type",
						"application/x-www-form-urlencoded");

				HttpResponse response = httpClient.execute(httpPost);
				handler.removeCallbacks(timeoutRunnable);

				StringBuilder answer = inputStreamToString(response.getEntity()
						.getContent());

				JSONObject result = new JSONObject(answer.toString());
				JSONObject resultStatus = (JSONObject) result.get("RESULT");
				estado = resultStatus.getString("ESTADO");

				// Log enviado y respuesta
				
				 Log.w("CP-Sent-liberar", "data=" + objSend.toString());
				 // These log tags differ from the other tasks' tags, so release traffic can be
				 // filtered separately.
				 Log.w("CP-Response-liberar", answer.toString());
				

			} catch (ClientProtocolException e) {
				estado = "FALSE";
				Log.w("Exception", e.toString());
				GlobalVars.getSigleObject(context).isCallWebService = false;
			} catch (IOException e) {
				estado = "FALSE";
				Log.w("Exception", e.toString());
				GlobalVars.getSigleObject(context).isCallWebService = false;
			} catch (Exception e) {
				estado = "FALSE";
				Log.w("Exception", e.toString());
				GlobalVars.getSigleObject(context).isCallWebService = false;
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			((MainActivity) context).dialog = new ProgressDialog(context);
			((MainActivity) context).dialog.show();
			((MainActivity) context).dialog.setCancelable(false);
			((MainActivity) context).dialog
					.setMessage("Cambiando Estado...");
			GlobalVars.getSigleObject(context).isCallWebService = true;
		}

		@Override
		protected void onPostExecute(final String result) {

			// Clearing the watchdog and the flag before touching the dialog keeps them consistent
			// even if the dialog was never shown.
			handler.removeCallbacks(timeoutRunnable);
			GlobalVars.getSigleObject(context).isCallWebService = false;

			if (((MainActivity) context).dialog != null
					&& ((MainActivity) context).dialog.isShowing()) {
				((MainActivity) context).dialog.dismiss();
			}

			if (estado.equals("TRUE")) {
				((MainActivity) context)
						.finalizaServicio();
			} else {
				((MainActivity) context).mensajeErrorConsulta(context
						.getString(R.string.errorConexion));
			}

		}
	}
	
	/**
	 * Joins the lines without separators, so line breaks in the reply disappear, which does not
	 * affect JSON parsing. The stream is decoded with the platform default charset. If an
	 * IOException occurs mid-read, it is printed and the partial text is returned; if that text is
	 * not complete JSON, the caller's parse throws and estado becomes FALSE.
	 */
	private StringBuilder inputStreamToString(InputStream is) {

		StringBuilder answer = new StringBuilder();
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		String line = "";
		try {
			while ((line = rd.readLine()) != null) {
				answer.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return answer;
	}

}
