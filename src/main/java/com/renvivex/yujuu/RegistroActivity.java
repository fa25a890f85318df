/*
 * Screen where a user logs in, creates an account or asks for a password reminder through
 * WebService. The email, postcode and friend-email fields are copied into SharedPreferences by
 * Watcher on every edit and restored in onCreate, while the stored password keys are removed. Each
 * button first checks its fields locally and shows the first problem as a toast, then starts one
 * of the AsyncTasks LOGIN, REGISTRO or RECORDARPASS. Each task shows a progress dialog and calls
 * the service off the UI thread; LOGIN and REGISTRO store the token and account data in the
 * preferences and WebService.TOKEN, then open PerfilActivity and close this screen on success.
 * Leaving by back or up sets the "regenerar" flag before finishing.
 */
package com.renvivex.yujuu;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.renvivex.yujuu.datos.WebService;
import com.renvivex.yujuu.datos.clases.Favourite;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegistroActivity extends ActionBarActivity {

	/**
	 * Preferences file "com.renvivex.yujuu"; the tasks and the back/up handlers open the same file
	 * by name with getSharedPreferences, so they all read and write one store.
	 */
	SharedPreferences sp;
	/**
	 * Widgets of the login panel; chbRecordarPass decides whether btnAcceder logs in or requests a
	 * password reminder.
	 */
	EditText txtLoginEmail, txtLoginPass;
	CheckBox chbRecordarPass;
	Button btnAcceder;
	
	/**
	 * Widgets of the create-account panel; txtRegistroEmailAmigo is only checked and sent when
	 * chbAmigo is ticked.
	 */
	EditText txtRegistroEmail, txtRegistroCP, txtRegistroPass, txtRegistroPass2, txtRegistroEmailAmigo;
	CheckBox chbAmigo, chbCondiciones;
	
	/**
	 * Container for the friend-email field and its contact-picker button, shown only while
	 * chbAmigo is checked.
	 */
	LinearLayout layout_amigo;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registro);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Must be assigned before the listeners and Watchers below are created, because they write
		// through this field.
		sp = getSharedPreferences("com.renvivex.yujuu", MODE_PRIVATE);
		
		txtLoginEmail = (EditText)findViewById(R.id.txtLoginEmail);
		txtLoginPass = (EditText)findViewById(R.id.txtLoginPass);
		chbRecordarPass = (CheckBox)findViewById(R.id.chbRecordarPass);
		btnAcceder = (Button)findViewById(R.id.btnAcceder);
		
		layout_amigo = (LinearLayout)findViewById(R.id.layout_amigo);
		
		txtRegistroEmail = (EditText)findViewById(R.id.txtRegistroEmail);
		txtRegistroCP = (EditText)findViewById(R.id.txtRegistroCP);
		txtRegistroPass = (EditText)findViewById(R.id.txtRegistroPass);
		txtRegistroPass2 = (EditText)findViewById(R.id.txtRegistroPass2);
		chbAmigo = (CheckBox)findViewById(R.id.chbAmigo);
		txtRegistroEmailAmigo = (EditText)findViewById(R.id.txtRegistroEmailAmigo);
		chbCondiciones = (CheckBox)findViewById(R.id.chbCondiciones);
		
		// Ticking the box turns the login form into a reminder request: the password field is
		// hidden and the button label and click target change, as handled in btnAcceder's
		// listener.
		chbRecordarPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// INVISIBLE rather than GONE keeps the field's space in the layout, so the panel
				// does not shift when the box is toggled.
				txtLoginPass.setVisibility(isChecked?View.INVISIBLE:View.VISIBLE);
				btnAcceder.setText(isChecked?"Recordar":"Acceder");
			}
		});
		chbAmigo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// INVISIBLE keeps the friend area's space reserved when it is hidden, as with the
				// password field above.
				if(isChecked)layout_amigo.setVisibility(View.VISIBLE);
				else layout_amigo.setVisibility(View.INVISIBLE);
			}
		});
		
		
		// Clears any password values stored under these keys, so no password is ever restored into
		// the form; only the non-secret fields below are refilled.
		sp.edit().remove("loginpass").remove("registropass").remove("registropass2").commit();
		
		// Restores the values Watcher saved earlier, so a half-filled form survives the activity
		// being closed and reopened; a missing key gives an empty field.
		txtLoginEmail.setText(sp.getString("loginemail", ""));
		txtRegistroEmail.setText(sp.getString("registroemail", ""));
		txtRegistroCP.setText(sp.getString("registrocp", ""));
		txtRegistroEmailAmigo.setText(sp.getString("registroemailamigo", ""));
		
		// The Watchers are attached after setText, so restoring the saved values does not
		// immediately write them back.
		txtLoginEmail.addTextChangedListener(new Watcher("loginemail"));
		txtRegistroEmail.addTextChangedListener(new Watcher("registroemail"));
		txtRegistroCP.addTextChangedListener(new Watcher("registrocp"));
		txtRegistroEmailAmigo.addTextChangedListener(new Watcher("registroemailamigo"));
		
		
		btnAcceder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reminder mode needs only the email, so it bypasses the password check done in
				// iniciar_sesion.
				if(chbRecordarPass.isChecked()) recordar_pass();
				else iniciar_sesion();
			}
		});
		
		findViewById(R.id.btnBuscarContacto).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the system contact picker; the chosen contact comes back in
				// onActivityResult, which fills the friend email.
				Intent intent = new Intent(Intent.ACTION_PICK);
		        intent.setType("vnd.android.cursor.dir/contact");
		        startActivityForResult(intent, 0);
			}
		});
		
		findViewById(R.id.btnCrearCuenta).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Validation and the network call both start from registrar(); nothing is sent
				// unless every check passes.
				registrar();
			}
		});
		
		findViewById(R.id.btnCondiciones).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(RegistroActivity.this, AvisoLegalActivity.class)); 
			}
		});		

		// Tabs
		findViewById(R.id.btnAreaLogin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Tapping a tab brings it to full opacity and scale over 250 ms and fades the
				// other tab to 40% opacity and 85% scale, marking which tab is active.
				view.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(250);
				findViewById(R.id.btnAreaCrearCuenta).animate().alpha(.4f).scaleX(.85f).scaleY(.85f).setDuration(250);
				
				// A second tap on the same tab toggles its panel back to GONE, so both panels can
				// end up collapsed.
				if (findViewById(R.id.layout_login).getVisibility() == View.GONE) findViewById(R.id.layout_login).setVisibility(View.VISIBLE);
				else findViewById(R.id.layout_login).setVisibility(View.GONE);
				
				// The other panel is always hidden, so at most one form is open at a time.
				findViewById(R.id.layout_crear_cuenta).setVisibility(View.GONE);
			}
		});		
		findViewById(R.id.btnAreaCrearCuenta).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				view.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(250);
				findViewById(R.id.btnAreaLogin).animate().alpha(.4f).scaleX(.85f).scaleY(.85f).setDuration(250);
				
				// Same toggle as the login tab, with the roles of the two panels swapped.
				if (findViewById(R.id.layout_crear_cuenta).getVisibility() == View.GONE) findViewById(R.id.layout_crear_cuenta).setVisibility(View.VISIBLE);
				else findViewById(R.id.layout_crear_cuenta).setVisibility(View.GONE);
				
				findViewById(R.id.layout_login).setVisibility(View.GONE);
			}
		});

    	((Aplicacion) getApplication()).getTracker(Aplicacion.TrackerName.APP_TRACKER);
		
	}
	
	/**
	 * Saves one field's text under the preference key given as nombre; onCreate reads the same
	 * keys back.
	 */
	class Watcher implements TextWatcher{

		String nombre;
		public Watcher(String nombre){this.nombre = nombre;}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Runs after every edit and uses commit, which writes synchronously, so the stored
			// value always matches the field as typed so far.
			sp.edit().putString(nombre, s.toString()).commit();
		}
	}
	
	void iniciar_sesion()
	{
		try {
			Pattern emailPattern = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
			// Checks run in order and the first failure throws; its message is shown as the toast,
			// so the user sees one problem at a time.
			if(txtLoginEmail.getText().toString().length()==0) throw new Exception("Falta el email");
			if(!emailPattern.matcher(txtLoginEmail.getText().toString()).matches()) throw new Exception("El email no es válido");
			if(txtLoginPass.getText().toString().length()==0) throw new Exception("Falta la clave");
		} catch (Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
			return;
		}
		
		new LOGIN().execute();
	}

	void registrar()
	{
		try {
			Pattern emailPattern = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
			if(txtRegistroEmail.getText().toString().length()==0) throw new Exception("Falta el email");
			if(!emailPattern.matcher(txtRegistroEmail.getText().toString()).matches()) throw new Exception("El email no es correcto");
			// The postcode is optional; if given it must be exactly five characters that parse as
			// an int, so "28001" passes while "2800" or "2800a" are rejected.
			if(txtRegistroCP.getText().toString().length()!=0 && txtRegistroCP.getText().toString().length()!=5) throw new Exception("El código postal no es correcto");
			try{ 
				if(txtRegistroCP.getText().toString().length()>0) Integer.parseInt(txtRegistroCP.getText().toString()); 
			} catch(NumberFormatException e){ 
				throw new Exception("El código postal no es correcto");
			}			
			if(txtRegistroPass.getText().toString().length()==0) throw new Exception("Falta la contraseña");
			// compareTo returns 0 only for identical strings, so the repeated password must match
			// exactly, case included.
			if(txtRegistroPass2.getText().toString().compareTo(txtRegistroPass.getText().toString())!=0) throw new Exception("Las contraseñas no coinciden");
			// The friend email is checked only when chbAmigo is ticked; otherwise REGISTRO sends
			// an empty string in its place.
			if(chbAmigo.isChecked() && txtRegistroEmailAmigo.getText().toString().length()==0) throw new Exception("Falta el email del amigo");
			if(chbAmigo.isChecked() && !emailPattern.matcher(txtRegistroEmailAmigo.getText().toString()).matches()) throw new Exception("El email del amigo no es correcto");
			// Accepting the conditions is checked last, so field errors are reported before this
			// one.
			if(!chbCondiciones.isChecked()) throw new Exception("Es necesario aceptar las condiciones");
		} catch (Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
			return;
		}
		
		new REGISTRO().execute();
	}
	
	void recordar_pass()
	{
		try {
			// Only the email is needed; RECORDARPASS sends just this address to the service.
			Pattern emailPattern = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
			if(txtLoginEmail.getText().toString().length()==0) throw new Exception("Falta el email");
			if(!emailPattern.matcher(txtLoginEmail.getText().toString()).matches()) throw new Exception("El email no es correcto");
		} catch (Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
			return;
		}
		
		new RECORDARPASS().execute();
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.registro, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==android.R.id.home){
			// Sets "regenerar" before closing; onBackPressed sets the same flag, so both ways out
			// leave it true.
			getSharedPreferences("com.renvivex.yujuu", MODE_PRIVATE).edit().putBoolean("regenerar", true).commit();
			finish();
		}
		// Still handed to the superclass after finish(), so other menu items keep their default
		// handling.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		getSharedPreferences("com.renvivex.yujuu", MODE_PRIVATE).edit().putBoolean("regenerar", true).commit();
		// Calls finish() directly instead of super.onBackPressed(), so the flag is always written
		// before the screen closes.
		finish();
	};

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        // reqCode is not checked; this screen starts only the contact picker for a result, so any
        // OK result is treated as a picked contact.
        if (resultCode == RESULT_OK) {
            Cursor emails = null;
            String email = "";
            String name = "";
            try {
                Uri contactData = data.getData();
                Log.v("tag", "Got a contact result: " + contactData.toString());
                // The last path segment of the picked contact URI is its id, which is used to
                // select that contact's rows from the email table.
                String id = contactData.getLastPathSegment();
                emails = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, "contact_id=?", new String[]{id}, null);
                int iName = emails.getColumnIndex("display_name");
                // "data1" is the column that holds the address in the email data table; only the
                // first row is read, so a contact with several addresses gives its first one.
                int iEmail = emails.getColumnIndex("data1");
                if (emails.moveToFirst()) {
                    email = emails.getString(iEmail);
                    name = emails.getString(iName);
                    Log.v("tag", "Got email: " + email);
                } else {
                    Log.w("tag", "No results");
                }
            } catch (Exception e) {
                Log.e("tag", "Failed to get email data", e);
            } finally {
                if (emails != null) emails.close();
                // Runs even after a failure, so the friend field is cleared to "" when no email
                // was found, replacing any earlier value.
                txtRegistroEmailAmigo.setText(email);
                // The warning needs both values empty: a contact with no email rows leaves both as
                // "" and triggers it.
                if (email.length() == 0 && name.length() == 0) {
                    Toast.makeText(this, "El contacto seleccionado no tiene email", Toast.LENGTH_LONG).show();
                }
            }
        }
	}
	

	
	class LOGIN extends AsyncTask<Void, String, Boolean>
	{
		/**
		 * Created in onPreExecute on the UI thread and dismissed in onPostExecute, so it stays up
		 * for the whole request.
		 */
		ProgressDialog d;
		@Override
		protected void onPreExecute() {
			d = ProgressDialog.show(RegistroActivity.this, "Iniciando sesión", "Comprobando email y contraseña");
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Order matters: the token must be stored in WebService.TOKEN before account(),
			// favourites() and notifications() are called. Any exception, including malformed
			// JSON, ends the whole sequence with false, and the token and "logeado" saved by then
			// are cleared again.
			try	{
				String respuesta = WebService.login(txtLoginEmail.getText().toString(), txtLoginPass.getText().toString());
				
				String token = new JSONObject(respuesta).getString("token");
				getSharedPreferences("com.renvivex.yujuu", MODE_PRIVATE).edit().putString("token", token).commit();
				WebService.TOKEN = token;
				
				respuesta = WebService.account();
				Log.v("tag", respuesta);
				JSONObject obj = new JSONObject(respuesta);
				getSharedPreferences("com.renvivex.yujuu", MODE_PRIVATE)
					.edit()
					.putLong("id_user", Long.parseLong(obj.getString("id")))
					.putString("email", obj.getString("email"))
					.putString("cp", obj.getString("zipcode"))
					.putBoolean("logeado", true)
					.commit();
				
				respuesta = WebService.favourites();
				JSONArray favs = new JSONArray(respuesta);
				Favourite fav;
				for(int x=0; x<favs.length(); x++){
					Log.v("tag", "Insertando " + favs.getJSONObject(x).toString());
					fav = new Favourite(favs.getJSONObject(x));
					// Favourites already stored under the same id are skipped, so logging in again
					// does not duplicate them.
					if(Favourite.find(fav.id)==null) fav.insert();
				}
				
				WebService.notifications();
				
				return true;
			}
			catch(Exception e){
				Log.v("tag", "Error: " + e.getMessage());
				getSharedPreferences("com.renvivex.yujuu", MODE_PRIVATE).edit().putString("token", "").putBoolean("logeado", false).commit();
				WebService.TOKEN = "";
				return false;
			}
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			d.setMessage(values[0]);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			d.dismiss();
			if(result){
				// Runs on the UI thread after success, then PerfilActivity replaces this screen;
				// finish() keeps back navigation from returning to the login form.
				getSharedPreferences("com.renvivex.yujuu", MODE_PRIVATE).edit().putBoolean("logeado", true).commit();
				startActivity(new Intent(RegistroActivity.this, PerfilActivity.class));
				finish();
			}
			else {
				// Every failure, whether network, parsing or missing keys, reaches this same
				// generic message, because doInBackground reduces them all to false.
				new AlertDialog.Builder(RegistroActivity.this)
					.setTitle("Error en los datos")
					.setMessage("No se pudo iniciar la sesión")
					.setPositiveButton("Aceptar", null)
				.show();
			}
		}
	}	

	
	class REGISTRO extends AsyncTask<Void, String, Boolean> {

		ProgressDialog d;
		/**
		 * Holds the server's integrity_error text when registration is refused; onPostExecute
		 * appends it to the error dialog.
		 */
		String error = null;
		
		@Override
		protected void onPreExecute() {
			d = ProgressDialog.show(RegistroActivity.this, "Creando nuevo usuario", "Comprobando email y contraseña");
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			try	{
				String respuesta = WebService.register(txtRegistroEmail.getText().toString(), txtRegistroPass.getText().toString(), txtRegistroCP.getText().toString(), chbAmigo.isChecked()?txtRegistroEmailAmigo.getText().toString():"");
				// Sent to onProgressUpdate on the UI thread, which changes the dialog text while
				// the account and favourites are loaded.
				publishProgress("Registro realizado. Cargando datos");
				
				JSONObject obj = new JSONObject(respuesta);
				// The service reports a refused registration, such as an email already in use,
				// through this key in place of a token, so the steps below are skipped.
				if(obj.has("integrity_error")){
					error = obj.getString("integrity_error");
					return false;
				}				
				String token = obj.getString("token");
				getSharedPreferences("com.renvivex.yujuu", MODE_PRIVATE).edit().putString("token", token).commit();
				// The token goes into both preferences and WebService.TOKEN before account() and
				// favourites() are called.
				WebService.TOKEN = token;
				
				respuesta = WebService.account();
				Log.v("tag", respuesta);
				JSONObject account = new JSONObject(respuesta);
				getSharedPreferences("com.renvivex.yujuu", MODE_PRIVATE)
					.edit()
					.putLong("id_user", Long.parseLong(account.getString("id")))
					.putString("email", account.getString("email"))
					.putString("cp", account.getString("zipcode"))
					.commit();
				
				respuesta = WebService.favourites();
				JSONArray favs = new JSONArray(respuesta);
				Favourite fav;
				for(int x=0; x<favs.length(); x++){
					Log.v("tag", "Insertando " + favs.getJSONObject(x).toString());
					fav = new Favourite(favs.getJSONObject(x));
					if(Favourite.find(fav.id)==null) fav.insert();
				}
				
				return true;
			}
			catch(Exception e){
				Log.v("tag", "Error: " + e.getMessage());
				// error stays null for exceptions, so the dialog then shows only the generic
				// message.
				return false;
			}
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			d.setMessage(values[0]);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			d.dismiss();
			if(result){
				getSharedPreferences("com.renvivex.yujuu", MODE_PRIVATE).edit().putBoolean("logeado", true).commit();
				startActivity(new Intent(RegistroActivity.this, PerfilActivity.class));
				finish();
			}
			else {
				new AlertDialog.Builder(RegistroActivity.this)
					.setTitle("Error en los datos")
					.setMessage("No se pudo registrar al usuario" + (error==null?"":".\n"+error))
					.setPositiveButton("Aceptar", null)
				.show();
			}
		}		
	}	
	

	class RECORDARPASS extends AsyncTask<Void, Void, Boolean>
	{
		ProgressDialog d;
		
		@Override
		protected void onPreExecute() {
			d = ProgressDialog.show(RegistroActivity.this, "Recuperando información", "Espere, por favor");
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try	{
				String respuesta = WebService.rememberPassword(txtLoginEmail.getText().toString());
				Log.v("tag", "Respuesta: " + respuesta);
				JSONObject json = new JSONObject(respuesta);
				// Success means only that the reply is JSON containing a "status" key; that key's
				// value is not examined.
				if(!json.has("status"))return false;
				return true;
			} catch(Exception e){
				Log.v("tag", "Error: " + e.getMessage());
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			d.dismiss();
			// Titles and messages are chosen from result; the success text repeats the address
			// read from the login field.
			new AlertDialog.Builder(RegistroActivity.this)
				.setTitle(result?"Contraseña modificada":"Error en los datos")
				.setMessage(result?"Hemos enviado un correo a " + txtLoginEmail.getText().toString() + " con la nueva contraseña":"No se pudo recuperar la contraseña.")
				.setPositiveButton("Aceptar", null)
			.show();
		}
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    // Reports this screen's start and stop to Google Analytics, so its visible time can be
	    // tracked; the calls are paired in onStart and onStop.
	    GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	    GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}	
}
