/*
 * Follows a service on the main screen: it is accepted from the offers, started and finished until
 * it reaches the trip history, released, and used to send the client a fixed message. The file
 * also covers the LIBRE/OCUPADO switch, the refusal to change it without a network, and joining
 * and leaving a zone's queue. Most tests start from conOfertas, a logged-in screen with offers
 * listed, and act through tocar and fila. Each step's result depends on the central's rules: a
 * service can be started only once accepted, finished only once started, and released only while
 * accepted or assigned.
 */
package com.dranefen.luxortaxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The accepted (job 7) and started (9) service, the driver's state (10) and the zone queue (11). */
public class ServicioTest extends BaseCentralTest {

	/**
	 * Current text of a TextView found by id; fails if the view is absent or not a TextView.
	 */
	private String texto(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * Taps button1 on offer row fila, which accepts that offer, and returns the screen now showing
	 * it.
	 */
	private MainActivity aceptado(int fila) throws Exception {
		MainActivity main = conOfertas().get();
		tocar(fila(main, fila).findViewById(R.id.button1));
		return main;
	}

	@Test
	public void aceptadoMuestraElServicioSeIniciaSeFinalizaYQuedaEnElHistorial() throws Exception {
		MainActivity main = aceptado(1);
		assertEquals("Carrera 7 # 14-20 (R) Edificio Andes", texto(main, R.id.direccionTV));
		assertEquals("Portería principal", texto(main, R.id.referenciaTV));
		assertEquals("Oficinas Andes", texto(main, R.id.nombreClienteTV));
		// The caption's lines are joined with the platform line separator, so the expected text
		// uses it rather than a fixed newline.
		String salto = System.getProperty("line.separator");
		assertEquals("fab" + salto + "BONO: BONO10" + salto + "VALOR:10000", texto(main, R.id.idServicioTV));
		// The confirmation box stays hidden because an accepted offer keeps confirmacionCola at 0.
		// The central sets it to 1 only when it assigns a service from a zone queue.
		assertEquals(View.GONE, main.findViewById(R.id.confirmacionServicio).getVisibility());

		// The central refuses FINALIZA unless the service is INICIADO for this driver-taxi. The
		// finish below reaching the history therefore shows that this step started the service.
		tocar(main.findViewById(R.id.irfinalizarButton));
		esperar(() -> main.getSupportFragmentManager().findFragmentByTag("SERVICIOS") instanceof IniciadoFragment);
		assertEquals("Oficinas Andes", texto(main, R.id.nombreClienteTV));

		tocar(main.findViewById(R.id.finalizarButton));
		esperar(() -> main.getSupportFragmentManager().findFragmentByTag("SERVICIOS") instanceof ListaServiciosFragment);
		assertEquals(false, global().enServicio);

		// Position 5 is the HISTORIAL_RECORRIDO section.
		main.onNavigationDrawerItemSelected(5);
		esperar(() -> main.findViewById(R.id.descargarRecorridos) != null);
		main.findViewById(R.id.descargarRecorridos).performClick();
		ListView historial = (ListView) main.findViewById(R.id.listViewHistorial);
		// The central lists only the caller's FINALIZADO services, so the count includes the
		// service finished above.
		esperar(() -> historial.getAdapter().getCount() == 2);
		shadowOf(historial).populateItems();
		assertEquals("4011", ((TextView) historial.getChildAt(0).findViewById(R.id.idRecorrido)).getText().toString());
	}

	@Test
	public void unBonoSinValorSeMuestraEnElServicioAceptadoEIniciado() throws Exception {
		MainActivity main = conOfertas().get();
		// Changes the bono on the app's own copy of the offer before accepting, so both screens
		// read this value. With 2026 after the bar, the VALOR line comes out empty.
		global().listaServicios.get(1).bono = "BONO10|2026";
		tocar(fila(main, 1).findViewById(R.id.button1));
		String salto = System.getProperty("line.separator");
		assertEquals("fab" + salto + "BONO: BONO10" + salto + "VALOR:", texto(main, R.id.idServicioTV));
		tocar(main.findViewById(R.id.irfinalizarButton));
		esperar(() -> main.getSupportFragmentManager().findFragmentByTag("SERVICIOS") instanceof IniciadoFragment);
		assertEquals("fab" + salto + "BONO: BONO10" + salto + "VALOR:", texto(main, R.id.idServicioTV));
	}

	@Test
	public void liberarPideConfirmacionYVuelveALaLista() throws Exception {
		MainActivity main = aceptado(0);
		// Releasing asks for confirmation in a support-library AlertDialog. On release the central
		// puts the service back to PENDIENTE and records this driver-taxi as rejecting it.
		main.findViewById(R.id.liberarServicioButton).performClick();
		android.support.v7.app.AlertDialog dialogo = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		tocar(dialogo.getButton(DialogInterface.BUTTON_POSITIVE));
		esperar(() -> main.getSupportFragmentManager().findFragmentByTag("SERVICIOS") instanceof ListaServiciosFragment);
		assertEquals(null, global().servicioActivo);
	}

	@Test
	public void elMensajeElegidoLlegaAlCliente() throws Exception {
		MainActivity main = aceptado(0);
		main.findViewById(R.id.mensajeClienteButton).performClick();
		ListView mensajes = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listViewMensajes);
		shadowOf(mensajes).populateItems();
		// Three fixed messages are offered. The second carries the driver's phone, the same number
		// the profile shows.
		assertEquals(3, mensajes.getChildCount());
		TextView segundo = (TextView) mensajes.getChildAt(1).findViewById(R.id.mensajeUsuario);
		assertEquals("Por favor comuníquese conmigo al número 3001234567", segundo.getText().toString());
		segundo.performClick();
		esperar(() -> "Mensaje enviado".equals(ShadowToast.getTextOfLatestToast()));
		// The central records the message only while this driver-taxi holds a service for that
		// client in ACEPTADO, ASIGNADO or INICIADO.
		assertEquals("Por favor comuníquese conmigo al número 3001234567", central.mensajesAClientes.get(0).getString("mensaje"));
		assertTrue(!((AlertDialog) ShadowDialog.getLatestDialog()).isShowing());
	}

