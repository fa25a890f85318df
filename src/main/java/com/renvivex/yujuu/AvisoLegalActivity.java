/*
 * Shows the terms-of-use layout under an action bar whose up arrow closes the screen, and reports
 * each start and stop of the screen to Google Analytics.
 */
package com.renvivex.yujuu;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.google.android.gms.analytics.GoogleAnalytics;

/**
 * The terms of use, opened from Registro, the profile's settings and the about dialog.
 */
public class AvisoLegalActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aviso_legal);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		((Aplicacion) getApplication()).getTracker(Aplicacion.TrackerName.APP_TRACKER);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up only finishes the screen; the item still reaches the superclass, whose answer is
		// returned.
		if (item.getItemId() == android.R.id.home)
			finish();
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with reportActivityStop in onStop.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
}
