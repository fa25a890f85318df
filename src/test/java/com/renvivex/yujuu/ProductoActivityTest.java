/*
 * Drives ProductoActivity, the pager of item pages opened from Home rows, Home's novelties, the
 * profile's favourites or a bare item id. Helpers read the adapter's items and the current page's
 * fragment view, find the action bar's favourite entry, read an image's scale and build a
 * two-finger pinch from raw touch events. The tests check that each page is refreshed from the
 * stub server, that the images expand and zoom, and that the brand link opens a chooser. They also
 * cover how the favourite action behaves with, without and with an expired session, the
 * registration reminder, category paging, pages moving when an item is put first, and extra images
 * with their memory accounting.
 */
package com.renvivex.yujuu;

import static com.renvivex.yujuu.RegistroActivityTest.servidor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.InputDevice;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvivex.yujuu.datos.BitmapHashTable;
import com.renvivex.yujuu.datos.Data;
import com.renvivex.yujuu.datos.clases.Brand;
import com.renvivex.yujuu.datos.clases.Favourite;
import com.renvivex.yujuu.datos.clases.Item;
import com.renvivex.yujuu.stubs.ServidorTienda;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * ProductoActivity as Home, its novelties and the profile's favourites open it; its
 * pages, images, brand link and favourite action; the registration reminder on it.
 */
public class ProductoActivityTest extends Prueba {

