package com.dranefen.luxortaxista;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import central.CentralServer;

import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import utils.GlobalVars;

/**
 * Starts the central's stand-in at the address of urlConexion for each test, with the app's state
 * cleared as on a fresh install.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BaseCentralTest {

	protected Application app;
	protected CentralServer central;

	@Before
	public void iniciarCentral() throws Exception {
		app = RuntimeEnvironment.getApplication();
		GlobalVars.getSigleObject(app);
		GlobalVars.clearGlobal();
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
		long limite = System.currentTimeMillis() + 10000;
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
		esperar(() -> shadowOf(login).peekNextStartedActivity() != null && !global().conversacionID.equals(""));
		Intent main = shadowOf(login).getNextStartedActivity();
		return Robolectric.buildActivity(MainActivity.class, main).setup();
	}
}
