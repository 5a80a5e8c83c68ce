/*
 * Sends a ride service's state change (accept, reject, start or finish) to the server as a POST
 * and routes the reply to MainActivity. cambiarEstadoServicio checks connectivity, arms a timeout
 * on a Handler and starts ConsumirCambiarEstadoServicio. onPreExecute shows a progress dialog and
 * raises flags in GlobalVars, and doInBackground builds the JSON request and reads RESULT.ESTADO
 * and RESULT.MENSAJE into fields. onPostExecute cancels the timeout, clears the flags, saves
 * GlobalVars and calls the MainActivity method matching the outcome. The context must be a
 * MainActivity, and one HttpClient and HttpPost are shared by every call on an instance.
 */
package conexiones;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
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

public class ControlServicioWS {

	private final Context context;
	private final HttpClient httpClient;
	private final HttpPost httpPost;

	private Handler handler;
	private Runnable timeoutRunnable;

	public ControlServicioWS(Context c) {
		context = c;
		httpPost = new HttpPost(c.getString(R.string.urlConexion));
		HttpParams httpParams = new BasicHttpParams();
		httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
				HttpVersion.HTTP_1_1);
		HttpConnectionParams.setTcpNoDelay(httpParams, true);
		// Connect and read timeouts both use timeOutGeneral (8000 ms), the same delay the Handler
		// timeout in cambiarEstadoServicio waits before giving up.
		HttpConnectionParams.setConnectionTimeout(httpParams,
				GlobalVars.timeOutGeneral);
		HttpConnectionParams.setSoTimeout(httpParams,
				GlobalVars.timeOutGeneral);
		httpClient = new DefaultHttpClient(httpParams);
	}

	public void cambiarEstadoServicio(String idServicio, String estado) {

		String[] params = { idServicio, estado };
		if (Conexion.isConnectingToInternet(context)) {

			// new Handler() needs a Looper on the current thread, so one is prepared when the
			// caller's thread has none.
			if (Looper.myLooper() == null) {
				Looper.prepare();
			}

			handler = new Handler();
			// Runs only if onPostExecute has not removed it within timeOutGeneral: it aborts the
			// POST, shuts down the client's connection manager, closes the dialog, shows the
			// no-internet message and clears isCallWebService.
			timeoutRunnable = new Runnable() {
				@Override
				public void run() {

					httpPost.abort();
					httpClient.getConnectionManager()
							.closeExpiredConnections();
					httpClient.getConnectionManager().shutdown();
					handler.removeCallbacks(timeoutRunnable);
					((MainActivity) context).removeDialog();
					((MainActivity) context)
							.mensajeErrorConsulta(context
									.getString(R.string.sinInternet));
					GlobalVars.getSigleObject(context).isCallWebService = false;
				}
			};
			handler.removeCallbacks(timeoutRunnable);
			handler.postDelayed(timeoutRunnable, GlobalVars.timeOutGeneral);

			// doInBackground reads params[0] as the service id and params[1] as the state, so this
			// order must hold.
			new ConsumirCambiarEstadoServicio().execute(params);
		} else {
			((MainActivity) context).mensajeErrorConsulta(context
					.getString(R.string.sinInternet));
		}
	}

	// convert InputStream to String
	private StringBuilder inputStreamToString(InputStream is) {
		// Joins every line of the response with no line breaks between them; an IOException
		// mid-read is logged and the partial text is returned, which then fails JSON parsing in
		// doInBackground.
		StringBuilder answer = new StringBuilder();
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		String rLine = "";
		try {
			while ((rLine = rd.readLine()) != null) {
				answer.append(rLine);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return answer;
	}

	public class ConsumirCambiarEstadoServicio extends
			AsyncTask<String, Void, String> {

		/**
		 * Results reach onPostExecute through these fields rather than the return value;
		 * mensajeServicio stays empty on any failure before MENSAJE is read.
		 */
		String idServicio = "";
		String estado = "";
		String estadoServicio = "";
		String mensajeServicio = "";

		@Override
		protected String doInBackground(String... params) {

			try {
				idServicio = params[0];
				estado = params[1];
				// The body becomes data= followed by
				// {"METHOD":"cambioEstadoServicio","PARAMS":{IDCONDUCTORTAXI, ID, ESTADO,
				// LATITUDACTUAL, LONGITUDACTUAL}}, with driver id and position taken from
				// GlobalVars; a null conductor throws and lands in the generic catch.
				JSONObject paramsJson = new JSONObject();
				paramsJson.put("IDCONDUCTORTAXI",
						GlobalVars.getSigleObject(context).conductor.taxiConductorID);
				paramsJson.put("ID", idServicio);
				paramsJson.put("ESTADO", estado);
				paramsJson.put("LATITUDACTUAL", GlobalVars
						.getSigleObject(context).latitud);
				paramsJson.put("LONGITUDACTUAL", GlobalVars
						.getSigleObject(context).longitud);

				JSONObject objSend = new JSONObject();
				objSend.put("METHOD", "cambioEstadoServicio");
				objSend.put("PARAMS", paramsJson);

				StringEntity entity = new StringEntity("data="
						+ objSend.toString());
				Log.i("CS-Cambio-Sent", "data=" + objSend.toString());
				httpPost.setEntity(entity);
				httpPost.setHeader("content-type",
						"application/x-www-form-urlencoded");
				HttpResponse response = httpClient.execute(httpPost);
				StringBuilder result = inputStreamToString(response.getEntity()
						.getContent());
				JSONObject resultJson;

				Log.i("CS-Cambio-Response", result.toString());
				resultJson = new JSONObject(result.toString());

				// The reply must be an object whose RESULT object holds ESTADO and MENSAJE; a
				// missing key throws and ends in the generic catch.
				resultJson = (JSONObject) resultJson.get("RESULT");
				estadoServicio = resultJson.getString("ESTADO");
				mensajeServicio = resultJson.getString("MENSAJE");

			} catch (ClientProtocolException e) {

				// Every failure sets FALSE, so onPostExecute shows an error; for example an ACEPTA
				// request hitting a network error leaves mensajeServicio empty, which is not
				// Error3, so verificarServicio is shown.
				estadoServicio = "FALSE";
				Log.w("Exception 1", e.toString());
				GlobalVars.getSigleObject(context).isCallWebService = false;
			} catch (IOException e) {

				estadoServicio = "FALSE";
				Log.w("Exception 2", e.toString());
				GlobalVars.getSigleObject(context).isCallWebService = false;
			} catch (Exception e) {

				estadoServicio = "FALSE";
				Log.w("Exception 3", e.toString());
				GlobalVars.getSigleObject(context).isCallWebService = false;
			}
			// Always null; onPostExecute reads the fields instead.
			return null;
		}

		@Override
		protected void onPreExecute() {

			// Runs on the UI thread before the request; the dialog is stored on MainActivity so
			// both the timeout and onPostExecute can close it.
			GlobalVars.getSigleObject(context).cambiandoEstadoServicio = true;
			((MainActivity) context).lockRotation();
			((MainActivity) context).dialog = new ProgressDialog(context);
			((MainActivity) context).dialog.setMessage("Conectado...");
			((MainActivity) context).dialog.setCancelable(false);
			((MainActivity) context).dialog.show();
			GlobalVars.getSigleObject(context).isCallWebService = true;
		}

		@Override
		protected void onPostExecute(String result) {

			// Removing the timeout first keeps it from firing after the reply has already been
			// handled.
			handler.removeCallbacks(timeoutRunnable);
			GlobalVars.getSigleObject(context).isCallWebService = false;
			GlobalVars.getSigleObject(context).cambiandoEstadoServicio = false;
			if (((MainActivity) context).dialog != null) {
				if (((MainActivity) context).dialog.isShowing()) {
					((MainActivity) context).dialog.dismiss();
				}
			}
			// Saves GlobalVars after the flags are cleared so the stored copy does not keep them
			// raised.
			GlobalVars.commitGlobal();
			// TRUE dispatches on the requested state; a state other than the four listed triggers
			// no callback.
			if (estadoServicio.equals("TRUE")) {

				if (estado.equals("ACEPTA")) {

					((MainActivity) context).aceptaServicio();
				} else if (estado.equals("RECHAZA")) {

					((MainActivity) context).rechazaServicio(idServicio);
				} else if (estado.equals("INICIA")) {

					((MainActivity) context).iniciaServicio();
				} else if (estado.equals("FINALIZA")) {

					((MainActivity) context).finalizaServicio();
				}
			} else if (estadoServicio.equals("FALSE")) {

				if (estado.equals("ACEPTA")) {

					// Error3 on an accept is routed to noAsignadoServicio instead of a generic
					// message.
					if (mensajeServicio.equals("Error3")) {

						((MainActivity) context).noAsignadoServicio();
					} else {
						((MainActivity) context).mensajeErrorConsulta(context
								.getString(R.string.verificarServicio));
					}
				} else {
					((MainActivity) context).mensajeErrorConsulta(context
							.getString(R.string.errorConexion));
				}
			} else {
				((MainActivity) context).mensajeErrorConsulta(context
						.getString(R.string.errorConexion));
			}
			((MainActivity) context)
					.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}
}
