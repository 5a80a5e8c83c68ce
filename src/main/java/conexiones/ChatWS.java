/*
 * Talks to the chat web service. Each public method checks connectivity and then runs one
 * AsyncTask that posts a form body of "data=" plus a JSON object with METHOD and PARAMS to the URL
 * from the urlConexion resource. Replies are read as a RESULT object whose ESTADO must be "TRUE"
 * before RESULTADO is used. Opening a conversation stores its ID in GlobalVars, sending reads that
 * ID and reports back to a MainActivity, and listing collects unseen messages and notifies a
 * LocationService, so the Context passed in must be of the matching type for those two calls. All
 * requests go through the one HttpPost and HttpClient made in the constructor.
 */
package conexiones;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dranefen.luxortaxista.LocationService;
import com.dranefen.luxortaxista.MainActivity;
import com.dranefen.luxortaxista.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import objetos.MensajeChatObjeto;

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

public class ChatWS {
	Context context;
	HttpPost httpPost;
	HttpClient httpClient;
	HttpParams httpParams=new BasicHttpParams();
	
	public ChatWS(Context context) {
		this.context=context;
		// The URL is fixed per instance; each task only swaps the entity and header on this same
		// request object.
		httpPost= new HttpPost(context.getString(R.string.urlConexion));
		
		final HttpParams httpParams = new BasicHttpParams();
	    httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,HttpVersion.HTTP_1_1);
	    HttpConnectionParams.setTcpNoDelay(httpParams, true);
	    // The same value bounds connecting and each wait for socket data, so a stalled server
	    // makes the task fail with an IOException after that many milliseconds.
	    HttpConnectionParams.setConnectionTimeout(httpParams, GlobalVars.timeOutGeneral);
	    HttpConnectionParams.setSoTimeout(httpParams, GlobalVars.timeOutGeneral);
	    
