/*
 * Shows the user's notifications as a list built from the local Notification store, with
 * relative-date headers, and an enlarged card for one notice with buttons to mark it as
 * interesting or not. generarListaNotificaciones rebuilds the whole list; on its first run it also
 * starts CARGARNOTIFICACIONES, which stores new server notifications and rebuilds again if it
 * added any. Each row starts its own CARGARIMAGENNOTIFICACION, and tapping a row calls
 * expandirAviso, which records id_notificacion_seleccionada for the favourite and delete tasks and
 * starts LEERNOTIFICACION for unread notices. Each of those tasks rebuilds the list when it
 * succeeds.
 */
package com.renvivex.yujuu.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvivex.yujuu.R;
import com.renvivex.yujuu.datos.WebService;
import com.renvivex.yujuu.datos.clases.Notification;
import com.renvivex.yujuu.util.StringUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PerfilAvisosFragment extends Fragment {

    ProgressBar prgBar;
    LinearLayout layout_listado;
    ArrayList<Notification> notificaciones;
    RelativeLayout layout_aviso_expandido;
    ZoomableImageView imagen_expandida;
    /**
     * id_usuario is read once in onCreateView and is -1 when no "id_user" preference exists;
     * id_notificacion_seleccionada is set by expandirAviso and read later by FAVORITONOTIFICACION
     * and ELIMINARNOTIFICACION, so the card buttons act on the notice opened last.
     */
    long id_usuario, id_notificacion_seleccionada;

    TextView txtTitulo, txtDescripcion;
    ImageView imgAviso;

    /**
     * Cleared on the first generarListaNotificaciones call, so the server fetch starts once per
     * fragment instance and the rebuilds that tasks trigger do not fetch again.
     */
    boolean primeraVez = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_perfil_avisos, container, false);

        prgBar = (ProgressBar) rootView.findViewById(R.id.prgBar);
        layout_listado = (LinearLayout) rootView.findViewById(R.id.layout_listado);
        layout_aviso_expandido = (RelativeLayout) rootView.findViewById(R.id.layout_aviso_expandido);

        txtTitulo = (TextView) rootView.findViewById(R.id.txtTitulo);
        txtDescripcion = (TextView) rootView.findViewById(R.id.txtDescripcion);
        imgAviso = (ImageView) rootView.findViewById(R.id.imgAviso);

        // The task is started and the card closes at once without waiting for the server; the list
        // is rebuilt only if the task succeeds.
        layout_aviso_expandido.findViewById(R.id.btnInteresa).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                new FAVORITONOTIFICACION().execute();
                cerrarAviso();
            }
        });
        layout_aviso_expandido.findViewById(R.id.btnNoInteresa).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                new ELIMINARNOTIFICACION().execute();
                cerrarAviso();
            }
        });
        imgAviso.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Shows the card's current bitmap full size; this cast depends on the drawable
                // being a BitmapDrawable.
                expandirImagen(((BitmapDrawable)imgAviso.getDrawable()).getBitmap());
            }
        });
        // A zero-duration scale to 0 hides the card, so the first expandirAviso animates it from
        // nothing up to full size.
        layout_aviso_expandido.animate().scaleX(0.0f).scaleY(0.0f).setDuration(0);

        // Defaults to -1 when no user id has been stored; the id is sent with the read, favourite
        // and delete requests.
        id_usuario = getActivity().getSharedPreferences("com.renvivex.yujuu", Context.MODE_PRIVATE).getLong("id_user", -1);

        imagen_expandida = (ZoomableImageView) rootView.findViewById(R.id.imagen_expandida);
        imagen_expandida.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contraerImagen();
            }
        });

        generarListaNotificaciones();

        return rootView;
    }

    protected void generarListaNotificaciones() {
        // Clears every existing row and header first, so repeated rebuilds do not stack
        // duplicates.
        layout_listado.removeAllViews();

        notificaciones = Notification.all();
        
        // A header is inserted whenever a row's relative date text differs from the previous
        // row's; for example, texts A, A, B give header A, two rows, header B, one row.
        String ultima_fecha = "";
        
        Activity actividad = getActivity();
        
        // getActivity() is null once the fragment is detached, for example when a task finishes
        // later; then the list stays cleared and no server fetch starts.
        if (actividad != null) {
            LayoutInflater inflater = actividad.getLayoutInflater();
        
	        if (notificaciones.size() == 0) {
	        	LinearLayout ln = (LinearLayout) inflater.inflate(R.layout.layout_lista_vacia, null);
	        	((TextView)ln.findViewById(R.id.txtvMensajeListaVacia)).setText("Aún no tienes avisos.\nGuarda los contenidos que más te gusten de la app y pronto recibirás avisos interesantes.");
	        	layout_listado.addView(ln);
	        } else {
		        for (final Notification n: notificaciones) {
		            final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.layout_perfil_notificacion, null);
		            ((TextView)layout.findViewById(R.id.nombre)).setText(n.title);
		            ((TextView)layout.findViewById(R.id.descripcion)).setText(Html.fromHtml(n.text));
		
		            // Unread rows use R.color.blanco and read rows R.color.blanco_25, so a row
		            // changes shade once LEERNOTIFICACION stores it as read and rebuilds.
		            if (!n.is_read) {
		                layout.findViewById(R.id.layout_contenedor).setBackgroundColor(getResources().getColor(R.color.blanco));
		            } else {
		                layout.findViewById(R.id.layout_contenedor).setBackgroundColor(getResources().getColor(R.color.blanco_25));
		            }
		
		            // The thread pool lets the row image fetches run in parallel rather than
		            // queueing one after another on the default serial executor; every rebuild
		            // starts a fresh fetch for every row.
		            new CARGARIMAGENNOTIFICACION(n, layout).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		            if (n.is_favourite) {
		                layout.findViewById(R.id.icono).setVisibility(View.VISIBLE);
		            }
		
		            layout.setOnClickListener(new View.OnClickListener() {
		                @Override
		                public void onClick(View view) {
		                    // Passes the row's own image view so expandirAviso can copy whatever
		                    // bitmap has loaded into the card.
		                    expandirAviso(n, (ImageView) view.findViewById(R.id.imagen));
		                }
		            });
		            
		            String fecha_relativa = StringUtil.getFechaRelativaDias(n.date_update);
		            
		            if (fecha_relativa.compareTo(ultima_fecha) != 0) {
		            	RelativeLayout layout_fecha = (RelativeLayout) inflater.inflate(R.layout.layout_perfil_notificacion_fecha, null);
		            	((TextView)layout_fecha.findViewById(R.id.fecha)).setText(fecha_relativa);
		            	layout_listado.addView(layout_fecha);
		            	ultima_fecha = fecha_relativa;
		            }
		
		            layout_listado.addView(layout);
		        }
	        }

	        if (primeraVez) {
	            primeraVez = false;
	            new CARGARNOTIFICACIONES().execute();
	        }
        }
    }

    /**
     * Fetches one notification's details by id and, when they name an image, downloads and decodes
     * it. The bitmap goes through publishProgress so it is set on the UI thread, and onPostExecute
     * hides the row's spinner whatever the outcome.
     */
    class CARGARIMAGENNOTIFICACION extends AsyncTask<Void, Bitmap, Boolean> {

        Notification n;
        LinearLayout layout;
        ImageView img;

        public CARGARIMAGENNOTIFICACION(Notification n, LinearLayout layout) {
            this.n = n;
            this.layout = layout;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Kept in a field because onProgressUpdate and onPostExecute use it on the UI
                // thread.
                img = (ImageView)layout.findViewById(R.id.imagen);

                String respuesta = WebService.notification(n.id);

                Log.v("tag", "Respuesta: " + respuesta);

                JSONObject obj = new JSONObject(respuesta);

                String imagen = obj.getString("image");

                // org.json returns the text "null" for a JSON null, so both that and a missing
                // value mean no image to download.
                if ((imagen != null) && (imagen.compareTo("null") != 0)) {
                    InputStream in = new URL("http://app-host.example/" + imagen).openConnection().getInputStream();
                    // decodeStream gives null when the data cannot be decoded, in which case the
                    // row's image is set to nothing.
                    publishProgress(BitmapFactory.decodeStream(in));
                    in.close();
                }

                // True also when there was no image; only an exception leads to the false branch
                // below.
                return true;
            } catch (Exception e) {
                Log.v("tag", "Error: " + e.getMessage());
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean resultado) {
            layout.findViewById(R.id.prg).setVisibility(View.GONE);

            if (!resultado) {
                img.setImageDrawable(null);
            }
        }

        @Override
        protected void onProgressUpdate(Bitmap... params) {
            img.setImageBitmap(params[0]);
        }

    }

    /**
     * Asks the server to delete the selected notification for this user, builds a Notification
     * from the JSON reply and deletes that record locally; the id is read when doInBackground
     * runs.
     */
    class ELIMINARNOTIFICACION extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                String respuesta = WebService.deleteNotification(id_notificacion_seleccionada, id_usuario);

                Log.v("tag", "Respuesta: " + respuesta);

                JSONObject obj = new JSONObject(respuesta);

                Notification n = new Notification(obj);
                n.delete();

                return true;
            } catch (Exception e) {
                Log.v("tag", "Error: " + e.getMessage());
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean resultado) {
            if (resultado) {
                generarListaNotificaciones();
            }
        }

    }

    /**
     * Tells the server the notification was read; the reply is only logged, so any reply that
     * raises no exception counts as success. The local read flag is stored in the background and
     * again on the UI thread before the rebuild.
     */
    class LEERNOTIFICACION extends AsyncTask<Void, Void, Boolean> {

        Notification n;

        public LEERNOTIFICACION(Notification n) {
            this.n = n;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                String respuesta = WebService.readNotification(n.id, id_usuario);

                Log.v("tag", "Respuesta: " + respuesta);

                n.is_read = true;
                n.update();

                return true;
            } catch (Exception e) {
                Log.v("tag", "Error: " + e.getMessage());
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean resultado) {
            if (resultado) {
                n.is_read = true;
                n.update();
                generarListaNotificaciones();
            }
        }

    }

    /**
     * Marks the selected notification as a favourite on the server and stores the notification
     * built from the reply, so the local is_favourite value comes from the server; the rebuild
     * then shows the row's icon.
     */
    class FAVORITONOTIFICACION extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                String respuesta = WebService.favouriteNotification(id_notificacion_seleccionada, id_usuario);

                Log.v("tag", "Respuesta: " + respuesta);

                JSONObject obj = new JSONObject(respuesta);

                Notification n = new Notification(obj);
                n.update();

                return true;
            } catch (Exception e) {
                Log.v("tag", "Error: " + e.getMessage());
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean resultado) {
            if (resultado) {
                generarListaNotificaciones();
            }
        }

    }

    /**
     * Downloads the notification list and inserts each one into the local store in array order
     * until it meets one already stored. For example, if the server returns ids 5, 4, 3 and 4 is
     * stored, only 5 is inserted and the list is rebuilt; if 5 is already stored, nothing changes.
     */
    class CARGARNOTIFICACIONES extends AsyncTask<Void, Void, Void> {

        /**
         * Set only when at least one notification was inserted; an exception partway through keeps
         * the inserts already made, and the list is still rebuilt for them.
         */
        boolean recargar = false;

        protected void onPreExecute() {
            prgBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String respuesta = WebService.notifications();

                Log.v("tag", "Recargar: " + respuesta);

                JSONArray array = new JSONArray(respuesta);

                for (int i=0; i<array.length(); i++) {
                    Notification n = new Notification(array.getJSONObject(i));
                    // Stop at the first notification already stored locally
                    if (Notification.find(n.id) != null) {
                        return null;
                    }
                    n.insert();
                    recargar = true;
                }
            } catch (Exception e) {
                Log.v("tag", "Error: " + e.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void resultado) {
            prgBar.setVisibility(View.GONE);
            if (recargar) {
                generarListaNotificaciones();
            }
        }

    }

    /**
     * Opens the card for a notice with a 250 ms scale-up. If the row's image has not loaded,
     * imgAviso keeps whatever bitmap it held before.
     */
    public void expandirAviso(Notification n, ImageView img) {
        id_notificacion_seleccionada = n.id;

        layout_aviso_expandido.setVisibility(View.VISIBLE);
        layout_aviso_expandido.animate().scaleX(1.0f).scaleY(1.0f).setDuration(250);

        txtTitulo.setText(n.title);
        txtDescripcion.setText(Html.fromHtml(n.text));

        // The row image is only set through setImageBitmap, which gives a BitmapDrawable.
        if (img.getDrawable() != null) {
            imgAviso.setImageBitmap(((BitmapDrawable)img.getDrawable()).getBitmap());
        }

        if (!n.is_read) {
            new LEERNOTIFICACION(n).execute();
        }

        // Favourite notices hide both buttons, so the card can then only be dismissed by means
        // outside this class.
        if (n.is_favourite) {
            layout_aviso_expandido.findViewById(R.id.btnInteresa).setVisibility(View.GONE);
            layout_aviso_expandido.findViewById(R.id.btnNoInteresa).setVisibility(View.GONE);
        } else {
            layout_aviso_expandido.findViewById(R.id.btnInteresa).setVisibility(View.VISIBLE);
            layout_aviso_expandido.findViewById(R.id.btnNoInteresa).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shrinks the card over 250 ms and sets it to GONE after the same delay, so avisoExpandido
     * stays true until the animation ends.
     */
    public void cerrarAviso() {
        layout_aviso_expandido.animate().scaleX(0.0f).scaleY(0.0f).setDuration(250);
        layout_aviso_expandido.postDelayed(new Runnable() {
            @Override
            public void run() {
                layout_aviso_expandido.setVisibility(View.GONE);
            }
        }, 250);
    }
    
    public boolean avisoExpandido() {
    	return layout_aviso_expandido.getVisibility() == View.VISIBLE;
    }
    
    /**
     * Fades the full-size image in from transparent over 250 ms; tapping it calls contraerImagen.
     */
    public void expandirImagen(Bitmap bm) {
    	imagen_expandida.setImageBitmap(bm);
    	imagen_expandida.setVisibility(View.VISIBLE);
    	
    	imagen_expandida.animate().alpha(0.0f).setDuration(0);
    	imagen_expandida.animate().alpha(1.0f).setDuration(250);
    }
    
    /**
     * Fades out over 250 ms and sets it to GONE only afterwards, so imagenExpandida reports true
     * during the fade.
     */
    public void contraerImagen() {
    	imagen_expandida.animate().alpha(0.0f).setDuration(250);
    	
    	imagen_expandida.postDelayed(new Runnable() {
			@Override
			public void run() {
				imagen_expandida.setVisibility(View.GONE);
			}
		}, 250);
    }
    
    public boolean imagenExpandida() {
    	return imagen_expandida.getVisibility() == View.VISIBLE;
    }

}
