/*
 * Shows one Item on a pager page: its title, text, price, date, brand, favourite mark, main image
 * and a strip of extra images. withItem must run before the fragment is shown, because
 * onCreateView and onStart read item at once. onCreateView fills the views from the local store
 * and starts two tasks that each fetch the item from WebService. One copies fresh fields and the
 * brand into the store and redraws; the other downloads the extra images into the strip. The
 * funcionando flag stops task callbacks from touching views after onDestroyView.
 */
package com.renvivex.yujuu.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvivex.yujuu.ProductoActivity;
import com.renvivex.yujuu.R;
import com.renvivex.yujuu.datos.WebService;
import com.renvivex.yujuu.datos.clases.Brand;
import com.renvivex.yujuu.datos.clases.Favourite;
import com.renvivex.yujuu.datos.clases.Item;
import com.renvivex.yujuu.util.StringUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductoFragment extends Fragment {
	Item item;
	Brand brand;
	TextView txtNombre, txtDescripcion, txtPrecio, txtFecha, txtUrl;
	ImageView imagen, icono_favorito;
	ProgressBar prgBar, prgPrincipal;
	LinearLayout layout_multi_imagenes;
	ArrayList<Long> multiImagenes;
	ArrayList<RelativeLayout> multiImagenesViews;
	LayoutInflater inflater;
	/**
	 * Also read on the worker thread before each download in CARGARMULTIIMAGENES, so once the view
	 * is gone the remaining images are skipped.
	 */
	boolean funcionando = false;
	
	/**
	 * Brand is looked up in the local store and can be null until ACTUALIZARITEM stores one;
	 * mostrarInfo then shows empty brand text. Returns this so it chains after new
	 * ProductoFragment().
	 */
	public ProductoFragment withItem(Item item) {
		this.item = item;
		this.brand = Brand.find(item.id_brand);
		return this;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_producto, container, false);
		txtNombre = (TextView) v.findViewById(R.id.txtNombre);
		imagen = (ImageView) v.findViewById(R.id.imagen);
		icono_favorito = (ImageView) v.findViewById(R.id.icono_favorito);
		txtDescripcion = (TextView) v.findViewById(R.id.txtDescripcion);
		txtPrecio = (TextView) v.findViewById(R.id.txtPrecio);
		txtFecha = (TextView) v.findViewById(R.id.txtFecha);
		txtUrl = (TextView) v.findViewById(R.id.txtUrl);
		prgBar = (ProgressBar) v.findViewById(R.id.progressBar);
		prgPrincipal = (ProgressBar) v.findViewById(R.id.prgPrincipal);
		layout_multi_imagenes = (LinearLayout) v.findViewById(R.id.layout_multi_imagenes);
		this.inflater = inflater;
		
		mostrarInfo();
		funcionando = true;
		// Both tasks run in parallel on the thread pool instead of the serial default executor, so
		// the item update does not wait for the image downloads.
		new ACTUALIZARITEM().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		new CARGARMULTIIMAGENES().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		return v;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Log.v("tag", "Creando imagen " + item.image);
		
		// If the main image is already stored it is shown at once; otherwise DOWNLOADIMAGE fetches
		// it, and prgPrincipal stays visible until that finishes.
		if(item.isImageDownloaded()) {
			prgPrincipal.setVisibility(View.GONE);
			item.putImageIn(this.getActivity(), this.imagen);
		} else
			new DOWNLOADIMAGE().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		funcionando = false;
	}
	
	/**
	 * INVISIBLE rather than GONE keeps the icon's space in the layout.
	 */
	public void setFavorito(boolean favorito) {
		if(favorito)
			icono_favorito.setVisibility(View.VISIBLE);
		else
			icono_favorito.setVisibility(View.INVISIBLE);
	}
	
	public void destruirMultiImagenes() {
		
	}
	
	public void mostrarMultiImagenes() {
		
	}
	
	class DOWNLOADIMAGE extends AsyncTask<Void, Void, Boolean> {
		ProgressDialog d;
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try  {
				item.downloadImage(getActivity());
				return true;
			}
			catch(Exception e) {
				Log.v("tag", "Error: " + e.getMessage());
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(Boolean arg0) {
			if(funcionando) {
				prgPrincipal.setVisibility(View.GONE);
				item.putImageIn(getActivity(), imagen);
			}
		}
	}
	
	class CARGARMULTIIMAGENES extends AsyncTask<Void, Integer, Boolean> {
		ArrayList<Bitmap> bitmaps = new ArrayList<>();
		/**
		 * This is a field initializer, so it runs on the UI thread when the task is built. Either
		 * way it leaves the bare file name: a stored "7_a.jpg" of item 7 becomes "a.jpg", and a
		 * path "x/y/a.jpg" also becomes "a.jpg". Images from the response with that name are the
		 * main image and are skipped.
		 */
		String nombre_imagen = item.isImageDownloaded() ? item.image.replace(item.id + "_", "") : item.image.split("/")[item.image.split("/").length - 1];
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try  {
				Log.v("tag", "Descargando imagenes de " + item.id);
				String respuesta = WebService.item(item.id);
				Log.v("tag", "Imagenes de " + item.id + " descargadas");
				JSONObject json = new JSONObject(respuesta);
				JSONArray imagenes = json.getJSONArray("images");
				// -1 asks the UI thread to inflate an empty slot for each image other than the main one
				for(int i = 0; i < imagenes.length(); i++)
					if(nombre_imagen.compareTo(imagenes.getString(i).split("/")[imagenes.getString(i).split("/").length - 1]) != 0)
						publishProgress(-1);
				// Counts only the non-main images, so each value is both the bitmap's index in
				// bitmaps and its slot's child index.
				int indice = 0;
				for(int i = 0; i < imagenes.length(); i++) {
					if(funcionando) {
						String nombre_descargada = imagenes.getString(i).split("/")[imagenes.getString(i).split("/").length - 1];
						Log.v("tagImagenRepetida", "Original: " + nombre_imagen + "\nComparando: " + nombre_descargada);
						// A slot was inflated above for each image whose name differs from the main
						// one, so each bitmap here has its slot.
						if(nombre_imagen.compareTo(nombre_descargada) != 0) {
							// The relative path is appended to a fixed server base. The bitmap is
							// added before publishProgress, so onProgressUpdate finds it at that
							// index.
							InputStream in = new URL("http://app-server.example/" + imagenes.getString(i)).openConnection().getInputStream();
							bitmaps.add(BitmapFactory.decodeStream(in));
							in.close();
							publishProgress(indice++);
						}
					}
				}
				return true;
			}
			catch(Exception e) {
				Log.v("tag", "Error: " + e.getMessage());
				return false;
			}
		}
		
		@Override
		protected void onProgressUpdate(final Integer... indice) {
			if(funcionando) {
				if(indice[0] == -1)
					inflater.inflate(R.layout.layout_producto_multi_imagen, layout_multi_imagenes);
				else {
					try {
						ImageView img = (ImageView) layout_multi_imagenes.getChildAt(indice[0]).findViewById(R.id.img);
						img.setImageBitmap(bitmaps.get(indice[0]));
						layout_multi_imagenes.getChildAt(indice[0]).findViewById(R.id.prg).setVisibility(View.GONE);
						img.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								((ProductoActivity) getActivity()).expandirImagen(bitmaps.get(indice[0]));
							}
						});
					}
					catch(Exception e) {
						
					}
				}
			}
		} 
	}
	
	/**
	 * Copies only the brand, category, price, text and title onto the shared item and saves it
	 * with update; the date and image fields stay as they were. The response's brand is inserted
	 * or updated in the store, then replaces the fragment's brand so the redraw and the brand link
	 * use it.
	 */
	class ACTUALIZARITEM extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... arg0) {
			try {
				String respuesta = WebService.item(item.id);
				JSONObject item_json = new JSONObject(respuesta);
				Item copia = new Item(item_json);
				item.id_brand = copia.id_brand;
				item.id_category = copia.id_category; 
				item.price = copia.price;
				item.text = copia.text;
				item.title = copia.title;
				item.update();
				
				Brand marca = new Brand(item_json.getJSONObject("brand"));
				if(Brand.find(marca.id) == null)
					marca.insert();
				else
					marca.update();
				brand = marca;
					
				return true;
			}
			catch(Exception e) {
				Log.v("tag", "Error: " + e.getMessage());
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(Boolean arg0) {
			if(funcionando)
				mostrarInfo();
		}
	}
	
	protected void mostrarInfo() {
		Log.v("taginfo", "Mostrando info de " + item.id);
		txtNombre.setText(item.title);
		txtDescripcion.setText(item.text);
		// A null price or the literal text "null" both show "Sin precio".
		txtPrecio.setText(item.price == null || item.price.compareTo("null") == 0 ? "Sin precio" : item.price);
		txtFecha.setText(StringUtil.fecha(item.date_add));
		txtUrl.setText(brand == null ? "" : brand.title);
		
		// This only ever shows the icon; hiding it is left to setFavorito.
		if(Favourite.findByItem(item.id) != null)
			icono_favorito.setVisibility(View.VISIBLE);
		
		imagen.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View arg0) {
				// Reads whatever bitmap the view shows at tap time, so a tap before the download
				// finishes uses the image shown then.
				Bitmap bm = ((BitmapDrawable) ((ImageView) arg0).getDrawable()).getBitmap();
				((ProductoActivity) getActivity()).expandirImagen(bm);
			}
		});
		
		txtUrl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + brand.web)), "Abrir"));
			}
		});
	}
}
