package com.renvivex.yujuu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.renvivex.yujuu.datos.Data;
import com.renvivex.yujuu.datos.WebService;
import com.renvivex.yujuu.stubs.ServidorTienda;
import com.renvivex.yujuu.util.ActivityUtil;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * What the tests share: the stubs/ server with its seed, a clean start for the app's static state,
 * and the host's part of running it (time, touches, the activities it asks for).
 */
@RunWith(Prueba.Corredor.class)
// Views are drawn as on a phone, so scrolls and pager moves run their course.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class Prueba {

	/**
	 * Robolectric's runner, with httpclient's classes all taken from the classpath: android-all's
	 * few old org.apache.http.conn.ssl classes would otherwise stand in for httpclient's own.
	 */
	public static class Corredor extends RobolectricTestRunner {
		public Corredor(Class<?> clase) throws InitializationError {
			super(clase);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod metodo) {
			// The trailing dot keeps org.apache.http and its subpackages out of the sandbox
			// loader, so the classpath supplies them.
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(metodo)).doNotAcquirePackage("org.apache.http.").build();
		}
	}

	static ArrayList<Activity> abiertas = new ArrayList<Activity>();
	// The frame the screen on top is drawn into, kept while its size holds.
	static Bitmap marco;

	@Before
	public void preparar() throws Exception {
		// Each test starts from the seed's data with no tokens issued, whatever an earlier test
		// changed.
		ServidorTienda.arrancar();
		ServidorTienda.reiniciar();
		abiertas.clear();
		// A registration reminder still waiting from an earlier test would show on this test's
		// screen: it is woken now, while no screen is current, and ends on nothing.
		ActivityUtil.actual = null;
		for (Thread t : Thread.getAllStackTraces().keySet())
			for (StackTraceElement e : t.getStackTrace())
				if (e.getClassName().endsWith("HomeActivity$RECORDARREGISTRO"))
					t.interrupt();
		// Tasks that an earlier test left waiting for the server end now, on that test's database.
		ThreadPoolExecutor tareas = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Waits at most 10 s; a task still running then is left running, and setup goes on.
		esperarHasta(() -> tareas.getActiveCount() == 0 && tareas.getQueue().isEmpty(), 10000);
		// Finished tasks post their results to the main looper; this runs them before the database
		// is reset.
		esperar(100);
		// The database handle and the token live in static fields; each test starts on a new
		// database with no user.
		for (String campo : new String[] { "_db", "db" }) {
			// getDeclaredField throws if Data renames either field, so every test fails in setup.
			Field f = Data.class.getDeclaredField(campo);
			f.setAccessible(true);
			f.set(null, null);
		}
		WebService.TOKEN = "";
		esperar(200);
	}

	static SharedPreferences sp() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.renvivex.yujuu", Context.MODE_PRIVATE);
	}

	/**
	 * Lets the given time pass, for the app's background threads and its main looper alike, and
	 * draws the screen on top as a phone would (scrolls and pager moves advance there).
	 */
	static void esperar(long ms) {
		// Time passes in whole 50 ms steps, so ms is rounded up to a multiple of 50 and 0 lets no
		// time pass. Asking for 120 gives three steps, 150 ms.
		for (long t = 0; t < ms; t += 50) {
			try {
				// Real time passes for the background threads. The paused main looper only moves
				// through idleFor, by the same 50 ms.
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// Only the screen on top shows: the last opened one that hasn't finished.
			for (int i = abiertas.size() - 1; i >= 0; i--) {
				View raiz = abiertas.get(i).getWindow().getDecorView();
				if (abiertas.get(i).isFinishing())
					continue;
				if (raiz.getWidth() > 0) {
					if (marco == null || marco.getWidth() != raiz.getWidth() || marco.getHeight() != raiz.getHeight())
						marco = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
					raiz.draw(new Canvas(marco));
				}
				break;
			}
		}
	}

	/** Lets time pass until the condition holds, for at most the given time; says whether it held. */
	static boolean esperarHasta(BooleanSupplier condicion, long ms) {
		// The condition is checked before every step and once at the end. A condition already true
		// costs nothing, and ms 0 still checks once.
		for (long t = 0; t < ms; t += 50) {
			if (condicion.getAsBoolean())
				return true;
			esperar(50);
		}
		return condicion.getAsBoolean();
	}

	static <T extends Activity> T abrir(Class<T> clase, Intent intent) {
		T a = Robolectric.buildActivity(clase, intent).setup().get();
		abiertas.add(a);
		return a;
	}

	static <T extends Activity> T abrir(Class<T> clase) {
		return abrir(clase, new Intent(RuntimeEnvironment.getApplication(), clase));
	}

	/** The next activity the given one asked for, waiting for it at most the given time. */
	static Intent siguiente(Activity a, long ms) {
		Intent[] siguiente = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so each call gives the following
		// one.
		esperarHasta(() -> (siguiente[0] = shadowOf(a).getNextStartedActivity()) != null, ms);
		return siguiente[0];
	}

	/** A finger's tap on the view's centre, through the window as a person's would go. */
	static void tocar(View v) {
		int[] xy = new int[2];
		v.getLocationInWindow(xy);
		float x = xy[0] + v.getWidth() / 2f, y = xy[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The press is held 100 ms, under the long-press timeout, so the view takes it as a click;
		// the up's time t + 100 matches the clock idleFor has just moved.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
		// The view posts the click itself on ACTION_UP; idle runs it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The first run, as MainActivity starts it while no item is stored, until Entrar shows. */
	static CargaInicialActivity primeraCarga() {
		// With ms 0, MainActivity must have asked for CargaInicialActivity during setup, or null
		// is passed on.
		CargaInicialActivity carga = abrir(CargaInicialActivity.class, siguiente(abrir(MainActivity.class), 0));
		View entrar = carga.findViewById(R.id.btnEntrar);
		// Waits up to 20 s until Entrar is shown with alpha above 0; a timeout isn't reported and
		// the caller goes on.
		esperarHasta(() -> entrar.getVisibility() == View.VISIBLE && entrar.getAlpha() > 0, 20000);
		return carga;
	}

	/** The start-up sync on the first run's data, until MainActivity asks for HomeActivity. */
	static Intent sincronizar() {
		primeraCarga();
		sp().edit().putBoolean("primeraVez", true).commit();
		MainActivity main = abrir(MainActivity.class);
		tocar(main.findViewById(R.id.img));
		return siguiente(main, 10000);
	}

	/** A copy of the server's first item under a new id, updated now as a server's new item is. */
	static JSONObject nuevoItem(long id, long categoria) throws Exception {
		JSONArray items = ServidorTienda.datos().getJSONArray("items");
		// The item is copied through toString, so the puts below leave the server's first item
		// unchanged.
		JSONObject item = new JSONObject(items.getJSONObject(0).toString()).put("id", id).put("category", categoria).put("title", "Nuevo " + id)
				.put("date_time_update", ServidorTienda.ahora());
		items.put(item);
		return item;
	}

	/** Logs in through RegistroActivity as a person would; the intent it then asks for. */
	static Intent iniciarSesion(String email, String clave) {
		RegistroActivity registro = abrir(RegistroActivity.class);
		((EditText) registro.findViewById(R.id.txtLoginEmail)).setText(email);
		((EditText) registro.findViewById(R.id.txtLoginPass)).setText(clave);
		tocar(registro.findViewById(R.id.btnAcceder));
		return siguiente(registro, 10000);
	}
}
