/*
 * Robolectric tests of what a position report brings back, each logged in and driven through
 * BaseCentralTest against the CentralServer. Most tests start from conOfertas. They then change
 * something at the central, such as a cancellation, an assignment or a client message, and report
 * again with reportarPosicion. Finally they check the toast, the fragment under tag SERVICIOS and
 * the flags in GlobalVars. asignadoDesdeLaCola is a setup shared by two tests that also asserts
 * the recovered service.
 */
package com.dranefen.luxortaxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * What the position reports bring: the zone (job 5), offers (6), a service assigned from the
 * queue (8), cancellations (12) and the client's messages (13).
 */
public class LocationServiceTest extends BaseCentralTest {

	private String texto(View fila, int id) {
		return ((TextView) fila.findViewById(id)).getText().toString();
	}

	@Test
	public void laPosicionLlegaALaCentralYElBotonMuestraLaZona() throws Exception {
		ActivityController<MainActivity> main = conOfertas();
		// The coordinates are stored as the text of the doubles passed to ubicar.
		assertEquals("4.5985", global().latitud);
		assertEquals("-74.0765", global().longitud);
		assertEquals("ACTIVO", global().estadoConductorEmpresa);
		Button zona = (Button) main.get().findViewById(R.id.zonaActualVehiculo);
		assertEquals("Centro", zona.getText().toString());
		assertTrue(zona.isEnabled());
		assertEquals("Activo", ((TextView) main.get().findViewById(R.id.estadoConductorEmpresa)).getText().toString());
	}

	@Test
	public void elServicioIniciadoDosVecesConsultaUnaVezPorCiclo() throws Exception {
		iniciarSesion("jperez", "1234");
		// Starting the service twice must still give a single report loop.
		Robolectric.buildService(LocationService.class).create().startCommand(0, 1).startCommand(0, 2);
		esperar(() -> !global().banderaRunChat);
		// The count is taken once the first chat query is done, then compared after five more
		// seconds of main looper time.
		int saltadas = global().contadorServiceChat;
		// A second loop would find the first one's chat query still running and count a skip.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(saltadas, global().contadorServiceChat);
	}

	@Test
	public void lasOfertasSeListanSeRechazaUnaYSeAceptaLaOtra() throws Exception {
		MainActivity main = conOfertas().get();
		// The two offers are a client of type App in row 0 and one shown by its unit code U-77 in
		// row 1.
		assertEquals(2, ((ListView) main.findViewById(R.id.listViewServicios)).getAdapter().getCount());
		View app = fila(main, 0);
		assertEquals("App", texto(app, R.id.textView1));
		// Row 0 shows its address cut off with ..., while row 1 shows the full address followed by
		// (R) and the reference.
		assertEquals("Calle 12 # 5...", texto(app, R.id.textView2));
		assertEquals("Ana Gómez", texto(app, R.id.textView3));
		View unidad = fila(main, 1);
		assertEquals("U-77", texto(unidad, R.id.textView1));
		assertEquals("Carrera 7 # 14-20 (R) Edificio Andes", texto(unidad, R.id.textView2));

		tocar(app.findViewById(R.id.button2));
		assertEquals(1, ((ListView) main.findViewById(R.id.listViewServicios)).getAdapter().getCount());
		// After button2 has rejected row 0, button1 accepts the remaining offer, 4011. That swaps
		// the SERVICIOS fragment for AceptadoFragment and sets enServicio.
		tocar(fila(main, 0).findViewById(R.id.button1));
		esperar(() -> main.getSupportFragmentManager().findFragmentByTag("SERVICIOS") instanceof AceptadoFragment);
		assertEquals("4011", global().servicioActivo.idServicio);
		assertTrue(global().enServicio);
	}

