/*
 * Drives PerfilActivity through its three tabs: notices, favourites and settings. Shared helpers
 * open the profile after a first load and a login, switch tabs by tapping the title strip while
 * frames are drawn, and read the list contents shown on screen. The tests check the notice flows
 * against the stub server: read, interested, not interested, and day grouping. They also cover
 * favourites and how their bitmaps are released and restored, password and storage changes,
 * logout, favourite paging by marking date, and every way to reach the legal conditions.
 */
package com.renvivex.yujuu;

import static com.renvivex.yujuu.RegistroActivityTest.aviso;
import static com.renvivex.yujuu.RegistroActivityTest.dialogo;
import static com.renvivex.yujuu.RegistroActivityTest.escribir;
import static com.renvivex.yujuu.RegistroActivityTest.pulsar;
import static com.renvivex.yujuu.RegistroActivityTest.servidor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.ActionMenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvivex.yujuu.datos.BitmapHashTable;
import com.renvivex.yujuu.datos.Data;
import com.renvivex.yujuu.datos.WebService;
import com.renvivex.yujuu.datos.clases.Favourite;
import com.renvivex.yujuu.datos.clases.Item;
import com.renvivex.yujuu.datos.clases.Notification;
import com.renvivex.yujuu.stubs.ServidorTienda;
import com.renvivex.yujuu.util.StringUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The profile, its notices, favourites and settings tabs, and the conditions. */
public class PerfilActivityTest extends Prueba {

	/** The first run done, then the profile the login opens. */
	static PerfilActivity perfil(String email, String clave) {
		// The first load must be done before the login, so the profile has a filled database to
		// show.
		primeraCarga();
		return abrir(PerfilActivity.class, iniciarSesion(email, clave));
	}

	static PagerTitleStrip tira(PerfilActivity p) {
		// The strip is one of the pager's children. The scan starts at index 0 and stops at the
		// first PagerTitleStrip found.
		ViewGroup pager = (ViewGroup) p.findViewById(R.id.layout_pager);
		int i = 0;
		while (!(pager.getChildAt(i) instanceof PagerTitleStrip))
			i++;
		return (PagerTitleStrip) pager.getChildAt(i);
	}

