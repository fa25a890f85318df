/*
 * Shows one item per page in a ViewPager, built from the list the intent's flags select: a stored
 * id list, the favourites table, or the opened item's category read page by page until the item
 * appears. In category mode id_categoria is nonzero, and reaching the last page appends that
 * category's next page. expandirImagen fills an overlay ZoomableImageView that back or a tap
 * hides. The favourite action runs a FAVORITO task that toggles the current page's item on the
 * server and locally, then updates that page's fragment.
 */
package com.renvivex.yujuu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.renvivex.yujuu.datos.WebService;
import com.renvivex.yujuu.datos.clases.Favourite;
import com.renvivex.yujuu.datos.clases.Item;
import com.renvivex.yujuu.ui.ProductoFragment;
import com.renvivex.yujuu.ui.ProductoPagerAdapter;
import com.renvivex.yujuu.ui.ZoomableImageView;
import com.renvivex.yujuu.util.ActivityUtil;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pages through the list the item was opened from, starting on id_item. The extras name that
 * list; with none it is the item's category, which grows by Item.TAM as the end is reached.
 */
public class ProductoActivity extends ActionBarActivity {

	SharedPreferences sp;
	ViewPager pager;
	ProductoPagerAdapter pagerAdapter;
	ZoomableImageView imagen_expandida;
	/**
	 * Stays 0 unless the item was opened from its category; the page listener appends only when it
	 * is nonzero.
	 */
	long id_categoria = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_producto);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		sp = getSharedPreferences("com.renvivex.yujuu", MODE_PRIVATE);
		Intent intent = getIntent();
		Item item = Item.find(intent.getLongExtra("id_item", 0));

		ArrayList<Item> items;
		// The first true flag in this order wins; with none set, the item's category is used.
		if (intent.getBooleanExtra("yujuuNovedades", false))
			items = lista("yujuuNovedades");
		else if (intent.getBooleanExtra("yujuuFavoritos", false))
			items = lista("yujuuFavoritos");
		else if (intent.getBooleanExtra("yujuuNotificaciones", false))
			items = lista("yujuuNotificaciones");
		else if (intent.getBooleanExtra("esBusqueda", false))
			items = lista("busqueda");
		else if (intent.getBooleanExtra("esFavoritos", false)) {
			items = new ArrayList<Item>();
			// Favourites whose item is not in the local database are left out, so the list can be
			// shorter than the table.
			for (Favourite fav : Favourite.all()) {
				Item i = Item.find(fav.id_item);
				if (i != null)
					items.add(i);
			}
		} else {
			id_categoria = item.id_category;
			items = Item.allIn(id_categoria);
			// Pages are read on until the opened item is among them.
			ArrayList<Item> siguientes = items;
			// A full page of Item.TAM may have more after it, so the next page after the last id
			// is read; a shorter page ends the loop even if the item was not found. For example,
			// an item on the third of several full pages takes two extra reads.
			while (!items.contains(item) && siguientes.size() == Item.TAM) {
				siguientes = Item.allIn(id_categoria, siguientes.get(siguientes.size() - 1).id);
				items.addAll(siguientes);
			}
		}

		pagerAdapter = new ProductoPagerAdapter(getSupportFragmentManager());
		pagerAdapter.setItems(items);
		pager = (ViewPager) findViewById(R.id.layout_pager);
		pager.setAdapter(pagerAdapter);
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// At the end of a category's list its next items are appended.
				if (id_categoria != 0 && position == pagerAdapter.getCount() - 1) {
					// Reads the page after the last shown item's id and adds all of it before a
					// single notifyDataSetChanged.
					for (Item i : Item.allIn(id_categoria, pagerAdapter.itemAt(position).id))
						pagerAdapter.addItem(i, false);
					pagerAdapter.notifyDataSetChanged();
				}
			}
		});
		// Opens on the item's own place in whichever list was built.
		pager.setCurrentItem(items.indexOf(item));

		imagen_expandida = (ZoomableImageView) findViewById(R.id.imagen_expandida);
		imagen_expandida.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				contraerImagen();
			}
		});

		((Aplicacion) getApplication()).getTracker(Aplicacion.TrackerName.APP_TRACKER);
	}

	/**
	 * The stored items whose ids are kept as JSON array text under the given key.
	 */
	ArrayList<Item> lista(String clave) {
		ArrayList<Item> items = new ArrayList<Item>();
		try {
			// A missing key reads as an empty array. Ids for which Item.find returns null are
			// skipped, so "[25,999]" with no item 999 stored gives just item 25. A parse error
			// stops the loop and returns what was gathered so far.
			JSONArray ids = new JSONArray(sp.getString(clave, "[]"));
			for (int i = 0; i < ids.length(); i++) {
				Item item = Item.find(ids.getLong(i));
				if (item != null)
					items.add(item);
			}
		} catch (Exception e) {
			Log.v("tag", "Error: " + e.getMessage());
		}
		return items;
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityUtil.actual = this;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.producto, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		case R.id.action_favorito:
			// Without a login the user is sent to register, as the reminder does.
			if (sp.getBoolean("logeado", false))
				new FAVORITO(pager.getCurrentItem()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				startActivity(new Intent(this, RegistroActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// An open overlay closes first; only a second back leaves the screen.
		if (imagen_expandida.getVisibility() == View.VISIBLE)
			contraerImagen();
		else
			finish();
	}

	protected void mostrarRegistro() {
		ActivityUtil.mostrarRegistro(this);
	}

	public void expandirImagen(Bitmap bm) {
		// ZoomableImageView.setImageBitmap resets its scale type to FIT_CENTER, so each image
		// opens fitted rather than at the last zoom.
		imagen_expandida.setImageBitmap(bm);
		imagen_expandida.setVisibility(View.VISIBLE);
	}

	public void contraerImagen() {
		// Only hides the overlay; the bitmap stays set until the next expandirImagen.
		imagen_expandida.setVisibility(View.GONE);
	}

	/**
	 * Marks the page's item as favourite, or unmarks it when it already is one, on the server and
	 * in the FAVOURITES table; the result is true when it is now a favourite, null on failure.
	 */
	class FAVORITO extends AsyncTask<Void, Void, Boolean> {
		int posicion;
		Item item;

		public FAVORITO(int posicion) {
			this.posicion = posicion;
			// The item is taken at creation, so a swipe before the task runs still toggles the
			// page that was shown.
			this.item = pagerAdapter.itemAt(posicion);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				Favourite fav = Favourite.findByItem(item.id);
				// No local row means the item is not a favourite yet, so it is added; otherwise it
				// is removed.
				if (fav == null) {
					// The server is told first, with the user's account URL and the item's URL,
					// and its JSON reply becomes the local row; a failed request leaves the table
					// unchanged.
					String respuesta = WebService.addFavourite(WebService.URL_BASE + "account/" + sp.getLong("id_user", 0) + "/", WebService.URL_BASE + "items/" + item.id + "/");
					new Favourite(new JSONObject(respuesta)).insert();
					return true;
				}
				// Removal keeps the same order, server then local row, so a failed request leaves
				// the favourite marked here.
				WebService.removeFavourite(item.id);
				fav.delete();
				return false;
			} catch (Exception e) {
				Log.v("tag", "Error: " + e.getMessage());
				return null;
			}
		}

		@Override
		protected void onPostExecute(Boolean favorito) {
			// Null means the task failed, and the page's icon is left as it was.
			if (favorito != null)
				((ProductoFragment) pagerAdapter.getItem(posicion)).setFavorito(favorito);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
}
