/*
 * Profile settings screen that shows the stored email and postal code, changes the password, moves
 * item data between internal storage and the SD card, logs out and opens the legal notice.
 * cambiarPass checks the two password fields on the UI thread and only then starts CAMBIARPASS,
 * which calls the web service in the background behind a progress dialog and reports the outcome
 * in an alert. Toggling the SD button starts MOVERFICHEROS, which moves every Item page by page
 * and saves the "sd" preference only when all pages succeed. Logout deletes local favourites and
 * notifications, clears the token in memory and in preferences, and closes the activity.
 */
package com.renvivex.yujuu.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.renvivex.yujuu.AvisoLegalActivity;
import com.renvivex.yujuu.R;
import com.renvivex.yujuu.datos.WebService;
import com.renvivex.yujuu.datos.clases.Favourite;
import com.renvivex.yujuu.datos.clases.Item;
import com.renvivex.yujuu.datos.clases.Notification;

import java.util.ArrayList;

import org.json.JSONObject;

public class PerfilAjustesFragment extends Fragment {
	SharedPreferences sp;
	TextView txtEmail;
	EditText txtCP;
	EditText txtPassNueva, txtPassNueva2;
	RadioButton rbtInterna, rbtSD;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_perfil_ajustes,
				container, false);
		txtEmail = (TextView) rootView.findViewById(R.id.txtEmail);
		txtCP = (EditText) rootView.findViewById(R.id.txtCP);
		sp = getActivity().getSharedPreferences(
				"com.renvivex.yujuu", Context.MODE_PRIVATE);
		txtEmail.setText(sp.getString("email", "No disponible"));
		txtCP.setText(sp.getString("cp", ""));
		txtPassNueva = (EditText) rootView.findViewById(R.id.txtPassNueva);
		txtPassNueva2 = (EditText) rootView.findViewById(R.id.txtPassNueva2);
		rbtInterna = (RadioButton) rootView.findViewById(R.id.rbtInterna);
		rbtSD = (RadioButton) rootView.findViewById(R.id.rbtSD);
		// The saved state is applied before the listener is attached, so restoring it does not
		// start a file move.
		rbtSD.setChecked(getActivity()
				.getSharedPreferences("com.renvivex.yujuu",
						Context.MODE_PRIVATE).getBoolean("sd",false));
		rbtSD.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Fires on both check and uncheck: true moves items to SD, false moves them back
				// to internal memory.
				new MOVERFICHEROS(isChecked).execute();
			}
		});
		rootView.findViewById(R.id.btnCambiarPass).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						cambiarPass();
					}
				});
		rootView.findViewById(R.id.btnLogout).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
						// Local data, the static token and the stored token are all cleared before
						// finish, so nothing of the session stays on the device.
						Favourite.deleteAll();
                        Notification.deleteAll();
                        WebService.TOKEN = "";
                        getActivity().getSharedPreferences(
                                "com.renvivex.yujuu", Context.MODE_PRIVATE).edit()
                                .putString("token", "")
                                .putBoolean("logeado", false)
                                .putBoolean("regenerar", true)
                                .commit();
                        getActivity().finish();
                    }
                });
		rootView.findViewById(R.id.btnCondiciones).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivity(new Intent(getActivity(),
								AvisoLegalActivity.class));
					}
				});
		return rootView;
	}

	void cambiarPass() {
		try {
			// Validation failures are thrown as exceptions whose message is shown as a toast; an
			// empty password or two differing fields stop here without any request.
			if (txtPassNueva.getText().toString().length() == 0)
				throw new Exception("La contraseña no puede ser vacía");
			if (txtPassNueva.getText().toString()
					.compareTo(txtPassNueva2.getText().toString()) != 0)
				throw new Exception("Las contraseñas no coinciden");

		} catch (Exception e) {
			Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT)
					.show();
			return;
		}
		new CAMBIARPASS().execute();
	}

	/**
	 * Reads sp and the password field from the background thread; a missing id_user is sent as 0.
	 */
	class CAMBIARPASS extends AsyncTask<Void, Void, Boolean> {
		ProgressDialog d;

		@Override
		protected void onPreExecute() {
			d = ProgressDialog
					.show(getActivity(), "Cambiando contraseña",
							"Realizando cambio de contraseña...");
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				String respuesta = WebService.setPassword(sp.getLong(
						"id_user", 0), txtPassNueva.getText()
						.toString());
				Log.v("tag", "Respuesta: " + respuesta);
				// The response only counts as success if it parses as JSON
				new JSONObject(respuesta);
				return true;
			} catch (Exception e) {
				Log.v("tag", "Error: " + e.getMessage());
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The progress dialog is dismissed before the result alert; the fields are cleared
			// only on success so a failed attempt can be retried as typed.
			d.dismiss();
			new AlertDialog.Builder(getActivity())
					.setTitle(
							result ? "Contraseña cambiada"
									: "Error")
					.setMessage(
							result ? "La contraseña fue cambiada correctamente"
									: "No se pudo cambiar la contraseña")
					.setPositiveButton("Aceptar", null).show();
			if (result) {
				txtPassNueva.setText("");
				txtPassNueva2.setText("");
			}
		}
	}
	
	/**
	 * sd is the target location captured when the button changed, used for the dialog title, the
	 * move direction and the saved preference.
	 */
	class MOVERFICHEROS extends AsyncTask<Void, Void, Boolean> {
		ProgressDialog d;
		boolean sd;
		
		public MOVERFICHEROS(boolean sd) {
			this.sd = sd;
		}
		
		@Override
		protected void onPreExecute() {
			d = ProgressDialog
					.show(getActivity(), "Moviendo datos a " + (sd ? "tarjeta SD" : "memoria interna"),
							"Espere, por favor");
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				if(sd)
					Log.v("files", "Moviendo a sd");
				else
					Log.v("tag", "Moviendo a interna");
				// Only moving to SD needs mounted storage; a false return here, or from an exception
				// below, is the failure result onPostExecute gets.
				if(sd && !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
					return false;
				}
				boolean fin = false;
				// First page of items; later pages continue from the last id seen.
				ArrayList<Item> items = Item.all();
				// Items are fetched in pages of Item.TAM; a full page means more may follow
				do{
					for(Item item : items){
						// Every item in the page is moved one by one in the chosen direction.
						if(sd)
							item.moveToSD(getActivity());
						else
							item.moveToInternal(getActivity());
					}
					if(items.size() == Item.TAM){
						// The next page starts after the last id of the current one; a page of
						// exactly Item.TAM at the end costs one extra empty fetch.
						items = Item.all(items.get(items.size()-1).id);
						fin = false;
					}else{
						fin = true;
					}
				}while(!fin);
				// The preference is saved only after all pages are moved; an exception skips it
				// and reports the failure.
				getActivity().getSharedPreferences(
						"com.renvivex.yujuu", Context.MODE_PRIVATE).edit()
						.putBoolean("sd", sd)
						.commit();
				
			} catch (Exception e) {
				Log.v("tag", "Error: " + e.getMessage());
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			d.dismiss();
			// Any false result, whether unmounted storage or an exception during the move, shows
			// the same SD card message.
			if(!result){
				new AlertDialog.Builder(getActivity())
				.setTitle("Tarjeta SD no accesible")
				.setMessage("No se tiene acceso a la tarjeta SD").setPositiveButton("Aceptar", null).show();	
			}else
				Toast.makeText(getActivity(), "Datos movidos correctamente", Toast.LENGTH_SHORT).show();
		}
	}
}
