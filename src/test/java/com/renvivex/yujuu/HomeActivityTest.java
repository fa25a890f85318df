/*
 * Drives HomeActivity under Robolectric against the stub server through synced data, waits, taps,
 * drags and typed searches, then asserts the rows, ids, titles and dialogs it shows. Most tests
 * first hide the novelties strip with elegir, which also waits for a chosen base category's rows
 * to settle. The helpers read the screen back: titulos gives each row's name, ids gives the item
 * tags in a row's container, and esperarCategoria polls until the current category, its expected
 * row count and the end of row generation all agree. Several tests change ServidorTienda's data
 * inside a lock on it before the app reads it.
 */
package com.renvivex.yujuu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvivex.yujuu.datos.WebService;
import com.renvivex.yujuu.datos.clases.Category;
import com.renvivex.yujuu.datos.clases.Item;
import com.renvivex.yujuu.datos.clases.Notification;
import com.renvivex.yujuu.stubs.ServidorTienda;
import com.renvivex.yujuu.ui.CustomHorizontalScrollView;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** The home screen as a person uses it. */
public class HomeActivityTest extends Prueba {

	static LinearLayout filas(HomeActivity home) {
		return (LinearLayout) home.findViewById(R.id.layout_subcategorias);
	}

	/**
	 * A row without a nombre view, such as the empty row, gives an empty title, so positions still
	 * line up with the children.
	 */
	static ArrayList<String> titulos(HomeActivity home) {
		ArrayList<String> titulos = new ArrayList<String>();
		for (int i = 0; i < filas(home).getChildCount(); i++) {
			TextView nombre = (TextView) filas(home).getChildAt(i).findViewById(R.id.nombre);
			titulos.add(nombre == null ? "" : nombre.getText().toString());
		}
		return titulos;
	}

	/**
	 * Waits until the category at that page is chosen and its rows show: Yujuu's three lists, one
	 * a subcategory with items, or the one empty row.
	 */
	static void esperarCategoria(HomeActivity home, int pagina) {
		// Expected rows: three for the Yujuu page (id -1); for any other page, one per subcategory
		// with items, or one empty row when none has any. A category whose subcategories hold 5, 0
		// and 2 items expects 2 rows; one with no subcategories expects 1.
		long id = home.categoriasBase.get(pagina).id;
		int filas = 0;
		for (Category c : Category.allIn(id))
			filas += Item.allIn(c.id).size() > 0 ? 1 : 0;
		int esperadas = id == -1 ? 3 : Math.max(filas, 1);
		// Checking generando_categorias as well keeps the wait from ending on a half-built set of
		// rows.
		assertTrue(esperarHasta(() -> home.categoria_actual == id && filas(home).getChildCount() == esperadas && !home.generando_categorias, 8000));
		esperar(500);
	}

	/** The page of the base category with that id. */
	static int pagina(HomeActivity home, long id) {
		for (int i = 0; i < home.categoriasBase.size(); i++)
			if (home.categoriasBase.get(i).id == id)
				return i;
		// Gives -1 when no base category has that id.
		return -1;
	}

	/** Hides the novelties with Entrar and goes to the page of that base category. */
	static void elegir(HomeActivity home, long id) {
		tocar(home.findViewById(R.id.layout_entrar));
		// Entrar leaves the middle page, index 2, chosen; the pager moves only after that page's
		// rows settle.
		esperarCategoria(home, 2);
		((ViewPager) home.findViewById(R.id.layout_pager)).setCurrentItem(pagina(home, id));
		esperarCategoria(home, pagina(home, id));
	}