	@Test
	public void libreYOcupadoCambianElEstadoYElFondoDeLosBotones() throws Exception {
		MainActivity main = iniciarSesion("jperez", "1234").get();
		View libre = main.findViewById(R.id.cambioEstadoLibre);
		View ocupado = main.findViewById(R.id.cambioEstadoOcupado);
		tocar(ocupado);
		assertEquals("OCUPADO", global().estadoConductor);
		// Backgrounds are identified by the drawable resource they were created from: the chosen
		// state gets its own colour and the other button turns grey.
		assertEquals(R.drawable.background_state_gray_button, shadowOf(libre.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.background_ocupado_button, shadowOf(ocupado.getBackground()).getCreatedFromResId());
		tocar(libre);
		assertEquals("LIBRE", global().estadoConductor);
		assertEquals(R.drawable.background_libre_button, shadowOf(libre.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.background_state_gray_button, shadowOf(ocupado.getBackground()).getCreatedFromResId());
	}

	@Test
	public void sinRedElCambioDeEstadoAvisaUnaVez() throws Exception {
		MainActivity main = iniciarSesion("jperez", "1234").get();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Resets the toast count so that only toasts after losing the network are counted, which
		// is how a single warning can be checked.
		ShadowToast.reset();
		main.findViewById(R.id.cambioEstadoOcupado).performClick();
		esperar(() -> true);
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("Sin conexión a internet", ShadowToast.getTextOfLatestToast());
		// Without a network the state stays LIBRE.
		assertEquals("LIBRE", global().estadoConductor);
	}

	@Test
	public void laZonaEncolaAlTaxiYElBotonDelTurnoLoSaca() throws Exception {
		ActivityController<MainActivity> controller = conOfertas();
		MainActivity main = controller.get();
		// The central queues the taxi only if its last reported position fell within that zone's
		// radius, and answers with the position in the queue plus one. So the first taxi gets
		// TURNO: 1, shown after the zone name and two spaces.
		tocar(main.findViewById(R.id.zonaActualVehiculo));
		assertEquals(View.GONE, main.findViewById(R.id.zonaActualVehiculo).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.vehiculoEncolado).getVisibility());
		assertEquals("Centro  TURNO: 1", texto(main, R.id.vehiculoEncolado));

		// Tapping the queued label leaves the queue, which shows the zone label again and empties
		// turnoEncolado.
		tocar(main.findViewById(R.id.vehiculoEncolado));
		assertEquals(View.VISIBLE, main.findViewById(R.id.zonaActualVehiculo).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.vehiculoEncolado).getVisibility());
		assertEquals("", global().turnoEncolado);

		// This point lies outside every zone, so the central reports an empty zone. The label then
		// says it is searching and is disabled.
		ubicar(4.65, -74.10);
		reportarPosicion(controller);
		reportarPosicion(controller);
		assertEquals("(Fuera de Zonas) Buscando...", texto(main, R.id.zonaActualVehiculo));
		assertTrue(!main.findViewById(R.id.zonaActualVehiculo).isEnabled());
	}
}
