/*
 * Runs the home screen: a startup panel of recent items, then a pager of top-level categories
 * whose selection fills a vertical list of horizontal item rows. Item id lists kept as JSON in the
 * private preferences feed the panel and the special first page. For other pages, rows are read
 * from local Item and Category storage. generarSubCategorias builds every row on the UI thread and
 * hands the finished layouts to a GENERADORCATEGORIAS task, which adds them one by one. Image
 * loads (CARGARIMAGEN) and row generators are tracked in shared lists and cancelled before each
 * rebuild. A "regenerar" preference flag, set before the product screen opens, makes onResume
 * rebuild the rows that were torn down.
 */
package com.renvivex.yujuu;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SearchView.OnQueryTextListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvivex.yujuu.datos.BitmapHashTable;
import com.renvivex.yujuu.datos.WebService;
import com.renvivex.yujuu.datos.clases.Category;
import com.renvivex.yujuu.datos.clases.Favourite;
import com.renvivex.yujuu.datos.clases.Item;
import com.renvivex.yujuu.datos.clases.Notification;
import com.renvivex.yujuu.ui.CustomHorizontalScrollView;
import com.renvivex.yujuu.ui.HomeCategoriaPagerAdapter;
import com.renvivex.yujuu.ui.HomeCategoriaPagerContainer;
import com.renvivex.yujuu.ui.OnScrollListener;
import com.renvivex.yujuu.util.ActivityUtil;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeActivity extends ActionBarActivity {
	
	/**
	 * Destination codes for generarLayoutElemento. Its click listener turns each non-default code
	 * into a boolean extra on the ProductoActivity intent; for example, D_FAVORITOS adds
	 * "yujuuFavoritos". D_DEFECTO adds no extra.
	 */
	public static final int D_DEFECTO = 0;
	public static final int D_NOVEDADES = 1;
	public static final int D_FAVORITOS = 2;
	public static final int D_NOTIFICACIONES = 3;
	public static final int D_BUSQUEDA = 4;
	
	/**
	 * Private preferences file. It holds the JSON id lists "yujuuNovedades", "yujuuFavoritos",
	 * "yujuuNotificaciones" and "busqueda", the "token" checked at startup, and the "regenerar"
	 * flag read on resume.
	 */
	SharedPreferences sp;
	
	ThreadPoolExecutor executorItems;
	
	/**
	 * List of sub-category layouts; the code shown builds it in onCreate and adds nothing to it
	 * afterwards.
	 */
	ArrayList<LinearLayout> layouts_sub_categorias;
	
	Menu menu;
	
	RelativeLayout layout_novedades;
	RelativeLayout layout_entrar;
	
	TIMERNOVEDADES timerNovedades;
	
	RelativeLayout prbPrincipal;
	
	/**
	 * categoriasBase holds the pager pages: top-level categories in shuffled order, the "Yujuu"
	 * entry with id -1 first, and after a first search a "Búsqueda" entry with id -2 last.
	 * categorias is reused to hold the children of the selected page.
	 */
	ArrayList<Category> categoriasBase;
	ArrayList<Category> categorias;
	/**
	 * items holds the last list of items loaded for a row. ControlScroll.onScrollEnd also
	 * overwrites it. itemsAnteriores receives a copy of it at the start of each non-empty rebuild.
	 */
	ArrayList<Item> items;
	ArrayList<Item> itemsAnteriores;
	ArrayList<Item> itemsNovedades = new ArrayList<Item>();
	ArrayList<Item> itemsFavoritos = new ArrayList<Item>();
	ArrayList<Item> itemsNotificaciones = new ArrayList<Item>();
	ArrayList<Item> itemsBusqueda;
	
	/**
	 * These flags decide whether the favourites and notifications rows appear on the -1 page. Both
	 * start true and are set true again once generarNovedades has parsed their lists.
	 */
	boolean itemsFavoritosCargados = true;
	boolean itemsNotificacionesCargados = true;
	
	/**
	 * categoria_base_actual is the id of the page last selected; the idle check in the page
	 * listener compares against it so that settling on the same page doesn't reload.
	 * categoria_actual is the id last passed to generarSubCategorias, reused by onResume and
	 * regenerarSubcategoria; onResume treats its initial 0 as meaning nothing has been built yet.
	 */
	long categoria_base_actual = 0;
	long categoria_actual = 0;
	
	/**
	 * Tasks are tracked so that generarSubCategorias, item clicks and the exit dialog can cancel
	 * every one not yet FINISHED. Old tasks would otherwise keep adding rows or images into
	 * layouts that have been replaced.
	 */
	ArrayList<GENERADORCATEGORIAS> generadores = new ArrayList<GENERADORCATEGORIAS>();
	ArrayList<CARGARIMAGEN> cargadores = new ArrayList<CARGARIMAGEN>();
	
	LinearLayout layout_subcategorias;
	TextView layout_categoria_seleccionada;
	
	HomeCategoriaPagerContainer pagerContainer;
	ViewPager pager;
	HomeCategoriaPagerAdapter pagerAdapter;
	
	ImageView imgFlechaIzq;
	ImageView imgFlechaDer;
	
	/**
	 * novedades_visibles is true until ocultarNovedades runs. hay_categoria_busqueda makes sure
	 * the search page is appended only once. generando_categorias is true from GENERADORCATEGORIAS
	 * construction until its onPostExecute, and blocks the profile action in the meantime.
	 */
	boolean novedades_visibles = true;
	boolean hay_categoria_busqueda = false;
	boolean generando_categorias = false;
	
	/**
	 * Unread count from the last successful notification check. generarMenu picks the menu
	 * resource with the matching badge for 0 to 5; any higher count uses home_mas.
	 */
	int notificaciones_icono = 0;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        
        // Commits the flag as false so that the first onResume doesn't rebuild the rows this
        // method is about to create, even if a previous run left the flag true in the preferences.
        sp = getSharedPreferences("com.renvivex.yujuu", Context.MODE_PRIVATE);
        sp.edit().putBoolean("regenerar", false).commit();
        
        layout_subcategorias = (LinearLayout) findViewById(R.id.layout_subcategorias);
        layout_categoria_seleccionada = (TextView) findViewById(R.id.layout_categoria_seleccionada);
        
        layouts_sub_categorias = new ArrayList<LinearLayout>();
        
        // The categories are shuffled so the page order changes on each launch. The "Yujuu" entry
        // is inserted after the shuffle so it always stays first; its id -1 selects the recent,
        // favourites and notifications rows in generarSubCategorias.
        categorias = Category.all();
        Collections.shuffle(categorias, new Random(System.nanoTime()));
        categorias.add(0, new Category(-1, "Yujuu", -1, 0, 1));
        categoriasBase = new ArrayList<Category>();
        // Only entries whose id_parent is -1 become pager pages.
        for (Category c : categorias)
        	if (c.id_parent == -1)
        		categoriasBase.add(c);
        
        imgFlechaIzq = (ImageView) findViewById(R.id.imgFlechaIzq);
        imgFlechaDer = (ImageView) findViewById(R.id.imgFlechaDer);
        
        imgFlechaIzq.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Moves one page left, but never below page 0. The page-change listener then
				// selects the new category when the pager goes idle.
				if (pager.getCurrentItem() > 0)
					pager.setCurrentItem(pager.getCurrentItem() - 1);
			}
		});
        
        imgFlechaDer.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Moves one page right, but never past the last page, which is the search page
				// once that has been added.
				if (pager.getCurrentItem() < categoriasBase.size() - 1)
					pager.setCurrentItem(pager.getCurrentItem() + 1);
			}
		});
        
        prbPrincipal = (RelativeLayout) findViewById(R.id.prbPrincipal);
        
        // generarCategorias creates timerNovedades. generarNovedades cancels that timer in its
        // touch listener and in its error path, so generarCategorias must run first.
        generarCategorias();
        generarNovedades();
        
        // With no stored token, a RECORDARREGISTRO task waits 30 seconds and then asks whichever
        // screen is current to show the registration prompt.
        if (sp.getString("token", "").length() == 0)
        	new RECORDARREGISTRO().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        
        ((Aplicacion) getApplication()).getTracker(Aplicacion.TrackerName.APP_TRACKER);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// Records this screen as the current one; RECORDARREGISTRO reads this value to decide
    	// which activity shows the prompt.
    	ActivityUtil.actual = this;
    	
    	//cada vez que se recupera la activity se comprueba si ha de recargarse alguna categoria
    	Log.v("avisos", "Comprobando avisos");
    	// An item click sets "regenerar" just before ProductoActivity starts, after removing the
    	// rows and releasing the bitmaps, so on return the rows must be rebuilt. When
    	// categoria_actual is still 0 nothing was built yet, so the pager is moved to page 0
    	// instead.
    	if (sp.getBoolean("regenerar", false)) {
    		BitmapHashTable.releaseAll();
    		sp.edit().putBoolean("regenerar", false).commit();
    		if (categoria_actual == 0)
	    		pager.setCurrentItem(0);
	    	else
	    		generarSubCategorias(categoria_actual);
    	}
    	
    	// Notifications are re-checked on each resume; a successful check rebuilds the menu with
    	// the new unread count.
    	new COMPROBARNOTIFICACIONES().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	Log.v("tag", "Destruyendo todo");
    	// Cached bitmaps are released at once, while the downloaded image files are deleted on a
    	// background task.
    	BitmapHashTable.releaseAll();
    	new BORRARIMAGENES().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onLowMemory() {
    	Log.v("tag", "POCA MEMORIA!");
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// The menu is kept so that generarMenu can rebuild it later, after a notification check or
    	// when a GENERADORCATEGORIAS run ends. A new generator clears it while its rows are being
    	// added.
    	this.menu = menu;
    	
    	generarMenu();
 
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        // While the startup panel shows, the profile action only hides the panel, without
        // selecting a category. Otherwise it opens the profile unless rows are still being added,
        // and first shows the spinner, removes the rows and frees their bitmaps.
        case R.id.action_perfil:
        	if (novedades_visibles)
        		ocultarNovedades(false);
        	else {
        		if (!generando_categorias) {
	        		prbPrincipal.setVisibility(View.VISIBLE);
		    		layout_subcategorias.removeAllViews();
		    		BitmapHashTable.releaseAll();
		    		startActivity(new Intent(this, PerfilActivity.class));
        		}
        	}
    		break;
        case R.id.action_about:
        	String[] nombre_partido;
        	try {
				// versionName is split on spaces: the first part is shown as the version, and the
				// second part is joined with the local item count as the revision. For example,
				// "1.2 7" with 340 items gives "v. 1.2" and "7.340". A name without a space
				// throws, and the empty catch then skips the dialog.
				nombre_partido = getPackageManager().getPackageInfo(getPackageName(), 0).versionName.split(" ");
				View v = getLayoutInflater().inflate(R.layout.dialog_info, null);
	        	((TextView) v.findViewById(R.id.txtVersion)).setText("v. " + nombre_partido[0]);
	        	((TextView) v.findViewById(R.id.txtRevision)).setText(nombre_partido[1] + "." + Item.count());
	        	
	        	// Each link in the dialog opens its web page through a chooser titled "Abrir".
	        	v.findViewById(R.id.txtYujuu).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW,  
		                        Uri.parse("http://www.app.example/")), "Abrir"));
					}
				});
	        	
	        	v.findViewById(R.id.imgCobusiness).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW,  
		                        Uri.parse("http://developer.example/")), "Abrir"));
					}
				});
	        	
	        	v.findViewById(R.id.imgTrevenque).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW,  
		                        Uri.parse("http://www.partner.example/")), "Abrir"));
					}
				});
	        	
	        	// "Cerrar" only dismisses the dialog; "Condiciones de uso" opens
	        	// AvisoLegalActivity.
	        	new AlertDialog.Builder(this).setTitle("Info").setView(v)
	    		.setPositiveButton("Cerrar", null)
	    		.setNegativeButton("Condiciones de uso", new DialogInterface.OnClickListener() {
	    			
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    				startActivity(new Intent(HomeActivity.this, AvisoLegalActivity.class));
	    			}
	    		})
	    		.show();
			} catch (Exception e1) { }
        	
    		break;
    	// The up arrow is enabled only while the startup panel shows: generarNovedades turns it on
    	// and ocultarNovedades turns it off. It acts as a skip that also selects the middle page.
    	case android.R.id.home:
    		if (novedades_visibles)
    			ocultarNovedades();
    		break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onBackPressed() {
    	// Back checks the panel's actual visibility, not novedades_visibles, which turns false
    	// before the 250 ms fade ends. While the panel is visible, back dismisses it; otherwise it
    	// asks for confirmation before leaving.
    	if (findViewById(R.id.layout_novedades).getVisibility() == View.VISIBLE)
    		ocultarNovedades();
    	else
    		new AlertDialog.Builder(this).setTitle("¿Ya te vas?")
    	.setMessage("¡No olvides que cada día subimos nuevas recomendaciones!")
    	.setPositiveButton("Salir", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Unfinished image loads are cancelled before the activity finishes.
				if (cargadores != null) {
		    		for (CARGARIMAGEN cargador : cargadores)
		    			if (cargador.getStatus() != Status.FINISHED)
		    				cargador.cancel(true);
		    	}
		    	finish();
			}
		})
    	.setNegativeButton("Quedarme", null).show();
    }
    
    /**
     * Called by RECORDARREGISTRO when this screen is current; the prompt itself comes from
     * ActivityUtil.
     */
    protected void mostrarRegistro() {
		ActivityUtil.mostrarRegistro(this);
	}
    
    /**
     * Builds the startup panel from the stored "yujuuNovedades" id list, then loads the favourites
     * and notifications lists used by the -1 page. A missing key makes new JSONArray("") throw,
     * and so does any other error; the catch then cancels the timer and goes straight to the
     * category rows.
     */
    protected void generarNovedades() {
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	try {
	    	layout_novedades = (RelativeLayout) findViewById(R.id.layout_novedades);
	    	layout_entrar = (RelativeLayout) findViewById(R.id.layout_entrar);
	    	
	    	// Duration 0 makes this an immediate jump: the label moves up by a quarter of the
	    	// selector height.
	    	layout_categoria_seleccionada.animate().yBy(getResources().getDimensionPixelSize(R.dimen.categoria_selector_alto) / -4).setDuration(0);
	    	
	    	LinearLayout scroll_contenedor_novedades = (LinearLayout) layout_novedades.findViewById(R.id.scroll_novedades_contenedor);
	    	JSONArray jsonNovedades = new JSONArray(sp.getString("yujuuNovedades", ""));
	    	itemsNovedades = new ArrayList<Item>();
	    	int i = 0;
	    	// Ids with no local Item are skipped, so the list can be shorter than the stored
	    	// array.
	    	while (i < jsonNovedades.length()) {
	    		Item add = Item.find(jsonNovedades.getLong(i));
	    		if (add != null)
	    			itemsNovedades.add(add);
	    		i++;
	    	}
	    	i = 0;
	    	// The check comes after each add, so at most 11 cards are added. The 11th card is
	    	// added while i is 10, then 10 >= 10 breaks the loop.
	    	for (Item item : itemsNovedades) {
	    		scroll_contenedor_novedades.addView(generarLayoutElemento(item, R.layout.layout_novedades_elemento, true, D_NOVEDADES));
	    		if (i++ >= 10)
	    			break;
	    	}
	    	
	    	// Touching the strip cancels the auto-hide timer, and lifting or cancelling the touch
	    	// starts a fresh 4-second timer, so the panel stays up while the user scrolls.
	    	// Returning false lets the scroll view still handle the event.
	    	layout_novedades.findViewById(R.id.scroll_novedades).setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					Log.v("tag", "Tocando...");
					timerNovedades.cancel(true);
					if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
						Log.v("tag", "Iniciando cuenta");
						timerNovedades = new TIMERNOVEDADES();
						timerNovedades.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					return false;
				}
			});
	    	
	    	// The enter button stops the timer so that it can't hide the panel a second time, then
	    	// hides the panel and selects the middle page.
	    	layout_entrar.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Log.v("tag", "ocultando");
					timerNovedades.cancel(true);
					ocultarNovedades();
				}
			});
	    	
	    	// Favourites and notifications are parsed the same way, skipping unknown ids; these
	    	// lists fill the rows on the -1 page.
	    	itemsFavoritos = new ArrayList<Item>();
	    	JSONArray jsonFavoritos = new JSONArray(sp.getString("yujuuFavoritos", ""));
	    	for (i = 0; i < jsonFavoritos.length(); i++) {
	    		Item add = Item.find(jsonFavoritos.getLong(i));
	    		if (add != null)
	    			itemsFavoritos.add(add);
	    	}
	    	itemsFavoritosCargados = true;
	    	
	    	itemsNotificaciones = new ArrayList<Item>();
	    	JSONArray jsonNotificaciones = new JSONArray(sp.getString("yujuuNotificaciones", ""));
	    	for (i = 0; i < jsonNotificaciones.length(); i++) {
	    		Item add = Item.find(jsonNotificaciones.getLong(i));
	    		if (add != null)
	    			itemsNotificaciones.add(add);
	    	}
	    	itemsNotificacionesCargados = true;
    	} catch (Exception e) {
    		// Any failure above skips the panel and selects the middle page, as the enter button
    		// does.
    		timerNovedades.cancel(true);
    		ocultarNovedades();
    	}
    }
    
    protected void ocultarNovedades() {
    	ocultarNovedades(true);
    }
    
    /**
     * Fades the panel over 250 ms and sets it GONE after the same delay, so the fade can finish
     * first. With generar, selects the middle page: for example, 7 pages give index 3, the same
     * page generarCategorias first showed. The label is set directly because the pager doesn't
     * move.
     */
    protected void ocultarNovedades(boolean generar) {
    	getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    	layout_novedades.animate().alpha(0).setDuration(250);
    	layout_novedades.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				layout_novedades.setVisibility(View.GONE);
			}
		}, 250);
    	layout_categoria_seleccionada.animate().scaleX(0.8f).scaleY(0.8f).setDuration(250);
    	if (generar) {
    		seleccionarCategoria(categoriasBase.size() / 2);
    		layout_categoria_seleccionada.setText(categoriasBase.get(categoriasBase.size() / 2).title);
    	}
    	// Set at once, not when the fade ends, so clicks and the timer that arrive during the fade
    	// already see the panel as hidden.
    	novedades_visibles = false;
    }
    
    /**
     * Sets up the category pager on the middle page and starts the 4-second timer that hides the
     * startup panel. Because the offscreen limit equals the page count, the adapter keeps every
     * page loaded at once.
     */
    protected void generarCategorias() {
    	items = new ArrayList<Item>();
    	itemsAnteriores = new ArrayList<Item>();
    	
    	pagerContainer = (HomeCategoriaPagerContainer) findViewById(R.id.pager_container);
    	pagerAdapter = new HomeCategoriaPagerAdapter(getSupportFragmentManager());
		pagerAdapter.setItems(categoriasBase);
		pager = (ViewPager) findViewById(R.id.layout_pager);
		pager.setAdapter(pagerAdapter);
		pager.setPageMargin(10);
		pager.setOffscreenPageLimit(pagerAdapter.getCount());
		pager.setCurrentItem(categoriasBase.size() / 2);
		
		// Selection happens only when the pager goes idle, and only if the current page's id
		// differs from categoria_base_actual, so dragging back to the same page doesn't reload.
		// While dragging, the label is dimmed and blanked and the arrows are brightened; settling
		// shows the target page's title again.
		pager.setOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				switch (state) {
				case ViewPager.SCROLL_STATE_IDLE:
					// Arrow taps, page jumps from CategoriasTouchListener and BUSCARITEMS moving
					// to the search page all reach seleccionarCategoria through this check.
					if (categoriasBase.get(pager.getCurrentItem()).id != categoria_base_actual) {
						seleccionarCategoria(pager.getCurrentItem());
					}
					imgFlechaIzq.animate().alpha(0.5f).setDuration(250);
					imgFlechaDer.animate().alpha(0.5f).setDuration(250);
					break;
				case ViewPager.SCROLL_STATE_DRAGGING:
					Log.v("scroll", "X: " + pager.getScrollX());
					if (pager.getCurrentItem() != 0 && pager.getCurrentItem() != pager.getChildCount() - 1) {
						layout_categoria_seleccionada.animate().alpha(0.25f).setDuration(150);
						layout_categoria_seleccionada.setText("");
					}
					imgFlechaIzq.animate().alpha(1f).setDuration(250);
					imgFlechaDer.animate().alpha(1f).setDuration(250);
					break;
				case ViewPager.SCROLL_STATE_SETTLING:
					layout_categoria_seleccionada.animate().alpha(1f).setDuration(150);
					layout_categoria_seleccionada.setText(categoriasBase.get(pager.getCurrentItem()).title);
					imgFlechaIzq.animate().alpha(0.5f).setDuration(250);
					imgFlechaDer.animate().alpha(0.5f).setDuration(250);
					break;
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
		});
		
		// Taps on neighbouring pages that show around the central one are turned into page jumps.
		pagerContainer.setOnTouchListener(new CategoriasTouchListener());
		
		timerNovedades = new TIMERNOVEDADES();
		timerNovedades.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    /**
     * Appends the search page with id -2 as the last page. The adapter is set on the pager again
     * so the new page count takes effect. The submit handler guards this with
     * hay_categoria_busqueda, so the call runs once.
     */
    protected void generarCategoriaBusqueda() {
    	itemsBusqueda = new ArrayList<Item>();
		categoriasBase.add(new Category(-2, "Búsqueda", -1, 0, 1));
		pagerAdapter.setItems(categoriasBase);
		pager.setAdapter(pagerAdapter);
    }
    
    /**
     * Shows the spinner first and posts the rest, so the spinner can draw before the heavy row
     * building runs on the UI thread.
     */
    protected void seleccionarCategoria(final int indice) {
    	prbPrincipal.setVisibility(View.VISIBLE);
    	prbPrincipal.post(new Runnable() {
			
			@Override
			public void run() {
		    	// Arrows are hidden at the ends of the pager. Each end shows the other arrow again,
		    	// so one hidden at one end returns even on a jump straight to the other end.
		    	if (indice == 0) {
		    		imgFlechaIzq.setVisibility(View.INVISIBLE);
		    		imgFlechaDer.setVisibility(View.VISIBLE);
		    	}
		    	else {
		    		if (indice == categoriasBase.size() - 1) {
		    			imgFlechaDer.setVisibility(View.INVISIBLE);
		    			imgFlechaIzq.setVisibility(View.VISIBLE);
		    		}
		    		else {
		    			imgFlechaIzq.setVisibility(View.VISIBLE);
		    			imgFlechaDer.setVisibility(View.VISIBLE);
		    		}
		    	}
		    	
		    	// The id is stored before the rows are built, so the idle check in the page
		    	// listener treats this page as current.
		    	Category c = pagerAdapter.itemAt(indice);
		    	categoria_base_actual = c.id;
		    	
				generarSubCategorias(c.id);
			}
		});
    }
    
    /**
     * Every selection comes through here. The method first cancels every unfinished generator and
     * image load, then builds all row layouts on the calling thread, and finally hands them to a
     * new GENERADORCATEGORIAS. If BitmapHashTable reports overflow, regenerarSubcategoria clears
     * the screen and retries after a second.
     */
    protected synchronized void generarSubCategorias(final long id_categoria) {
    	categoria_actual = id_categoria;
    	
    	boolean salir = false;
    	
    	for (GENERADORCATEGORIAS generador : generadores)
			if (generador.getStatus() != Status.FINISHED)
				generador.cancel(true);
    	generadores.clear();
    	
		for (CARGARIMAGEN cargador : cargadores)
			if (cargador.getStatus() != Status.FINISHED)
				cargador.cancel(true);
    	cargadores.clear();
    	
    	if (BitmapHashTable.isOverflow()) {
    		regenerarSubcategoria();
    		return;
    	}
    	
    	final GENERADORCATEGORIAS generador;
    	final ArrayList<LinearLayout> layouts = new ArrayList<LinearLayout>();
		// The previous items are kept only when there were some, so an empty list never replaces
		// them.
		if (items.size() > 0)
			itemsAnteriores = new ArrayList<Item>(items);
		
		// The -1 page gets up to three fixed rows: recent items, favourites and notifications.
		// Their scroll views are marked not offsetable because no spacer precedes the cards, and
		// each date label follows the card scrolled to.
		if (id_categoria == -1) {
			final LinearLayout layout_subcategoria_novedades = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_home_subcategoria, null);
			final LinearLayout layout_contenedor_novedades = ((LinearLayout) layout_subcategoria_novedades.findViewById(R.id.contenedor));
			final CustomHorizontalScrollView layout_scroll_novedades = (CustomHorizontalScrollView) layout_subcategoria_novedades.findViewById(R.id.layout_scroll);
			((TextView) layout_subcategoria_novedades.findViewById(R.id.nombre)).setText("Novedades");
			((TextView) layout_subcategoria_novedades.findViewById(R.id.id)).setText("-1");
			for (Item item : itemsNovedades) {
				((LinearLayout) layout_subcategoria_novedades.findViewById(R.id.contenedor)).addView(generarLayoutElemento(item, R.layout.layout_home_elemento, false, D_NOVEDADES));
			}
			
			// The date label starts with the first item's short date; an empty list leaves it as
			// inflated.
			if (itemsNovedades.size() > 0)
				((TextView) layout_subcategoria_novedades.findViewById(R.id.fecha)).setText(itemsNovedades.get(0).dateShort());
    		layout_scroll_novedades.setOffsetable(false);
			layout_scroll_novedades.setOnScrollChangeListener(new OnScrollListener() {
				
				@Override
				public void onScrollStart(CustomHorizontalScrollView ref) {
					ref.stopLoading();
				}
				
				@Override
				public void onScrollEnd(CustomHorizontalScrollView ref) {
				}
				
				@Override
				public void onScroll(CustomHorizontalScrollView ref, int indice, int indiceAnterior) {
					// No spacer is inflated into this container, so unlike ControlScroll the index
					// is the child's. The favourites and notifications listeners below do the same.
					long id = (Long) layout_contenedor_novedades.getChildAt(indice).getTag();
					Item item = Item.find(id);
					if (item != null)
						((TextView) layout_subcategoria_novedades.findViewById(R.id.fecha)).setText(item.dateShort());
				}
			});
			
			// Each row starts hidden and 150 px to the left; GENERADORCATEGORIAS slides it to x 0
			// and fades it in once it is added.
			layout_subcategoria_novedades.animate().alpha(0).x(-150).setDuration(0);
			layouts.add(layout_subcategoria_novedades);
			
			if (itemsFavoritosCargados) {
				final LinearLayout layout_subcategoria_favoritos = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_home_subcategoria, null);
				final LinearLayout layout_contenedor_favoritos = ((LinearLayout) layout_subcategoria_favoritos.findViewById(R.id.contenedor));
				final CustomHorizontalScrollView layout_scroll_favoritos = (CustomHorizontalScrollView) layout_subcategoria_favoritos.findViewById(R.id.layout_scroll);
				((TextView) layout_subcategoria_favoritos.findViewById(R.id.nombre)).setText("Top favoritos");
				((TextView) layout_subcategoria_favoritos.findViewById(R.id.id)).setText("-1");
				for (Item item : itemsFavoritos) {
					((LinearLayout) layout_subcategoria_favoritos.findViewById(R.id.contenedor)).addView(generarLayoutElemento(item, R.layout.layout_home_elemento, false, D_FAVORITOS));
				}
				
				if (itemsFavoritos.size() > 0)
					((TextView) layout_subcategoria_favoritos.findViewById(R.id.fecha)).setText(itemsFavoritos.get(0).dateShort());
	    		layout_scroll_favoritos.setOffsetable(false);
				layout_scroll_favoritos.setOnScrollChangeListener(new OnScrollListener() {
					
					@Override
					public void onScrollStart(CustomHorizontalScrollView ref) {
						ref.stopLoading();
					}
					
					@Override
					public void onScrollEnd(CustomHorizontalScrollView ref) {
					}
					
					@Override
					public void onScroll(CustomHorizontalScrollView ref, int indice, int indiceAnterior) {
						long id = (Long) layout_contenedor_favoritos.getChildAt(indice).getTag();
						Item item = Item.find(id);
						if (item != null)
							((TextView) layout_subcategoria_favoritos.findViewById(R.id.fecha)).setText(item.dateShort());
					}
				});
				
				layout_subcategoria_favoritos.animate().alpha(0).x(-150).setDuration(0);
				layouts.add(layout_subcategoria_favoritos);
			}
			
			if (itemsNotificacionesCargados) {
				final LinearLayout layout_subcategoria_notificaciones = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_home_subcategoria, null);
				final LinearLayout layout_contenedor_notificaciones = ((LinearLayout) layout_subcategoria_notificaciones.findViewById(R.id.contenedor));
				final CustomHorizontalScrollView layout_scroll_notificaciones = (CustomHorizontalScrollView) layout_subcategoria_notificaciones.findViewById(R.id.layout_scroll);
				((TextView) layout_subcategoria_notificaciones.findViewById(R.id.nombre)).setText("Top notificaciones");
				((TextView) layout_subcategoria_notificaciones.findViewById(R.id.id)).setText("-1");
				for (Item item : itemsNotificaciones) {
					((LinearLayout) layout_subcategoria_notificaciones.findViewById(R.id.contenedor)).addView(generarLayoutElemento(item, R.layout.layout_home_elemento, false, D_NOTIFICACIONES));
				}
				
				if (itemsNotificaciones.size() > 0)
					((TextView) layout_subcategoria_notificaciones.findViewById(R.id.fecha)).setText(itemsNotificaciones.get(0).dateShort());
	    		layout_scroll_notificaciones.setOffsetable(false);
				layout_scroll_notificaciones.setOnScrollChangeListener(new OnScrollListener() {
					
					@Override
					public void onScrollStart(CustomHorizontalScrollView ref) {
						ref.stopLoading();
					}
					
					@Override
					public void onScrollEnd(CustomHorizontalScrollView ref) {
					}
					
					@Override
					public void onScroll(CustomHorizontalScrollView ref, int indice, int indiceAnterior) {
						long id = (Long) layout_contenedor_notificaciones.getChildAt(indice).getTag();
						Item item = Item.find(id);
						if (item != null)
							((TextView) layout_subcategoria_notificaciones.findViewById(R.id.fecha)).setText(item.dateShort());
					}
				});
				
				layout_subcategoria_notificaciones.animate().alpha(0).x(-150).setDuration(0);
				layouts.add(layout_subcategoria_notificaciones);
			}
		}
		else {
			if (id_categoria != -2) {
				// Other pages get one row per child category that has items. Overflow is checked
				// after each load and stops the build, leaving salir set so the retry path runs
				// instead.
				categorias = Category.allIn(id_categoria);
				
				boolean haySubcategorias = false;
				for (Category c : categorias) {
					items = Item.allIn(c.id);
					if (BitmapHashTable.isOverflow()) {
						salir = true;
						break;
					}
					
					if (items.size() > 0) {
						haySubcategorias = true;
						final LinearLayout layout_subcategoria = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_home_subcategoria, null);
						final LinearLayout layout_contenedor = ((LinearLayout) layout_subcategoria.findViewById(R.id.contenedor));
						final CustomHorizontalScrollView layout_scroll = (CustomHorizontalScrollView) layout_subcategoria.findViewById(R.id.layout_scroll);
						// A spacer is inflated as child 0 of the row before the cards. This is why
						// ControlScroll reads child indice + 1 and CARGARMAS inserts new cards at
						// index 1.
						getLayoutInflater().inflate(R.layout.layout_desplazamiento_scroll, layout_contenedor);
						for (Item item : items) {
							layout_contenedor.addView(generarLayoutElemento(item, R.layout.layout_home_elemento, false));
						}
						
						((TextView) layout_subcategoria.findViewById(R.id.nombre)).setText(c.title);
		    			((TextView) layout_subcategoria.findViewById(R.id.id)).setText(String.valueOf(c.id));
		    			((TextView) layout_subcategoria.findViewById(R.id.fecha)).setText(items.get(0).dateShort());
		    			
		    			// The last loaded id becomes ControlScroll's cursor, from which
		    			// onScrollEnd reads the next local page.
		    			long ultimaId = items.get(items.size() - 1).id;
		    			layout_scroll.setOnScrollChangeListener(new ControlScroll(layout_subcategoria, layout_contenedor, c.id, ultimaId));
						
						layout_subcategoria.animate().alpha(0).x(-150).setDuration(0);
						layouts.add(layout_subcategoria);
					}
				}
				
				// When no child category had any items, the page gets a single empty-state layout.
				if (!haySubcategorias) {
					final LinearLayout layout_subcategoria = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_home_subcategoria_vacia, null);
					layout_subcategoria.animate().alpha(0).x(-150).setDuration(0);
					layouts.add(layout_subcategoria);
				}
			}
			else {
				// The search page shows the last search results, or a separate empty layout when
				// there are none. That includes the state after a failed query, which BUSCARITEMS
				// leaves empty.
				if (itemsBusqueda.size() > 0) {
					final LinearLayout layout_subcategoria = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_home_subcategoria, null);
					final LinearLayout layout_contenedor = ((LinearLayout) layout_subcategoria.findViewById(R.id.contenedor));
					final CustomHorizontalScrollView layout_scroll = (CustomHorizontalScrollView) layout_subcategoria.findViewById(R.id.layout_scroll);
					((TextView) layout_subcategoria.findViewById(R.id.nombre)).setText("Resultados");
	    			((TextView) layout_subcategoria.findViewById(R.id.id)).setText("-1");
	    			for (Item item : itemsBusqueda) {
					((LinearLayout) layout_subcategoria.findViewById(R.id.contenedor)).addView(generarLayoutElemento(item, R.layout.layout_home_elemento, false, D_BUSQUEDA));
	    			}
	    			((TextView) layout_subcategoria.findViewById(R.id.fecha)).setText(itemsBusqueda.get(0).dateShort());
		    		layout_scroll.setOffsetable(false);
	    			layout_scroll.setOnScrollChangeListener(new OnScrollListener() {
	    				
	    				@Override
	    				public void onScrollStart(CustomHorizontalScrollView ref) {
	    					ref.stopLoading();
	    				}
	    				
	    				@Override
	    				public void onScrollEnd(CustomHorizontalScrollView ref) {
	    				}
	    				
	    				@Override
	    				public void onScroll(CustomHorizontalScrollView ref, int indice, int indiceAnterior) {
	    					long id = (Long) layout_contenedor.getChildAt(indice).getTag();
	    					Item item = Item.find(id);
	    					((TextView) layout_subcategoria.findViewById(R.id.fecha)).setText(item.dateShort());
	    				}
	    			});
	    			layout_subcategoria.animate().alpha(0).x(-150).setDuration(0);
					layouts.add(layout_subcategoria);
				}
				else {
					final LinearLayout layout_subcategoria = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_home_subcategoria_vacia_busqueda, null);
					layout_subcategoria.animate().alpha(0).x(-150).setDuration(0);
					layouts.add(layout_subcategoria);
				}
			}
		}
		
		// When rows are already on screen, they first slide up and fade out over 200 ms, then are
		// removed and the container is reset before the generator starts. With an empty container
		// the generator starts at once. The generator is tracked straight away, so the next call
		// can cancel it even before it runs.
		if (!salir) {
			generador = new GENERADORCATEGORIAS(layouts, layout_subcategorias);
			if (layout_subcategorias.getChildCount() > 0) {
				layout_subcategorias.animate().alpha(0).y(-150).setDuration(200);
				layout_subcategorias.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						layout_subcategorias.removeAllViews();
						layout_subcategorias.animate().y(0).alpha(1).setDuration(0);
						generador.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}, 200);
			}
			else {
				generador.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			generadores.add(generador);
		}
		else
			regenerarSubcategoria();
    }
    
    /**
     * Overload for category rows; it uses D_DEFECTO, so a click adds no origin extra.
     */
    private synchronized RelativeLayout generarLayoutElemento(final Item item, int layout, boolean big) {
    	return generarLayoutElemento(item, layout, big, D_DEFECTO);
    }
    
    /**
     * Inflates one item card, tagged with the item id. The scroll listeners cast that tag back to
     * Long. Titles over 20 characters are cut to 17 plus "...": a 25-character title shows its
     * first 17 characters and the dots, 20 in all. An image not yet on disk is loaded by a tracked
     * CARGARIMAGEN on AsyncTask's default serial executor.
     */
    private synchronized RelativeLayout generarLayoutElemento(final Item item, int layout, boolean big, final int destino) {
    	RelativeLayout elemento = (RelativeLayout) getLayoutInflater().inflate(layout, null);
		elemento.setTag(item.id);
		String title = item.title;
		if (title.length() > 20)
			title = title.substring(0, 17) + "...";
		((TextView) elemento.findViewById(R.id.nombre)).setText(title);
		
		if (item.isImageDownloaded()) {
			elemento.findViewById(R.id.prgBar).setVisibility(View.INVISIBLE);
			if (big)
				item.putImageIn(this, (ImageView) elemento.findViewById(R.id.imagen));
			else
				item.putImageIn(this, (ImageView) elemento.findViewById(R.id.imagen));
		}
		else {
			Log.v("carga", "Inicio carga imagen de " + item.id);
			CARGARIMAGEN cargador = new CARGARIMAGEN(item, elemento);
			cargador.execute();
			cargadores.add(cargador);
		}
		
		// The favourite marker shows when a Favourite record exists for this item.
		if (Favourite.findByItem(item.id) != null)
			elemento.findViewById(R.id.icono_favorito).setVisibility(View.VISIBLE);
		
		// Opening an item hides the panel without selecting a category and cancels image loads. It
		// also removes the rows and frees their bitmaps. It then commits "regenerar" so onResume
		// rebuilds the rows on return, and passes the item id and the origin extra to
		// ProductoActivity.
		elemento.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				if (novedades_visibles)
					ocultarNovedades(false);
				
				for (CARGARIMAGEN cargador : cargadores)
	    			if (cargador.getStatus() != Status.FINISHED)
	    				cargador.cancel(true);
				cargadores.clear();
				
				prbPrincipal.setVisibility(View.VISIBLE);
				layout_subcategorias.removeAllViews();
				BitmapHashTable.releaseAll();
				sp.edit().putBoolean("regenerar", true).commit();
				Intent intent = new Intent(HomeActivity.this, ProductoActivity.class);
				intent.putExtra("id_item", item.id);
				switch (destino) {
				case D_NOVEDADES:
					intent.putExtra("yujuuNovedades", true);
					break;
				case D_FAVORITOS:
					intent.putExtra("yujuuFavoritos", true);
					break;
				case D_NOTIFICACIONES:
					intent.putExtra("yujuuNotificaciones", true);
					break;
				case D_BUSQUEDA:
					intent.putExtra("esBusqueda", true);
					break;
				}
				startActivity(intent);
			}
		});
		
		return elemento;
    }
    
    /**
     * Rebuilds the menu from the resource matching the unread count and attaches the search
     * listener anew, since menu.clear() drops the old action view. Without a menu yet, it
     * schedules a notification check, whose success calls back here.
     */
    private void generarMenu() {
    	if (menu != null) {
    		Log.v("avisos", "Notificando " + notificaciones_icono + " avisos");
    		menu.clear();
    		int res;
    		switch (notificaciones_icono) {
    		case 0:
    			res = R.menu.home;
    			break;
    		case 1:
    			res = R.menu.home_1;
    			break;
    		case 2:
    			res = R.menu.home_2;
        		break;
    		case 3:
        		res = R.menu.home_3;
        		break;
    		case 4:
        		res = R.menu.home_4;
        		break;
    		case 5:
        		res = R.menu.home_5;
        		break;
    		default:
    			res = R.menu.home_mas;
        		break;
    		}
    		getMenuInflater().inflate(res, menu);
            
            MenuItem searchItem = menu.findItem(R.id.action_buscar);
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            searchView.setOnQueryTextListener(new OnQueryTextListener() {
    			
    			@Override
    			public boolean onQueryTextSubmit(String query) {
    				// The first submit appends the search page; later queries reuse it. Returning
    				// false leaves the SearchView's default submit handling in place.
    				if (!hay_categoria_busqueda) {
    					generarCategoriaBusqueda();
    					hay_categoria_busqueda = true;
    				}
    				new BUSCARITEMS().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
    				return false;
    			}
    			
    			@Override
    			public boolean onQueryTextChange(String newText) {
    				return false;
    			}
    		});
    	}
    	else {
    		new COMPROBARNOTIFICACIONES().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    	}
    }
    
    /**
     * Used when BitmapHashTable overflows. It empties the rows, then after one second frees all
     * bitmaps and rebuilds the same category, which gets memory back before the retry.
     */
    private void regenerarSubcategoria() {
    	Log.v("limpiando", "regenerando subcategorias");
		layout_subcategorias.removeAllViews();
		layout_subcategorias.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				BitmapHashTable.releaseAll();
				generarSubCategorias(categoria_actual);
			}
		}, 1000);
    }
    
    /**
     * Started when a category row begins scrolling. It fetches server pages through
     * WebService.items, following "next". The download is skipped when the server count equals the
     * local Item.count(). New items of this category are inserted locally until the first one
     * already stored or from another category, which ends the loop.
     */
    private class CARGARMAS extends AsyncTask<Void, Void, Void> {
    	
    	ArrayList<Item> items = new ArrayList<Item>();
    	CustomHorizontalScrollView sv;
    	long id_categoria;
    	
    	public CARGARMAS(CustomHorizontalScrollView sv, long id_categoria) {
    		this.sv = sv;
    		this.id_categoria = id_categoria;
    	}
    	
		@Override
		protected Void doInBackground(Void... params) {
			try {
				boolean end = false;
				String _items = WebService.items();
	    		// An empty response adds nothing; onPostExecute still stops the loading indicator.
	    		if (_items.length() > 0) {
		    		do {
			    		JSONObject json = new JSONObject(_items);
			    		if (json.getInt("count") != Item.count()) {
			    			JSONArray items = json.getJSONArray("results");
			    			for (int i = 0; i < items.length(); i++) {
			    				Log.v("tag", "Elemento " + (i + 1));
			    				Item item = new Item(items.getJSONObject(i));
			    				if (Item.find(item.id) != null || item.id_category != id_categoria) {
			    					end = true;
			    					break;
			    				}
			    				else {
				    				item.insert();
				    				Log.v("tag", "Item añadido");
				    				this.items.add(item);
			    				}
			    			}
			    			
			    			String next = json.getString("next");
			    			// A JSON null "next" comes back from getString as the text "null",
			    			// which ends the loop like the stop condition does.
			    			if (end || next.compareTo("null") == 0)
			    				end = true;
			    			else
			    				_items = WebService.items(next);
			    		}
			    		else
			    			end = true;
		    		} while(!end);
	    		}
			} catch (Exception e) {
				Log.v("tag", "Error: " + e.getMessage());
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (items.size() > 0) {
				LinearLayout contenedor = (LinearLayout) sv.findViewById(R.id.contenedor);
				Collections.reverse(items);
				for (Item item : items) {
					contenedor.addView(generarLayoutElemento(item, R.layout.layout_home_elemento, false), 1);
				}
			}
			// The loading indicator stops whether or not anything was added.
			sv.stopLoading();
		}
    }
    
    private class CARGARYUJUU extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			
			return null;
		}
    	
    }
    
    /**
     * Downloads the item's image in the background if it is missing, then publishes 1 so the UI
     * thread places the image and hides the progress bar. This task only ever publishes 1. A
     * failed download returns false and leaves the progress bar showing.
     */
    private class CARGARIMAGEN extends AsyncTask<Void, Integer, Boolean> {
    	
    	Item item;
    	ViewGroup layout;
    	
    	public CARGARIMAGEN(Item item, ViewGroup layout) {
    		this.item = item;
    		this.layout = layout;
    	}
    	
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				Log.v("carga", "    Iniciando descarga de " + item.id);
				if (!item.isImageDownloaded())
					item.downloadImage(HomeActivity.this);
				Log.v("carga", "    Descarga realizada de " + item.id);
				publishProgress(1);
				return true;
			} catch (Exception e1) {
				Log.v("carga", "Error: " + e1.getMessage());
				return false;
			}
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if (values[0] == 0) {
				layout.findViewById(R.id.imagen).setVisibility(View.INVISIBLE);
				layout.findViewById(R.id.prgBar).setVisibility(View.VISIBLE);
			}
			else {
				item.putImageIn(HomeActivity.this, (ImageView) layout.findViewById(R.id.imagen));
				layout.findViewById(R.id.prgBar).setVisibility(View.INVISIBLE);
			}
		}
    }
    
    /**
     * Waits 30 seconds, then prompts registration on the current screen if that is a HomeActivity
     * or a ProductoActivity; other screens get no prompt.
     */
    private class RECORDARREGISTRO extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(30000);
			} catch (Exception e) {
				Log.v("tag", "Error: " + e.getMessage());
			}
			return null;
		}
    	
		@Override
		protected void onPostExecute(Void result) {
			if (ActivityUtil.actual instanceof HomeActivity)
				((HomeActivity) ActivityUtil.actual).mostrarRegistro();
			else if (ActivityUtil.actual instanceof ProductoActivity)
				((ProductoActivity) ActivityUtil.actual).mostrarRegistro();
		}
    }
    
    /**
     * Adds prepared rows to the destination container one at a time. The constructor runs on the
     * caller's thread: it raises generando_categorias and clears the menu, so its actions are gone
     * while rows arrive.
     */
    private class GENERADORCATEGORIAS extends AsyncTask<Void, LinearLayout, Void> {

    	ArrayList<LinearLayout> layouts;
    	LinearLayout destino;
    	
    	public GENERADORCATEGORIAS(ArrayList<LinearLayout> layouts, LinearLayout destino) {
    		this.layouts = layouts;
    		this.destino = destino;
    		
    		generando_categorias = true;
    		
    		if (menu != null)
    			menu.clear();
    	}
    	
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Each row takes about 250 ms: 50 ms before publishing and 200 ms after. Four rows
				// take about a second, which paces the slide-in animations.
				for (LinearLayout layout : layouts) {
					Thread.sleep(50);
					publishProgress(layout);
					Thread.sleep(200);
				}
			} catch (Exception e) {
				Log.v("tag", "Error: " + e.getMessage());
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(LinearLayout... layout) {
			// Runs on the UI thread. The row is added and slides in over 350 ms, and the first row
			// hides the spinner.
			destino.addView(layout[0]);
			layout[0].animate().alpha(1).x(0).setDuration(350);
			prbPrincipal.setVisibility(View.GONE);
			
			final CustomHorizontalScrollView sv = (CustomHorizontalScrollView) layout[0].findViewById(R.id.layout_scroll);
			layout[0].post(new Runnable() {
				
				@Override
				public void run() {
					// Rows that start with a spacer are scrolled by its width after layout, so the
					// first item card is what shows first.
					if (sv.isOffsetable())
						sv.scrollTo(getResources().getDimensionPixelSize(R.dimen.ancho_desplazamiento_scroll), 1);
				}
			});
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// The flag drops and the menu comes back only when the run completes; a cancelled run
			// skips this method.
			generando_categorias = false;
			generarMenu();
		}
    }
    
    private class BUSCARITEMS extends AsyncTask<String, Void, Boolean> {

    	@Override
		protected Boolean doInBackground(String... params) {
    		try {
    			// The shared result list is replaced by an empty one before the query runs. A
    			// failed query therefore leaves it empty, and the search page shows its empty
    			// layout. Results are gathered apart and put in place whole, so a list the UI
    			// thread is reading never changes under it.
    			itemsBusqueda = new ArrayList<Item>();
    			ArrayList<Item> resultados = new ArrayList<Item>();
    			String respuesta;
    			
    			respuesta = WebService.itemsQuery(params[0]);
    			Log.v("buscar", "Respuesta: " + respuesta);
    			JSONArray array = new JSONObject(respuesta).getJSONArray("results");
    			JSONArray busqueda = new JSONArray();
				for (int i = 0; i < array.length(); i++) {
					Item item = new Item(array.getJSONObject(i));
					// Results are stored as other downloaded items are, so their rows and the product
					// screen find them.
					if (Item.find(item.id) == null)
						item.insert();
					resultados.add(item);
					busqueda.put(item.id);
				}
				itemsBusqueda = resultados;
				sp.edit().putString("busqueda", busqueda.toString()).commit();
				return true;
			} catch (Exception e) {
				Log.v("tag", "Error: " + e.getMessage());
				return false;
			}
    	}
    	
    	@Override
    	protected void onPostExecute(Boolean result) {
    		// The search page is always the last one. If the pager is already on it, the
    		// page-change listener would not fire, so it is selected directly; otherwise the pager
    		// moves there and the listener selects it when idle. This also runs after a failed
    		// query, which then shows the empty-results layout.
    		if (pager.getCurrentItem() == categoriasBase.size() - 1)
    			seleccionarCategoria(categoriasBase.size() - 1);
    		else
    			pager.setCurrentItem(categoriasBase.size() - 1);
    	}
    }
    
    /**
     * Merges the server's notifications into local storage: each one is inserted or updated by id,
     * and the unread ones are counted.
     */
    private class COMPROBARNOTIFICACIONES extends AsyncTask<Void, Void, Boolean> {

    	@Override
		protected Boolean doInBackground(Void... params) {
    		try {
    			// The unread ones are counted while notifications are merged and the counter is
    			// set whole after, so two checks at once don't add into each other's count.
    			// Local notifications that no longer appear in the server response are deleted.
    			int noLeidas = 0;
    			
    			ArrayList<Notification> notificacionesWS = new ArrayList<Notification>();
    			String respuesta;
    			
    			respuesta = WebService.notifications();
    			
    			JSONArray array = new JSONArray(respuesta);
    			Log.v("ws", "Respuesta: " + array);
				for (int i = 0; i < array.length(); i++) {
					Notification no = new Notification(array.getJSONObject(i));
					if (Notification.find(no.id) == null)
						no.insert();
					else
						no.update();
					
					if (!no.is_read)
						noLeidas++;
					
					notificacionesWS.add(no);
				}
				notificaciones_icono = noLeidas;
				
				ArrayList<Notification> notificacionesSQLite = Notification.all();
				for (Notification n : notificacionesSQLite) {
					if (!notificacionesWS.contains(n))
						n.delete();
				}
				
				return true;
			} catch (Exception e) {
				Log.v("tag", "Error: " + e.getMessage());
				return false;
			}
    	}
    	
    	@Override
    	protected void onPostExecute(Boolean result) {
    		// The menu is rebuilt only on success. A failure leaves notificaciones_icono at its
    		// previous value, because the counter is assigned only after the loop completes.
    		if (result)
    			generarMenu();
    	}
    }
    
    /**
     * Started from onDestroy; deletes all downloaded item images in the background and ignores any
     * error.
     */
    class BORRARIMAGENES extends AsyncTask<Void, Void, Void> {
    	
    	ProgressDialog d;
    	
    	@Override
		protected void onPreExecute() {
    		
    	}
    	
    	@Override
		protected Void doInBackground(Void... params) {
    		try {
    			Item.deleteAllImages(HomeActivity.this);
			}
    		catch (Exception e) {
			}
    		
    		return null;
    	}
    	
    	@Override
    	protected void onPostExecute(Void result) {
    	}
    }
    
    /**
     * Hides the startup panel after about four seconds. A touch on the panel or the enter button
     * cancels it; cancel(true) interrupts the sleep and the exception is swallowed.
     */
    private class TIMERNOVEDADES extends AsyncTask<Void, Void, Void> {
    	
    	boolean avanzar = true;
    	
    	@Override
    	protected Void doInBackground(Void... params) {
    		try {
    			Thread.sleep(1000);
    			Log.v("tag", "1");
    			Thread.sleep(1000);
    			Log.v("tag", "2");
    			Thread.sleep(1000);
    			Log.v("tag", "3");
    			Thread.sleep(1000);
    			Log.v("tag", "4");
    		} catch (Exception e) { }
    		return null;
    	}
    	
    	@Override
    	protected void onPostExecute(Void result) {
    		Log.v("tag", "Avanzando a " + avanzar);
    		// Passing novedades_visibles means a timer that ends after the panel was already
    		// dismissed selects no category a second time.
    		if (avanzar)
    			ocultarNovedades(novedades_visibles);
    	}
    	
    	@Override
    	protected void onCancelled(Void result) {
    		Log.v("tag", "Avance cancelado");
    		avanzar = false;
    	}
    }
    
    /**
     * Scroll listener for ordinary category rows. Starting a scroll fetches newer server items
     * into the front of the row. Reaching the end appends the next local page after ultimaId. The
     * date label follows the card currently scrolled to.
     */
    class ControlScroll implements OnScrollListener {

    	LinearLayout layout_subcategoria;
    	LinearLayout layout_contenedor;
    	long id_categoria;
    	public long ultimaId;
    	
    	public ControlScroll(LinearLayout layout_subcategoria, LinearLayout layout_contenedor, long categoria, long ultimaId) {
    		super();
    		this.layout_subcategoria = layout_subcategoria;
    		this.layout_contenedor = layout_contenedor;
    		this.id_categoria = categoria;
    		this.ultimaId = ultimaId;
    	}
    	
    	@Override
		public void onScrollStart(CustomHorizontalScrollView ref) {
			// The row is passed so CARGARMAS can find its container and stop its loading indicator
			// when done.
			new CARGARMAS(ref, id_categoria).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		
		@Override
		public void onScrollEnd(CustomHorizontalScrollView ref) {
			if (ultimaId != -1) {
				// This reuses the activity's items field to hold the page just read, and
				// recalculate runs after each card so the scroll view accounts for the new width.
				items = Item.allIn(id_categoria, ultimaId);
				for (Item item : items) {
					layout_contenedor.addView(generarLayoutElemento(item, R.layout.layout_home_elemento, false));
					((CustomHorizontalScrollView) layout_subcategoria.findViewById(R.id.layout_scroll)).recalculate();
				}
				// Item.allIn(category, lastId) returns pages of Item.TAM. A full page
				// stores its last id for the next call. A shorter page sets ultimaId to -1, which
				// stops further loading.
				if (items.size() == Item.TAM)
					ultimaId = items.get(Item.TAM - 1).id;
				else
					ultimaId = -1;
			}
		}
		
		@Override
		public void onScroll(CustomHorizontalScrollView ref, int indice, int indiceAnterior) {
			// Child 0 is the spacer, so scroll index 0 maps to the first item card at child 1.
			long id = (Long) layout_contenedor.getChildAt(indice + 1).getTag();
			Item item = Item.find(id);
			((TextView) layout_subcategoria.findViewById(R.id.fecha)).setText(item.dateShort());
		}
    }
    
    /**
     * Turns a tap, not a swipe, on the category selector into a jump by the number of pages
     * between the tap and the screen centre.
     */
    class CategoriasTouchListener implements View.OnTouchListener {

    	float xInicial;
    	
		DisplayMetrics metrics = new DisplayMetrics();
		int anchoPantalla;
		int anchoCategoria;
		
		@SuppressWarnings("deprecation")
		public CategoriasTouchListener() {
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			anchoPantalla = metrics.widthPixels;
			anchoCategoria = getResources().getDimensionPixelSize(R.dimen.categoria_selector_ancho_mitad);
		}
		
		/**
		 * Horizontal distance from the touch-down point, in either direction.
		 */
		private float distancia(float x) {
			if (x > xInicial)
				return x - xInicial;
			else
				return xInicial - x;
		}
		
		public boolean onTouch(View view, MotionEvent event) {
			int indiceNuevo;
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				xInicial = event.getRawX();
			else {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// un toque sin desplazamiento salta a la categoria pulsada
					if (distancia(event.getRawX()) < 10) {
						// Metrics are read again on each tap, so the current screen width is used
						// even if it changed since this listener was built.
						getWindowManager().getDefaultDisplay().getMetrics(metrics);
						anchoPantalla = metrics.widthPixels;
						int centroPantalla = anchoPantalla / 2;
						if (xInicial >= centroPantalla) {
							if (xInicial - centroPantalla > anchoCategoria / 2) {
								// Taps within half a category width of the centre do nothing;
								// beyond that, each category width adds one page. With a screen
								// 1080 px wide and anchoCategoria 200: a tap at 700 gives (700 -
								// 640) / 200 = 0, plus 1, so one page right. A tap at 900 gives
								// 260 / 200 = 1, plus 1, so two pages right.
								indiceNuevo = (int) (xInicial - (anchoCategoria / 2 + centroPantalla)) / anchoCategoria;
								indiceNuevo++;
								Log.v("tocar", "Ancho Pantalla: " + anchoPantalla + "\nAncho categoria: " + anchoCategoria + "\nx: " + xInicial + "\nIndice: " + indiceNuevo);
								// A jump past the last page is dropped, not clamped.
								if (pager.getCurrentItem() + indiceNuevo < categoriasBase.size()) {
									pager.setCurrentItem(pager.getCurrentItem() + indiceNuevo);
								}
							}
						}
						else {
							if (centroPantalla - xInicial > anchoCategoria / 2) {
								// The left side mirrors the right: with a 1080 px screen and
								// anchoCategoria 200, a tap at 300 gives (440 - 300) / 200 = 0,
								// plus 1, so one page left. A jump below page 0 is dropped.
								indiceNuevo = (int) ((centroPantalla - anchoCategoria / 2) - xInicial) / anchoCategoria;
								indiceNuevo++;
								Log.v("tocar", "Ancho Pantalla: " + anchoPantalla + "\nAncho categoria: " + anchoCategoria + "\nx: " + xInicial + "\nIndice: " + indiceNuevo);
								if (pager.getCurrentItem() - indiceNuevo >= 0) {
									pager.setCurrentItem(pager.getCurrentItem() - indiceNuevo);
								}
							}
						}
					}
				}
			}
			// Returns false, so the container's own touch handling still runs.
			return false;
		}

    }
    
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onStop, so the analytics instance is told when this screen becomes visible
		// and when it stops being visible.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	
}
