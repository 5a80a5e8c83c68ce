/*
 * Holds the app's shared state in one process-wide instance and persists it as Gson JSON in the
 * default SharedPreferences under the key GLOBAL. getSigleObject records the given context in a
 * static field and, on first use, builds an instance and replaces it with the saved one when
 * present. commitGlobal and clearGlobal use that stored context, so getSigleObject must have been
 * called before them. Gson skips static and transient fields, so the constants, mensajesUsuario
 * and the view references are never saved and view fields come back null after a restore.
 */
package utils;

import adapters.ListViewAdapterChat;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.dranefen.luxortaxista.MensajeObjeto;

import java.util.ArrayList;

import objetos.ConductorObjeto;
import objetos.MensajeChatObjeto;
import objetos.MensajePushObjeto;
import objetos.PistaObjeto;
import objetos.RecorridoObjeto;
import objetos.ServicioObjeto;
import objetos.TaxiObjeto;

public class GlobalVars {

	/**
	 * Null until the first getSigleObject call and again after clearGlobal.
	 */
	private static GlobalVars sigleObject;

	/**
	 * Replaced on every getSigleObject call; the last context passed is the one used to reach
	 * SharedPreferences.
	 */
	private static Context context;

	/**
	 * Synchronized so concurrent first calls through this method create and load only one
	 * instance.
	 */
	public static synchronized GlobalVars getSigleObject(Context ctxt) {

		context = ctxt;
		if (sigleObject == null) {
			sigleObject = new GlobalVars();
			GlobalVars.getGlobal();
		}
		return sigleObject;
	}

	/**
	 * Serializes the whole current instance and writes it with apply, which stores asynchronously;
	 * fields changed afterwards need another commit to be saved.
	 */
	public static void commitGlobal() {
		SharedPreferences appSharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
		Gson gson = new Gson();
		String json = gson.toJson(sigleObject);
		prefsEditor.putString("GLOBAL", json);
		prefsEditor.apply();
		System.gc();
	}

	/**
	 * Removes the saved JSON and drops the instance, so the next getSigleObject starts again from
	 * field defaults.
	 */
	public static void clearGlobal() {

		SharedPreferences appSharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
		prefsEditor.putString("GLOBAL", "");
		prefsEditor.remove("GLOBAL");
		sigleObject = null;
		prefsEditor.apply();
	}

	/**
	 * On a first launch the stored string is empty, Gson returns null for it and the fresh
	 * instance is kept; otherwise the parsed copy replaces it.
	 */
	private static void getGlobal() {

		SharedPreferences appSharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		Gson gson = new Gson();
		String json = appSharedPrefs.getString("GLOBAL", "");
		if (gson.fromJson(json, GlobalVars.class) != null) {

			sigleObject = gson.fromJson(json, GlobalVars.class);
		} else {

			Log.w("No existe", "Global previo");
		}
	}

	/**
	 * Gson builds instances through this no-argument constructor, so field initializers run first
	 * and any field missing from the saved JSON keeps its default.
	 */
	public GlobalVars() {
	}

	// **************************************************************************************************
	// Tiempos de Consulta web Service
	public final static int timeOutGeneral = 8 * 1000; // 8 Seg
	/**
	 * This value and timeOutControlPosicion are in milliseconds, as the multiplications by 1000
	 * show (4000 and 12000).
	 */
	public final static int intervalConsulta = 4 * 1000; // 4 Seg
	public final static int tiempoEspera = 3;
	public final static int timeOutControlPosicion = 12 * 1000; // 12 Seg
	// **************************************************************************************************

	// mensajes de usuario
	public static ArrayList<MensajeObjeto> mensajesUsuario = new ArrayList<MensajeObjeto>();

	//**************************************************************************************************
	//Variables para el boton
	public transient Button botonCambioEstado;
	/**
	 * Transient view references are skipped by Gson and must be set again after a restore.
	 */
	public transient TextView estadoConductorTV;
	//**************************************************************************************************
	
