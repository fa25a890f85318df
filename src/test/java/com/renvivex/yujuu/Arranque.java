package com.renvivex.yujuu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The start: the host's part of running the app, against the stubs/ server. Launches MainActivity,
 * lets its tasks and timers run, starts each activity the app asks for, prints each screen's texts
 * and saves its screenshot under target/screens/, taps Entrar on the first-run screen, and ends on
 * the home screen or when the app asks again for a screen it has shown. The README's start command
 * runs it; a plain test run leaves it out (its name does not end in Test).
 */
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class Arranque extends Prueba {

	int pantalla = 0;

	@Test
	public void arrancar() throws Exception {
		Set<String> mostradas = new HashSet<String>();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		while (intent != null) {
			// The short name is relative to the app's package, such as ".MainActivity". Without
			// its dots it names the log line and the file.
			String nombre = intent.getComponent().getShortClassName().replace(".", "");
			// A screen asked for a second time ends the run, so two screens that open each other
			// cannot loop.
			if (mostradas.contains(nombre)) {
				System.out.println("== La app pide otra vez " + nombre + ": fin");
				break;
			}
			Activity a = abrir(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
			intent = shadowOf(a).getNextStartedActivity();
			// A screen that finished after starting another is captured but not marked as shown,
			// so its target still opens.
			if (intent != null && a.isFinishing()) {
				mostrar(a, nombre + " (pasa a la siguiente)");
				continue;
			}
			mostradas.add(nombre);
			if (a instanceof CargaInicialActivity) {
				View entrar = a.findViewById(R.id.btnEntrar);
				// The intro shows Entrar only after its steps, so this waits for it to be visible
				// and not transparent, then a second more.
				esperarHasta(() -> entrar.getVisibility() == View.VISIBLE && entrar.getAlpha() > 0, 40000);
				esperar(1000);
				mostrar(a, nombre);
				System.out.println("== Toco Entrar");
				tocar(entrar);
				intent = siguiente(a, 0);
			} else if (a instanceof HomeActivity) {
				// The novelties first, then the chosen category once they hide.
				esperar(1000);
				mostrar(a, nombre);
				esperar(7000);
				mostrar(a, nombre);
				// Home ends the run.
				intent = null;
			} else {
				intent = siguiente(a, 40000);
				mostrar(a, nombre);
			}
		}
	}

	void mostrar(Activity a, String nombre) throws Exception {
		System.out.println("== Pantalla " + nombre);
		View raiz = a.getWindow().getDecorView();
		textos(raiz);
		// The qualifiers make the decor view 360 by 640 pixels at mdpi, the size of each capture.
		Bitmap b = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
		raiz.draw(new Canvas(b));
		// Files are numbered in capture order. Only the name's first word is used, which drops "
		// (pasa a la siguiente)".
		File f = new File("target/screens/" + (++pantalla) + "_" + nombre.split(" ")[0] + ".png");
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("   captura: " + f);
	}

	void textos(View v) {
		// Hidden or fully transparent views and everything inside them are left out of the printed
		// texts.
		if (v.getVisibility() != View.VISIBLE || v.getAlpha() == 0)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("   " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				textos(((ViewGroup) v).getChildAt(i));
	}
}
