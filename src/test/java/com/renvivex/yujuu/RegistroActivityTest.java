/*
 * Drives RegistroActivity in Robolectric as a person would: fields are filled with setText,
 * buttons are scrolled into view and tapped through the window, and results are read from toasts,
 * AlertDialogs, started intents, SharedPreferences and the stub server's live data. Each test
 * starts from registro(), which opens MainActivity first so the database exists. Server-side
 * checks go through servidor(), which reads ServidorTienda.datos() under that object's lock, the
 * lock the server holds while it answers. Contactos stands in for the contacts provider, so a
 * picked contact can be fed back with receiveResult.
 */
package com.renvivex.yujuu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.renvivex.yujuu.datos.clases.Favourite;
import com.renvivex.yujuu.stubs.ServidorTienda;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Log in, register, remember the key, the friend from the contacts, the form kept. */
public class RegistroActivityTest extends Prueba {

	/** RegistroActivity once the app has started (MainActivity readies the database). */
	static RegistroActivity registro() {
		// A 0 ms wait still checks once for MainActivity's next intent and drops it; only the
		// setup MainActivity does matters here.
		siguiente(abrir(MainActivity.class), 0);
		return abrir(RegistroActivity.class);
	}

	/** A tap on the view once the form is scrolled to it, as a person scrolls to a field below. */
	static void pulsar(Activity a, int id) {
		pulsar(a.findViewById(id));
	}

	static void pulsar(View v) {
		esperar(50);
		// With immediate set to true, the enclosing scroll moves at once so the view lies inside
		// the window, and tocar's window coordinates then hit it. The short waits before and after
		// let layout and drawing catch up.
		v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
		esperar(50);
		tocar(v);
	}

	static void escribir(Activity a, int id, String texto) {
		((EditText) a.findViewById(id)).setText(texto);
	}

	static String texto(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	/** Taps the button and gives the toast it shows. */
	static String aviso(Activity a, int id) {
		// The reset keeps a toast from an earlier tap from being read as this tap's. When the tap
		// shows no toast, the result is null.
		ShadowToast.reset();
		pulsar(a, id);
		return ShadowToast.getTextOfLatestToast();
	}

	/** The message of the dialog shown once the screen's task ends; Aceptar closes it. */
	static String dialogo() {
		// ProgressDialog extends AlertDialog, so the latest dialog can be the progress one the
		// task shows while it runs. The wait is for a different one that is showing, for up to 10
		// s.
		esperarHasta(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && !(d instanceof ProgressDialog) && d.isShowing();
		}, 10000);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		String mensaje = shadowOf(d).getMessage().toString();
		// Pressing Aceptar dismisses the dialog. A later dialogo() call then skips it, because
		// isShowing is false, and waits for a new one.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return mensaje;
	}

	/** The server's entry of the given list whose field holds the value. */
	static JSONObject servidor(String lista, String campo, Object valor) throws Exception {
		// Scanned under the same lock the server threads take while they change this data. Values
		// are compared as strings, so a long id such as 3 matches the text "3". With no match the
		// result is null.
		synchronized (ServidorTienda.datos()) {
			for (int i = 0; i < ServidorTienda.datos().getJSONArray(lista).length(); i++)
				if (ServidorTienda.datos().getJSONArray(lista).getJSONObject(i).optString(campo).equals(String.valueOf(valor)))
					return ServidorTienda.datos().getJSONArray(lista).getJSONObject(i);
		}
		return null;
	}

	/** What a login or registration leaves: the token the server gave that user, and the account. */
	static void assertCuenta(String email, String cp) throws Exception {
		long id = servidor("users", "email", email).getLong("id");
		// The stored token must be a key in the server's tokens map that maps to this user's id.
		// This proves the app kept the token issued to this account.
		assertEquals(id, ServidorTienda.datos().getJSONObject("tokens").getLong(sp().getString("token", "")));
		assertEquals(id, sp().getLong("id_user", 0));
		assertEquals(email, sp().getString("email", ""));
		assertEquals(cp, sp().getString("cp", ""));
		assertTrue(sp().getBoolean("logeado", false));
	}

