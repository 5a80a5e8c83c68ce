package com.dranefen.luxortaxista;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import central.CentralServer;

import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import utils.GlobalVars;

/**
 * Starts the central's stand-in at the address of urlConexion for each test, with the app's state
 * cleared as on a fresh install.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BaseCentralTest {

	protected Application app;
	protected CentralServer central;
	private LocationService locationService;

	@Before
	public void iniciarCentral() throws Exception {
		app = RuntimeEnvironment.getApplication();
		GlobalVars.getSigleObject(app);
		GlobalVars.clearGlobal();
		// The device's media player plays every sound the app asks for, half a second long.
		ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo(500, 0));
		central = CentralServer.iniciar(new URL(app.getString(R.string.urlConexion)).getPort());
	}

	@After
	public void detenerCentral() {
		central.detener();
	}

	protected GlobalVars global() {
		return GlobalVars.getSigleObject(app);
	}

	/** Runs the main looper until the condition holds, the replies of the stand-in included. */
	protected void esperar(BooleanSupplier condicion) throws InterruptedException {
		esperar(condicion, 10000);
	}

	protected void esperar(BooleanSupplier condicion, long milisegundos) throws InterruptedException {
		long limite = System.currentTimeMillis() + milisegundos;
		shadowOf(Looper.getMainLooper()).idle();
		while (!condicion.getAsBoolean()) {
			assertTrue("tiempo agotado", System.currentTimeMillis() < limite);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Logs in on the login screen and opens the main screen that the login starts. */
	protected ActivityController<MainActivity> iniciarSesion(String usuario, String clave) throws InterruptedException {
		final LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		((EditText) login.findViewById(R.id.userLogin)).setText(usuario);
		((EditText) login.findViewById(R.id.passLogin)).setText(clave);
		login.findViewById(R.id.buttonLogin).performClick();
		esperar(() -> shadowOf(login).peekNextStartedActivity() != null || login.findViewById(R.id.listViewTaxis) != null);
		if (login.findViewById(R.id.listViewTaxis) != null) {
			// A driver with several taxis takes the first one of the list.
			ListView taxis = (ListView) login.findViewById(R.id.listViewTaxis);
			shadowOf(taxis).populateItems();
			taxis.getChildAt(0).performClick();
		}
		esperar(() -> shadowOf(login).peekNextStartedActivity() != null && !global().conversacionID.equals(""));
		Intent main = shadowOf(login).getNextStartedActivity();
		return Robolectric.buildActivity(MainActivity.class, main).setup();
	}

	/** The GPS position that Android's location service gives the app. */
	protected void ubicar(double latitud, double longitud) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitud);
		location.setLongitude(longitud);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	/**
	 * One tick of LocationService: the position goes to the stand-in and its reply is handled; when
	 * the service brings the app forward, the main screen gets the intent and resumes.
	 */
	protected void reportarPosicion(ActivityController<MainActivity> main) throws InterruptedException {
		if (locationService == null) {
			locationService = Robolectric.buildService(LocationService.class).create().startCommand(0, 1).get();
		} else {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		}
		esperar(() -> !global().ServiceRunning && !global().banderaRunChat);
		Intent adelante = null;
		for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
			adelante = i;
		}
		if (adelante != null) {
			main.pause().newIntent(adelante).resume();
			esperar(() -> true);
		}
	}

	/** The text of the latest toast, the app's own toast layout included. */
	protected String ultimoToast() {
		Toast toast = ShadowToast.getLatestToast();
		View texto = toast == null || toast.getView() == null ? null : toast.getView().findViewById(R.id.textoToast);
		return texto != null ? ((TextView) texto).getText().toString() : ShadowToast.getTextOfLatestToast();
	}

	/** Logged in, in the Centro zone, with the stand-in's two offers listed. */
	protected ActivityController<MainActivity> conOfertas() throws InterruptedException {
		ActivityController<MainActivity> main = iniciarSesion("jperez", "1234");
		ubicar(4.5985, -74.0765);
		reportarPosicion(main);
		return main;
	}

	/** The row of the services list at that position. */
	protected View fila(MainActivity main, int posicion) {
		ListView lista = (ListView) main.findViewById(R.id.listViewServicios);
		shadowOf(lista).populateItems();
		return lista.getChildAt(posicion);
	}

	/** Taps a button whose request the app marks with isCallWebService, and waits for the reply. */
	protected void tocar(View boton) throws InterruptedException {
		boton.performClick();
		esperar(() -> !global().isCallWebService);
	}
}
