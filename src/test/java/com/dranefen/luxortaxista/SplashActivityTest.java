/*
 * Checks where the start screen leads. With no session it opens the login after a two-second
 * delay; with a saved logged-in state it opens the main screen at once.
 */
package com.dranefen.luxortaxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

import utils.GlobalVars;

/** Job 1: the start. */
public class SplashActivityTest extends BaseCentralTest {

	@Test
	public void sinSesionMuestraElSplashDosSegundosYLuegoElLogin() {
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		// After 1900 ms nothing has started, and 100 ms more opens the login, which pins the delay
		// between 1900 and 2000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertNull(shadowOf(splash).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void conSesionGuardadaAbreLaPantallaPrincipalEnseguida() {
		global().isLogin = true;
		// Commits the flag so the splash finds a logged-in state when it starts.
		GlobalVars.commitGlobal();
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}
}
