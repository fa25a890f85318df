/*
 * Runs the first-launch download while an intro animation plays, then lets the user enter the app.
 * CargarDatos pages through the item feed from WebService and stores each new Item and its Brand.
 * Meanwhile, a chain of delayed UI steps and the ANIMACION task cycle phone images and speech
 * bubbles. The shared flag finCarga ties them together: CargarDatos ends by calling
 * finalizarAnimacion, which sets the flag, halts the bubble loop and shows the Entrar button.
 * Tapping Entrar stores primeraVez, which MainActivity checks before skipping this screen, and
 * then opens MainActivity.
 */
package com.renvivex.yujuu;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvivex.yujuu.datos.WebService;
import com.renvivex.yujuu.datos.clases.Brand;
import com.renvivex.yujuu.datos.clases.Item;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.json.JSONArray;
import org.json.JSONObject;

public class CargaInicialActivity extends ActionBarActivity {
	ProgressBar prgDescarga;
	TextView txtOperacion;
	/**
	 * Indexed by ANIMACION's frame, 0 to 5. Slot 0 is never assigned, so frame 0 shows no bubble,
	 * and every loop that reads the array checks for null.
	 */
	ImageView[] bocadillos;
	ImageView imgMovil;
	RelativeLayout btnEntrar;
	LinearLayout layout_entrar;
	LinearLayout layout_salida;
	TextView txtTitulo;
	/**
	 * Set on the UI thread by finalizarAnimacion. The delayed intro steps read it, and ANIMACION's
	 * background loop reads it to stop once the download has ended.
	 */
	boolean finCarga = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_carga_inicial);
		getSupportActionBar().hide();

		txtOperacion = (TextView)findViewById(R.id.txtOperacion);
		imgMovil = (ImageView)findViewById(R.id.movil);
		prgDescarga = (ProgressBar)findViewById(R.id.prgDescarga);
		layout_salida = (LinearLayout)findViewById(R.id.layout_salida);
		layout_entrar = (LinearLayout)findViewById(R.id.layout_entrar);
		txtTitulo = (TextView)findViewById(R.id.txtTitulo);
		btnEntrar = (RelativeLayout)findViewById(R.id.btnEntrar);
		bocadillos = new ImageView[6];
		bocadillos[1] = (ImageView)findViewById(R.id.bocadillo2);
		bocadillos[2] = (ImageView)findViewById(R.id.bocadillo3);
		bocadillos[3] = (ImageView)findViewById(R.id.bocadillo4);
		bocadillos[4] = (ImageView)findViewById(R.id.bocadillo5);
		bocadillos[5] = (ImageView)findViewById(R.id.bocadillo6);

		// The download and the intro start together. The intro checks finCarga at its 4-second
		// step and before each bubble, so a download that finishes early is not undone by the
		// intro.
		new CargarDatos().execute();
		iniciarAnimacion();

		btnEntrar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Has the same effect as the ACTION_UP branch below. Storing primeraVez lets
				// MainActivity go straight to its splash on the next launch.
				getSharedPreferences("com.renvivex.yujuu", MODE_PRIVATE).edit().putBoolean("primeraVez", true).commit();
				startActivity(new Intent(CargaInicialActivity.this, MainActivity.class));
				finish();
			}
		});

		btnEntrar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				switch (e.getAction()) {
					// Returning true on DOWN and MOVE keeps the gesture with this listener until
					// UP or CANCEL arrives.
					case MotionEvent.ACTION_DOWN:
						v.animate().scaleX(1.025f).scaleY(1.025f).setDuration(150);
						return true;
					case MotionEvent.ACTION_MOVE:
						return true;
					case MotionEvent.ACTION_UP:
						v.animate().scaleX(1f).scaleY(1f).setDuration(150);

						getSharedPreferences("com.renvivex.yujuu", MODE_PRIVATE).edit().putBoolean("primeraVez", true).commit();
						startActivity(new Intent(CargaInicialActivity.this, MainActivity.class));
						finish();
						return false;
					// A cancelled touch only restores the scale and does not navigate.
					case MotionEvent.ACTION_CANCEL:
						v.animate().scaleX(1f).scaleY(1f).setDuration(150);
						return false;
					default:
						return true;
				}
			}
		});

		// Analytics
		((Aplicacion)getApplication()).getTracker(Aplicacion.TrackerName.APP_TRACKER);
	}

	/**
	 * Timeline of the intro. At 0 s the phone image is hidden instantly 300 px above its place and
	 * the entry panel fades in over 1 s. At 4 s the loading panel replaces the entry panel. At
	 * 4.25 s the phone slides down over 500 ms. At 4.75 s ANIMACION starts.
	 */
	void iniciarAnimacion() {
		imgMovil.animate().alpha(0).translationY(-300).setDuration(0);
		layout_entrar.animate().alpha(1).scaleX(0.9f).scaleY(0.9f).setDuration(1000);

		layout_entrar.postDelayed(new Runnable() {
			@Override
			public void run() {
				// A download that already ended has shown Entrar; the intro must not hide it.
				if (finCarga) return;
				layout_salida.animate().alpha(1).setDuration(250);
				layout_entrar.animate().alpha(0).translationY(-100).scaleX(1f).scaleY(1f).setDuration(250);

				layout_entrar.postDelayed(new Runnable() {
					@Override
					public void run() {
						layout_entrar.setVisibility(View.GONE);

						imgMovil.animate().alpha(1).translationY(0).setDuration(500);

						imgMovil.postDelayed(new Runnable() {
							@Override
							public void run() {
								// Runs on the thread pool because CargarDatos was started with
								// execute() and holds the serial executor. Without this, the loop
								// would only start after the download ended.
								new ANIMACION().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
						}, 500);
					}
				}, 250);
			}
		}, 4000);
	}

	/**
	 * Called from CargarDatos.onPostExecute on the UI thread. Setting finCarga first ends
	 * ANIMACION's loop after its current sleep and makes the pending bubble steps do nothing.
	 */
	void finalizarAnimacion() {
		finCarga = true;
		prgDescarga.animate().alpha(0).setDuration(250);
		txtOperacion.setText("Listo");
		imgMovil.animate().alpha(0).translationY(-300).setDuration(500);

		imgMovil.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The intro may already have set the entry panel to GONE, so it is made visible
				// again before it fades back in.
				layout_entrar.setVisibility(View.VISIBLE);
				btnEntrar.setVisibility(View.VISIBLE);
				txtTitulo.setText("Todo listo para comenzar");
				layout_entrar.animate().alpha(1).translationY(0).setDuration(500);
				layout_salida.animate().alpha(0).setDuration(300);

				for (int i = 0; i < bocadillos.length; i++) {
					if (bocadillos[i] != null) bocadillos[i].animate().alpha(0).setDuration(250);
				}
			}
		}, 300);
	}


	/**
	 * Stores each page of results until it meets an item already in the database or next is
	 * "null"; either case records cargaCompleta. Paging is skipped entirely when the first
	 * response is empty or when the remote count equals Item.count().
	 */
	class CargarDatos extends AsyncTask<Void, String, Void> {
		@Override
		protected Void doInBackground(Void... args) {
			try {
				publishProgress("Descargando categorías...");
				publishProgress("Descargando contenidos...");

				boolean fin = false;
				String _items = WebService.items();

				if (_items.length() > 0) {
					do {
						JSONObject json = new JSONObject(_items);

						// Equal counts mean the local table already holds every item. In that case
						// nothing is stored and cargaCompleta is left as it was.
						if (json.getInt("count") != Item.count()) {
							JSONArray items = json.getJSONArray("results");

							for (int i = 0; i < items.length(); i++) {
								try {
									Log.v("tag", "Elemento " + (i+1));
									JSONObject _item = items.getJSONObject(i);
									Item item = new Item(_item);

									// Finding a stored id sets fin, which ends both this page and
									// the paging loop.
									if (Item.find(item.id) == null) {
										Log.v("tag", "Imagen: " + item.image);
										item.insert();
										Log.v("tag", "Item añadido");

										Brand marca = new Brand(_item.getJSONObject("brand"));
										if (Brand.find(marca.id) == null) {
											marca.insert();
										}
									} else {
										fin = true;
										break;
									}
								} catch (Exception e) {
									Log.v("tag", "Error al leer elemento " + i);
								}
							}

							String next = json.getString("next");

							if (fin || next.compareTo("null") == 0) {
								CargaInicialActivity.this.getSharedPreferences("com.renvivex.yujuu", MODE_PRIVATE).edit().putBoolean("cargaCompleta", true).commit();
								break;
							} else _items = WebService.items(next);
						} else break;
					} while (true);
				}

				publishProgress("Descargando contenidos extra...");
			} catch (Exception e) {
				Log.v("tag", "Error: " + e.getMessage());
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(String... s) {
			txtOperacion.setText(s[0]);
		}

		@Override
		protected void onPostExecute(Void _void) {
			finalizarAnimacion();
		}
	}

	/**
	 * Advances frame every 12 s until finCarga is set. Each update swaps the phone image, hides
	 * the previous bubble and, 3 s later, shows bocadillos[frame] for about 8 s. Frame runs 1, 2,
	 * 3, 4, 5, 0: from 5 it becomes 6 and is reset to 0, which shows intro_1 with no bubble.
	 */
	class ANIMACION extends AsyncTask<Void, Integer, Boolean> {
		int frame = 0;
		ImageView bocadillo;

		@Override
		protected Boolean doInBackground(Void... args) {
			try {
				while (!finCarga) {
					Thread.sleep(12000);

					frame++;
					if (frame == 6) frame = 0;

					publishProgress();
				}

				return true;
			} catch (Exception e) {
				Log.v("tag", "Error: " + e.getMessage());
				return false;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... args) {
			int r = 0;

			switch(frame) {
				case 0: r = R.drawable.intro_1; break;
				case 1: r = R.drawable.intro_2; break;
				case 2: r = R.drawable.intro_3; break;
				case 3: r = R.drawable.intro_4; break;
				case 4: r = R.drawable.intro_5; break;
				case 5: r = R.drawable.intro_6; break;
			}

			imgMovil.setImageDrawable(getResources().getDrawable(r));

			if (bocadillo != null) {
				bocadillo.animate().alpha(0).translationX(0).translationY(0).setDuration(200);
			}

			imgMovil.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!finCarga) {
						bocadillo = bocadillos[frame];

						if (bocadillo != null) {
							bocadillo.animate().alpha(1).translationY(-20).setDuration(1000);

							bocadillo.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (!finCarga) {
										bocadillo.animate().alpha(0).setDuration(500);
									}
								}
							}, 8000);
						}
					}
				}
			}, 3000);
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