	/** A finger's drag across the view by dx pixels. */
	static void arrastrar(View v, float dx) {
		// Starts at the view's centre, moves in five equal steps 20 ms apart, then lifts at 120
		// ms; with dx of -100, the finger passes x-20, x-40 and so on up to x-100.
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, MotionEvent.ACTION_MOVE, x + dx * i / 5, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 120, MotionEvent.ACTION_UP, x + dx, y, 0));
		// The half-second wait lets any scroll or load the drag set off run before the caller
		// checks.
		esperar(500);
	}

	static View fila(HomeActivity home, String titulo) {
		return filas(home).getChildAt(titulos(home).indexOf(titulo));
	}

	/** The ids shown in a row, in order. */
	static ArrayList<Long> ids(View fila) {
		ArrayList<Long> ids = new ArrayList<Long>();
		ViewGroup contenedor = (ViewGroup) fila.findViewById(R.id.contenedor);
		// Children without a tag are skipped; each tag is read as the item's Long id.
		for (int i = 0; i < contenedor.getChildCount(); i++)
			if (contenedor.getChildAt(i).getTag() != null)
				ids.add((Long) contenedor.getChildAt(i).getTag());
		return ids;
	}

	@Test
	public void lasNovedadesSeOcultanSolasYQuedaLaCategoriaDelMedio() throws Exception {
		HomeActivity home = abrir(HomeActivity.class, sincronizar());
		View novedades = home.findViewById(R.id.layout_novedades);
		ViewGroup tira = (ViewGroup) home.findViewById(R.id.scroll_novedades_contenedor);
		JSONArray ids = new JSONArray(sp().getString("yujuuNovedades", ""));
		// One child per stored id, the first tagged with the first id.
		assertEquals(ids.length(), tira.getChildCount());
		assertEquals(ids.getLong(0), tira.getChildAt(0).getTag());
		assertEquals(View.VISIBLE, novedades.getVisibility());

		// The strip hides without any tap, within six seconds.
		assertTrue(esperarHasta(() -> novedades.getVisibility() == View.GONE, 6000));
		// The middle one of Yujuu and the base categories, in the order the shuffle gave.
		assertEquals(home.categoriasBase.get(2).title, ((TextView) home.findViewById(R.id.layout_categoria_seleccionada)).getText().toString());
		esperarCategoria(home, 2);
	}

	@Test
	public void entrarAtrasYArribaOcultanLasNovedadesAntes() {
		Intent intent = sincronizar();
		HomeActivity entrar = abrir(HomeActivity.class, intent);
		tocar(entrar.findViewById(R.id.layout_entrar));
		HomeActivity atras = abrir(HomeActivity.class, intent);
		atras.onBackPressed();
		HomeActivity arriba = abrir(HomeActivity.class, intent);
		arriba.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		// Entrar, back and up are each tried on a separate activity, and all three must end on
		// page 2 with the novelties gone.
		for (HomeActivity home : new HomeActivity[] { entrar, atras, arriba }) {
			esperarCategoria(home, 2);
			assertEquals(View.GONE, home.findViewById(R.id.layout_novedades).getVisibility());
		}
	}

	@Test
	public void lasCategoriasSeRecorrenConFlechasYToquesYCadaUnaMuestraSusFilas() throws Exception {
		Intent intent = sincronizar();
		iniciarSesion("ana@correo.test", "clave1");
		HomeActivity home = abrir(HomeActivity.class, intent);
		ViewPager pager = (ViewPager) home.findViewById(R.id.layout_pager);
		// The stub data gives four pages, with Yujuu at index 0.
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals("Yujuu", pager.getAdapter().getPageTitle(0));
		tocar(home.findViewById(R.id.layout_entrar));
		esperarCategoria(home, 2);
		assertEquals(2, pager.getCurrentItem());

		// Each subcategory with items is a row of its newest items, favourites marked.
		long categoria = home.categoriasBase.get(2).id;
		ArrayList<String> subcategorias = new ArrayList<String>();
		for (int i = 0; i < filas(home).getChildCount(); i++) {
			View fila = filas(home).getChildAt(i);
			// Each row's id text names its subcategory, and the row's items must be Item.allIn of
			// that id, in order.
			long id = Long.parseLong(((TextView) fila.findViewById(R.id.id)).getText().toString());
			ArrayList<Long> esperados = new ArrayList<Long>();
			for (Item item : Item.allIn(id))
				esperados.add(item.id);
			assertEquals(esperados, ids(fila));
			for (Long item : ids(fila)) {
				View elemento = fila.findViewWithTag(item);
				assertEquals(Item.find(item).title, ((TextView) elemento.findViewById(R.id.nombre)).getText().toString());
				// Only items 8, 20 and 25, the logged-in user's favourites in the stub data, show
				// the favourite icon; the rest keep it invisible, not gone.
				assertEquals(item == 8 || item == 20 || item == 25 ? View.VISIBLE : View.INVISIBLE, elemento.findViewById(R.id.icono_favorito).getVisibility());
			}
			// The first image is polled for up to five seconds, since it arrives after the row is
			// built.
			assertTrue(esperarHasta(() -> ((ImageView) fila.findViewWithTag(esperados.get(0)).findViewById(R.id.imagen)).getDrawable() != null, 5000));
			subcategorias.add(((TextView) fila.findViewById(R.id.nombre)).getText().toString());
			// Every row is a direct child of the page's category.
			assertEquals(categoria, Category.find(id).id_parent);
		}

		tocar(home.findViewById(R.id.imgFlechaDer));
		esperarCategoria(home, 3);
		assertEquals(3, pager.getCurrentItem());

		// A tap on the page left of the current one moves there.
		View contenedor = home.findViewById(R.id.pager_container);
		int[] xy = new int[2];
		contenedor.getLocationInWindow(xy);
		// The point sits half a selector width left of the container's centre, where the left
		// neighbour page shows.
		float x = xy[0] + contenedor.getWidth() / 2f - home.getResources().getDimensionPixelSize(R.dimen.categoria_selector_ancho_mitad), y = xy[1] + contenedor.getHeight() / 2f;
		for (int accion : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			contenedor.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, accion, x, y, 0));
		esperarCategoria(home, 2);
		assertEquals(subcategorias, titulos(home));
		// So does one on that page just right of the arrow, where only the pager's container gets it.
		x = xy[0] + home.findViewById(R.id.imgFlechaIzq).getRight() + 4;
		for (int accion : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			contenedor.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, accion, x, y, 0));
		// The second tap moves one more page left, from 2 to 1.
		esperarCategoria(home, 1);
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void laPaginaYujuuMuestraSusTresListasYUnaCategoriaSinItemsLaFilaVacia() throws Exception {
		synchronized (ServidorTienda.datos()) {
			// A base category (null parent) with no items, which must show a single empty row.
			ServidorTienda.datos().getJSONArray("categories").put(new JSONObject().put("id", 12).put("title", "Vacía").put("parent", JSONObject.NULL).put("order", 4));
		}
		HomeActivity home = abrir(HomeActivity.class, sincronizar());
		elegir(home, -1);
		// The Yujuu page's three rows are the novelties, top favourites and top notifications,
		// each in the order stored under its preferences key.
		assertEquals(Arrays.asList("Novedades", "Top favoritos", "Top notificaciones"), titulos(home));
		String[] listas = { "yujuuNovedades", "yujuuFavoritos", "yujuuNotificaciones" };
		for (int i = 0; i < listas.length; i++) {
			JSONArray lista = new JSONArray(sp().getString(listas[i], ""));
			ArrayList<Long> esperados = new ArrayList<Long>();
			for (int j = 0; j < lista.length(); j++)
				esperados.add(lista.getLong(j));
			assertEquals(esperados, ids(filas(home).getChildAt(i)));
		}

		((ViewPager) home.findViewById(R.id.layout_pager)).setCurrentItem(pagina(home, 12));
		esperarCategoria(home, pagina(home, 12));
		assertEquals(Arrays.asList(""), titulos(home));
		assertTrue(ids(filas(home).getChildAt(0)).isEmpty());
	}

	@Test
	public void laPaginaYujuuSaleSinNovedadesGuardadasOConUnaQueYaNoEsta() {
		Intent intent = sincronizar();
		// Each case pairs the stored novelties value with the ids the Yujuu row must show:
		// putString with null removes the key, "[]" is empty, and 999 is not stored, so only 25
		// remains.
		for (String[] caso : new String[][] { { null, "[]" }, { "[]", "[]" }, { "[25,999]", "[25]" } }) {
			sp().edit().putString("yujuuNovedades", caso[0]).commit();
			// A new activity per case, so each one reads its own stored value.
			HomeActivity home = abrir(HomeActivity.class, intent);
			esperarCategoria(home, 2);
			((ViewPager) home.findViewById(R.id.layout_pager)).setCurrentItem(0);
			esperarCategoria(home, 0);
			assertEquals(caso[1], ids(filas(home).getChildAt(0)).toString());
		}
	}

	@Test
	public void alDesplazarUnaFilaDeYujuuOLosResultadosSuFechaEsLaDelItemAlQueLlega() throws Exception {
		// Adds favourites 11 and 12 for user 2, on items 1 and 2.
		synchronized (ServidorTienda.datos()) {
			// Six favourites, enough for their row to scroll one item on.
			for (long item = 1; item <= 2; item++)
				ServidorTienda.datos().getJSONArray("favourites").put(new JSONObject().put("id", 10 + item).put("user", 2).put("item", item).put("date_time_update", "2026-12-01 10:00:00"));
		}
		HomeActivity home = abrir(HomeActivity.class, sincronizar());
		elegir(home, -1);
		// One scroll step plus one box size: after scrolling by this much, the date label must
		// show the second item's short date.
		int paso = home.getResources().getDimensionPixelSize(R.dimen.ancho_desplazamiento_scroll) + home.getResources().getDimensionPixelSize(R.dimen.alto_cuadro_home);
		for (int i = 0; i < 3; i++) {
			View fila = filas(home).getChildAt(i);
			fila.findViewById(R.id.layout_scroll).scrollTo(paso, 0);
			assertEquals(Item.find(ids(fila).get(1)).dateShort(), ((TextView) fila.findViewById(R.id.fecha)).getText().toString());
		}

		// Results the app has not stored yet.
		synchronized (ServidorTienda.datos()) {
			// Five items matching "nuevo" are added to the server after the sync.
			for (int i = 1; i <= 5; i++)
				nuevoItem(100 + i, 4);
		}
		((SearchView) MenuItemCompat.getActionView(home.menu.findItem(R.id.action_buscar))).setQuery("nuevo", true);
		// Waits for the single Resultados row and the end of generation before scrolling it the
		// same way.
		assertTrue(esperarHasta(() -> titulos(home).equals(Arrays.asList("Resultados")) && !home.generando_categorias, 8000));
		esperar(500);
		View fila = filas(home).getChildAt(0);
		fila.findViewById(R.id.layout_scroll).scrollTo(paso, 0);
		assertEquals(Item.find(ids(fila).get(1)).dateShort(), ((TextView) fila.findViewById(R.id.fecha)).getText().toString());
	}

	@Test
	public void unaFilaSumaSusSiguientesAlFinalYTraeLasNuevasAlTirarDelPrincipio() throws Exception {
		// Ropa gets eight more items: more than one page of Item.TAM.
		synchronized (ServidorTienda.datos()) {
			for (int i = 1; i <= 8; i++)
				nuevoItem(100 + i, 4);
		}
		HomeActivity home = abrir(HomeActivity.class, sincronizar());
		elegir(home, 1);
		View fila = fila(home, "Ropa");
		View scroll = fila.findViewById(R.id.layout_scroll);
		// The row opens with exactly one page of items.
		assertEquals(Item.TAM, ids(fila).size());

		// Dragging left by twice the content width reaches the end, after which the row must hold
		// its first page followed by the page after its last id.
		arrastrar(scroll, -2 * fila.findViewById(R.id.contenedor).getWidth());
		ArrayList<Long> todos = new ArrayList<Long>();
		for (Item item : Item.allIn(4))
			todos.add(item.id);
		for (Item item : Item.allIn(4, todos.get(todos.size() - 1)))
			todos.add(item.id);
		assertEquals(todos, ids(fila));

		synchronized (ServidorTienda.datos()) {
			// Item 200 is added to the server after the row was built.
			nuevoItem(200, 4);
		}
		// A drag right past the start must bring item 200 in at the front and store it locally, as
		// its stored title shows.
		arrastrar(scroll, 2 * fila.findViewById(R.id.contenedor).getWidth());
		assertTrue(esperarHasta(() -> ids(fila).get(0) == 200, 5000));
		assertEquals("Nuevo 200", Item.find(200).title);
	}

	@Test
	public void laBusquedaMuestraSusResultadosOLaFilaVacia() throws Exception {
		HomeActivity home = abrir(HomeActivity.class, sincronizar());
		elegir(home, 1);
		((SearchView) MenuItemCompat.getActionView(home.menu.findItem(R.id.action_buscar))).setQuery("lámpara", true);
		// The search page is the last entry of categoriasBase, and its category id is -2.
		int busqueda = home.categoriasBase.size() - 1;
		assertTrue(esperarHasta(() -> home.categoria_actual == -2, 8000));
		esperarCategoria(home, busqueda);
		assertEquals("Búsqueda", home.categoriasBase.get(busqueda).title);
		assertEquals(Arrays.asList("Resultados"), titulos(home));
		// Only item 21 matches the query in the stub data.
		assertEquals(Arrays.asList(21L), ids(filas(home).getChildAt(0)));
		// A result opens the product screen over the search's results.
		tocar(filas(home).getChildAt(0).findViewWithTag(21L));
		ProductoActivity producto = abrir(ProductoActivity.class, siguiente(home, 1000));
		// The product screen pages only the search results, one here, and opens on item 21.
		assertEquals(1, producto.pagerAdapter.getCount());
		assertEquals(21, producto.pagerAdapter.itemAt(producto.pager.getCurrentItem()).id);
		producto.finish();

		((SearchView) MenuItemCompat.getActionView(home.menu.findItem(R.id.action_buscar))).setQuery("nada parecido", true);
		// A query with no match leaves one empty row.
		assertTrue(esperarHasta(() -> titulos(home).equals(Arrays.asList("")), 8000));
	}

	@Test
	public void lasNotificacionesDelServidorQuedanEnLaBaseYElPerfilCuentaLasNoLeidas() throws Exception {
		Intent intent = sincronizar();
		iniciarSesion("ana@correo.test", "clave1");
		HomeActivity home = abrir(HomeActivity.class, intent);
		elegir(home, 1);
		// The profile item's title carries the unread count, two for this user's stub
		// notifications.
		assertTrue(esperarHasta(() -> home.menu.findItem(R.id.action_perfil).getTitle().toString().equals("Perfil (2)"), 8000));
		JSONArray servidor = new JSONArray(WebService.notifications());
		ArrayList<Notification> guardadas = Notification.all();
		// Every server notification is stored, in the server's order.
		assertEquals(servidor.length(), guardadas.size());
		for (int i = 0; i < servidor.length(); i++)
			assertEquals(servidor.getJSONObject(i).getLong("id"), guardadas.get(i).id);
	}

	@Test
	public void infoMuestraVersionYRevisionYAtrasPreguntaAntesDeSalir() {
		HomeActivity home = abrir(HomeActivity.class, sincronizar());
		elegir(home, 1);
		home.onOptionsItemSelected(home.menu.findItem(R.id.action_about));
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("v. 1.0", ((TextView) info.findViewById(R.id.txtVersion)).getText().toString());
		// The revision is "1." followed by the number of stored items.
		assertEquals("1." + Item.count(), ((TextView) info.findViewById(R.id.txtRevision)).getText().toString());
		info.dismiss();

		home.onBackPressed();
		AlertDialog salir = ShadowAlertDialog.getLatestAlertDialog();
		// Back asks before leaving, and only the positive button finishes the activity.
		assertEquals("¿Ya te vas?", shadowOf(salir).getTitle().toString());
		salir.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		esperar(100);
		assertTrue(home.isFinishing());
	}
}
