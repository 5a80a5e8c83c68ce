/*
 * Covers features that last for the whole session: downloading and clearing the trip history, the
 * alarm button, logging out and what it tears down, the alarm that restarts the location service,
 * and the state saved under GLOBAL in the default shared preferences and read back at the next
 * start. The history comes from the central. It returns only the driver-taxi's FINALIZADO
 * services, or a FALSE answer when there are none.
 */
package com.dranefen.luxortaxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import utils.GlobalVars;

/** Trip history (job 18), alarm (20), logout (21), location watchdog (22) and state kept (23). */
public class SesionTest extends BaseCentralTest {

	/**
	 * Opens drawer position 5, the history section, and waits for its download button to exist
	 * before clicking it. Returns the list without waiting for the download to arrive.
	 */
	private ListView historialDescargado(MainActivity main) throws Exception {
		main.onNavigationDrawerItemSelected(5);
		esperar(() -> main.findViewById(R.id.descargarRecorridos) != null);
		main.findViewById(R.id.descargarRecorridos).performClick();
		return (ListView) main.findViewById(R.id.listViewHistorial);
	}

	@Test
	public void elHistorialMuestraLosRecorridosYLaPapeleraLosBorra() throws Exception {
		MainActivity main = iniciarSesion("jperez", "1234").get();
		ListView historial = historialDescargado(main);
		// jperez has one finished service in the central's data, so the list fills to one row.
		esperar(() -> historial.getAdapter().getCount() == 1);
		shadowOf(historial).populateItems();
		assertEquals("90", ((TextView) historial.getChildAt(0).findViewById(R.id.idRecorrido)).getText().toString());
		assertEquals("Avenida Jiménez # 4-10", ((TextView) historial.getChildAt(0).findViewById(R.id.direccionRecorrido)).getText().toString());
		assertEquals("Luis Rojas", ((TextView) historial.getChildAt(0).findViewById(R.id.nombreRecorrido)).getText().toString());

		// The count is read right after the click with no wait, so the bin must empty the list at
		// once.
		main.findViewById(R.id.eliminarRecorridos).performClick();
		assertEquals(0, ((ListView) main.findViewById(R.id.listViewHistorial)).getAdapter().getCount());
	}

	@Test
	public void sinRecorridosDiceQueNoEstanDisponibles() throws Exception {
		// mlopez has no finished service. The central answers FALSE, and the app shows its own
		// message.
		MainActivity main = iniciarSesion("mlopez", "ab+cd&5%").get();
		historialDescargado(main);
		esperar(() -> "Últimos recorridos no disponibles".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void laAlarmaEnviaLaUltimaPosicionYVibra() throws Exception {
		MainActivity main = conOfertas().get();
		// A long click sends the alarm. The central accepts it only for an active driver-taxi and
		// stores latitude and longitude as the text it received.
		main.findViewById(R.id.botonAlarma).performLongClick();
		esperar(() -> central.alarmas.size() == 1);
		// 1001 is driver 1 with taxi 1 (1 * 1000 + 1).
		assertEquals("1001", central.alarmas.get(0).getString("conductorTaxi"));
		assertEquals("4.5985", central.alarmas.get(0).getString("latitud"));
		assertEquals("-74.0765", central.alarmas.get(0).getString("longitud"));
		assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
	}

	@Test
	public void enServicioNoSePuedeCerrarSesion() throws Exception {
		MainActivity main = conOfertas().get();
		// Accepting an offer first puts the driver in service, which must block logging out.
		tocar(fila(main, 0).findViewById(R.id.button1));
		main.findViewById(R.id.cerrarSesionButton).performClick();
		assertEquals("Finalice su servicio actual para poder salir de la aplicación.", ShadowToast.getTextOfLatestToast());
		assertTrue(!main.isFinishing());
	}

	@Test
	public void cerrarSesionDetieneLaLocalizacionCancelaSuAlarmaYBorraElEstado() throws Exception {
		MainActivity main = iniciarSesion("jperez", "1234").get();
		AlarmManager alarmas = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The location alarm exists after login, so its absence later shows that logout cancelled
		// it.
		assertNotNull(shadowOf(alarmas).peekNextScheduledAlarm());
		main.findViewById(R.id.cerrarSesionButton).performClick();
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The confirmation dialog's positive button has been clicked; the activity must finish
		// before the teardown is checked.
		esperar(main::isFinishing);
		assertNull(shadowOf(alarmas).peekNextScheduledAlarm());
		assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(false, global().isLogin);
		assertNull(global().conductor);
		// With the GLOBAL entry gone, nothing of the session survives in preferences.
		assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("GLOBAL", null));
	}

	@Test
	public void laAlarmaDeLocalizacionReiniciaElServicioSiNoCorre() throws Exception {
		iniciarSesion("jperez", "1234");
		AlarmManager alarmas = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Drains every service start recorded since login, so the next one seen can only come from
		// the alarm.
		while (shadowOf(app).getNextStartedService() != null) {
		}
		// Fires the location alarm by hand while no service is reported as running, so
		// LocationService must be started again.
		shadowOf(alarmas).fireAlarm(shadowOf(alarmas).peekNextScheduledAlarm());
		esperar(() -> true);
		assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		ActivityManager.RunningServiceInfo corriendo = new ActivityManager.RunningServiceInfo();
		corriendo.service = new ComponentName(app, LocationService.class);
		// Reports LocationService as running through ActivityManager, so the second firing must
		// start nothing.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(corriendo));
		shadowOf(alarmas).fireAlarm(shadowOf(alarmas).peekNextScheduledAlarm());
		esperar(() -> true);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void elEstadoGuardadoVuelveEnElSiguienteInicio() throws Exception {
		iniciarSesion("jperez", "1234").pause().stop();
		// Stopping the activity writes the shared state as JSON under GLOBAL, and the driver's
		// full name shows it was written.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getString("GLOBAL", "").contains("\"nombreCompleto\":\"Juan Pérez\""));
		// A new process: the app's state is only what was saved.
		Field instancia = GlobalVars.class.getDeclaredField("sigleObject");
		// Clears GlobalVars' static instance by reflection, so the next global() has only the
		// saved state to load from.
		instancia.setAccessible(true);
		instancia.set(null, null);

		// Given a saved logged-in state, the splash opens MainActivity and the driver and taxi are
		// restored.
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Juan Pérez", global().conductor.nombreCompleto);
		assertEquals("abc123", global().taxiSeleccionado.placa);
	}
}
