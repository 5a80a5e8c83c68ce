/*
 * Runs the driver's main screen of a taxi app: a navigation drawer whose sections are swapped into
 * R.id.container as fragments, with section 1 resolved from a service-state string (ACEPTADO,
 * INICIADO or LISTA). All state lives in the GlobalVars singleton, which each mutating method
 * saves with commitGlobal. onCreate and onResume react to flags other code left there: cancelled
 * service, user message, push, chat or recovered service. The class also starts a background
 * location service with a repeating alarm and registers the device for GCM push, sending the id to
 * the server. Driver actions go to ControlConductorWS or ConexionServidor, and public methods
 * update buttons, chat lists and sounds from the values they are given.
 */
package com.dranefen.luxortaxista;

import adapters.ListViewAdapterServicios;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import conexiones.ConexionServidor;
import conexiones.ControlConductorWS;

import java.io.IOException;
import java.util.ArrayList;

import objetos.MensajeChatObjeto;
import objetos.RecorridoObjeto;

import utils.BroadcastReceiverLocation;
import utils.GlobalVars;

/**
 * Several fields are static, so they outlive one instance and are overwritten by whichever
 * instance ran last; the anonymous tasks and dialogs below read them through the class.
 */
public class MainActivity extends ActionBarActivity implements
		NavigationDrawerFragment.NavigationDrawerCallbacks {

	/**
	 * Created on demand in registrarNotificacionesPush, or inside the background task if still
	 * null.
	 */
	private GoogleCloudMessaging gcm;
	/**
	 * Set to this in onCreate and again in registrarNotificacionesPush; the background
	 * registration task, registrarIdApp and the isCallWebService guards read it.
	 */
	private static Context context;
	/**
	 * Written on the AsyncTask worker thread in registerInBackground and read afterwards in
	 * onPostExecute on the main thread.
	 */
	private static String regid;
	/**
	 * Key for the stored GCM id in the preferences file returned by getGCMPreferences.
	 */
	private static final String PROPERTY_REG_ID = "registration_id";
	/**
	 * Key for the versionCode saved with that id; a mismatch makes getRegistrationId report no id.
	 */
	private static final String PROPERTY_APP_VERSION = "appVersion";
	/**
	 * Request code handed to the Play Services error dialog in showErrorDialog.
	 */
	private static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;
	/**
	 * Sender id passed to gcm.register when a new registration id is requested.
	 */
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * Reassigned by iniciarLocalizacion and cancelarLocalizacion each time they run.
	 */
	private static AlarmManager alarmMgr;
	/**
	 * Rebuilt with the same target class and request code 0, so every rebuild matches the alarm
	 * already registered.
	 */
	private static PendingIntent alarmIntent;
	private static final String TAG = "GCMDemo";
	
	/**
	 * Dismissed by removeDialog and onStop, in each case only if it exists and is showing.
	 */
	public ProgressDialog dialog;

	private NavigationDrawerFragment mNavigationDrawerFragment;

	/**
	 * Used to store the last screen title.
	 */
	private CharSequence mTitle;
	/**
	 * Fragment most recently chosen by onSectionAttached or recargaInterfazUsuario and placed in
	 * R.id.container.
	 */
	private Fragment fragmentApp;
	/**
	 * Last Ringtone started on non-Motorola devices by one of the three sound methods.
	 */
	private Ringtone ringtone;
	/**
	 * Replaced by every sound played on Motorola devices; each player releases itself in its own
	 * completion listener.
	 */
	private static MediaPlayer mediaPlayer;
	/**
	 * Raw resource URIs for the new-service and cancelled-service sounds; the sound methods
	 * rebuild them if null.
	 */
	private Uri dirNuevoServicio;
	private Uri dirCanceladoServicio;
	/**
	 * System default notification sound, used for chat notices.
	 */
	private Uri dirUriChat;
	private static Vibrator vibrator;
	/**
	 * Vibration pattern of the last sound call, passed to vibrar.
	 */
	private long[] pattern;
	/**
	 * Drawer titles, indexed by section number minus one in onSectionAttached.
	 */
	private static String[] navMenuTitles;
	/**
	 * limpiarListView rebuilds the adapter only when this field is already set by rechazaServicio
	 * or actualizarListViewServicios.
	 */
	private static ListViewAdapterServicios listViewAdapterServicios;
	/**
	 * Tag of the section chosen last; used as the fragment tag and copied into
	 * GlobalVars.mainActualFragment.
	 */
	private String actualFragment = "";
	/**
	 * Fade from full to half opacity reused as tap feedback; each handler sets its duration to
	 * 1000 ms before starting it.
	 */
	private AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.5F); 

	/**
	 * A fresh ConexionServidor is stored here for every server call.
	 */
	private ConexionServidor conexionServidor;
	
	/**
	 * Sets up the drawer, sound URIs and vibrator, starts location tracking and the permanent
	 * notification, and registers for push if needed. It then handles at most one pending
	 * GlobalVars event through a priority chain.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Clearing appStop lets onSectionAttached commit fragment transactions again.
		GlobalVars.getSigleObject(this).appStop = false;

		// Stored statically so the background GCM task and the button guards can reach a Context.
		context = this;
		navMenuTitles = getResources().getStringArray(
				R.array.nav_drawer_items);
		mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
				.findFragmentById(R.id.navigation_drawer);
		mTitle = getTitle();

		// Set up the drawer.
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer,
				(DrawerLayout) findViewById(R.id.drawer_layout));
		
		dirNuevoServicio = Uri.parse("android.resource://" + getPackageName() + "/"+R.raw.nuevo_servicio);
		dirCanceladoServicio = Uri.parse("android.resource://" + getPackageName() + "/"+R.raw.cancelado_servicio);
		dirUriChat = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		
		/**
		 *INICIA SERVICIO DE LOCALIZACION EN SEGUNDO PLANO 
		 */
		iniciarLocalizacion();
		
		/**
		 * MUESTRA LA NOTIFICACION PERMANENTE DE LA APLICACION.
		 */
		notificacionPermanente();
		
		/**
		 * REGISTRO DEL DISPOSITIVIO PARA RECIBIR PUSH.
		 */
		if(!GlobalVars.getSigleObject(this).banderaGCMRegistered){
			// Runs only while banderaGCMRegistered is false; this class reads that flag but never
			// sets it.
			registrarNotificacionesPush();
		}
		
		// The logged digits 0 to 7 mark which branch of the chain below ran.
		Log.w("bandera", "0");
		
		// Only the first raised flag in this order is handled here. A later flag, for example
		// banderaMensajeChat when servicioCancelado is also true, stays set, and the same chain in
		// onResume, which Android runs right after onCreate, can pick it up.
		if(GlobalVars.getSigleObject(this).servicioCancelado){
			cancelanServicio();
			Log.w("bandera", "1");
		}else if(GlobalVars.getSigleObject(this).banderaMensajeUsuario){
			// Cleared before handling, so the onResume chain that follows does not repeat the
			// sound and toast.
			GlobalVars.getSigleObject(this).banderaMensajeUsuario = false;
			sonidoNotificacionChat();
			mensajeToast("Usuario: "+GlobalVars.getSigleObject(this).contenidoMensajeUsuario, Toast.LENGTH_LONG);
			Log.w("bandera", "2");
		}else if(GlobalVars.getSigleObject(this).banderaMensajePush){
			GlobalVars.getSigleObject(this).banderaMensajePush=false;
			// Section 2 shows MensajesGeneralesFragment.
			onSectionAttached(2);
			Log.w("bandera", "3");
		}else if(GlobalVars.getSigleObject(this).banderaMensajeChat){
			// cargarNuevosMensajesChat clears banderaMensajeChat itself.
			cargarNuevosMensajesChat();
			Log.w("bandera", "4");
		}else if(GlobalVars.getSigleObject(this).banderaMensajeChatNoti){
			GlobalVars.getSigleObject(this).banderaMensajeChatNoti=false;
			// Section 3 shows ChatCentralFragment.
			onSectionAttached(3);
			Log.w("bandera", "5");
		}else if(GlobalVars.getSigleObject(this).banderaPasoServicioActivo){
			// cargarServicioActivo clears banderaPasoServicioActivo and then accepts
			// tempServicioActivo as the active service.
			cargarServicioActivo();
			Log.w("bandera", "6");
		}else{
			Log.w("bandera", "7");
		}
	}
	
	/**
	 * Dismiss the ProgressDialog progressBar
	 */
	public void removeDialog(){
		// Both checks are needed: dismiss only applies to a dialog that exists and is showing.
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
	}
	
	/**
	 * Needs an active service, because servicioActivo.idCliente is read when the adapter is built.
	 * The driver's taxiConductorID and that client id go to ListViewAdapterMensajes along with the
	 * dialog, so the adapter can close it.
	 */
	public void showAlertMensajesTaxista(View v) {
		// Refills GlobalVars.mensajesUsuario before the adapter below is created.
		cargarMensajes();
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
		
		// The dialog is created empty from the builder; the inflated list layout is attached to
		// the dialog itself.
		AlertDialog mostrarAlert = alertDialog.create();
		LayoutInflater inflater = this.getLayoutInflater();
		View convertView = inflater.inflate(R.layout.alert_dialog_mensajes_usuario, null);
		mostrarAlert.setView(convertView);
		mostrarAlert.setCancelable(true);
		
		ListView listaMensajes = (ListView)convertView.findViewById(R.id.listViewMensajes);
		ListViewAdapterMensajes adapterMensajes = new ListViewAdapterMensajes(MainActivity.this, mostrarAlert,GlobalVars.getSigleObject(this).conductor.taxiConductorID,GlobalVars.getSigleObject(this).servicioActivo.idCliente);
		listaMensajes.setAdapter(adapterMensajes);
		mostrarAlert.show();
			
	}
	
	/**
	 * Clearing first keeps repeated calls from piling up copies, so the list always holds exactly
	 * three canned messages with ids 01 to 03. The second message has the driver's phone number
	 * appended.
	 */
	public void cargarMensajes(){
		GlobalVars.mensajesUsuario.clear();
		MensajeObjeto tempMensaje0 = new MensajeObjeto();
		tempMensaje0.setId("01");
		tempMensaje0.setMensaje(getString(R.string.mensaje01));
		GlobalVars.mensajesUsuario.add(tempMensaje0);
		
		MensajeObjeto tempMensaje1 = new MensajeObjeto();
		tempMensaje1.setId("02");
		tempMensaje1.setMensaje(getString(R.string.mensaje02)+" al número "+GlobalVars.getSigleObject(this).conductor.numTelefono);
		GlobalVars.mensajesUsuario.add(tempMensaje1);
		
		MensajeObjeto tempMensaje2 = new MensajeObjeto();
		tempMensaje2.setId("03");
		tempMensaje2.setMensaje(getString(R.string.mensaje03));
		GlobalVars.mensajesUsuario.add(tempMensaje2);
	}
	
	
	
	/**
	 * Called from onCreate and every onResume; it does nothing beyond logging when LocationService
	 * is already running.
	 */
	private void iniciarLocalizacion(){
		if(!isMyServiceRunning(LocationService.class)){
			Intent loctionIntent = new Intent(context, LocationService.class);
			loctionIntent.putExtra("foo", "bar");
			context.startService(loctionIntent);
			
			Intent intent = new Intent(this, BroadcastReceiverLocation.class);
			alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			// With request code 0 and flags 0 this returns the PendingIntent matching an earlier
			// identical broadcast intent if one exists.
			alarmIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
			
			try{
				// Removes any alarm registered for this PendingIntent before scheduling again; a
				// failure is only logged.
				alarmMgr.cancel(alarmIntent);
			}catch(Exception e){
				Log.e(TAG,"AlarmManager update was not canceled. "+e.toString());
			}
			
			// INTERVAL_FIFTEEN_MINUTES is 900000 ms, so dividing by 15 gives 60000 ms, a
			// one-minute repeat. Trigger time 0 on the elapsed-realtime clock is already past, so
			// the first broadcast is due at once, and the WAKEUP type lets it wake the device.
			// Being inexact, the system may shift deliveries.
			alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0, AlarmManager.INTERVAL_FIFTEEN_MINUTES/15 , alarmIntent);
			
		}else{
			Log.i("LocationService", "Service Started");
		}
	}
	
	/**
	 * Stops the service, then rebuilds the same PendingIntent (same receiver class, request code
	 * 0) so that cancel matches the alarm set in iniciarLocalizacion.
	 */
	private void cancelarLocalizacion(){
		stopService(new Intent(this, LocationService.class));
		//Obtiene el PendingIntent de la alarma de localización y la cancela
		Intent intent = new Intent(this, BroadcastReceiverLocation.class);
		alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
		alarmMgr.cancel(alarmIntent);
	}

	/**
	 * Compares fully qualified class names against every running service the ActivityManager
	 * reports; Integer.MAX_VALUE sets no limit on that list.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * SERVICIOS ACTIVOS
	 */
	
	public void aceptaServicio(){
		// Promotes the offered service to the active one, marks the driver as in service and
		// empties the offer lists. The state string must be ACEPTADO before onSectionAttached(1),
		// because that call reads it to choose AceptadoFragment.
		GlobalVars.getSigleObject(this).servicioActivo = GlobalVars.getSigleObject(this).tempServicioActivo;
		
		GlobalVars.getSigleObject(this).enServicio = true;
		GlobalVars.getSigleObject(this).serviceActualFragment = "ACEPTADO";
		limpiarListView();
		
		GlobalVars.commitGlobal();
		onSectionAttached(1);
	}
	
	/**
	 * Setting INICIADO before onSectionAttached(1) makes section 1 show IniciadoFragment.
	 */
	public void iniciaServicio(){
		GlobalVars.getSigleObject(this).serviceActualFragment = "INICIADO";
		GlobalVars.commitGlobal();
		onSectionAttached(1);
	}
	
	/**
	 * Returns section 1 to the offer list. Clearing enServicio lets actualizarListViewServicios
	 * refresh offers again and lets dialogCerrarSesion allow logout.
	 */
	public void finalizaServicio(){
		GlobalVars.getSigleObject(this).serviceActualFragment = "LISTA";
		GlobalVars.getSigleObject(this).enServicio = false;
		GlobalVars.getSigleObject(this).servicioActivo = null;
		GlobalVars.commitGlobal();
		onSectionAttached(1);
	}
	
	
	/**
	 * Removes the first offer whose idServicio matches and stops at once, so the shifted indexes
	 * after remove are never visited. The list view is given a new adapter only if one is
	 * registered in GlobalVars. With no match the list is untouched, but the state is still saved.
	 */
	public void rechazaServicio(String idServicio){
		for(int i=0;i<GlobalVars.getSigleObject(this).listaServicios.size();i++){
			String idServicioLista = GlobalVars.getSigleObject(this).listaServicios.get(i).idServicio;
			if(idServicioLista.equals(idServicio)){
				GlobalVars.getSigleObject(this).listaServicios.remove(i);
				if(GlobalVars.getSigleObject(this).listViewServicios != null){
					listViewAdapterServicios = new ListViewAdapterServicios(this, GlobalVars.getSigleObject(this).listaServicios);
					GlobalVars.getSigleObject(this).listViewServicios.setAdapter(listViewAdapterServicios);		
				}
				break;
			}
		}
		GlobalVars.commitGlobal();
	}
	
	
	/**
	 * Drops both the offered and the active service; enServicio and the shown fragment are left
	 * unchanged.
	 */
	public void noAsignadoServicio(){
		GlobalVars.getSigleObject(this).tempServicioActivo = null;
		GlobalVars.getSigleObject(this).servicioActivo = null;
		GlobalVars.commitGlobal();
		mensajeToast("Servicio Reasignado",Toast.LENGTH_LONG);
	}
	
	/**
	 * Resets every service field and shows the offer list, then wakes the screen and plays the
	 * cancel sound. The toast reads "Servicio Reasignado" when banderaAceptadoPreviamente was set,
	 * clearing it, and "Servicio Cancelado!" otherwise.
	 */
	private void cancelanServicio(){
		//Almacena estado del servicio cancelado falso
		GlobalVars.getSigleObject(this).servicioCancelado = false;
		//Almacena que no hay servicio en curso
		GlobalVars.getSigleObject(this).enServicio = false;
		//Almacena que no hay servicio activo
		GlobalVars.getSigleObject(this).servicioActivo = null;
		GlobalVars.getSigleObject(this).tempServicioActivo = null;
		//Actualiza la interfaz de usuario
		GlobalVars.getSigleObject(this).serviceActualFragment = "LISTA";
		// Redraws section 1 after serviceActualFragment is LISTA, so ListaServiciosFragment is
		// shown.
		onSectionAttached(1);
		//Enciende la pantalla del telefono y produce el sonido de cancelar servicio aceptado
		despertarTelefono();
		servicioCanceladoSonido();
		
		if(GlobalVars.getSigleObject(this).banderaAceptadoPreviamente){
			GlobalVars.getSigleObject(this).banderaAceptadoPreviamente = false;
			mensajeToast("Servicio Reasignado",Toast.LENGTH_LONG);
		}else{
			mensajeToast("Servicio Cancelado!",Toast.LENGTH_LONG);
		}
		
		GlobalVars.commitGlobal();
	}
	
	/**
	 * Runs only when the driver is not in service. After the assignment, listaServicios and
	 * nuevosServicios refer to the same list object, so clearing either later empties both. A
	 * pending banderaAdicionarServicio is cleared and produces one wake, one sound and a redraw of
	 * section 1.
	 */
	private void actualizarListViewServicios(){
		if(!GlobalVars.getSigleObject(this).enServicio){
			GlobalVars.getSigleObject(this).listaServicios = GlobalVars.getSigleObject(this).nuevosServicios;
			
			
			if(GlobalVars.getSigleObject(this).banderaAdicionarServicio){
				GlobalVars.getSigleObject(this).banderaAdicionarServicio=false;
				despertarTelefono();
				nuevoServicioSonido();
				onSectionAttached(1);
			}
			
			// The list view is only registered in GlobalVars while its fragment exists, hence the
			// null check before setting a new adapter.
			if(GlobalVars.getSigleObject(this).listViewServicios != null){
				listViewAdapterServicios = new ListViewAdapterServicios(this, GlobalVars.getSigleObject(this).listaServicios);
				GlobalVars.getSigleObject(this).listViewServicios.setAdapter(listViewAdapterServicios);
			}	
		}
		GlobalVars.commitGlobal();
	}
	
	/**
	 * Empties both offer lists and drops any pending new-offer alert. The adapter is rebuilt only
	 * if this class has built one before, and that path needs GlobalVars.listViewServicios to be
	 * set.
	 */
	private void limpiarListView(){
		GlobalVars.getSigleObject(this).nuevosServicios.clear();
		GlobalVars.getSigleObject(this).listaServicios.clear();
		GlobalVars.getSigleObject(this).banderaAdicionarServicio = false;
		if(listViewAdapterServicios != null){
			listViewAdapterServicios = new ListViewAdapterServicios(this, GlobalVars.getSigleObject(this).listaServicios);
			GlobalVars.getSigleObject(this).listViewServicios.setAdapter(listViewAdapterServicios);	
		}
		GlobalVars.commitGlobal();
	}
	
	/**
	 * The flag is cleared first, so onResume will not recover the same service twice.
	 */
	private void cargarServicioActivo(){
		GlobalVars.getSigleObject(this).banderaPasoServicioActivo = false;
		nuevoServicioSonido();
		aceptaServicio();
		mensajeToast(getString(R.string.servicioRecuperado), Toast.LENGTH_LONG);
	}
	
	/**
	 * Inflates the custom toast layout and centers it vertically with no offset; the duration is
	 * one of the Toast.LENGTH_ constants.
	 */
	public void mensajeToast(String mensajeToast, int duracionToast){
		View toastView = getLayoutInflater().inflate(R.layout.toast_personalizado, null);
		TextView textToast = (TextView) toastView.findViewById(R.id.textoToast);
		textToast.setText(mensajeToast);
		Toast customToast = new Toast(this);
		customToast.setGravity(Gravity.CENTER_VERTICAL,0,0);
		customToast.setDuration(duracionToast);
		customToast.setView(toastView);
		customToast.show();
	}
	
	/**
	 * Asks the window to dismiss the keyguard and takes a bright-screen wake lock that also turns
	 * the screen on. acquire(4000) releases the lock by itself after 4 seconds, so no release call
	 * follows.
	 */
	private void despertarTelefono(){
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
		wl.acquire(4000);
	}
	
	/**
	 * CONFIGURACION CON LAS OPCIONES DEL MENU
	 * */

	@Override
	public void onNavigationDrawerItemSelected(int position) {
		// update the main content by replacing fragments
		FragmentManager fragmentManager = getSupportFragmentManager();
		// Drawer positions are zero-based and section numbers start at 1; for example position 2
		// becomes section 3, the central chat. The PlaceholderFragment then calls back into
		// onSectionAttached from onAttach.
		fragmentManager
				.beginTransaction()
				.replace(R.id.container,
						PlaceholderFragment.newInstance(position + 1)).commit();

	}

	/**
	 * Maps section numbers 1 to 7 to a fragment, tag and title (title index number - 1). Any other
	 * number leaves actualFragment and fragmentApp as they were. Section 1 creates no fragment in
	 * the switch; it is chosen afterwards from serviceActualFragment.
	 */
	private void onSectionAttached(int number) {
		if(navMenuTitles == null){
			navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);
		}
		switch (number) {
		case 1:
			actualFragment = "SERVICIOS";
			mTitle = navMenuTitles[number-1];
			break;
			
		case 2:
			fragmentApp = new MensajesGeneralesFragment();
			actualFragment = "MENSAJES_PUSH";
			mTitle = navMenuTitles[number-1];
			break;
			
		case 3:
			fragmentApp = new ChatCentralFragment();
			actualFragment = "CHAT_CENTRAL";
			mTitle = navMenuTitles[number-1];
			break;
		case 4:
			fragmentApp = new PerfilFragment();
			actualFragment = "PERFIL";
			mTitle = navMenuTitles[number-1];
			break;

		case 5:
			fragmentApp = new ConfiguracionFragment();
			actualFragment = "CONFIGURACION";
			mTitle = navMenuTitles[number-1];
			break;

		case 6:
			fragmentApp = new HistorialRecorridosFragment();
			actualFragment = "HISTORIAL_RECORRIDO";
			mTitle = navMenuTitles[number-1];
			break;

		case 7:
			fragmentApp = new InfoFragment();
			actualFragment = "INFORMACION";
			mTitle = navMenuTitles[number-1];
			break;
		}
		
		// An unknown service state falls back to the offer list and is rewritten to LISTA, so
		// later reads see a valid value.
		if(actualFragment.equals("SERVICIOS")){
			if(GlobalVars.getSigleObject(this).serviceActualFragment.equals("ACEPTADO")){
				fragmentApp = new AceptadoFragment();
			}else if(GlobalVars.getSigleObject(this).serviceActualFragment.equals("INICIADO")){
				fragmentApp = new IniciadoFragment();
			}else if(GlobalVars.getSigleObject(this).serviceActualFragment.equals("LISTA")){
				fragmentApp = new ListaServiciosFragment();
			}else{
				fragmentApp = new ListaServiciosFragment();
				GlobalVars.getSigleObject(this).serviceActualFragment = "LISTA";
			}
		}
		
		// While appStop is true (set by onStop and onDestroy) no transaction is committed, but
		// mainActualFragment is still updated so recargaInterfazUsuario can rebuild the section on
		// resume. commitAllowingStateLoss lets the replace go through even after state has been
		// saved.
		if(!GlobalVars.getSigleObject(this).appStop){
			getSupportFragmentManager().beginTransaction().replace(R.id.container, fragmentApp, actualFragment).commitAllowingStateLoss();
		}

		GlobalVars.getSigleObject(this).mainActualFragment = actualFragment;
		// Forces onCreateOptionsMenu and onPrepareOptionsMenu to run again, which rebuilds the
		// custom action bar.
		supportInvalidateOptionsMenu();
		GlobalVars.commitGlobal();
	}
	
	

	/**
	 * Installs the custom top bar. For any paqueteApp value other than cootrafunlite it also sets
	 * the drawer icon and a black background.
	 */
	@SuppressWarnings("deprecation")
	private void restoreActionBar() {
		ActionBar actionBar = getSupportActionBar();
		
		actionBar.setCustomView(R.layout.custom_top_bar);
		if(!this.getString(R.string.paqueteApp).equals("cootrafunlite")){
			actionBar.setHomeAsUpIndicator(R.drawable.menu_access_icon);
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
		}
		
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME |
				ActionBar.DISPLAY_HOME_AS_UP);
		
		// Adjusts the padding and right edge of the custom view's parent, with -22 as the right
		// padding.
		View parent = actionBar.getCustomView();
		((View) parent.getParent()).setPadding(0, 0, -22, 0);
		((View) parent.getParent()).setRight(0);

		// initialize each view
		
		ImageButton botonAlarma = (ImageButton) findViewById(R.id.botonAlarma);
		
		
		// Returning false leaves the long click unconsumed, so an ordinary click can still follow
		// it.
		botonAlarma.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				alarmaTaxi();
				return false;
			}
		});
		
		
		
		// The close-session button opens the confirmation in dialogCerrarSesion.
		ImageButton cerrarSesionButton= (ImageButton) findViewById(R.id.cerrarSesionButton);
		cerrarSesionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialogCerrarSesion();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// With the drawer closed, inflates R.menu.main and rebuilds the custom bar; with it open,
		// the drawer fragment decides what the action bar shows.
		if (!mNavigationDrawerFragment.isDrawerOpen()) {
			// Only show items in the action bar relevant to this screen
			// if the drawer is not showing. Otherwise, let the drawer
			// decide what to show in the action bar.
			getMenuInflater().inflate(R.menu.main, menu);
			restoreActionBar();
			return true;
		}
		return super.onCreateOptionsMenu(menu);
	}

	
	/**
	 * Clears every item each time the menu is prepared, so none of R.menu.main is displayed; the
	 * bar shows only the custom view from restoreActionBar.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {  
        super.onPrepareOptionsMenu(menu);
        menu.clear();  
        return true;  
    }
	

	@Override
	protected void onStop() {
		// Dismissing here keeps a showing progress dialog from staying attached to a window that
		// is going away.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// Tells onSectionAttached to skip fragment transactions until onCreate or onResume clear
		// the flag.
		GlobalVars.getSigleObject(this).appStop = true;
		GlobalVars.commitGlobal();
		super.onStop();
		System.gc();
	}
	
	@Override
	protected void onDestroy() {
		// Same flag as in onStop, saved before the activity is torn down.
		GlobalVars.getSigleObject(this).appStop = true;
		GlobalVars.commitGlobal();
		super.onDestroy();
		System.gc();
	}
	

	/**
	 * Restarts location tracking if needed and re-allows fragment transactions, then runs the same
	 * priority chain as onCreate. Here the fallback rebuilds the last section and refreshes
	 * offers. On a fresh start the chain is evaluated twice, but a flag cleared by the onCreate
	 * pass does not fire again; for example a cancellation handled there leads this pass to the
	 * fallback.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		iniciarLocalizacion();
		
		GlobalVars.getSigleObject(this).appStop = false;
		
		if(GlobalVars.getSigleObject(this).servicioCancelado){
			cancelanServicio();
		}else if(GlobalVars.getSigleObject(this).banderaMensajeUsuario){
			GlobalVars.getSigleObject(this).banderaMensajeUsuario = false;
			sonidoNotificacionChat();
			mensajeToast("Usuario: "+GlobalVars.getSigleObject(this).contenidoMensajeUsuario, Toast.LENGTH_LONG);
		}else if(GlobalVars.getSigleObject(this).banderaMensajePush){
			GlobalVars.getSigleObject(this).banderaMensajePush=false;
			onSectionAttached(2);
		}else if(GlobalVars.getSigleObject(this).banderaMensajeChat){
			cargarNuevosMensajesChat();
		}else if(GlobalVars.getSigleObject(this).banderaMensajeChatNoti){
			GlobalVars.getSigleObject(this).banderaMensajeChatNoti=false;
			onSectionAttached(3);
		}else if(GlobalVars.getSigleObject(this).banderaPasoServicioActivo){
			cargarServicioActivo();
		}else{
			// Rebuilds the screen from GlobalVars.mainActualFragment, then refreshes offers; that
			// refresh may itself redraw section 1 when a new offer is pending.
			recargaInterfazUsuario();
			actualizarListViewServicios();
		}
		
	}
	
	
	
	/**
	 * METODO PARA RECARGAR LA INTERFAZ DE USUARIO 
	 */
	
	private void recargaInterfazUsuario() {

		// Maps the saved section tag back to a fresh fragment. MAPA_UBICACION is accepted here
		// although onSectionAttached never produces it. An empty or unknown tag resets the state
		// to SERVICIOS with the offer list.
		if(GlobalVars.getSigleObject(this).mainActualFragment.equals("SERVICIOS")){
			if(GlobalVars.getSigleObject(this).serviceActualFragment.equals("ACEPTADO")){
				fragmentApp = new AceptadoFragment();
			}else if(GlobalVars.getSigleObject(this).serviceActualFragment.equals("INICIADO")){
				fragmentApp = new IniciadoFragment();
			}else if(GlobalVars.getSigleObject(this).serviceActualFragment.equals("LISTA")){
				fragmentApp = new ListaServiciosFragment();
			}else{
				fragmentApp = new ListaServiciosFragment();
				GlobalVars.getSigleObject(this).serviceActualFragment = "LISTA";
			}
		}else if(GlobalVars.getSigleObject(this).mainActualFragment.equals("MAPA_UBICACION")){
			fragmentApp = new MapaFragment();
		}else if(GlobalVars.getSigleObject(this).mainActualFragment.equals("MENSAJES_PUSH")){
			fragmentApp = new MensajesGeneralesFragment();
		}else if(GlobalVars.getSigleObject(this).mainActualFragment.equals("CHAT_CENTRAL")){
			fragmentApp = new ChatCentralFragment();
		}else if(GlobalVars.getSigleObject(this).mainActualFragment.equals("PERFIL")){
			fragmentApp = new PerfilFragment();
		}else if(GlobalVars.getSigleObject(this).mainActualFragment.equals("CONFIGURACION")){
			fragmentApp = new ConfiguracionFragment();
		}else if(GlobalVars.getSigleObject(this).mainActualFragment.equals("HISTORIAL_RECORRIDO")){
			fragmentApp = new HistorialRecorridosFragment();
		}else if(GlobalVars.getSigleObject(this).mainActualFragment.equals("INFORMACION")){
			fragmentApp = new InfoFragment();
		}else{
			fragmentApp = new ListaServiciosFragment();
			GlobalVars.getSigleObject(this).serviceActualFragment = "LISTA";
			GlobalVars.getSigleObject(this).mainActualFragment = "SERVICIOS";
		}
		
		if(fragmentApp != null){
			// Every branch above assigns fragmentApp, and the fragment is tagged with
			// mainActualFragment so findFragmentByTag can locate it later, as
			// mostrarUltimosRecorridos does.
			getSupportFragmentManager().beginTransaction().replace(R.id.container, fragmentApp, GlobalVars.getSigleObject(this).mainActualFragment).commitAllowingStateLoss();
		}

		supportInvalidateOptionsMenu();
		
		GlobalVars.commitGlobal();
	}
	

	/**
	 * METODOS PARA MANEJO DE LA ALARMA DEL VEHICULO
	 */
	
	public void alarmaTaxi(){
		/**
		 * ACA SE INCLUYE LA LOGICA PARA LA ALARMA DEL TAXI
		 */
		conexionServidor = new ConexionServidor(this);
		// Sends the alarm for this taxi and driver pairing (taxiConductorID); the 500 ms vibration
		// is the only local feedback. The long press on the top-bar alarm button reaches this.
		conexionServidor.setAlarma(GlobalVars.getSigleObject(this).conductor.taxiConductorID);
		
		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(500);
		
	}
	
	/**
	 * Posts an ongoing notification with id 11 that the user cannot swipe away; posting again with
	 * the same id replaces it, so each onCreate leaves one. Tapping it starts SplashActivity in a
	 * cleared new task.
	 */
	private void notificacionPermanente(){
		Intent notificationIntent = new Intent(this, SplashActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    PendingIntent contentIntent =         PendingIntent.getActivity(this,0,notificationIntent,0);
	    Notification myNotification = new NotificationCompat.Builder(this)
	        .setContentTitle(getString(R.string.app_name))
	        .setContentText(getString(R.string.lemaUtaxi))
	        .setTicker(getString(R.string.app_name))
	        .setWhen(System.currentTimeMillis())
	        .setContentIntent(contentIntent)
	        .setOngoing(true)
	        .setSmallIcon(R.mipmap.ic_launcher)
	        .build();
	    NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
	    notificationManager.notify(11, myNotification);
	}
	
	
	/**
	 * BLOQUEO DE ROTACION
	 */

	public void lockRotation() {
		// Freezes the current screen orientation by mapping display rotation to a fixed
		// orientation: ROTATION_0 to portrait, 180 to reverse portrait, 90 to landscape, and
		// anything else, such as 270, to reverse landscape.
		int orientation;
		int rotation = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

		switch (rotation) {
		
		case Surface.ROTATION_0:
			orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			break;
		case Surface.ROTATION_180:
			orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			break;
		case Surface.ROTATION_90:
			orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			break;
		default:
			orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			break;
		}
		
		setRequestedOrientation(orientation);
	}
	

	/**
	 * Stores the trips in GlobalVars and, only if the history fragment tagged HISTORIAL_RECORRIDO
	 * is present, tells it to refresh; otherwise the list waits in GlobalVars.
	 */
	public void mostrarUltimosRecorridos(ArrayList<RecorridoObjeto> listaRecorridos) {
		GlobalVars.getSigleObject(this).listaRecorridos = listaRecorridos;
		HistorialRecorridosFragment myFragmet = (HistorialRecorridosFragment)getSupportFragmentManager().findFragmentByTag("HISTORIAL_RECORRIDO");
		if(myFragmet != null){
			myFragmet.actualizarListViewRecorridos();
		}
	}
	
	
	/**
	 * METODOS PARA MANEJO DE MENSAJES PUSH CON GCM
	 */
	
	private void registrarNotificacionesPush() {
		
		// Requires Play Services. With no valid stored id it registers on a background thread;
		// with one it sends the stored id to the server again on every call.
		Log.w(TAG,"Ok");
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(this);
			context = this;
			regid = getRegistrationId(context);
			if (regid.equals("")) {
				registerInBackground();
			} else {
				Log.i(TAG, "Dispositivo Registrado Previamente");
				// Always true here, because the empty case was handled above.
				if(regid.length() > 0){
					registrarIdApp(regid);
				}
			}
		} else {
			Log.i(TAG, "No valid Google Play Services APK found.");
		}
	}
	
	/**
	 * Returns the stored id only if it was saved under the current versionCode; otherwise it
	 * returns "". A missing version reads as Integer.MIN_VALUE and never equals a positive
	 * versionCode. For example, an id saved under version 5 read by version 6 comes back as "",
	 * which forces a new registration.
	 */
	private String getRegistrationId(Context context) {
		SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.equals("")) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}
	
	/**
	 * Private preferences file named after the simple class name, MainActivity.
	 */
	private SharedPreferences getGCMPreferences(Context context) {
		return getSharedPreferences(MainActivity.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}
	
	/**
	 * Reads the versionCode of this app's own package; a NameNotFoundException is rethrown
	 * unchecked.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * gcm.register blocks, so it runs in doInBackground, where the new id is saved together with
	 * the current version. onPostExecute then sends it to the server on the main thread. On
	 * IOException the message string is not used; regid keeps the "" set by
	 * registrarNotificacionesPush, so nothing is sent.
	 */
	private void registerInBackground() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					regid = gcm.register(SENDER_ID);
					msg = "Device registered, registration ID=" + regid;
					Log.i(TAG, "Device registered");
					storeRegistrationId(context, regid);
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}
			@Override
			protected void onPostExecute(String msg) {
				// Only a non-empty id is sent to the server.
				if(regid.length() > 0){
					registrarIdApp(regid);
				}
			}
		}.execute(null, null, null);
	}
	
	/**
	 * Sends the registration id through a new ConexionServidor built on the static context.
	 */
	private void registrarIdApp(String codigo){
		Log.w(TAG, "Registrando codigo de la aplicacion");
		//Constructor con el adaptador
    	conexionServidor = new ConexionServidor(context);
    	//Ejecución de la consulta para registro del id de la Aplicación
    	conexionServidor.registrarCodigoApp(codigo);
	}
	
	/**
	 * Saves the id together with the versionCode checked later by getRegistrationId; apply writes
	 * asynchronously without blocking the caller.
	 */
	private void storeRegistrationId(Context context, String regId) {
		SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.apply();
	}
	
	/**
	 * A user-recoverable problem shows the Play Services error dialog (request code 1001), any
	 * other shows a toast; both return false, so registration is skipped this time.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				showErrorDialog(resultCode);
			} else {
				Toast.makeText(this, "Este dispositivo no soporta los Servicios de Google Play.", Toast.LENGTH_LONG).show();
			}
			return false;
		}
		return true;
	}
	
	private void showErrorDialog(int code) {
		GooglePlayServicesUtil.getErrorDialog(code, this,REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
	}
	
	/**
	 * METODOS PARA ACTUALIZAR MENSAJES DE CHAT CON SERVIDOR
	 */
	
	public void actualizarMensajeInsertado(MensajeChatObjeto tempMensaje, String idTempMensaje) {
		// Finds the first chat entry carrying the temporary id and overwrites all five fields with
		// the server's copy, including the id. After this the entry can only be found by the new
		// id, for example the server id instead of the local one. The chat list is then redrawn if
		// its adapter is registered.
		for(int i=0; i<GlobalVars.getSigleObject(this).mensajesChat.size(); i++){
			String idMensaje = GlobalVars.getSigleObject(this).mensajesChat.get(i).id;
			if(idMensaje.equals(idTempMensaje)){
				GlobalVars.getSigleObject(this).mensajesChat.get(i).id = tempMensaje.id;
				GlobalVars.getSigleObject(this).mensajesChat.get(i).mensaje = tempMensaje.mensaje;
				GlobalVars.getSigleObject(this).mensajesChat.get(i).estado = tempMensaje.estado;
				GlobalVars.getSigleObject(this).mensajesChat.get(i).fechaRegistro = tempMensaje.fechaRegistro;
				GlobalVars.getSigleObject(this).mensajesChat.get(i).remitente = tempMensaje.remitente;
				break;
			}
		}
		if(GlobalVars.getSigleObject(this).listViewAdapterChat != null){
			GlobalVars.getSigleObject(this).listViewAdapterChat.notifyDataSetChanged();
		}
	}

	/**
	 * Unlike actualizarMensajeInsertado there is no break, so every entry with the temporary id is
	 * marked FALLO.
	 */
	public void mensajeNoEnviado(String idTempMensaje) {
		for(int i=0; i<GlobalVars.getSigleObject(this).mensajesChat.size(); i++){
			String idMensaje =GlobalVars.getSigleObject(this).mensajesChat.get(i).id;
			if(idMensaje.equals(idTempMensaje)){
				GlobalVars.getSigleObject(this).mensajesChat.get(i).estado = "FALLO";
			}
		}
		if(GlobalVars.getSigleObject(this).listViewAdapterChat != null){
			GlobalVars.getSigleObject(this).listViewAdapterChat.notifyDataSetChanged();
		}
	}
	
	/**
	 * Appends the pending central messages in order and redraws the chat. The pending list is
	 * cleared only after copying, so the same messages are not appended twice. The sound plays
	 * only when the chat fragment is not on screen.
	 */
	public void cargarNuevosMensajesChat(){
		GlobalVars.getSigleObject(this).banderaMensajeChat = false;
		//Agrega los mensajes del centro al final del array de mensajes
		if(GlobalVars.getSigleObject(this).tempMensajesNuevos != null){
			for(int i=0;i<GlobalVars.getSigleObject(this).tempMensajesNuevos.size();i++){
				GlobalVars.getSigleObject(this).mensajesChat.add(GlobalVars.getSigleObject(this).tempMensajesNuevos.get(i));
			}
		}
		if(GlobalVars.getSigleObject(this).listViewAdapterChat != null){
			GlobalVars.getSigleObject(this).listViewAdapterChat.notifyDataSetChanged();
		}
		if(GlobalVars.getSigleObject(this).tempMensajesNuevos != null){
			GlobalVars.getSigleObject(this).tempMensajesNuevos.clear();
		}
		//Melodia de información
		 if(!GlobalVars.getSigleObject(this).onFragmentChat){
			 sonidoNotificacionChat();
		 }
	}
	
	
	/***
	 * MANEJADOR DE BOTONES PARA CAMBIAR ESTADO ocupado O LIBRE EN ZONAS
	 */
	public void actualizarEstadoConductor(String estadoConductor){
		
		// Needs both state buttons in the current layout, since they are used without null checks
		// in the LIBRE and OCUPADO branches. Offers are cleared on every state change. A state
		// other than LIBRE or OCUPADO is stored, but banderaLibre and the buttons stay as they
		// were.
		Button freeButton = (Button)findViewById(R.id.cambioEstadoLibre);
		Button ocupadoButton = (Button)findViewById(R.id.cambioEstadoOcupado);
		
		limpiarListView();
		
		GlobalVars.getSigleObject(this).estadoConductor = estadoConductor;
		
		if(GlobalVars.getSigleObject(this).estadoConductor.equals("LIBRE")){
			GlobalVars.getSigleObject(this).banderaLibre = true;
			freeButton.setBackgroundResource(R.drawable.background_libre_button);
			ocupadoButton.setBackgroundResource(R.drawable.background_state_gray_button);
		}else if(GlobalVars.getSigleObject(this).estadoConductor.equals("OCUPADO")){
			GlobalVars.getSigleObject(this).banderaLibre = false;
			freeButton.setBackgroundResource(R.drawable.background_state_gray_button);
			ocupadoButton.setBackgroundResource(R.drawable.background_ocupado_button);
		}
		
		GlobalVars.commitGlobal();
		
		System.gc();
	}
	
	
	/**
	 * Ignores the tap while GlobalVars.isCallWebService is true. Otherwise it plays the 1 s fade
	 * and asks the server to set this driver and selected taxi to LIBRE.
	 */
	public void cambiarEstadoConductorLibre(View view) {
		if(!GlobalVars.getSigleObject(context).isCallWebService){
			buttonClick.setDuration(1000);
			view.startAnimation(buttonClick);
			//Inicia el proceso de solicitud del cambio de estado del conductor
			ControlConductorWS controlConductorWS = new ControlConductorWS(this);
			//Ejecución de la consulta para el cambio de estado.
			controlConductorWS.cambioEstadoConductor(GlobalVars.getSigleObject(this).conductor.id,GlobalVars.getSigleObject(this).taxiSeleccionado.id, "LIBRE");
		}
	}
	
	/**
	 * Asks for confirmation first. Liberar sends the driver id, taxiConductorID and the active
	 * service id, so an active service is required. The view is final so the listener can animate
	 * it.
	 */
	public void liberarServicio(final View v) {
		if(!GlobalVars.getSigleObject(context).isCallWebService){
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			builder.setTitle("Liberar Servicio");
			builder.setMessage("¿Esta seguro que desea liberar el servicio, para que sea atendido por otro conductor?");
			builder.setPositiveButton("Liberar", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					buttonClick.setDuration(1000);
					v.startAnimation(buttonClick);
					ControlConductorWS controlConductorWS = new ControlConductorWS(MainActivity.this);
					controlConductorWS.liberarServicio(GlobalVars.getSigleObject(MainActivity.this).conductor.id,GlobalVars.getSigleObject(MainActivity.this).conductor.taxiConductorID,GlobalVars.getSigleObject(MainActivity.this).servicioActivo.idServicio);
				}
			});
			
			builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setCancelable(true);
			
			android.support.v7.app.AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
	
	
	/**
	 * Requests confirmation of the active service; servicioActivo must be set.
	 */
	public void confirmarAtencionServicio(View v) {
		if(!GlobalVars.getSigleObject(context).isCallWebService){
			ControlConductorWS controlConductorWS = new ControlConductorWS(this);
			controlConductorWS.confirmarAtencion(GlobalVars.getSigleObject(this).servicioActivo.idServicio);
		}
	}
	
	/**
	 * Swaps the confirm button for the finalize button; each is changed only when findViewById
	 * finds it in the current layout.
	 */
	public void confirmacionEnviada() {
		Button confirmacionButton = (Button)findViewById(R.id.confirmacionServicio);
		Button notificarButton = (Button)findViewById(R.id.irfinalizarButton);
		
		if(confirmacionButton != null){
			confirmacionButton.setVisibility(View.GONE);
		}
		if(notificarButton != null){
			notificarButton.setVisibility(View.VISIBLE);
		}
		
	}
	
	
	/**
	 * Same as cambiarEstadoConductorLibre, requesting the state OCUPADO.
	 */
	public void cambiarEstadoConductorOcupado(View view) {
		if(!GlobalVars.getSigleObject(context).isCallWebService){
			buttonClick.setDuration(1000);
			view.startAnimation(buttonClick);
			//Inicia el proceso de solicitud del cambio de estado del conductor
			ControlConductorWS controlConductorWS = new ControlConductorWS(this);
			//Ejecución de la consulta para el cambio de estado.
			controlConductorWS.cambioEstadoConductor(GlobalVars.getSigleObject(this).conductor.id,GlobalVars.getSigleObject(this).taxiSeleccionado.id, "OCUPADO");
		}
	}
	
	/**
	 * Clears the stored queue turn and zone, then shows the enqueue button and hides the queued
	 * label if they are in the current layout.
	 */
	public void vehiculoSaleEncolamiento(){
		GlobalVars.getSigleObject(this).turnoEncolado = "";
		GlobalVars.getSigleObject(this).idZonaEncolado = "";
		GlobalVars.getSigleObject(this).zonaNombreEncolado = "";
		
		Button encolarButton = (Button)findViewById(R.id.zonaActualVehiculo);
		Button desencolarButton = (Button)findViewById(R.id.vehiculoEncolado);
		
		if(encolarButton != null){
			encolarButton.setVisibility(View.VISIBLE);
		}
		if(desencolarButton!= null){
			desencolarButton.setVisibility(View.GONE);
		}
		
	}
	
	
	/**
	 * Stores the queue turn and zone and swaps the enqueue button for the queued label. Names
	 * longer than 12 characters are cut to 11 plus "...": for example "Centro Historico" (16
	 * characters) becomes "Centro Hist...", while a 12-character name stays whole.
	 */
	public void vehiculoEncolado(String turnoCola, String zonaId, String zonaName){
		GlobalVars.getSigleObject(this).turnoEncolado = turnoCola;
		GlobalVars.getSigleObject(this).idZonaEncolado = zonaId;
		GlobalVars.getSigleObject(this).zonaNombreEncolado = zonaName;
		
		Button encolarButton = (Button)findViewById(R.id.zonaActualVehiculo);
		Button desencolarButton = (Button)findViewById(R.id.vehiculoEncolado);
		
		if(encolarButton != null){
			encolarButton.setVisibility(View.GONE);
		}
		if(desencolarButton!= null){
			desencolarButton.setVisibility(View.VISIBLE);
			String nameZona = GlobalVars.getSigleObject(this).zonaNombreEncolado;
			if(nameZona.length() > 12){
				nameZona = nameZona.substring(0, 11)+"...";
			}
			desencolarButton.setText(nameZona+"  TURNO: "+GlobalVars.getSigleObject(this).turnoEncolado);
		}
	}
	
	/**
	 * Leaves the queue of the zone saved by vehiculoEncolado (idZonaEncolado), not the current
	 * zone.
	 */
	public void abandonarEncolamiento(View v){
		if(!GlobalVars.getSigleObject(context).isCallWebService){
			ControlConductorWS controlConductorWS = new ControlConductorWS(this);
			controlConductorWS.encolamientoVehiculo(GlobalVars.getSigleObject(this).conductor.taxiConductorID, GlobalVars.getSigleObject(this).idZonaEncolado, "DESENCOLAR");
		}
	}

	/**
	 * Joins the queue of GlobalVars.idZona, the current zone.
	 */
	public void encolarVehiculoAction(View v){
		if(!GlobalVars.getSigleObject(context).isCallWebService){
			ControlConductorWS controlConductorWS = new ControlConductorWS(this);
			controlConductorWS.encolamientoVehiculo(GlobalVars.getSigleObject(this).conductor.taxiConductorID, GlobalVars.getSigleObject(this).idZona, "ENCOLAR");
		}
	}
	
	/**
	 * Plain system toast; dialogCerrarSesion also uses it for its refusal message.
	 */
	public void mensajeErrorConsulta(String mensajeError){
		Toast.makeText(this, mensajeError, Toast.LENGTH_LONG).show();
	}
	
	
	/**
	 * METODOS PARA VIBRACIÓN Y SONIDO DE NOTIFICACIONES
	 */
	
	private void vibrar(long[] pattern) {
		// Patterns alternate off and on durations starting with a delay, and repeat index -1 plays
		// them once. For example {0,500,500,500,500} starts at once and gives two 500 ms pulses
		// separated by a 500 ms pause.
		if(vibrator == null){
			vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		}
		vibrator.vibrate(pattern,-1);
	}
	
	/**
	 * On devices whose manufacturer name contains MOTOROLA in any case, plays through a
	 * MediaPlayer on the music stream. Playback starts from the prepared listener and the player
	 * releases itself on completion. Other devices use a Ringtone. Two 500 ms pulses follow, but
	 * an IOException jumps past the vibration to the catch.
	 */
	private void nuevoServicioSonido() {
		try {
			
			if(dirNuevoServicio == null){
				dirNuevoServicio = Uri.parse("android.resource://" + getPackageName() + "/"+R.raw.nuevo_servicio);
			}
			
			if(Build.MANUFACTURER.toUpperCase().contains("MOTOROLA")) {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setDataSource(MainActivity.this, dirNuevoServicio);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {  
		                @Override  
		                public void onPrepared(MediaPlayer mp) {  
		                mp.start();
		                Log.i("Media", "PlaySound Motorola");
		                }  
		             });  
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {  
				      @Override  
				      public void onCompletion(MediaPlayer mp) {  
				         mp.release();  
				      }  
				   });  
		              mediaPlayer.prepare();
			}else{
				ringtone = RingtoneManager.getRingtone(MainActivity.this, dirNuevoServicio);
				ringtone.play();
				
				Log.i("Media", "PlaySound Other");
			}
			pattern = new long[] {0,500,500,500,500};
			vibrar(pattern);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same playback path as nuevoServicioSonido with the cancellation sound; the vibration is two
	 * shorter 300 ms pulses.
	 */
	private void servicioCanceladoSonido() {
		try {
			
			if(dirCanceladoServicio == null){
				dirCanceladoServicio = Uri.parse("android.resource://" + getPackageName() + "/"+R.raw.cancelado_servicio);
			}
			
			if(Build.MANUFACTURER.toUpperCase().contains("MOTOROLA")) {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setDataSource(MainActivity.this, dirCanceladoServicio);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {  
		                @Override  
		                public void onPrepared(MediaPlayer mp) {  
		                mp.start();
		                Log.i("Media", "PlaySound Motorola");
		                }  
		             });  
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {  
				      @Override  
				      public void onCompletion(MediaPlayer mp) {  
				         mp.release();  
				      }  
				   });  
		              mediaPlayer.prepare();
			}else{
				ringtone = RingtoneManager.getRingtone(MainActivity.this, dirCanceladoServicio);
				ringtone.play();
				
				Log.i("Media", "PlaySound Other");
			}
			pattern = new long[] {0,300,300,300,300};
			vibrar(pattern);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same playback path with the default notification sound and a single 500 ms pulse.
	 */
	private void sonidoNotificacionChat(){
		try {
			
			if(dirUriChat == null){
				dirUriChat = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			}
			
			if(Build.MANUFACTURER.toUpperCase().contains("MOTOROLA")) {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setDataSource(MainActivity.this, dirUriChat);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {  
		                @Override  
		                public void onPrepared(MediaPlayer mp) {  
		                mp.start();
		                }  
		             });  
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {  
				      @Override  
				      public void onCompletion(MediaPlayer mp) {  
				         mp.release();  
				      }  
				   });  
		              mediaPlayer.prepare();
			}else{
				ringtone = RingtoneManager.getRingtone(MainActivity.this, dirUriChat);
				ringtone.play();
			}
			pattern = new long[] {0,500};
			vibrar(pattern);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * FRAGMENTO DE LAS SECCIONES DEL MENU DE NAVEGACION
	 * */
	
	public static class PlaceholderFragment extends Fragment {
		
		/**
		 * Argument key holding the section number, 1 to 7.
		 */
		private static final String ARG_SECTION_NUMBER = "section_number";

		/**
		 * Puts the section number in the arguments, so it is kept if the framework recreates the
		 * fragment.
		 */
		public static PlaceholderFragment newInstance(int sectionNumber) {
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		/**
		 * Fragments need a public no-argument constructor so the framework can recreate them from
		 * their arguments.
		 */
		public PlaceholderFragment() {}

		/**
		 * Inflates the layout for the section and replaces itself in R.id.container with the real
		 * fragment, tagged with the section name. Section 1 again depends on
		 * serviceActualFragment, falling back to LISTA. The returned view is shown only until that
		 * replace runs.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = null;
			
			Fragment fragmentApp = null;
			String actualFragment = "";
			switch (getArguments().getInt(ARG_SECTION_NUMBER)) {
			case 1:
				actualFragment = "SERVICIOS";
				break;
			case 2:
				fragmentApp = new MensajesGeneralesFragment();
				rootView = inflater.inflate(R.layout.fragment_mensajes_central,
						container, false);
				actualFragment = "MENSAJES_PUSH";
				break;
				
			case 3:
				fragmentApp = new ChatCentralFragment();
				rootView = inflater.inflate(R.layout.fragment_chat_central,
						container, false);
				actualFragment = "CHAT_CENTRAL";
				break;
			case 4:
				fragmentApp = new PerfilFragment();
				rootView = inflater.inflate(R.layout.fragment_perfil,
						container, false);
				actualFragment = "PERFIL";
				break;

			case 5:
				fragmentApp = new ConfiguracionFragment();
				rootView = inflater.inflate(R.layout.fragment_configuracion,
						container, false);
				actualFragment = "CONFIGURACION";
				break;

			case 6:
				fragmentApp = new HistorialRecorridosFragment();
				rootView = inflater.inflate(R.layout.fragment_historial_recorridos,
						container, false);
				actualFragment = "HISTORIAL_RECORRIDO";
				break;

			case 7:
				fragmentApp = new InfoFragment();
				rootView = inflater.inflate(R.layout.fragment_info,
						container, false);
				actualFragment = "INFORMACION";
				break;
			}
			
			if(actualFragment.equals("SERVICIOS")){
				if(GlobalVars.getSigleObject(getActivity()).serviceActualFragment.equals("ACEPTADO")){
					fragmentApp = new AceptadoFragment();
					rootView = inflater.inflate(R.layout.fragment_aceptado,container, false);
				}else if(GlobalVars.getSigleObject(getActivity()).serviceActualFragment.equals("INICIADO")){
					fragmentApp = new IniciadoFragment();
					rootView = inflater.inflate(R.layout.fragment_iniciado_fragmnet,container, false);
				}else if(GlobalVars.getSigleObject(getActivity()).serviceActualFragment.equals("LISTA")){
					fragmentApp = new ListaServiciosFragment();
					rootView = inflater.inflate(R.layout.fragment_lista_servicios_fragment,container, false);
				}else{
					fragmentApp = new ListaServiciosFragment();
					GlobalVars.getSigleObject(getActivity()).serviceActualFragment = "LISTA";
					rootView = inflater.inflate(R.layout.fragment_lista_servicios_fragment,container, false);
				}
			}
			// getFragmentManager returns the manager this placeholder was added to, the activity's
			// support manager, so the replace swaps out the placeholder itself.
			getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).replace(R.id.container, fragmentApp, actualFragment).commitAllowingStateLoss();
			GlobalVars.getSigleObject(getActivity()).mainActualFragment = actualFragment;
			
			GlobalVars.commitGlobal();
			
			return rootView;
		}

		/**
		 * Casts the host to MainActivity and reports the section number, so onSectionAttached also
		 * queues a replace of R.id.container for the same section before onCreateView runs.
		 */
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			((MainActivity) activity).onSectionAttached(getArguments().getInt(
					ARG_SECTION_NUMBER));
		}
	}
	
	/**
	 * Requests a garbage collection at COMPLETE and RUNNING_LOW and saves GlobalVars at
	 * RUNNING_CRITICAL; MODERATE and all other levels do nothing beyond the superclass.
	 */
	@Override
	public void onTrimMemory(int level){
		super.onTrimMemory(level);  
		
		if(level == TRIM_MEMORY_COMPLETE)
		{
			System.gc();
		}
		else if(level == TRIM_MEMORY_MODERATE)
		{
			//En este nivel no se libera nada
		}
		else if(level == TRIM_MEMORY_RUNNING_LOW)
		{
			System.gc();
		}
		else if(level == TRIM_MEMORY_RUNNING_CRITICAL)
		{
			//Guarda el estado global
			GlobalVars.commitGlobal();
		}
		
	}
	
	
	/**
	 * CERRAR SESION DE LA APLICACION */
	
	public void dialogCerrarSesion(){
		// Logout is refused while enServicio is true. Otherwise, after confirmation, the driver id
		// and selected taxi id are sent to the server through ConexionServidor.
		if(GlobalVars.getSigleObject(this).enServicio){
			mensajeErrorConsulta("Finalice su servicio actual para poder salir de la aplicación.");
		}else{
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			builder.setTitle("Cerrar Sesión");
			builder.setMessage("¿Desea salir de la aplicación?");
			builder.setPositiveButton("Salir", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
		    		//Constructor con el adaptador
					conexionServidor = new ConexionServidor(MainActivity.this);
					//Ejecución de la consulta para el cierre de sesión
					conexionServidor.cerrarSesion(GlobalVars.getSigleObject(MainActivity.context).conductor.id, GlobalVars.getSigleObject(MainActivity.context).taxiSeleccionado.id);
				}
			});
			
			builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setCancelable(true);
			
			android.support.v7.app.AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	
	/**
	 * Stops location tracking and its alarm before wiping GlobalVars, then finishes the activity.
	 */
	public void cerrarSesion(){
		cancelarLocalizacion();
		GlobalVars.clearGlobal();
		this.finish();
		System.gc();
	}
	
	
}