	    httpClient = new DefaultHttpClient(httpParams); 
	}
	
	public void enviarMensajeChat(String mensaje,String tempID) {
		String[] params={mensaje,tempID};
		// When offline nothing runs, and neither actualizarMensajeInsertado nor mensajeNoEnviado
		// is called.
		if(Conexion.isConnectingToInternet(context)){
			new ConsumirEnviarMensajeChat().execute(params);
		}
	}
	
	public void abrirConversacionChat(String conductorTaxiID) {
		String[] params={conductorTaxiID};
		if(Conexion.isConnectingToInternet(context)){
			new ConsumirAbrirConversacion().execute(params);
		}
	}
	
	public void listarMensajeChat(String conversacionID) {
		String[] params={conversacionID};
		if(Conexion.isConnectingToInternet(context)){
			new ConsumirListarMensajesChat().execute(params);
		}
	}
	
	public class ConsumirAbrirConversacion extends AsyncTask<String, Void, String>{
		String estado="";
		
		/**
		 * Sends CONDUCTORTAXI_ID under method abrirConversacion. On ESTADO "TRUE" the reply's
		 * RESULTADO.ID becomes GlobalVars.conversacionID, which the send task reads. Any failure
		 * is only logged, and conversacionID keeps its earlier value.
		 */
		@Override
		protected String doInBackground(String... params) {
			try {
				String conductorTaxiID=params[0];
				
				JSONObject paramsJson= new JSONObject();
	            paramsJson.put("CONDUCTORTAXI_ID", conductorTaxiID);
	            
	            JSONObject objSend= new JSONObject();
	            objSend.put("METHOD", "abrirConversacion");
	            objSend.put("PARAMS", paramsJson);
	            
	            StringEntity entity=new StringEntity("data="+objSend.toString());
	        
	            httpPost.setEntity(entity);
	            httpPost.setHeader("content-type", "application/x-www-form-urlencoded"); 
	             
	            Log.w("Sent-abrirConversacion", "data="+objSend.toString());
	            HttpResponse response= httpClient.execute(httpPost);
	            
	            StringBuilder result= inputStreamToString(response.getEntity().getContent());
	            JSONObject objJson= new JSONObject(result.toString());
	            
	            // A RESULT that is missing or not an object throws, and the catch-all below logs
	            // it like a network error.
	            JSONObject resultJson=(JSONObject) objJson.get("RESULT");
	            estado= resultJson.getString("ESTADO");
	            
	            if(resultJson.getString("ESTADO").equals("TRUE")){
	            	JSONObject resultadoJson=(JSONObject) resultJson.get("RESULTADO");
	            	GlobalVars.getSigleObject(context).conversacionID=resultadoJson.getString("ID");
	            }
			} catch (ClientProtocolException e) {
				Log.w("Exception", e.toString());
			}catch (IOException e) {
				Log.w("Exception", e.toString());
			}catch (Exception e) {
				Log.w("Exception", e.toString());
			}
			// Always null; results leave the task through fields and GlobalVars, not through the
			// return value.
			return null;
		}
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected void onPostExecute(String result) {
		}		
	}
	
	public class ConsumirEnviarMensajeChat extends AsyncTask<String, Void, String>{
		String estado="";
		String tempID="";
		/**
		 * Set only after a complete successful reply; onPostExecute picks the callback from it.
		 */
		Boolean banderaMensaje=false;
		MensajeChatObjeto tempMensaje= new MensajeChatObjeto();
		
		@Override
		protected String doInBackground(String... params) {
			try {
				tempID=params[1];
				// The text is URL-encoded twice, with quotes mapped to %27 and %22 after each
				// pass: "a b" becomes "a+b" and then "a%2Bb". The reply's MENSAJE is decoded only
				// once below.
				String mensaje=URLEncoder.encode(URLEncoder.encode(params[0], "UTF-8").replace("'", "%27").replace("\"", "%22"), "UTF-8").replace("'", "%27").replace("\"", "%22");
				
				JSONObject paramsJson= new JSONObject();
	            paramsJson.put("REMITENTE", "TAXISTA");
	            paramsJson.put("MENSAJE", mensaje);
	            // Reads conversacionID from GlobalVars, which ConsumirAbrirConversacion sets on
	            // success.
	            paramsJson.put("CONVERSACION_ID", GlobalVars.getSigleObject(context).conversacionID);
	            
	            JSONObject objSend= new JSONObject();
	            objSend.put("METHOD", "insertarMensajeChat");
	            objSend.put("PARAMS", paramsJson);
	            
	            StringEntity entity=new StringEntity("data="+objSend.toString());
	            
	            
	            httpPost.setEntity(entity);
	            httpPost.setHeader("content-type", "application/x-www-form-urlencoded"); 
	             
	            HttpResponse response= httpClient.execute(httpPost);
	            
	            StringBuilder result= inputStreamToString(response.getEntity().getContent());
	            JSONObject objJson= new JSONObject(result.toString());
	            
	            JSONObject resultJson=(JSONObject) objJson.get("RESULT");
	            estado= resultJson.getString("ESTADO");
	            
	            if(resultJson.getString("ESTADO").equals("TRUE")){
	            	JSONObject resultadoJson=(JSONObject) resultJson.get("RESULTADO");
	            	tempMensaje.id=resultadoJson.getString("ID");
	            	tempMensaje.mensaje=URLDecoder.decode(resultadoJson.getString("MENSAJE"), "UTF-8").replace("%27", "'").replace("%22", "\"");
	            	tempMensaje.remitente=resultadoJson.getString("REMITENTE");
	            	tempMensaje.estado=resultadoJson.getString("REMITENTE");
	            	tempMensaje.fechaRegistro=resultadoJson.getString("FECHA_REGISTRO");
	            	
	            	banderaMensaje=true;
	            }else{
	            	Log.w("Error", result.toString());
	            }
			} catch (ClientProtocolException e) {
				Log.w("Exception", e.toString());
			}catch (IOException e) {
				Log.w("Exception", e.toString());
			}catch (Exception e) {
				Log.w("Exception", e.toString());
			}
			return null;
		}
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread, and the context must be a MainActivity or the cast throws
			// ClassCastException. tempID, the caller's second argument, is handed back unchanged
			// in both outcomes.
			if(banderaMensaje){
				((MainActivity)context).actualizarMensajeInsertado(tempMensaje, tempID);
			}else{
				((MainActivity)context).mensajeNoEnviado(tempID);
			}
		}		
	}
	
	public class ConsumirListarMensajesChat extends AsyncTask<String, Void, String>{
		ProgressDialog dialog= new ProgressDialog(context);
		String estado="";
		String mensajeNotificacion="";
		Boolean alarmaNuevoMensaje=false;
		ArrayList<MensajeChatObjeto> mensajesNuevos= new ArrayList<MensajeChatObjeto>();
		
		@Override
		protected String doInBackground(String... params) {
			try {
				String conversacionID=params[0];
				
				JSONObject paramsJson= new JSONObject();
	            paramsJson.put("CONVERSACION_ID", conversacionID);
	            paramsJson.put("MODO_CONSULTA", "1");
	            
	            JSONObject objSend= new JSONObject();
	            objSend.put("METHOD", "listarMensajeConvesacion");
	            objSend.put("PARAMS", paramsJson);
	            
	            StringEntity entity=new StringEntity("data="+objSend.toString());
	            
	    
	            httpPost.setEntity(entity);
	            httpPost.setHeader("content-type", "application/x-www-form-urlencoded"); 
	             
	            HttpResponse response= httpClient.execute(httpPost);
	            
	            StringBuilder result= inputStreamToString(response.getEntity().getContent());
	            
	            Log.w("Recibe-listarMensajeConvesacionSend", result.toString());
	            Log.w("Sent-listarMensajeConvesacion", "data="+objSend.toString());
	            JSONObject objJson= new JSONObject(result.toString());
	            
	            JSONObject resultJson=(JSONObject) objJson.get("RESULT");
	            estado= resultJson.getString("ESTADO");
	            
	            if(resultJson.getString("ESTADO").equals("TRUE")){
	            	JSONObject resultadoJson=(JSONObject) resultJson.get("RESULTADO");	  	            	
            		// The reply holds parallel arrays, with index i of each describing one
            		// message. If one array is shorter, getString throws and the loop stops, but
            		// the messages collected so far are still delivered in onPostExecute.
            		JSONArray idsMensajes=resultadoJson.getJSONArray("ID");
            		JSONArray remitentes=resultadoJson.getJSONArray("REMITENTE");
            		JSONArray estadosMensajes=resultadoJson.getJSONArray("ESTADO");
            		JSONArray mensajes=resultadoJson.getJSONArray("MENSAJE");
            		JSONArray fechasMensajes=resultadoJson.getJSONArray("FECHA_REGISTRO");
            		
            		int i = 0;
            		ArrayList<String> idsMensajesActuales= new ArrayList<String>();
            		
            		// Snapshot of the IDs already in GlobalVars.mensajesChat, so messages already
            		// held are skipped below.
            		while(i<GlobalVars.getSigleObject(context).mensajesChat.size()){
            			idsMensajesActuales.add(GlobalVars.getSigleObject(context).mensajesChat.get(i).id);
            			i++;
            		}
            		
            		i=0;
            		while(i<idsMensajes.length()){
            			if(!idsMensajesActuales.contains(idsMensajes.get(i))){
		            		MensajeChatObjeto tempMensaje= new MensajeChatObjeto();
		            		
		            		tempMensaje.id=idsMensajes.getString(i);
		            		tempMensaje.estado=estadosMensajes.getString(i);
		            		tempMensaje.remitente=remitentes.getString(i);
		            		tempMensaje.fechaRegistro=fechasMensajes.getString(i);
		            		tempMensaje.mensaje=URLDecoder.decode(mensajes.getString(i), "UTF-8").replace("%27", "'").replace("%22", "\"");
		            		
		            		mensajesNuevos.add(tempMensaje);
		            		
		            		// New messages are joined with "<br>": "hola" and "ok" give "hola<br>ok".
		            		if(alarmaNuevoMensaje){
		            			mensajeNotificacion+="<br>";
		            		}
		            		alarmaNuevoMensaje=true;
		            		mensajeNotificacion+=tempMensaje.mensaje;
		            		
		            		Log.i("Chat", "MensajeNuevoWS");
            			}
	            		i++;
	            	}
	            }else{
	            	Log.w("Error", result.toString());
	            }
			}catch (ClientProtocolException e) {
				Log.w("Exception", e.toString());
			}catch (IOException e) {
				Log.w("Exception", e.toString());
			}catch (Exception e) {
				Log.w("Exception", e.toString());
			}
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			// banderaRunChat is true from here until onPostExecute, marking a listing request in
			// progress.
			GlobalVars.getSigleObject(context).banderaRunChat=true;
		}
		
		@Override
		protected void onPostExecute(String result) {
			GlobalVars.getSigleObject(context).banderaRunChat=false;

			// tempMensajesNuevos is replaced by this task's list, and the LocationService is told,
			// only when at least one unseen message arrived. The context must then be a
			// LocationService, or the cast throws.
			if(alarmaNuevoMensaje){
				// The old list is emptied before the field is pointed at the new one, so any
				// holder of the old list sees it empty.
				GlobalVars.getSigleObject(context).tempMensajesNuevos.clear();
				GlobalVars.getSigleObject(context).tempMensajesNuevos=mensajesNuevos;
				((LocationService)context).nuevoMensajeChat(mensajeNotificacion);
			}
		}		
	}
	
	/*
	 * Convertir el stream en String
	 */
	private StringBuilder inputStreamToString(InputStream is) {
	    // Joins lines with no separator, so line breaks in the reply are lost; the JSON parse does
	    // not need them. On a read error the text read so far is returned, and the reader uses the
	    // platform default charset.
	    StringBuilder answer= new StringBuilder();
	    BufferedReader rd= new BufferedReader(new InputStreamReader(is));
			
	    String rLine= "";
		try {
			while ((rLine= rd.readLine()) != null) {
				answer.append(rLine);
			}
		} catch (IOException e) {
				e.printStackTrace();
		}
	 
		return answer;
	}
}
