package com.renvivex.yujuu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.renvivex.yujuu.ui.PerfilAvisosFragment;
import com.renvivex.yujuu.ui.PerfilFavoritosFragment;
import com.renvivex.yujuu.ui.PerfilPagerAdapter;
import com.google.android.gms.analytics.GoogleAnalytics;

/**
 * The profile's three tabs. Without a login it sends the user to RegistroActivity instead.
 */
public class PerfilActivity extends ActionBarActivity {

	SharedPreferences sp;
	PerfilPagerAdapter pagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = getSharedPreferences("com.renvivex.yujuu", MODE_PRIVATE);

		// Without a login the profile is never laid out. Registration opens, and this screen
		// finishes so back does not return here.
		if (!sp.getBoolean("logeado", false)) {
			startActivity(new Intent(this, RegistroActivity.class));
			finish();
			return;
		}

		setContentView(R.layout.activity_perfil);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		pagerAdapter = new PerfilPagerAdapter(getSupportFragmentManager());
		ViewPager pager = (ViewPager) findViewById(R.id.layout_pager);
		pager.setAdapter(pagerAdapter);
		// All three tabs stay alive, so an open notice is still there when back is pressed.
		pager.setOffscreenPageLimit(pagerAdapter.getCount());

		((Aplicacion) getApplication()).getTracker(Aplicacion.TrackerName.APP_TRACKER);
	}

	/**
	 * Back from a favourite's product: the favourites list released its bitmaps on leaving, so it
	 * is built again.
	 */
	@Override
	protected void onRestart() {
		// Page 1 must be the favourites tab for the cast below to hold.
		super.onRestart();
		((PerfilFavoritosFragment) pagerAdapter.getItem(1)).generarLista(getLayoutInflater());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up goes through onBackPressed, so it closes an expanded image or notice before the
			// screen.
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * An expanded image closes first, then an open notice; only then the screen, setting
	 * "regenerar" so Home rebuilds its rows.
	 */
	@Override
	public void onBackPressed() {
		// Page 0 must be the notices tab for this cast.
		PerfilAvisosFragment avisos = (PerfilAvisosFragment) pagerAdapter.getItem(0);
		if (avisos.imagenExpandida())
			avisos.contraerImagen();
		else if (avisos.avisoExpandido())
			avisos.cerrarAviso();
		else {
			// commit writes the flag before finish, so Home finds it when it comes back.
			sp.edit().putBoolean("regenerar", true).commit();
			finish();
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
