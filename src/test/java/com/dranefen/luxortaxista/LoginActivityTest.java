/*
 * Drives the login screen through its form and checks what each outcome leaves behind: a good
 * login, a wrong password, an empty field, and a driver allowed several taxis. For each it looks
 * at the latest toast, the next activity started and the shared state read through global(). Every
 * test goes through ingresar, so the outcome depends on the accounts the central answers with.
 */
package com.dranefen.luxortaxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 and 3: logging in, and choosing a taxi when the driver may drive several. */
public class LoginActivityTest extends BaseCentralTest {

	/**
	 * Sets up a fresh LoginActivity, fills user and password, and clicks login before returning.
	 * Callers that need the central's answer wait for it themselves.
	 */
	private LoginActivity ingresar(String usuario, String clave) {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		((EditText) login.findViewById(R.id.userLogin)).setText(usuario);
		((EditText) login.findViewById(R.id.passLogin)).setText(clave);
		login.findViewById(R.id.buttonLogin).performClick();
		return login;
	}

	@Test
	public void loginCorrectoDaLaBienvenidaAbreLaPantallaPrincipalYElChat() throws Exception {
		LoginActivity login = ingresar("jperez", "1234");
		// Waits for two things, the activity finishing and conversacionID being filled, so the
		// chat is open before the checks run.
		esperar(() -> login.isFinishing() && !global().conversacionID.equals(""));
		assertEquals("Bienvenido Juan Pérez", ShadowToast.getTextOfLatestToast());
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(global().isLogin);
		// 1001 is the central's driver-taxi id, conductor id * 1000 + taxi id, here driver 1 with
		// taxi 1.
		assertEquals("1001", global().conductor.taxiConductorID);
		// The plate is kept as the central sends it, in lower case.
		assertEquals("abc123", global().taxiSeleccionado.placa);
	}

	@Test
	public void claveErradaMuestraElMensajeDelServidor() throws Exception {
		ingresar("jperez", "0000");
		esperar(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Usuario o contraseña incorrectos", ShadowToast.getTextOfLatestToast());
		assertEquals(false, global().isLogin);
	}

	@Test
	public void campoVacioPideCompletarlos() {
		ingresar("jperez", "");
		assertEquals("Completar todos los campos", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void conductorConVariosTaxisEligeUnoDeLaLista() throws Exception {
		// The central's form parsing splits on & and URL-decodes, and this password holds +, & and
		// %, so the login passes only if the app encodes them. When no single taxi is sent for
		// this driver, the central answers PENDIENTE with the taxi columns, and the screen shows
		// listViewTaxis.
		LoginActivity login = ingresar("mlopez", "ab+cd&5%");
		esperar(() -> login.findViewById(R.id.listViewTaxis) != null);
		ListView taxis = (ListView) login.findViewById(R.id.listViewTaxis);
		shadowOf(taxis).populateItems();
		assertEquals(2, taxis.getChildCount());
		assertEquals("t-303", ((TextView) taxis.getChildAt(1).findViewById(R.id.lateralTaxi)).getText().toString());
		assertEquals("ghi789", ((TextView) taxis.getChildAt(1).findViewById(R.id.placaTaxi)).getText().toString());

		// Picks the second taxi, whose id is 3, so the driver-taxi id becomes 2 * 1000 + 3 = 2003.
		taxis.getChildAt(1).performClick();
		esperar(() -> login.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals("3", global().taxiSeleccionado.id);
		assertEquals("2003", global().conductor.taxiConductorID);
	}
}
