/*
 * Drives MainActivity's start-up path against the ServidorTienda stub. With an empty database it
 * hands off to CargaInicialActivity. After a first load it syncs a changed item, a renamed
 * category and a deleted id into the local tables, and stores each home list's ids in preferences.
 * HomeActivity follows only after the splash timer runs out or the splash image is tapped. A later
 * launch picks up further server edits to older items.
 */
package com.renvivex.yujuu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.renvivex.yujuu.datos.WebService;
import com.renvivex.yujuu.datos.clases.Category;
import com.renvivex.yujuu.datos.clases.Item;
import com.renvivex.yujuu.stubs.ServidorTienda;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The start-up sync, and the first run on an empty database. */
public class MainActivityTest extends Prueba {

	@Test
	public void conBaseVaciaAbreLaCargaInicial() {
		MainActivity a = abrir(MainActivity.class);
		// A zero wait is enough here, because the hand-off to the initial load happens as soon as
		// the activity is opened.
		assertEquals(CargaInicialActivity.class.getName(), siguiente(a, 0).getComponent().getClassName());
	}

	@Test
	public void laSincronizacionActualizaYAbreHomeTrasTemporizadorYCarga() throws Exception {
		primeraCarga();
		sp().edit().putBoolean("primeraVez", true).commit();
		JSONObject datos = ServidorTienda.datos();
		long ultimo, borrado = 4, categoria;
		// The stub data is edited while holding its monitor, the same lock the tests take for
		// every stub edit, so the changes are not interleaved with other code synchronizing on it.
		synchronized (datos) {
			// The last item gets a new title and a later update time, the first category only a
			// new title, and id 4 is added to the server's deleted list.
			JSONObject item = datos.getJSONArray("items").getJSONObject(datos.getJSONArray("items").length() - 1);
			ultimo = item.getLong("id");
			item.put("title", "Título cambiado").put("date_time_update", "2026-12-01 10:00:00");
			JSONObject cat = datos.getJSONArray("categories").getJSONObject(0);
			categoria = cat.getLong("id");
			cat.put("title", "Renombrada");
			datos.getJSONArray("deleted").put(borrado);
		}

		MainActivity main = abrir(MainActivity.class);
		// The sync is done long before; the splash's 5 s timer still holds HomeActivity back.
		assertNull(siguiente(main, 3000));
		assertEquals("Título cambiado", Item.find(ultimo).title);
		assertEquals("Renombrada", Category.find(categoria).title);
		// A deleted id is kept in the table but with active set to 0. With only id 4 deleted, the
		// activated count is exactly one less than the total.
		assertEquals(0, Item.find(borrado).active);
		assertEquals(Item.count() - 1, Item.countActivated());
		JSONObject home = new JSONObject(WebService.home());
		// Each pair maps a preference key to a list name in the home response. The stored value is
		// a JSON array of ids that must match that list's ids in length and in order.
		for (String[] lista : new String[][] { { "yujuuNovedades", "new" }, { "yujuuFavoritos", "favourites" }, { "yujuuNotificaciones", "notifications" } }) {
			JSONArray ids = new JSONArray(sp().getString(lista[0], ""));
			assertEquals(home.getJSONArray(lista[1]).length(), ids.length());
			for (int i = 0; i < ids.length(); i++)
				assertEquals(home.getJSONArray(lista[1]).getJSONObject(i).getLong("id"), ids.getLong(i));
		}

		// A tap on the splash ends the timer early.
		tocar(main.findViewById(R.id.img));
		assertEquals(HomeActivity.class.getName(), siguiente(main, 1000).getComponent().getClassName());

		// The next launch, after cargaCompleta is set: two older items changed on the server.
		JSONObject antiguo, otro;
		synchronized (datos) {
			// Both older items get the stub's current time as update time along with their new
			// title or price, so the next launch has newer records to fetch.
			antiguo = datos.getJSONArray("items").getJSONObject(0).put("title", "Antiguo cambiado").put("date_time_update", ServidorTienda.ahora());
			otro = datos.getJSONArray("items").getJSONObject(1).put("price", "9,99 €").put("date_time_update", ServidorTienda.ahora());
		}
		MainActivity otra = abrir(MainActivity.class);
		tocar(otra.findViewById(R.id.img));
		// The longer wait gives this launch time to bring both edits into the local table before
		// the checks below read it.
		assertEquals(HomeActivity.class.getName(), siguiente(otra, 10000).getComponent().getClassName());
		assertEquals("Antiguo cambiado", Item.find(antiguo.getLong("id")).title);
		assertEquals("9,99 €", Item.find(otro.getLong("id")).price);
	}
}
