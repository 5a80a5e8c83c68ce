/*
 * Robolectric tests of push messages and of the chat with the central, each run against the
 * CentralServer that BaseCentralTest starts. The push test sends the GCM broadcast and takes the
 * service intent the receiver started. It then runs GcmIntentService by hand and checks the
 * notification and the list. The chat tests send through the chat screen and wait on the state
 * GlobalVars holds; one stops the central to see a send fail.
 */
package com.dranefen.luxortaxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import central.CentralServer;

import java.net.URL;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import objetos.MensajeChatObjeto;

/** Push messages (job 14) and the chat with the central (15). */
public class ChatPushTest extends BaseCentralTest {

	private NotificationManager notificaciones() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void alPrimerInicioRegistraElCodigoGcmEnLaCentral() throws Exception {
		iniciarSesion("jperez", "1234");
		esperar(() -> global().banderaGCMRegistered);
		// Registration happens after login without blocking it, so the test waits for
		// banderaGCMRegistered before asking the central for the code stored under id 1.
		assertTrue(central.codigoApp("1").startsWith("YOUR_GCM_SENDER_ID:"));
	}

	@Test
	public void unMensajePushSeNotificaSeListaYLaPapeleraLoBorra() throws Exception {
		ActivityController<MainActivity> main = iniciarSesion("jperez", "1234");
		// Drains the services started so far, such as those started by the login, so the next one
		// taken is the receiver's.
		while (shadowOf(app).getNextStartedService() != null) {
		}
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("message", "Reunion+en+la+base+a+las+5");
		app.sendBroadcast(gcm);
		esperar(() -> true);
		Intent entregado = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), entregado.getComponent().getClassName());
		// Robolectric does not run a started service, so the test builds GcmIntentService with the
		// delivered intent and handles it directly.
		Robolectric.buildIntentService(GcmIntentService.class, entregado).create().handleIntent();
		assertNotNull(shadowOf(notificaciones()).getNotification(1));

		main.pause().resume();
		esperar(() -> true);
		ListView lista = (ListView) main.get().findViewById(R.id.listViewMensajesPushCentral);
		shadowOf(lista).populateItems();
		// The pluses of the pushed text come back as spaces: Reunion+en+la+base+a+las+5 is listed
		// as Reunion en la base a las 5.
		assertEquals("Reunion en la base a las 5", ((TextView) lista.getChildAt(0).findViewById(R.id.mensajePush)).getText().toString());
		main.get().findViewById(R.id.limpiarMensajesMCF).performClick();
		assertEquals(0, lista.getAdapter().getCount());
	}

	@Test
	public void unMensajePushConUnPorcentajeSueltoSeGuardaTalCual() {
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Descuento del 50% hoy");
		// Sent straight to the service without the receiver. A lone % with no hex digits after it
		// must not stop the text from being stored exactly as sent.
		Robolectric.buildIntentService(GcmIntentService.class, gcm).create().handleIntent();
		assertEquals("Descuento del 50% hoy", global().tempMensajesCentral.get(0).mensaje);
	}

	@Test
	public void elMensajeEnviadoQuedaPendienteLuegoConfirmadoYSinCentralFalla() throws Exception {
		MainActivity main = iniciarSesion("jperez", "1234").get();
		// Drawer position 2 opens the chat section; the send button exists only once that
		// fragment's view is in place.
		main.onNavigationDrawerItemSelected(2);
		esperar(() -> main.findViewById(R.id.sendMessage) != null);
		((EditText) main.findViewById(R.id.editTextChat)).setText("Hola central, 100% listo");
		main.findViewById(R.id.sendMessage).performClick();
		MensajeChatObjeto mensaje = global().mensajesChat.get(0);
		assertEquals("PENDIENTE", mensaje.estado);
		esperar(() -> !"PENDIENTE".equals(mensaje.estado));
		assertEquals("Hola central, 100% listo", mensaje.mensaje);
		assertTrue(Integer.parseInt(mensaje.id) > 1000);
		assertEquals(Arrays.asList("Hola central, 100% listo"), central.mensajesDelConductor("1001"));

		// With the central stopped, the second send must end as FALLO. The central is started
		// again afterwards so that detenerCentral in @After has a server to stop.
		central.detener();
		((EditText) main.findViewById(R.id.editTextChat)).setText("Otro");
		main.findViewById(R.id.sendMessage).performClick();
		esperar(() -> "FALLO".equals(global().mensajesChat.get(1).estado));
		central = CentralServer.iniciar(new URL(app.getString(R.string.urlConexion)).getPort());
	}

	@Test
	public void losMensajesDeLaCentralLleganConNotificacionYSeListanEnElChat() throws Exception {
		ActivityController<MainActivity> main = iniciarSesion("jperez", "1234");
		// Both queued messages arrive with the next position report and keep their order, with
		// notification 2 raised for them.
		central.mensajeCentral("1001", "Pase por la base");
		central.mensajeCentral("1001", "Gracias");
		ubicar(4.65, -74.10);
		reportarPosicion(main);
		assertNotNull(shadowOf(notificaciones()).getNotification(2));
		assertEquals(2, global().mensajesChat.size());
		assertEquals("Pase por la base", global().mensajesChat.get(0).mensaje);

		main.get().onNavigationDrawerItemSelected(2);
		esperar(() -> main.get().findViewById(R.id.listViewChat) != null);
		ListView chat = (ListView) main.get().findViewById(R.id.listViewChat);
		shadowOf(chat).populateItems();
		assertEquals("Gracias", ((TextView) chat.getChildAt(1).findViewById(R.id.mensajeUserText)).getText().toString());
		// Opening the chat cancels notification 2.
		assertEquals(null, shadowOf(notificaciones()).getNotification(2));
	}
}