	/**
	 * Goes to the tab as a person does, tapping the next tab's title on the strip; its title. The
	 * pager slides as the screen redraws, so the host draws its frames meanwhile.
	 */
	static String pestana(PerfilActivity p, int n) {
		View raiz = p.getWindow().getDecorView();
		// The off-screen canvas matches the decor view's size, so drawing into it runs the same
		// draw pass a real screen would, which is what moves the pager's scroll animation forward.
		Canvas lienzo = new Canvas(Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888));
		// Each pass taps the next-page title once, so going from tab 0 to tab 2 takes two taps. An
		// n at or below the current item taps nothing.
		while (((ViewPager) p.findViewById(R.id.layout_pager)).getCurrentItem() < n) {
			// A PagerTitleStrip holds its previous, current and next titles as children 0, 1 and
			// 2, so child 2 is the next tab's title.
			tocar(tira(p).getChildAt(2));
			// Thirty frames 20 ms apart give each slide about 600 ms to finish before the current
			// item is checked again.
			for (int i = 0; i < 30; i++) {
				raiz.draw(lienzo);
				esperar(20);
			}
		}
		// Child 1 of the strip is the current page's title, which is returned as the tab's name.
		return ((TextView) tira(p).getChildAt(1)).getText().toString();
	}

	/** The texts of a list as shown: each date header and each row's title, or the empty list's message. */
	static List<String> lista(View raiz, int id) {
		List<String> textos = new ArrayList<String>();
		ViewGroup l = raiz.findViewById(id);
		// Each child adds exactly one text, so an index into the returned list is also the child's
		// index in the container, which is what fila relies on.
		for (int i = 0; i < l.getChildCount(); i++) {
			// A date header is looked for first, then a row title, then the empty-list message.
			TextView t = l.getChildAt(i).findViewById(R.id.fecha);
			t = t != null ? t : (TextView) l.getChildAt(i).findViewById(R.id.nombre);
			textos.add((t != null ? t : (TextView) l.getChildAt(i).findViewById(R.id.txtvMensajeListaVacia)).getText().toString());
		}
		return textos;
	}

	/** The shown row whose title is the given one. */
	static View fila(View raiz, int id, String titulo) {
		// indexOf finds the first row with that text, and -1 maps to null, which the tests use
		// both to wait for a row and to check that one is gone.
		int i = lista(raiz, id).indexOf(titulo);
		return i < 0 ? null : ((ViewGroup) raiz.findViewById(id)).getChildAt(i);
	}

	static void arriba(PerfilActivity p) {
		// An ActionMenuItem with android.R.id.home stands for a tap on the action bar's Up arrow.
		// The 300 ms wait lets any closing animation run.
		p.onOptionsItemSelected(new ActionMenuItem(p, 0, android.R.id.home, 0, 0, null));
		esperar(300);
	}

	@Test
	public void sinSesionAbreRegistroYConSesionTresPestanasYAtrasCierraImagenAvisoYSale() throws Exception {
		primeraCarga();
		PerfilActivity p = abrir(PerfilActivity.class);
		// Without a session, the profile sends the user to registration and finishes itself.
		assertEquals(RegistroActivity.class.getName(), siguiente(p, 0).getComponent().getClassName());
		assertTrue(p.isFinishing());

		p = abrir(PerfilActivity.class, iniciarSesion("ana@correo.test", "clave1"));
		assertEquals("Avisos", pestana(p, 0));
		// A notice with its image open, then the image expanded.
		View raiz = p.getWindow().getDecorView();
		// Waiting for the row's image too means the notice opens with a picture that can then be
		// expanded.
		esperarHasta(() -> fila(raiz, R.id.layout_listado, "Nueva lámpara") != null
				&& ((ImageView) fila(raiz, R.id.layout_listado, "Nueva lámpara").findViewById(R.id.imagen)).getDrawable() != null, 10000);
		pulsar(fila(raiz, R.id.layout_listado, "Nueva lámpara"));
		esperar(300);
		View aviso = p.findViewById(R.id.layout_aviso_expandido), imagen = p.findViewById(R.id.imagen_expandida);
		assertEquals(View.VISIBLE, aviso.getVisibility());
		tocar(p.findViewById(R.id.imgAviso));
		esperar(300);
		assertEquals(View.VISIBLE, imagen.getVisibility());

		// Up closes only the innermost overlay: the expanded image goes, and the notice behind it
		// stays open.
		arriba(p);
		assertEquals(View.GONE, imagen.getVisibility());
		assertEquals(View.VISIBLE, aviso.getVisibility());
		// Back closes the open notice instead of leaving the screen.
		p.onBackPressed();
		esperar(300);
		assertEquals(View.GONE, aviso.getVisibility());
		assertFalse(p.isFinishing());
		assertEquals("Favoritos", pestana(p, 1));
		assertEquals("Ajustes", pestana(p, 2));
		// The regenerar flag stays false while the profile is in use and is set only once Up
		// leaves the screen.
		assertFalse(sp().getBoolean("regenerar", false));
		arriba(p);
		assertTrue(p.isFinishing());
		assertTrue(sp().getBoolean("regenerar", false));
	}

	@Test
	public void losAvisosSeAgrupanPorDiaLlegaElNuevoYLeerInteresaYNoInteresaVanAlServidor() throws Exception {
		PerfilActivity p = perfil("ana@correo.test", "clave1");
		synchronized (ServidorTienda.datos()) {
			// The new notice copies notice 4's fields under id 12, with a new title and the
			// current time as update time, so it falls on today's group.
			ServidorTienda.datos().getJSONArray("notifications").put(new JSONObject(servidor("notifications", "id", 4).toString())
					.put("id", 12).put("title", "Oferta del día").put("date_time_update", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
		}
		View raiz = p.getWindow().getDecorView();
		// More than five rows means the list has refreshed with the new notice. The profile is
		// then reopened so the new notice appears in a freshly built list.
		esperarHasta(() -> lista(raiz, R.id.layout_listado).size() > 5, 10000);
		p = abrir(PerfilActivity.class, new Intent(p, PerfilActivity.class));
		View raiz2 = p.getWindow().getDecorView();
		esperarHasta(() -> fila(raiz2, R.id.layout_listado, "Oferta del día") != null, 10000);

		List<String> esperados = new ArrayList<String>();
		JSONArray ns = new JSONArray(WebService.notifications());
		String ultima = "";
		// The expected texts follow the server's order, with a header added each time the relative
		// day changes. For example, two notices on the same day produce one header followed by two
		// titles.
		for (int i = 0; i < ns.length(); i++) {
			String fecha = StringUtil.getFechaRelativaDias(ns.getJSONObject(i).getString("date_time_update"));
			if (!fecha.equals(ultima))
				esperados.add(ultima = fecha);
			esperados.add(ns.getJSONObject(i).getString("title"));
		}
		assertEquals(esperados, lista(raiz2, R.id.layout_listado));

		// Opening an unread one marks it read; "me interesa" marks it favourite.
		pulsar(fila(raiz2, R.id.layout_listado, "Envío gratuito"));
		esperar(300);
		assertEquals("Envío gratuito", ((TextView) p.findViewById(R.id.txtTitulo)).getText().toString());
		// Notice 4 is the one titled Envío gratuito. Reading it is awaited locally first, then
		// checked on the server.
		esperarHasta(() -> Notification.find(4).is_read, 5000);
		assertTrue(servidor("notifications", "id", 4).getBoolean("is_read"));
		// A read row's container takes the blanco_25 colour as its background.
		assertEquals(p.getResources().getColor(R.color.blanco_25),
				((ColorDrawable) fila(raiz2, R.id.layout_listado, "Envío gratuito").findViewById(R.id.layout_contenedor).getBackground()).getColor());
		// Me interesa marks the notice as favourite locally and on the server, closes the expanded
		// notice and shows the row's icon.
		pulsar(p.findViewById(R.id.btnInteresa));
		esperarHasta(() -> Notification.find(4).is_favourite, 5000);
		assertTrue(servidor("notifications", "id", 4).getBoolean("is_favourite"));
		esperar(300);
		assertEquals(View.GONE, p.findViewById(R.id.layout_aviso_expandido).getVisibility());
		assertEquals(View.VISIBLE, fila(raiz2, R.id.layout_listado, "Envío gratuito").findViewById(R.id.icono).getVisibility());

		// "No me interesa" removes it.
		pulsar(fila(raiz2, R.id.layout_listado, "Juegos de mesa"));
		esperar(300);
		pulsar(p.findViewById(R.id.btnNoInteresa));
		// Notice 5 is deleted from the local table and flagged deleted on the server, and its row
		// leaves the list.
		esperarHasta(() -> Notification.find(5) == null, 5000);
		esperar(300);
		assertTrue(servidor("notifications", "id", 5).getBoolean("deleted"));
		assertNull(fila(raiz2, R.id.layout_listado, "Juegos de mesa"));
	}

	@Test
	public void losFavoritosAbrenSuProductoYLiberanSusImagenesYSinNingunoElTextoVacio() throws Exception {
		synchronized (ServidorTienda.datos()) {
			JSONArray fs = ServidorTienda.datos().getJSONArray("favourites");
			// Removal runs from the end so that removing an entry does not shift the indexes still
			// to be visited. This leaves user 2 with no favourites.
			for (int i = fs.length() - 1; i >= 0; i--)
				if (fs.getJSONObject(i).getLong("user") == 2)
					fs.remove(i);
		}
		PerfilActivity p = perfil("luis@correo.test", "clave2");
		pestana(p, 1);
		// With no favourites, the tab shows the empty-list message instead of rows.
		assertTrue(((TextView) p.findViewById(R.id.txtvMensajeListaVacia)).getText().toString().startsWith("Aún no tienes Favoritos."));

		// Item 8's image is downloaded beforehand so its favourites row shows a real bitmap that
		// can be recycled.
		Item.find(8).downloadImage(RuntimeEnvironment.getApplication());
		// An ActivityController is kept so the test can later drive the profile through stop and
		// restart by hand.
		ActivityController<PerfilActivity> c = Robolectric.buildActivity(PerfilActivity.class, iniciarSesion("ana@correo.test", "clave1")).setup();
		p = c.get();
		pestana(p, 1);
		View raiz = p.getWindow().getDecorView();
		List<String> titulos = new ArrayList<String>();
		// The favourites list shows items 25, 20 and 8 in that order.
		for (long id : new long[] { 25, 20, 8 })
			titulos.add(Item.find(id).title);
		assertEquals(titulos, lista(raiz, R.id.contenedor));
		// The row shows the same bitmap the cache holds under key 8.
		assertEquals(BitmapHashTable.getBig(8), imagen(raiz, 8));

		for (long id : new long[] { 25, 20, 8 }) {
			// The bitmap is taken before each tap, so after the product opens the test can check
			// that the one shown before was recycled.
			Bitmap antes = imagen(raiz, 8);
			pulsar(fila(raiz, R.id.contenedor, Item.find(id).title));
			Intent i = siguiente(p, 0);
			assertEquals(ProductoActivity.class.getName(), i.getComponent().getClassName());
			assertEquals(id, i.getLongExtra("id_item", 0));
			assertTrue(i.getBooleanExtra("esFavoritos", false));
			// Opening a product releases the list's bitmaps; back on the profile they show again.
			assertTrue(antes.isRecycled());
			assertNull(BitmapHashTable.getBig(8));
			// A full stop and restart brings the profile back in front. The rows are rebuilt and
			// show a fresh, unrecycled bitmap.
			c.pause().stop().restart().start().resume();
			assertEquals(titulos, lista(raiz, R.id.contenedor));
			assertFalse(imagen(raiz, 8).isRecycled());
		}
	}

	/** The bitmap the favourites row of the item shows. */
	static Bitmap imagen(View raiz, long id) {
		return ((BitmapDrawable) ((ImageView) fila(raiz, R.id.contenedor, Item.find(id).title).findViewById(R.id.imagen)).getDrawable()).getBitmap();
	}

	@Test
	public void cadaComprobacionDeLaNuevaClaveMuestraSuMensaje() throws Exception {
		PerfilActivity p = perfil("ana@correo.test", "clave1");
		pestana(p, 2);
		// The empty check runs before the match check. Two different entries then give the
		// mismatch message, and the server password stays as it was.
		assertEquals("La contraseña no puede ser vacía", aviso(p, R.id.btnCambiarPass));
		escribir(p, R.id.txtPassNueva, "nueva1");
		escribir(p, R.id.txtPassNueva2, "nueva2");
		assertEquals("Las contraseñas no coinciden", aviso(p, R.id.btnCambiarPass));
		esperar(500);
		assertEquals("clave1", servidor("users", "email", "ana@correo.test").getString("password"));
	}

	@Test
	public void ajustesCambiaLaClaveMueveLasImagenesYCierraLaSesion() throws Exception {
		primeraCarga();
		Context app = RuntimeEnvironment.getApplication();
		JSONArray items = ServidorTienda.datos().getJSONArray("items");
		// Every item's image is downloaded first, so each has an img and a thumb file to move.
		for (int i = 0; i < items.length(); i++)
			Item.find(items.getJSONObject(i).getLong("id")).downloadImage(app);
		PerfilActivity p = abrir(PerfilActivity.class, iniciarSesion("ana@correo.test", "clave1"));
		pestana(p, 2);
		assertEquals("ana@correo.test", ((TextView) p.findViewById(R.id.txtEmail)).getText().toString());
		assertEquals("28001", ((TextView) p.findViewById(R.id.txtCP)).getText().toString());

		escribir(p, R.id.txtPassNueva, "nueva1");
		escribir(p, R.id.txtPassNueva2, "nueva1");
		pulsar(p.findViewById(R.id.btnCambiarPass));
		assertEquals("La contraseña fue cambiada correctamente", dialogo());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Index 0 is the internal files directory and index 1 the yujuu folder on external
		// storage, matching the sd value of the loop.
		String[] sitios = { app.getFilesDir().getAbsolutePath(), Environment.getExternalStorageDirectory().getAbsolutePath() + "/yujuu" };
		// The loop moves the data to external storage first (sd equal to 1) and then back to
		// internal storage (sd equal to 0). After each move, every file must exist only at its
		// target.
		for (int sd = 1; sd >= 0; sd--) {
			// Resetting the toast record means the wait below matches only the toast from this
			// move.
			ShadowToast.reset();
			pulsar(p.findViewById(sd == 1 ? R.id.rbtSD : R.id.rbtInterna));
			esperarHasta(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
			assertEquals("Datos movidos correctamente", ShadowToast.getTextOfLatestToast());
			assertEquals(sd == 1, sp().getBoolean("sd", false));
			for (int i = 0; i < items.length(); i++) {
				Item item = Item.find(items.getJSONObject(i).getLong("id"));
				for (String carpeta : new String[] { "/img/", "/thumb/" }) {
					assertTrue(carpeta + item.image, new File(sitios[sd] + carpeta + item.image).exists());
					assertFalse(carpeta + item.image, new File(sitios[1 - sd] + carpeta + item.image).exists());
				}
			}
		}

		// Logout finishes the profile, empties the token in preferences and in WebService, clears
		// logeado, sets regenerar, and empties the favourite and notification tables.
		pulsar(p.findViewById(R.id.btnLogout));
		assertTrue(p.isFinishing());
		assertEquals("", sp().getString("token", "x"));
		assertEquals("", WebService.TOKEN);
		assertFalse(sp().getBoolean("logeado", true));
		assertTrue(sp().getBoolean("regenerar", false));
		assertEquals(0, Favourite.count());
		assertEquals(0, Notification.all().size());

		// A new login with the changed password lands on the profile again, which shows the change
		// reached the server.
		assertEquals(PerfilActivity.class.getName(), iniciarSesion("ana@correo.test", "nueva1").getComponent().getClassName());
	}

	@Test
	public void laSiguientePaginaDeFavoritosSigueLaFechaEnQueSeMarcaron() {
		// Only the local database is used here, with no server or activity.
		Data.init(RuntimeEnvironment.getApplication());
		// The ids run against the dates: favourite 1 was marked last.
		for (int id = 1; id <= 17; id++)
			assertTrue(new Favourite(id, 1, id, String.format("2026-11-%02d 10:00:00", 18 - id)).insert());
		// The first page holds 15 favourites, newest marking first, which is ids 1 to 15.
		ArrayList<Favourite> primera = Favourite.all();
		assertEquals(15, primera.size());
		ArrayList<Long> ids = new ArrayList<Long>();
		// Asking for the page after the last shown favourite (id 15, day 3) returns the older
		// ones: 16 (day 2), then 17 (day 1).
		for (Favourite f : Favourite.all(primera.get(14).date_add))
			ids.add(f.id);
		assertEquals(List.of(16L, 17L), ids);
	}

	@Test
	public void lasCondicionesSeAbrenDesdeRegistroAjustesYLaInformacion() throws Exception {
		HomeActivity home = abrir(HomeActivity.class, sincronizar());
		shadowOf(home).clickMenuItem(R.id.action_about);
		// The about dialog's negative button leads to the conditions.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(AvisoLegalActivity.class.getName(), siguiente(home, 1000).getComponent().getClassName());

		RegistroActivity r = abrir(RegistroActivity.class);
		// The conditions button is inside the account-creation area, so that area is opened first.
		pulsar(r, R.id.btnAreaCrearCuenta);
		pulsar(r, R.id.btnCondiciones);
		assertEquals(AvisoLegalActivity.class.getName(), siguiente(r, 0).getComponent().getClassName());

		PerfilActivity p = abrir(PerfilActivity.class, iniciarSesion("ana@correo.test", "clave1"));
		pestana(p, 2);
		pulsar(p.findViewById(R.id.btnCondiciones));
		Intent i = siguiente(p, 0);
		assertEquals(AvisoLegalActivity.class.getName(), i.getComponent().getClassName());

		AvisoLegalActivity a = abrir(AvisoLegalActivity.class, i);
		// The conditions screen shows the aviso_legal string, and Up finishes it.
		assertEquals(a.getString(R.string.aviso_legal), ((TextView) a.findViewById(R.id.txtDescripcion)).getText().toString());
		a.onOptionsItemSelected(new ActionMenuItem(a, 0, android.R.id.home, 0, 0, null));
		assertTrue(a.isFinishing());
	}
}
