/*
 * Checks the main screen after a login. It makes sure each of the drawer's seven sections opens a
 * fragment tagged with the name that mainActualFragment records, and that the profile and settings
 * sections show the driver's and device's data. It also checks that the location service, its
 * alarm and an ongoing notification start with the screen. Last, it checks that a section stored
 * in the shared state comes back after the activity is stopped and restarted. iniciarSesion gives
 * the controller of a logged-in MainActivity.
 */
package com.dranefen.luxortaxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import utils.BroadcastReceiverLocation;
import utils.GlobalVars;

/** Job 4, the main screen, with the profile (16), settings (17) and information (19) sections. */
public class MainActivityTest extends BaseCentralTest {

	/**
	 * Reads a TextView's current text by id. An absent view gives a NullPointerException, and a
	 * view that is not a TextView gives a ClassCastException.
	 */
	private String texto(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void elCajonAbreCadaSeccionYLaBarraTieneAlarmaYSalida() throws Exception {
		MainActivity main = iniciarSesion("jperez", "1234").get();
		assertNotNull(main.findViewById(R.id.botonAlarma));
		assertNotNull(main.findViewById(R.id.cerrarSesionButton));
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("SERVICIOS"));

		ListView cajon = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
		// The count must match secciones, which lists the tags in drawer order, so a new section
		// needs its tag added there.
		assertEquals(7, cajon.getAdapter().getCount());
		String[] secciones = {"SERVICIOS", "MENSAJES_PUSH", "CHAT_CENTRAL", "PERFIL", "CONFIGURACION", "HISTORIAL_RECORRIDO", "INFORMACION"};
		// Walks from last to first, so every click switches away from another section. Clicking
		// SERVICIOS first would change nothing, since it is the section shown at start.
		for (int i = secciones.length - 1; i >= 0; i--) {
			cajon.performItemClick(null, i, i);
			esperar(() -> true);
			assertEquals(secciones[i], global().mainActualFragment);
			assertNotNull(secciones[i], main.getSupportFragmentManager().findFragmentByTag(secciones[i]));
			if (secciones[i].equals("PERFIL")) {
				assertEquals("Juan Pérez", texto(main, R.id.nombrePU));
				assertEquals("3001234567", texto(main, R.id.telefonoPU));
				assertEquals("jperez@correo.co", texto(main, R.id.correoPU));
				assertEquals("Activo", texto(main, R.id.estadoPU));
				// Besides the word Activo, the state must be coloured with the resolved value of
				// R.color.verde.
				assertEquals(main.getResources().getColor(R.color.verde), ((TextView) main.findViewById(R.id.estadoPU)).getCurrentTextColor());
				assertEquals("Bogotá", texto(main, R.id.ciudadPU));
				// Plate and lateral number show upper-cased, although the stored plate is abc123.
				assertEquals("ABC123", texto(main, R.id.placaPU));
				assertEquals("T-101", texto(main, R.id.lateralPU));
			} else if (secciones[i].equals("CONFIGURACION")) {
				// The version shown is the platform's release string.
				assertEquals(android.os.Build.VERSION.RELEASE, texto(main, R.id.versionCF));
				assertEquals("Activo", texto(main, R.id.estadoInternetCF));
				// Only the unit is compared, as the memory figure varies from run to run.
				assertTrue(texto(main, R.id.memoriaCF).endsWith("Mb"));
			}
		}
	}

	@Test
	public void iniciaLocalizacionConSuAlarmaYLaNotificacionPermanente() throws Exception {
		MainActivity main = iniciarSesion("jperez", "1234").get();
		// getNextStartedService takes the earliest service start recorded on the application,
		// which must be LocationService.
		assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		AlarmManager alarmas = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The inner shadowOf reads the Intent held by the alarm's PendingIntent; that Intent must
		// target BroadcastReceiverLocation.
		assertEquals(BroadcastReceiverLocation.class.getName(),
				shadowOf(shadowOf(alarmas).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
		Notification notificacion = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(11);
		// FLAG_ONGOING_EVENT marks a notification the user cannot dismiss.
		assertTrue((notificacion.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals("Taxista", shadowOf(notificacion).getContentTitle());
		main.finish();
	}

	@Test
	public void alVolverRestauraLaSeccionGuardada() throws Exception {
		ActivityController<MainActivity> controller = iniciarSesion("jperez", "1234");
		global().mainActualFragment = "PERFIL";
		// Stores PERFIL and commits it without ever opening that section, so after the restart the
		// activity can only learn PERFIL from the saved state.
		GlobalVars.commitGlobal();
		controller.pause().stop();
		// Follows Android's order for bringing back a stopped activity.
		controller.restart().start().resume();
		esperar(() -> true);
		assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("PERFIL"));
	}
}
