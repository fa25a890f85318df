/*
 * Launch screen for returning users: if primeraVez is not stored or the local item table is empty,
 * it hands over to CargaInicialActivity. Otherwise it shows a splash while three tasks run:
 * stored-image deletion, a 5-second TIMER, and CargarDatos. CargarDatos syncs categories, items,
 * brands, home lists and deleted items from WebService into the local store and preferences. TIMER
 * and CargarDatos each report to avanzar, which opens HomeActivity only once both have finished.
 * Tapping the splash cuts the timer short, so only the sync is waited for.
 */
package com.renvivex.yujuu;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import com.renvivex.yujuu.datos.Data;
import com.renvivex.yujuu.datos.WebService;
import com.renvivex.yujuu.datos.clases.Brand;
import com.renvivex.yujuu.datos.clases.Category;
import com.renvivex.yujuu.datos.clases.Item;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity {
    TIMER timer;
    /**
     * Both flags are set through avanzar, and HomeActivity starts only when both are true.
     */
    boolean finTimer = false;
    boolean finCarga = false;
    ImageView splash;
    ProgressDialog d = null;
    SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().hide();
        Data.init(getApplicationContext());
        sp = getSharedPreferences("com.renvivex.yujuu", MODE_PRIVATE);
        sp.edit().putBoolean("regenerar", false).commit();

        ArrayList<Item> items = Item.all();

        // If there is no completed first run, or no stored items, the full initial download runs
        // instead.
        if (!sp.getBoolean("primeraVez", false) || items.size() == 0) {
            startActivity(new Intent(this, CargaInicialActivity.class));
            finish();
        } else {
            splash = (ImageView) findViewById(R.id.img);

            splash.setImageDrawable(getResources().getDrawable(R.drawable.homey1));

            splash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The interrupt ends TIMER's sleep loop early. onCancelled then calls
                    // avanzar(0) in place of onPostExecute.
                    timer.cancel(true);
                }
            });

            new BORRARIMAGENES().execute();

            timer = new TIMER();
            // The timer and the sync use the thread pool, so they run alongside the image
            // deletion, which holds the serial executor.
            timer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // Cargar datos de webservice
            new CargarDatos().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            findViewById(R.id.img).animate().scaleX(0.95f).scaleY(0.95f).alpha(1).setDuration(2000);
        }

        // Analytics
        ((Aplicacion) getApplication()).getTracker(Aplicacion.TrackerName.APP_TRACKER);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onLowMemory() {
        Log.v("tag", "POCA MEMORIA!");
    }

    /**
     * op 0 comes from the timer and any other value from the sync. Both calls arrive on the UI
     * thread, in either order. If the sync finishes first, the timer's later call finds both flags
     * true and starts HomeActivity. If the timer finishes first, the spinner is shown until
     * avanzar(1) arrives.
     */
    protected synchronized void avanzar(int op) {
        Log.v("tag", "Avanzando desde " + op);

        if (op == 0) {
            finTimer = true;
            if (!finCarga) findViewById(R.id.prg).setVisibility(View.VISIBLE);
        } else {
            finCarga = true;
        }

        if (finTimer && finCarga) {
            // Flips animacion on each pass. Its default is true, so the first stored value is
            // false.
            sp.edit().putBoolean("animacion", !sp.getBoolean("animacion", true)).commit();

            startActivity(new Intent(this, HomeActivity.class));
            finish();
        }
    }

    /**
     * Deletes stored item images. Any failure is ignored, and nothing waits for this task.
     */
    class BORRARIMAGENES extends AsyncTask<Void, Void, Void> {
        ProgressDialog d;

        protected void onPreExecute() {
        }

        protected Void doInBackground(Void... args) {
            try {
                Item.deleteAllImages(MainActivity.this);
            } catch (Exception e) {
            }

            return null;
        }

        protected void onPostExecute(Void _void) {
        }
    }

    /**
     * Sleeps up to five 1-second steps, so the splash lasts at most about 5 s.
     */
    class TIMER extends AsyncTask<Void, Void, Void> {
        boolean cancelado = false;

        protected Void doInBackground(Void... args) {
            try {
                for (int i = 0; i < 5; i++) {
                    if (!cancelado) Thread.sleep(1000);
                    else break;
                }
            } catch (Exception e) {
            }

            return null;
        }

        protected void onPostExecute(Void _void) {
            avanzar(0);
        }

        @Override
        protected void onCancelled() {
            cancelado = true;
            avanzar(0);
        }
    }

    /**
     * Sync order: a last-use report if a token is stored, then categories, items, home lists and
     * deleted items. Any exception skips the remaining steps and clears cargaCompleta, so the next
     * launch walks every item page again.
     */
    class CargarDatos extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... args) {
            try {
                // Logear
                String token = sp.getString("token", "");

                if (token.length() == 0) {
                    Log.v("tag", "No hay token");
                } else {
                    // Stored in the static WebService.TOKEN before the other WebService calls in
                    // this task.
                    WebService.TOKEN = token;
                    String lu = WebService.setLastUse(sp.getLong("id_user", 0));
                    Log.v("ws", "Respuesta: " + lu);
                }

                // Categorias
                Category.hideAll();
                boolean fin = false;
                String _categorias = WebService.categories();
                Log.v("tag", "Categorias: " + _categorias);

                if (_categorias.length() > 0) {
                    do {
                        JSONObject json = new JSONObject(_categorias);
                        JSONArray categorias = json.getJSONArray("results");

                        for (int i = 0; i < categorias.length(); i++) {
                            JSONObject json_categoria = categorias.getJSONObject(i);
                            Category cat = new Category(json_categoria);

                            if (Category.find(cat.id) == null) {
                                cat.insert();
                                Log.v("cat", "Categoria " + cat.title + " insertada");
                            } else {
                                cat.update();
                                Log.v("cat", "Categoria " + cat.title + " actualizada");
                            }
                        }

                        String next = json.getString("next");

                        // org.json's getString turns a JSON null into the text "null", so that
                        // text marks the last page.
                        if (next.compareTo("null") != 0)
                            _categorias = WebService.customCall(next);
                        else
                            break;
                    } while (true);
                } else {
                    Log.v("cat", "No hay categorias");
                }

                // Items
                boolean cargaCompleta = sp.getBoolean("cargaCompleta", false);
                fin = false;
                String _items = WebService.items();

                if (_items.length() > 0) {
                    do {
                        JSONObject json = new JSONObject(_items);
                        JSONArray items = json.getJSONArray("results");

                        for (int i = 0; i < items.length(); i++) {
                            Log.v("tag", "Elemento " + (i + 1));
                            JSONObject item_json = items.getJSONObject(i);
                            Item item = new Item(item_json);

                            if (Item.find(item.id) != null) {
                                // Only an exact match of date_update counts as unchanged; any
                                // difference triggers an update of the item and its brand.
                                if (Item.find(item.id).date_update.compareTo(item.date_update) != 0) {
                                    Log.v("tag", "Item actualizado: id " + item.id + " - cat: " + item.id_category);

                                    item.update();
                                    Brand b = new Brand(item_json.getJSONObject("brand"));

                                    if (Brand.find(b.id) == null) b.insert();
                                    else b.update();
                                } else if (cargaCompleta) {
                                    fin = true;
                                    break;
                                }
                            } else {
                                item.insert();
                                Log.v("tag", "Item añadido: id " + item.id + " - cat: " + item.id_category);

                                Brand b = new Brand(item_json.getJSONObject("brand"));

                                if (Brand.find(b.id) == null) b.insert();
                                else b.update();
                            }
                        }

                        String next = json.getString("next");

                        // Reaching the last page, or an unchanged item, records cargaCompleta so
                        // later syncs can stop early.
                        if (fin || next.compareTo("null") == 0) {
                            fin = true;
                            sp.edit().putBoolean("cargaCompleta", true).commit();
                        } else _items = WebService.items(next);
                    } while (!fin);
                }

                // Datos del home
                String _home = WebService.home();
                Log.v("tag", "Home: " + _home);

                // The notifications, favourites and new arrays are each reduced to their id values
                // and stored as JSON array strings. For example, [{"id":3},{"id":7}] becomes
                // "[3,7]".
                JSONObject json = new JSONObject(_home);
                JSONArray array_notificaciones = json.getJSONArray("notifications");
                JSONArray notificaciones = new JSONArray();

                for (int i = 0; i < array_notificaciones.length(); i++) {
                    notificaciones.put(array_notificaciones.getJSONObject(i).getLong("id"));
                }

                sp.edit().putString("yujuuNotificaciones", notificaciones.toString()).commit();
                JSONArray array_favoritos = json.getJSONArray("favourites");
                JSONArray favoritos = new JSONArray();

                for (int i = 0; i < array_favoritos.length(); i++) {
                    favoritos.put(array_favoritos.getJSONObject(i).getLong("id"));
                }

                sp.edit().putString("yujuuFavoritos", favoritos.toString()).commit();

                JSONArray array_novedades = json.getJSONArray("new");
                JSONArray novedades = new JSONArray();

                for (int i = 0; i < array_novedades.length(); i++) {
                    novedades.put(array_novedades.getJSONObject(i).getLong("id"));
                }

                sp.edit().putString("yujuuNovedades", novedades.toString()).commit();

                // Items borrados
                Log.v("activando", "Activando todos");
                // Every item is reactivated first, and then only the ids from itemsDeleted are
                // deactivated, so the inactive set matches the latest response.
                Item.activateAll();
                Log.v("activando", "Activos: " + Item.countActivated() + " / " + Item.count());

                String desactivados = WebService.itemsDeleted();

                Log.v("activando", "Desactivados: " + desactivados);
                // The response is handled as a flat list: the brackets are stripped and the rest
                // is split on commas. For example, "[4, 9]" yields 4 and 9, and "[]" yields
                // nothing. A non-numeric token throws and goes to the catch below.
                desactivados = desactivados.replace("[", "").replace("]", "");
                StringTokenizer st = new StringTokenizer(desactivados, ",");

                while (st.hasMoreElements()) {
                    String id = st.nextToken().trim();
                    Log.v("activando", "Item: " + id);
                    Item item = Item.find(Long.parseLong(id));

                    if (item != null) {
                        item.deactivate();
                        Log.v("activando", "Item: " + id + " desactivado");
                    }
                }

                Log.v("activando", "Activos: " + Item.countActivated() + " / " + Item.count());

            } catch (Exception e) {
                Log.v("tag", "Error: " + e.getMessage());
                sp.edit().putBoolean("cargaCompleta", false).commit();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void _void) {
            // avanzar(1) runs even after a failed sync, so the app always moves on once the timer
            // also ends.
            avanzar(1);

            if (d != null) d.dismiss();

            // primeraVez is stored here even when the sync failed.
            sp.edit().putBoolean("primeraVez", true).commit();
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
