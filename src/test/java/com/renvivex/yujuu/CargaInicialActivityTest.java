/*
 * Runs the first-run load against the stub server's data and checks what ends up in the database
 * and preferences: once from empty, and once after a run has already stored items.
 */
package com.renvivex.yujuu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.renvivex.yujuu.datos.clases.Brand;
import com.renvivex.yujuu.datos.clases.Item;
import com.renvivex.yujuu.stubs.ServidorTienda;

import org.json.JSONArray;
import org.junit.Test;

/** The first run. */
public class CargaInicialActivityTest extends Prueba {

	@Test
	public void guardaCadaItemDeTodasLasPaginasConSuMarcaYEntrarVuelveAlInicio() throws Exception {
		CargaInicialActivity carga = primeraCarga();

		JSONArray items = ServidorTienda.datos().getJSONArray("items");
		// Equal counts plus every server item found mean each item of every page was stored, along
		// with its brand.
		assertEquals(items.length(), Item.count());
		for (int i = 0; i < items.length(); i++) {
			assertNotNull(Item.find(items.getJSONObject(i).getLong("id")));
			assertNotNull(Brand.find(items.getJSONObject(i).getLong("brand")));
		}
		// primeraVez stays false until Entrar is tapped, which sets it and moves on to
		// MainActivity.
		assertFalse(sp().getBoolean("primeraVez", false));
		// The intro's later steps leave Entrar shown.
		esperar(5000);
		assertEquals(View.VISIBLE, carga.findViewById(R.id.layout_entrar).getVisibility());

		tocar(carga.findViewById(R.id.btnEntrar));
		assertTrue(sp().getBoolean("primeraVez", false));
		assertEquals(MainActivity.class.getName(), siguiente(carga, 0).getComponent().getClassName());
	}

	@Test
	public void otraVezSoloGuardaLosNuevosHastaElPrimerIdGuardado() throws Exception {
		primeraCarga();
		// Gone from the database: a run that read every page would store it again.
		Item.find(3).delete();
		synchronized (ServidorTienda.datos()) {
			nuevoItem(100, 4).put("title", "Recién llegado");
		}

		primeraCarga();
		// The second run stores the newer item 100 but does not bring back item 3, so it did not
		// read as far as item 3.
		assertEquals("Recién llegado", Item.find(100).title);
		assertNull(Item.find(3));
	}
}
