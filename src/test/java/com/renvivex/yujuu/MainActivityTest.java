package com.renvivex.yujuu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void conBaseVaciaAbreLaCargaInicial() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent siguiente = shadowOf(a).getNextStartedActivity();
		assertEquals(CargaInicialActivity.class.getName(), siguiente.getComponent().getClassName());
	}
}