	// **************************************************************************************************
	// Variables del Usuario
	public ConductorObjeto conductor;
	public String estadoConductorDownload = "";
	/**
	 * Starts as LIBRE for a new instance; a restored instance takes the saved value instead.
	 */
	public String estadoConductor = "LIBRE";
	/**
	 * Position kept as strings and empty until set; ControlServicioWS sends them as LATITUDACTUAL
	 * and LONGITUDACTUAL.
	 */
	public String latitud = "";
	public String longitud = "";
	public String idTelefono = "";
	public String redCelular = "";
	public String mensajeServidor = "";
	// **************************************************************************************************

	// **************************************************************************************************
	// Variables de listados
	public ArrayList<TaxiObjeto> listaTaxis = new ArrayList<TaxiObjeto>();
	public ArrayList<RecorridoObjeto> listaRecorridos = new ArrayList<RecorridoObjeto>();
	// **************************************************************************************************

	// **************************************************************************************************
	// Flag de Control de conexion
	public Boolean isLogin = false;
	public boolean estadoGPS = true;
	public boolean estadoInternet = true;
	// **************************************************************************************************

	// **************************************************************************************************
	// Variables de control de servicio
	public String estadoConductorEmpresa = "Activo";
	public ArrayList<MensajePushObjeto> mensajesCentral = new ArrayList<MensajePushObjeto>();
	public final ArrayList<MensajePushObjeto> tempMensajesCentral = new ArrayList<MensajePushObjeto>();
	public ArrayList<ServicioObjeto> listaServicios = new ArrayList<ServicioObjeto>();
	public ArrayList<ServicioObjeto> nuevosServicios = new ArrayList<ServicioObjeto>();
	public String mainActualFragment = "";
	public String serviceActualFragment = "";
	public Boolean ServiceRunning = false;
	/**
	 * Raised by ControlServicioWS in onPreExecute while a state change is pending and lowered in
	 * its onPostExecute.
	 */
	public Boolean cambiandoEstadoServicio = false;
	/**
	 * True from onPreExecute until onPostExecute, the timeout runnable or a failed request in
	 * ControlServicioWS lowers it.
	 */
	public Boolean isCallWebService = false;
	public Boolean enServicio = false;
	public Boolean servicioCancelado = false;
	public Boolean banderaAdicionarServicio = false;
	public Boolean banderaEliminarServicio = false;
	public Boolean banderaLibre = true;
	public Boolean banderaMensajePush = false;
	public Boolean banderaGCMRegistered = false;
	public Boolean appStop = false;
	public Boolean banderaMensajeChat = false;
	public Boolean banderaMensajeChatNoti = false;
	public Boolean banderaAceptadoPreviamente = false;
	public Boolean banderaPasoServicioActivo = false;
	public Boolean banderaMensajeUsuario = false;
	public Boolean banderaMostrarContador = false;
	public String contenidoMensajeUsuario = "";
	/**
	 * Saved with the rest of the instance, so the active service is restored on the next first
	 * getSigleObject once commitGlobal has run.
	 */
	public ServicioObjeto servicioActivo;
	public ServicioObjeto tempServicioActivo;
	public TaxiObjeto taxiSeleccionado;
	public int contadorServiceRunning = 0;
	public int contadorServiceChat = 0;
	/**
	 * Transient like the other view and adapter references, so it is never persisted.
	 */
	public transient ListView listViewChat;
	public transient ListView listViewServicios;
	public transient ListViewAdapterChat listViewAdapterChat;
	// **************************************************************************************************

	// **************************************************************************************************
	// Variables de Chat
	public String conversacionID = "";
	public Boolean banderaRunChat = false;
	public ArrayList<MensajeChatObjeto> mensajesChat = new ArrayList<MensajeChatObjeto>();
	public ArrayList<MensajeChatObjeto> tempMensajesNuevos = new ArrayList<MensajeChatObjeto>();
	public Boolean onFragmentChat = false;
	// **************************************************************************************************

	// **************************************************************************************************
	// Variables encolado
	public ArrayList<PistaObjeto> listaPistas = new ArrayList<PistaObjeto>();
	public String pistaActual = "";
	public String turnoActual = "";
	public String idZona = "";
	public String zonaNombre = "";
	public String idZonaEncolado = "";
	public String zonaNombreEncolado = "";
	public String turnoEncolado = "";
	// **************************************************************************************************
}