	@Test
	public void aceptarUnServicioQueYaNoEstaDiceServicioReasignado() throws Exception {
		MainActivity main = conOfertas().get();
		// Service 255 is cancelled at the central without a new report, so it is still listed when
		// the driver accepts it.
		central.cancelarServicio("255");
		tocar(fila(main, 0).findViewById(R.id.button1));
		assertEquals("Servicio Reasignado", ultimoToast());
		assertNull(global().servicioActivo);
	}

	@Test
	public void ocupadoNoRecibeOfertas() throws Exception {
		ActivityController<MainActivity> main = iniciarSesion("jperez", "1234");
		tocar(main.get().findViewById(R.id.cambioEstadoOcupado));
		ubicar(4.5985, -74.0765);
		reportarPosicion(main);
		assertEquals(0, global().listaServicios.size());
		assertEquals(0, ((ListView) main.get().findViewById(R.id.listViewServicios)).getAdapter().getCount());
	}

	private ActivityController<MainActivity> asignadoDesdeLaCola() throws Exception {
		ActivityController<MainActivity> main = conOfertas();
		// The zone button is tapped first. The next report then brings service 255 assigned with
		// confirmacionCola 1, so the countdown flag is raised, the confirm button is shown and the
		// finish button stays hidden.
		tocar(main.get().findViewById(R.id.zonaActualVehiculo));
		assertEquals("1001", central.asignarServicio("255", "1"));
		reportarPosicion(main);
		assertEquals("Servicio recuperado", ultimoToast());
		assertTrue(main.get().getSupportFragmentManager().findFragmentByTag("SERVICIOS") instanceof AceptadoFragment);
		assertEquals(View.VISIBLE, main.get().findViewById(R.id.confirmacionServicio).getVisibility());
		assertEquals(View.GONE, main.get().findViewById(R.id.irfinalizarButton).getVisibility());
		return main;
	}

	@Test
	public void servicioAsignadoDesdeLaColaSeRecuperaYSeConfirma() throws Exception {
		MainActivity main = asignadoDesdeLaCola().get();
		tocar(main.findViewById(R.id.confirmacionServicio));
		assertEquals(View.GONE, main.findViewById(R.id.confirmacionServicio).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.irfinalizarButton).getVisibility());
	}

	@Test
	public void sinConfirmarAlFinDelContadorElServicioSeReasigna() throws Exception {
		MainActivity main = asignadoDesdeLaCola().get();
		Button confirmar = (Button) main.findViewById(R.id.confirmacionServicio);
		// The wait is raised from the default ten seconds to twenty so the countdown can run out,
		// which changes the text and disables the button.
		esperar(() -> confirmar.getText().toString().equals("El Servicio se Reasignará..."), 20000);
		assertTrue(!confirmar.isEnabled());
	}

	@Test
	public void servicioOfrecidoCanceladoAvisaServicioCancelado() throws Exception {
		ActivityController<MainActivity> main = conOfertas();
		// The cancellation comes while enServicio is false, so the toast is Servicio Cancelado!
		// rather than Servicio Reasignado.
		central.cancelarServicio("255");
		reportarPosicion(main);
		assertEquals("Servicio Cancelado!", ultimoToast());
	}

	@Test
	public void enServicioLlegaElMensajeDelClienteYLaCancelacionSeReasigna() throws Exception {
		ActivityController<MainActivity> main = conOfertas();
		tocar(fila(main.get(), 0).findViewById(R.id.button1));
		// The client's message comes with the next report and is shown prefixed with Usuario:.
		central.mensajeCliente("255", "Ya salgo");
		reportarPosicion(main);
		assertEquals("Usuario: Ya salgo", ultimoToast());

		// Once the service is accepted, the same cancellation sets banderaAceptadoPreviamente
		// first. The result is Servicio Reasignado, with the list back and enServicio false.
		central.cancelarServicio("255");
		reportarPosicion(main);
		assertEquals("Servicio Reasignado", ultimoToast());
		assertTrue(main.get().getSupportFragmentManager().findFragmentByTag("SERVICIOS") instanceof ListaServiciosFragment);
		assertEquals(false, global().enServicio);
	}
}
