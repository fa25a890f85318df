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

import com.renvivex.yujuu.datos.clases.Category;
import com.renvivex.yujuu.datos.clases.Item;
import com.renvivex.yujuu.datos.clases.Notification;
import com.renvivex.yujuu.stubs.ServidorTienda;
import com.renvivex.yujuu.ui.CustomHorizontalScrollView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 3 to 9: the home screen as a person uses it. */
public class HomeActivityTest extends Prueba {

	static LinearLayout filas(HomeActivity home) {
		return (LinearLayout) home.findViewById(R.id.layout_subcategorias);
	}

	static ArrayList<String> titulos(HomeActivity home) {
		ArrayList<String> titulos = new ArrayList<String>();
		for (int i = 0; i < filas(home).getChildCount(); i++) {
			TextView nombre = (TextView) filas(home).getChildAt(i).findViewById(R.id.nombre);
			titulos.add(nombre == null ? "" : nombre.getText().toString());
		}
		return titulos;
	}

	/** Waits until the category at that page is chosen and its rows, one a subcategory with items, show. */
	static void esperarCategoria(HomeActivity home, int pagina) {
		int filas = 0;
		for (Category c : Category.allIn(home.categoriasBase.get(pagina).id))
			filas += Item.allIn(c.id).size() > 0 ? 1 : 0;
		int esperadas = filas;
		assertTrue(esperarHasta(() -> home.categoria_actual == home.categoriasBase.get(pagina).id && filas(home).getChildCount() == esperadas && !home.generando_categorias, 8000));
		esperar(500);
	}

	/** The ids shown in a row, in order. */
	static ArrayList<Long> ids(View fila) {
		ArrayList<Long> ids = new ArrayList<Long>();
		ViewGroup contenedor = (ViewGroup) fila.findViewById(R.id.contenedor);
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
		assertEquals(ids.length(), tira.getChildCount());
		assertEquals(ids.getLong(0), tira.getChildAt(0).getTag());
		assertEquals(View.VISIBLE, novedades.getVisibility());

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
			long id = Long.parseLong(((TextView) fila.findViewById(R.id.id)).getText().toString());
			ArrayList<Long> esperados = new ArrayList<Long>();
			for (Item item : Item.allIn(id))
				esperados.add(item.id);
			assertEquals(esperados, ids(fila));
			for (Long item : ids(fila)) {
				View elemento = fila.findViewWithTag(item);
				assertEquals(Item.find(item).title, ((TextView) elemento.findViewById(R.id.nombre)).getText().toString());
				assertEquals(item == 8 || item == 20 || item == 25 ? View.VISIBLE : View.INVISIBLE, elemento.findViewById(R.id.icono_favorito).getVisibility());
			}
			assertTrue(esperarHasta(() -> ((ImageView) fila.findViewWithTag(esperados.get(0)).findViewById(R.id.imagen)).getDrawable() != null, 5000));
			subcategorias.add(((TextView) fila.findViewById(R.id.nombre)).getText().toString());
			assertEquals(categoria, Category.find(id).id_parent);
		}

		tocar(home.findViewById(R.id.imgFlechaDer));
		esperarCategoria(home, 3);
		assertEquals(3, pager.getCurrentItem());

		// A tap on the page left of the current one moves there.
		View contenedor = home.findViewById(R.id.pager_container);
		int[] xy = new int[2];
		contenedor.getLocationInWindow(xy);
		float x = xy[0] + contenedor.getWidth() / 2f - home.getResources().getDimensionPixelSize(R.dimen.categoria_selector_ancho_mitad), y = xy[1] + contenedor.getHeight() / 2f;
		for (int accion : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			contenedor.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, accion, x, y, 0));
		esperarCategoria(home, 2);
		assertEquals(subcategorias, titulos(home));
	}
}
