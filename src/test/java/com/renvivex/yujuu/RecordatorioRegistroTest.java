/*
 * Checks that, with no session, the registration reminder shows only on the Home screen opened
 * last, that Más tarde removes it, and that Registrarme ahora asks for RegistroActivity.
 */
package com.renvivex.yujuu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

/** The registration reminder on Home. */
public class RecordatorioRegistroTest extends Prueba {

	@Test
	public void sinSesionElRecordatorioSaleALos30SegundosEnLaPantallaActual() {
		Intent intent = sincronizar();
		HomeActivity primera = abrir(HomeActivity.class, intent);
		// The first Home's timer starts a second ahead of the second one's, so its reminder comes
		// first, and it must land on the newer screen, not on its own.
		esperar(1000);
		HomeActivity home = abrir(HomeActivity.class, intent);
		// 31 s covers the reminder's 30 s delay plus the time esperar needs to reach it.
		assertTrue(esperarHasta(() -> home.findViewById(R.id.layout_recordar_registro) != null, 31000));
		assertNull(primera.findViewById(R.id.layout_recordar_registro));
		tocar(home.findViewById(R.id.btnMasTarde));
		assertNull(home.findViewById(R.id.layout_recordar_registro));

		// The second screen's own reminder comes a second later.
		assertTrue(esperarHasta(() -> home.findViewById(R.id.layout_recordar_registro) != null, 3000));
		tocar(home.findViewById(R.id.btnRegistrarmeAhora));
		assertEquals(RegistroActivity.class.getName(), siguiente(home, 0).getComponent().getClassName());
	}
}