	@Test
	public void cadaComprobacionDelFormularioMuestraSuMensaje() {
		RegistroActivity r = registro();
		assertEquals("Falta el email", aviso(r, R.id.btnAcceder));
		escribir(r, R.id.txtLoginEmail, "ana@correo");
		// "ana@correo" has no dot after the @, so the login check rejects it before it asks for
		// the key.
		assertEquals("El email no es válido", aviso(r, R.id.btnAcceder));
		escribir(r, R.id.txtLoginEmail, "ana@correo.test");
		assertEquals("Falta la clave", aviso(r, R.id.btnAcceder));

		// Switches the form to the remember-key mode. There the empty and malformed email checks
		// give their own messages, as the next asserts show.
		pulsar(r, R.id.chbRecordarPass);
		escribir(r, R.id.txtLoginEmail, "");
		assertEquals("Falta el email", aviso(r, R.id.btnAcceder));
		escribir(r, R.id.txtLoginEmail, "ana@");
		assertEquals("El email no es correcto", aviso(r, R.id.btnAcceder));

		// Opens the create-account panel. Each fix reveals the next check, in order: email, postal
		// code (four digits refused, five accepted), password, the repeated password (case counts:
		// clave9 against Clave9), conditions, and the friend's email. The friend's email is
		// checked before the conditions, since chbCondiciones is still unticked when its messages
		// appear.
		pulsar(r, R.id.btnAreaCrearCuenta);
		assertEquals("Falta el email", aviso(r, R.id.btnCrearCuenta));
		escribir(r, R.id.txtRegistroEmail, "eva@correo");
		assertEquals("El email no es correcto", aviso(r, R.id.btnCrearCuenta));
		escribir(r, R.id.txtRegistroEmail, "eva@correo.test");
		escribir(r, R.id.txtRegistroCP, "2800");
		assertEquals("El código postal no es correcto", aviso(r, R.id.btnCrearCuenta));
		escribir(r, R.id.txtRegistroCP, "28005");
		assertEquals("Falta la contraseña", aviso(r, R.id.btnCrearCuenta));
		escribir(r, R.id.txtRegistroPass, "clave9");
		escribir(r, R.id.txtRegistroPass2, "Clave9");
		assertEquals("Las contraseñas no coinciden", aviso(r, R.id.btnCrearCuenta));
		escribir(r, R.id.txtRegistroPass2, "clave9");
		assertEquals("Es necesario aceptar las condiciones", aviso(r, R.id.btnCrearCuenta));
		pulsar(r, R.id.chbAmigo);
		assertEquals("Falta el email del amigo", aviso(r, R.id.btnCrearCuenta));
		escribir(r, R.id.txtRegistroEmailAmigo, "amigo@");
		assertEquals("El email del amigo no es correcto", aviso(r, R.id.btnCrearCuenta));

		// None of them reached the server.
		esperar(500);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(r).getNextStartedActivity());
	}

	@Test
	public void iniciarSesionGuardaCuentaYFavoritosYAbreElPerfil() throws Exception {
		RegistroActivity r = registro();
		escribir(r, R.id.txtLoginEmail, "ana@correo.test");
		escribir(r, R.id.txtLoginPass, "clave2");
		pulsar(r, R.id.btnAcceder);
		// clave2 is not ana's key (hers is clave1, used below), so the server refuses it, this
		// dialog shows, and logeado stays false.
		assertEquals("No se pudo iniciar la sesión", dialogo());
		assertFalse(sp().getBoolean("logeado", false));

		assertEquals(PerfilActivity.class.getName(), iniciarSesion("ana@correo.test", "clave1").getComponent().getClassName());
		assertCuenta("ana@correo.test", "28001");
		Set<Long> favoritos = new HashSet<Long>();
		// The favourites the login stored locally must be exactly this account's, with no
		// duplicates or extras: items 8, 20 and 25.
		for (Favourite f : Favourite.all())
			favoritos.add(f.id_item);
		assertEquals(Set.of(8L, 20L, 25L), favoritos);

		// A top-level domain of more than four letters is valid too.
		synchronized (ServidorTienda.datos()) {
			// luis's stored email is changed in place, under the lock taken just above, to one
			// whose top-level domain has six letters. His key stays clave2.
			servidor("users", "email", "luis@correo.test").put("email", "luis@correo.online");
		}
		assertEquals(PerfilActivity.class.getName(), iniciarSesion("luis@correo.online", "clave2").getComponent().getClassName());
	}

	@Test
	public void registrarCreaElUsuarioYEntraYUnEmailOcupadoDaLaRazonDelServidor() throws Exception {
		RegistroActivity r = registro();
		pulsar(r, R.id.btnAreaCrearCuenta);
		escribir(r, R.id.txtRegistroEmail, "eva@correo.test");
		escribir(r, R.id.txtRegistroCP, "28005");
		escribir(r, R.id.txtRegistroPass, "clave9");
		escribir(r, R.id.txtRegistroPass2, "clave9");
		// Ticking chbAmigo makes the friend's email part of the request. The check below finds it
		// stored on the server as promotion_code.
		pulsar(r, R.id.chbAmigo);
		escribir(r, R.id.txtRegistroEmailAmigo, "ana@correo.test");
		pulsar(r, R.id.chbCondiciones);
		pulsar(r, R.id.btnCrearCuenta);
		assertEquals(PerfilActivity.class.getName(), siguiente(r, 10000).getComponent().getClassName());
		assertCuenta("eva@correo.test", "28005");
		// 3 is one above the highest id among the seed's users, which is how the server numbers a
		// new account.
		assertEquals(3, servidor("users", "email", "eva@correo.test").getLong("id"));
		assertEquals("ana@correo.test", servidor("users", "email", "eva@correo.test").getString("promotion_code"));

		// A fresh screen, registering an email luis already holds. The server answers with an
		// integrity error, which the app shows after its own first line.
		r = abrir(RegistroActivity.class);
		pulsar(r, R.id.btnAreaCrearCuenta);
		escribir(r, R.id.txtRegistroEmail, "luis@correo.test");
		escribir(r, R.id.txtRegistroPass, "clave9");
		escribir(r, R.id.txtRegistroPass2, "clave9");
		pulsar(r, R.id.chbCondiciones);
		pulsar(r, R.id.btnCrearCuenta);
		assertEquals("No se pudo registrar al usuario.\nYa existe un usuario con ese email", dialogo());
	}

	@Test
	public void recordarOcultaLaClaveYElServidorCambiaLaClave() throws Exception {
		RegistroActivity r = registro();
		// With Recordar checked, the key field is hidden but keeps its space (INVISIBLE), and the
		// button is relabelled.
		pulsar(r, R.id.chbRecordarPass);
		assertEquals(View.INVISIBLE, r.findViewById(R.id.txtLoginPass).getVisibility());
		assertEquals("Recordar", ((Button) r.findViewById(R.id.btnAcceder)).getText().toString());
		escribir(r, R.id.txtLoginEmail, "luis@correo.test");
		pulsar(r, R.id.btnAcceder);
		assertEquals("Hemos enviado un correo a luis@correo.test con la nueva contraseña", dialogo());
		// The server gave luis a random new key, so the only thing that can be checked is that
		// clave2 is gone.
		assertNotEquals("clave2", servidor("users", "email", "luis@correo.test").getString("password"));

		escribir(r, R.id.txtLoginEmail, "nadie@correo.test");
		pulsar(r, R.id.btnAcceder);
		// For an unknown email the server refuses the request, and the app shows this fixed text
		// rather than the server's reason.
		assertEquals("No se pudo recuperar la contraseña.", dialogo());

		// Unchecking brings back the key field and the Acceder label.
		pulsar(r, R.id.chbRecordarPass);
		assertEquals(View.VISIBLE, r.findViewById(R.id.txtLoginPass).getVisibility());
		assertEquals("Acceder", ((Button) r.findViewById(R.id.btnAcceder)).getText().toString());
	}

	/** The contacts: contact 7 has an email, contact 8 none. */
	public static class Contactos extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] proyeccion, String seleccion, String[] args, String orden) {
			// The three columns are ContactsContract's names for the contact id, display name and
			// email address. Only the email lookup for contact 7, with exactly the selection
			// "contact_id=?", gets a row. Any other query, including the one for contact 8, gets
			// an empty cursor, which leads the app to its "no email" toast.
			MatrixCursor c = new MatrixCursor(new String[] { "contact_id", "display_name", "data1" });
			if (uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI) && "contact_id=?".equals(seleccion) && "7".equals(args[0]))
				c.addRow(new Object[] { 7, "Eva", "eva@correo.test" });
			return c;
		}
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void elContactoElegidoDaElEmailDelAmigo() {
		// Registers Contactos under the contacts authority, so the app's queries on
		// ContactsContract URIs reach it.
		Robolectric.setupContentProvider(Contactos.class, ContactsContract.AUTHORITY);
		RegistroActivity r = registro();
		pulsar(r, R.id.btnAreaCrearCuenta);
		pulsar(r, R.id.chbAmigo);
		// Each case holds the contact id, the expected friend email field and the expected toast
		// (null for none). Case 8 runs after case 7, so its empty field shows the app clears eva's
		// address rather than keeping it.
		for (String[] caso : new String[][] { { "7", "eva@correo.test", null }, { "8", "", "El contacto seleccionado no tiene email" } }) {
			ShadowToast.reset();
			pulsar(r, R.id.btnBuscarContacto);
			Intent selector = shadowOf(r).getNextStartedActivityForResult().intent;
			assertEquals(Intent.ACTION_PICK, selector.getAction());
			// A lookup URI's last segment is the contact id, and the app queries with that id.
			shadowOf(r).receiveResult(selector, Activity.RESULT_OK,
					new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, "clave/" + caso[0])));
			assertEquals(caso[1], texto(r, R.id.txtRegistroEmailAmigo));
			assertEquals(caso[2], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void elFormularioGuardaEmailsYCodigoYLasPestanasAbrenYCierran() {
		RegistroActivity r = registro();
		escribir(r, R.id.txtLoginEmail, "ana@correo.test");
		escribir(r, R.id.txtRegistroEmail, "eva@correo.test");
		escribir(r, R.id.txtRegistroCP, "28005");
		escribir(r, R.id.txtRegistroEmailAmigo, "ana@correo.test");
		// Back finishes the screen. The four values below must come back on a new instance, so
		// they outlive the finished activity.
		r.onBackPressed();
		assertTrue(r.isFinishing());

		r = abrir(RegistroActivity.class);
		assertEquals("ana@correo.test", texto(r, R.id.txtLoginEmail));
		assertEquals("eva@correo.test", texto(r, R.id.txtRegistroEmail));
		assertEquals("28005", texto(r, R.id.txtRegistroCP));
		assertEquals("ana@correo.test", texto(r, R.id.txtRegistroEmailAmigo));

		View login = r.findViewById(R.id.layout_login), crear = r.findViewById(R.id.layout_crear_cuenta);
		// Each step is the header button to tap, then the expected visibility of the login and
		// create panels. Opening one panel closes the other, and tapping the header of the open
		// panel closes it, which leaves both closed.
		int[][] pasos = { { R.id.btnAreaCrearCuenta, View.GONE, View.VISIBLE }, { R.id.btnAreaCrearCuenta, View.GONE, View.GONE },
				{ R.id.btnAreaLogin, View.VISIBLE, View.GONE }, { R.id.btnAreaLogin, View.GONE, View.GONE } };
		assertEquals(View.VISIBLE, login.getVisibility());
		assertEquals(View.GONE, crear.getVisibility());
		for (int[] paso : pasos) {
			pulsar(r, paso[0]);
			esperar(300);
			assertEquals(paso[1], login.getVisibility());
			assertEquals(paso[2], crear.getVisibility());
		}
	}
}