	@Test
	public void unaFilaDeHomeAbreSuCategoriaConLosDatosDelServidorLasImagenesYLaMarca() throws Exception {
		HomeActivity home = abrir(HomeActivity.class, sincronizar());
		// Five seconds lets Home fill its category rows before one is read.
		esperar(5000);
		// The third element of the first subcategory row is tapped, and its tag holds the item id.
		View elemento = ((ViewGroup) ((ViewGroup) home.findViewById(R.id.layout_subcategorias)).getChildAt(0).findViewById(R.id.contenedor)).getChildAt(2);
		tocar(elemento);
		Intent intent = siguiente(home, 1000);
		Item item = Item.find((Long) elemento.getTag());
		// The server is edited only after the tap's intent exists, so the new title, extra image
		// and brand can reach the page only through the product screen's own refresh.
		synchronized (ServidorTienda.datos()) {
			servidor("items", "id", item.id).put("title", "Título nuevo").put("extra_images", new JSONArray().put("media/items/2b.png"));
			servidor("brands", "id", item.id_brand).put("title", "Marca nueva").put("web", "http://www.nueva.example");
		}

		ProductoActivity producto = abrir(ProductoActivity.class, intent);
		// A main image 300 px wide means the server's image has replaced the smaller placeholder.
		assertTrue(esperarHasta(() -> texto(pagina(producto), R.id.txtUrl).equals("Marca nueva") && imagen(pagina(producto)).getWidth() == 300
				&& ((ViewGroup) pagina(producto).findViewById(R.id.layout_multi_imagenes)).getChildCount() == 1, 15000));
		// The pager holds every item of the tapped item's category, in the order Item.allIn gives.
		assertEquals(Item.allIn(item.id_category), lista(producto));
		assertEquals(item, producto.pagerAdapter.itemAt(producto.pager.getCurrentItem()));
		View pagina = pagina(producto);
		assertEquals("Título nuevo", texto(pagina, R.id.txtNombre));
		assertEquals(item.text, texto(pagina, R.id.txtDescripcion));
		assertEquals(item.price, texto(pagina, R.id.txtPrecio));
		// Characters 8–9, 5–6 and 0–3 of date_add are the day, month and year, so a yyyy-MM-dd
		// prefix is shown as dd/MM/yyyy.
		assertEquals(item.date_add.substring(8, 10) + "/" + item.date_add.substring(5, 7) + "/" + item.date_add.substring(0, 4), texto(pagina, R.id.txtFecha));
		assertEquals("Marca nueva", texto(pagina, R.id.txtUrl));
		assertEquals("Marca nueva", Brand.find(item.id_brand).title);
		assertEquals(300, imagen(pagina).getWidth());
		ViewGroup tira = (ViewGroup) pagina.findViewById(R.id.layout_multi_imagenes);
		assertEquals(1, tira.getChildCount());

		// The main image expands, zooms with two fingers and closes on a tap.
		tocar(pagina.findViewById(R.id.imagen));
		ImageView expandida = (ImageView) producto.findViewById(R.id.imagen_expandida);
		assertEquals(View.VISIBLE, expandida.getVisibility());
		float antes = escala(expandida);
		ampliar(expandida);
		// The pinch must grow the horizontal scale by more than a fifth.
		assertTrue(escala(expandida) > antes * 1.2f);
		assertEquals(View.VISIBLE, expandida.getVisibility());
		tocar(expandida);
		esperar(400);
		assertEquals(View.GONE, expandida.getVisibility());
		// The strip's image too, and back closes it before the screen.
		tocar(tira.getChildAt(0).findViewById(R.id.img));
		assertEquals(View.VISIBLE, expandida.getVisibility());
		// Back closes the expanded image first and leaves the product screen open.
		producto.onBackPressed();
		esperar(400);
		assertEquals(View.GONE, expandida.getVisibility());
		assertFalse(producto.isFinishing());

		// The page is scrolled to its end so the brand link is on screen before it is tapped.
		pagina.scrollTo(0, pagina.getHeight());
		esperar(100);
		tocar(pagina.findViewById(R.id.txtUrl));
		Intent web = siguiente(producto, 0);
		// The link is wrapped in a chooser, and the wrapped intent's data is the brand's new web
		// address.
		assertEquals(Intent.ACTION_CHOOSER, web.getAction());
		assertEquals("http://www.nueva.example", ((Intent) web.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
		producto.onBackPressed();
		assertTrue(producto.isFinishing());
	}

	@Test
	public void conSesionSeQuitaYSePoneElFavoritoEnServidorTablaYPagina() throws Exception {
		sincronizar();
		PerfilActivity perfil = abrir(PerfilActivity.class, iniciarSesion("ana@correo.test", "clave1"));
		((ViewPager) perfil.findViewById(R.id.layout_pager)).setCurrentItem(1, false);
		esperar(200);
		tocar(((ViewGroup) perfil.pagerAdapter.getItem(1).getView().findViewById(R.id.contenedor)).getChildAt(0));
		Intent intent = siguiente(perfil, 0);
		assertTrue(intent.getBooleanExtra("esFavoritos", false));
		ProductoActivity producto = abrir(ProductoActivity.class, intent);
		esperar(1000);
		// Opened from favourites, the pager lists the user's favourites in order and starts on the
		// tapped first one.
		assertEquals("[25,20,8]", ids(producto));
		assertEquals(0, producto.pager.getCurrentItem());
		View marca = pagina(producto).findViewById(R.id.icono_favorito);
		assertEquals(View.VISIBLE, marca.getVisibility());

		// The first tap removes favourite 25 on the server and locally and hides the page's mark.
		// The second tap adds it back for user 1.
		producto.onOptionsItemSelected(accionFavorito(producto));
		assertTrue(esperarHasta(() -> marca.getVisibility() == View.INVISIBLE, 10000));
		assertFalse(enServidor(1, 25));
		assertNull(Favourite.findByItem(25));

		producto.onOptionsItemSelected(accionFavorito(producto));
		assertTrue(esperarHasta(() -> marca.getVisibility() == View.VISIBLE, 10000));
		assertTrue(enServidor(1, 25));
		assertEquals(1, Favourite.findByItem(25).id_user);
	}

	@Test
	public void elRecordatorioDeRegistroSaleEnElProductoALos30Segundos() {
		HomeActivity home = abrir(HomeActivity.class, sincronizar());
		tocar(home.findViewById(R.id.scroll_novedades_contenedor).findViewWithTag(25L));
		Intent intent = siguiente(home, 1000);
		// A tap on a novelty marks the intent with yujuuNovedades, and the pager then shows the
		// ids stored under that preference.
		assertTrue(intent.getBooleanExtra("yujuuNovedades", false));
		ProductoActivity producto = abrir(ProductoActivity.class, intent);
		assertEquals(sp().getString("yujuuNovedades", ""), ids(producto));
		assertEquals(0, producto.pager.getCurrentItem());
		// The reminder overlay appears only in the product screen, within 30 s, and is removed
		// once the register button is tapped.
		assertTrue(esperarHasta(() -> producto.findViewById(R.id.layout_recordar_registro) != null, 30000));
		assertNull(home.findViewById(R.id.layout_recordar_registro));
		tocar(producto.findViewById(R.id.btnRegistrarmeAhora));
		assertEquals(RegistroActivity.class.getName(), siguiente(producto, 0).getComponent().getClassName());
		assertNull(producto.findViewById(R.id.layout_recordar_registro));
	}

	@Test
	public void cadaPaginaCreadaMuestraSuItemRefrescadoConSinPrecioYSinDescripcion() throws Exception {
		sincronizar();
		synchronized (ServidorTienda.datos()) {
			// A null price and a null text on the server must show as Sin precio and Sin
			// descripción.
			servidor("items", "id", 18).put("title", "Sandalias nuevas").put("price", JSONObject.NULL);
			servidor("items", "id", 10).put("title", "Botas nuevas");
			servidor("items", "id", 2).put("title", "Zapatillas nuevas").put("text", JSONObject.NULL);
		}
		// Home's category rows ask for the item alone.
		ProductoActivity producto = abrir(ProductoActivity.class, new Intent(RuntimeEnvironment.getApplication(), ProductoActivity.class).putExtra("id_item", 10L));
		// Each page refreshes its item from the server as it is created, so all three new titles
		// appear.
		assertTrue(esperarHasta(() -> texto(producto.pagerAdapter.getItem(2).getView(), R.id.txtNombre).equals("Zapatillas nuevas")
				&& texto(producto.pagerAdapter.getItem(1).getView(), R.id.txtNombre).equals("Botas nuevas")
				&& texto(producto.pagerAdapter.getItem(0).getView(), R.id.txtNombre).equals("Sandalias nuevas"), 15000));
		assertEquals("[18,10,2]", ids(producto));
		String[][] esperado = { { "Sandalias nuevas", "Sin precio", "Sandalias planas de tiras." }, { "Botas nuevas", "Sin precio", "Botas impermeables con suela de goma." },
				{ "Zapatillas nuevas", "29,90 €", "Sin descripción" } };
		for (int i = 0; i < 3; i++) {
			View pagina = producto.pagerAdapter.getItem(i).getView();
			assertEquals(esperado[i][0], texto(pagina, R.id.txtNombre));
			assertEquals(esperado[i][1], texto(pagina, R.id.txtPrecio));
			assertEquals(esperado[i][2], texto(pagina, R.id.txtDescripcion));
			// The refreshed titles are also written to the local table.
			assertEquals(esperado[i][0], Item.find(producto.pagerAdapter.itemAt(i).id).title);
		}
	}

	@Test
	public void abiertoEnElUltimoDeUnaPaginaDeCategoriaAnadeLosSiguientesYDescargaSusImagenes() throws Exception {
		synchronized (ServidorTienda.datos()) {
			// Items 26 to 33 are added to category 4, which gives it 12 items.
			for (int id = 26; id <= 33; id++)
				nuevoItem(id, 4);
		}
		sincronizar();
		// Category 4 now holds 33..26, 25, 17, 9, 1: the first page of 7 ends on 27.
		ProductoActivity producto = abrir(ProductoActivity.class, new Intent(RuntimeEnvironment.getApplication(), ProductoActivity.class).putExtra("id_item", 27L));
		// Item 27 sits at position 6, counting from 33 at position 0.
		assertEquals(6, producto.pager.getCurrentItem());
		// The pager already holds all 12 items, beyond the first page of 7.
		assertEquals("[33,32,31,30,29,28,27,26,25,17,9,1]", ids(producto));

		assertFalse(Item.find(1).isImageDownloaded());
		// Item 1 is at the last position, 11, and its image has not been downloaded yet.
		producto.pager.setCurrentItem(11, false);
		// The page's download shares the thread pool with every other page's tasks.
		assertTrue(esperarHasta(() -> Item.find(1).isImageDownloaded() && imagen(pagina(producto)).getWidth() == 300, 15000));
		// Reaching the last page adds nothing more, because the category has no further items.
		assertEquals(12, producto.pagerAdapter.getCount());
		assertEquals("Camiseta de algodón", texto(pagina(producto), R.id.txtNombre));
	}

	@Test
	public void unItemPuestoDelanteDejaEnPantallaLaPaginaDeCadaPosicion() throws Exception {
		sincronizar();
		ProductoActivity producto = abrir(ProductoActivity.class, new Intent(RuntimeEnvironment.getApplication(), ProductoActivity.class).putExtra("id_item", 10L));
		esperar(500);
		// Passing true puts item 3 in front, so every earlier item moves one position along.
		producto.pagerAdapter.addItem(Item.find(3), true);
		producto.pagerAdapter.notifyDataSetChanged();
		// The page on screen is the adapter's for that position, the moved ones and the new first.
		for (int i : new int[] { 1, 0 }) {
			producto.pager.setCurrentItem(i, false);
			esperar(500);
			// The page whose left edge equals the pager's scroll is the one on screen, and its
			// title must belong to the adapter's item at that position.
			assertEquals(producto.pager.getScrollX(), pagina(producto).getLeft());
			assertEquals(producto.pagerAdapter.itemAt(i).title, texto(pagina(producto), R.id.txtNombre));
		}
	}

	@Test
	public void sinSesionElFavoritoLlevaAlRegistroYConLaSesionCaducadaNadaCambia() throws Exception {
		sincronizar();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductoActivity.class).putExtra("id_item", 3L);
		ProductoActivity producto = abrir(ProductoActivity.class, intent);
		// Without a session, the favourite action opens registration and stores nothing.
		producto.onOptionsItemSelected(accionFavorito(producto));
		assertEquals(RegistroActivity.class.getName(), siguiente(producto, 0).getComponent().getClassName());
		assertEquals(0, Favourite.count());

		iniciarSesion("luis@correo.test", "clave2");
		synchronized (ServidorTienda.datos()) {
			// Emptying the server's tokens makes the signed-in user's token unknown to the server.
			ServidorTienda.datos().put("tokens", new JSONObject());
		}
		producto = abrir(ProductoActivity.class, intent);
		producto.onOptionsItemSelected(accionFavorito(producto));
		esperar(1000);
		assertFalse(enServidor(2, 3));
		assertNull(Favourite.findByItem(3));
		// With the server refusing the token, the page keeps its hidden mark and its title, and
		// nothing is stored on the server or locally.
		assertEquals(View.INVISIBLE, pagina(producto).findViewById(R.id.icono_favorito).getVisibility());
		assertEquals("Bolso de piel", texto(pagina(producto), R.id.txtNombre));
	}

	@Test
	public void cadaImagenExtraDeUnItemSeGuardaConSuIdYMuestraLaSuya() throws Exception {
		android.content.Context app = RuntimeEnvironment.getApplication();
		Data.init(app);
		// The item has id 1, and its main image and thumbnail share one path.
		Item item = new Item(1, "Camiseta", "", "2026-11-06 10:00:00", "2026-11-06 10:00:00", 4, 1, "/media/items/1.png", "/media/items/1.png", "12,95 €", 1);
		assertTrue(item.insert());
		item.downloadImage(app);
		assertTrue(item.addMultiImage("/media/items/10b.png"));
		assertTrue(item.addMultiImage("/media/items/2b.png"));
		// The extra images get ids 1 and 2 in the order they were added.
		assertEquals(List.of(1L, 2L), item.multiImages());
		item.downloadMultiImage(app, 2);
		assertTrue(item.isMultiImageDownloaded(2));

		// memoryUse is a private static counter, read through reflection to check the cache's
		// memory accounting.
		Field uso = BitmapHashTable.class.getDeclaredField("memoryUse");
		uso.setAccessible(true);
		int antes = uso.getInt(null);
		int color = BitmapFactory.decodeFile("stubs/media/items/2b.png").getPixel(0, 0);
		ImageView v = new ImageView(app);
		assertTrue(item.putMultiImageIn(app, 2, v));
		Bitmap grande = ((BitmapDrawable) v.getDrawable()).getBitmap();
		assertEquals(color, grande.getPixel(0, 0));
		// The full extra image is shown 75 px wide, with the source file's first pixel.
		assertEquals(75, grande.getWidth());
		assertTrue(item.putMultiImagePreviewIn(app, 2, v));
		int vista = ((BitmapDrawable) v.getDrawable()).getBitmap().getPixel(0, 0);
		// The shifts 0, 8 and 16 pick out the blue, green and red bytes. The preview may differ by
		// up to 12 in each.
		for (int corrimiento : new int[] { 0, 8, 16 })
			assertEquals(color >> corrimiento & 255, vista >> corrimiento & 255, 12);
		BitmapHashTable.releaseMulti(2);
		// Releasing extra image 2 returns the counter to its value from before either image was
		// shown.
		assertEquals(antes, uso.getInt(null));
	}

	// ---- steps ----

	static List<Item> lista(ProductoActivity p) {
		// Reads the adapter's items by position, giving the pager's full list.
		List<Item> l = new ArrayList<Item>();
		for (int i = 0; i < p.pagerAdapter.getCount(); i++)
			l.add(p.pagerAdapter.itemAt(i));
		return l;
	}

	static String ids(ProductoActivity p) {
		// Renders the ids as a compact JSON array such as [25,20,8], the same form the stored
		// novelties preference has.
		JSONArray a = new JSONArray();
		for (Item i : lista(p))
			a.put(i.id);
		return a.toString();
	}

	/** The bitmap the page shows as its main image: the server's are 300 px wide, the placeholder less. */
	static Bitmap imagen(View pagina) {
		return ((BitmapDrawable) ((ImageView) pagina.findViewById(R.id.imagen)).getDrawable()).getBitmap();
	}

	static View pagina(ProductoActivity p) {
		// The current page's fragment view, which is null until the fragment has a view.
		return p.pagerAdapter.getItem(p.pager.getCurrentItem()).getView();
	}

	static String texto(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static boolean enServidor(long usuario, long item) throws Exception {
		// Scans the stub's favourites under its lock for a pairing of the given user and item.
		synchronized (ServidorTienda.datos()) {
			JSONArray favs = ServidorTienda.datos().getJSONArray("favourites");
			for (int i = 0; i < favs.length(); i++)
				if (favs.getJSONObject(i).getLong("user") == usuario && favs.getJSONObject(i).getLong("item") == item)
					return true;
		}
		return false;
	}

	/** The action bar's Favorito entry, the menu item a tap on it hands to the activity. */
	static MenuItem accionFavorito(ProductoActivity p) {
		return buscarAccion(p.getWindow().getDecorView());
	}

	static MenuItem buscarAccion(View v) {
		// A depth-first search from the decor view stops at the first ActionMenuItemView whose
		// item has the action_favorito id. It returns null if none is found.
		if (v instanceof ActionMenuItemView && ((ActionMenuItemView) v).getItemData().getItemId() == R.id.action_favorito)
			return ((ActionMenuItemView) v).getItemData();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			MenuItem m = buscarAccion(((ViewGroup) v).getChildAt(i));
			if (m != null)
				return m;
		}
		return null;
	}

	static float escala(ImageView v) {
		// MSCALE_X of the image matrix is the horizontal scale.
		float[] m = new float[9];
		v.getImageMatrix().getValues(m);
		return m[Matrix.MSCALE_X];
	}

	/** Two fingers on the view's centre moving apart. */
	static void ampliar(View v) {
		int[] xy = new int[2];
		v.getLocationInWindow(xy);
		// The pinch is centred on the view's position in the window, which is the frame the root
		// dispatches in.
		float x = xy[0] + v.getWidth() / 2f, y = xy[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		View raiz = v.getRootView();
		raiz.dispatchTouchEvent(dedos(t, MotionEvent.ACTION_DOWN, x - 60, y - 60));
		// Finger 0 stays 60 px up and left of the centre. Finger 1 comes down 60 px down and right
		// of it, then moves out in 20 px steps to 180 px, so the gap between them grows from 120
		// to 240 px on each axis.
		for (int paso = 0; paso <= 6; paso++) {
			float d = 60 + 20 * paso;
			// On step 0 the second finger goes down, with its pointer index 1 encoded in the
			// action.
			int accion = paso == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
			raiz.dispatchTouchEvent(dedos(t + 20 * paso, accion, x - 60, y - 60, x + d, y + d));
		}
		// Finger 1 lifts first, then finger 0. Idling the main looper then runs any work the
		// gesture posted.
		raiz.dispatchTouchEvent(dedos(t + 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 60, y - 60, x + 180, y + 180));
		raiz.dispatchTouchEvent(dedos(t + 220, MotionEvent.ACTION_UP, x - 60, y - 60));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static MotionEvent dedos(long t, int accion, float... xy) {
		// The coordinates come in x,y pairs, one pair per finger. Each pointer id is its index.
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < pp.length; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
			pc[i].pressure = 1;
			pc[i].size = 1;
		}
		// The event is built with download time equal to event time, no meta state or buttons,
		// precision 1 and touchscreen as source.
		return MotionEvent.obtain(t, t, accion, pp.length, pp, pc, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}
}
