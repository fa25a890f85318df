/*
 * Models a catalog item that is kept in the local ITEMS table, with its image files on the device
 * and extra images in ITEM_IMAGES. Items are built from a JSON object or a cursor row, and written
 * back through insert or update. Each static query and each instance write opens the Data store
 * with startRead or startWrite, runs its SQL and closes the store again before returning, so calls
 * don't overlap on an open store. Images start as remote paths containing "/": a download saves
 * the file and a reduced thumbnail under the storage root, then swaps the path for the bare file
 * name. That name tells the loaders, the bitmap cache and the SD/internal moves where the file is.
 */
package com.renvivex.yujuu.datos.clases;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import com.renvivex.yujuu.R;
import com.renvivex.yujuu.datos.BitmapHashTable;
import com.renvivex.yujuu.datos.Data;
import com.renvivex.yujuu.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.json.JSONException;
import org.json.JSONObject;

public class Item {
	public long id;
	/**
	 * title and text hold text already passed through StringUtil.escaparComillasSimples, because
	 * insert and update put them into the SQL as they are, between single quotes.
	 */
	public String title, text, date_add, date_update;
	public long id_category, id_brand;
	/**
	 * image is either a remote path containing "/" or, after a download, a bare local file name;
	 * image_url keeps the remote path so deleteImage can restore it.
	 */
	public String image, image_url, price;
	/**
	 * 1 marks the item as visible to the list queries and 0 hides it; the list queries only return
	 * ACTIVE = 1 rows.
	 */
	public int active;
	/**
	 * Page size for the full and per-category lists; news returns TAM-2, so 5 rows.
	 */
	public static final int TAM = 7;
	/**
	 * Smaller page size used only by allInLimited.
	 */
	public static final int TAM_S = 5;
	public String url;
	ImageView imgPreview;
	Bitmap bitmapPreview;
	
	/**
	 * Builds an item from values that are already typed. A text of null or the literal "null"
	 * becomes "Sin descripción". An image or image_url of "null" becomes "/media/", which still
	 * contains "/", so isImageDownloaded reports false. image and image_url must not be null,
	 * because compareTo is called on them.
	 */
	public Item(long id, String title, String text, String date_add, String date_update, long id_category, long id_brand, String image, String image_url, String price, int active) {
		this.id = id;
		this.title = StringUtil.escaparComillasSimples(title);
		this.text = (text == null || text.compareTo("null") == 0) ? "Sin descripción" : StringUtil.escaparComillasSimples(text);
		this.date_add = date_add;
		this.date_update = date_update;
		this.id_category = id_category;
		this.id_brand = id_brand;
		this.image = (image.compareTo("null") == 0) ? "/media/" : image;
		this.image_url = (image_url.compareTo("null") == 0) ? "/media/" : image_url;
		this.price = price;
		this.active = active;
		this.url = "http://catalog.example/items/"+id+"/";
	}
	
	//existe un id_category con -1 por si viene vacio
	public Item(long id, String title, String text, String date_add, String date_update, String id_category, String id_brand, String image, String image_url, String price, int active) {
		this.id = id;
		this.title = StringUtil.escaparComillasSimples(title);
		this.text = (text == null || text.compareTo("null") == 0) ? "Sin descripción" : StringUtil.escaparComillasSimples(text);
		this.date_add = date_add;
		this.date_update = date_update;
		this.id_category = (id_category.compareTo("null") == 0) ? -1 : Long.parseLong(id_category.split("/")[id_category.split("/").length-1]);
		this.id_brand = (id_brand.compareTo("null") == 0) ? -1 : Long.parseLong(id_brand.split("/")[id_brand.split("/").length-1]);
		this.image = (image.compareTo("null") == 0) ? "/media/" : image;
		this.image_url = (image_url.compareTo("null") == 0) ? "/media/" : image_url;
		this.price = price;
		this.active = active;
		this.url = "http://catalog.example/items/"+id+"/";
	}
	
	/**
	 * Reads a row by column position; positions 0 to 10 follow the same order as the column list
	 * in insert, so select * must return the ITEMS columns in that order.
	 */
	public Item(Cursor c) {
		this(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getLong(5), c.getLong(6), c.getString(7), c.getString(8), c.getString(9), c.getInt(10));
	}
	
	/**
	 * A category value of "null" maps to -1; brand must be a JSON object. The single "image" value
	 * fills both image and image_url, and items from JSON always start active.
	 */
	public Item(JSONObject jo) throws JSONException {
		this(jo.getLong("id"), 
			jo.getString("title"), 
			jo.getString("text"), 
			jo.getString("date_time_add"), 
			jo.getString("date_time_update"),
			(jo.getString("category").compareTo("null")==0)?-1:jo.getJSONObject("category").getLong("id"), 
			jo.getJSONObject("brand").getLong("id"), 
			jo.getString("image"),
			jo.getString("image"),
			jo.getString("price"),
			1);
	}
	
	/**
	 * Newest TAM active items, highest ID first. If startRead fails, the result is an empty list.
	 */
	public static ArrayList<Item> all() {
		ArrayList<Item> its = new ArrayList<Item>();
		if(Data.startRead()) {
			Cursor c = Data.query("select * from ITEMS where ACTIVE = 1 order by ID desc limit "+TAM);
			if(c.moveToFirst()) {
				do {
					its.add(new Item(c));
				} while(c.moveToNext());
			}
			c.close();
			Data.close();
		}
		return its;
	}
	
	/**
	 * Keyset paging: pass the smallest ID of the previous page as id_last to get the next TAM
	 * older active items. For example, a page ending at ID 40 is followed by rows 39 and below.
	 */
	public static ArrayList<Item> all(long id_last) {
		ArrayList<Item> its = new ArrayList<Item>();
		if(Data.startRead()) {
			Cursor c = Data.query("select * from ITEMS where ID < "+ id_last +" and ACTIVE = 1 order by ID desc limit "+TAM);
			if(c.moveToFirst()) {
				do {
					its.add(new Item(c));
				} while(c.moveToNext());
			}
			c.close();
			Data.close();
		}
		return its;
	}
	
	/**
	 * First page of active items in one category; -1 selects the items stored without a category.
	 */
	public static ArrayList<Item> allIn(long id_category) {
		ArrayList<Item> its = new ArrayList<Item>();
		if(Data.startRead()) {
			Cursor c = Data.query("select * from ITEMS where ID_CATEGORY = "+id_category+" and ACTIVE = 1 order by ID desc limit "+TAM);
			if(c.moveToFirst()) {
				do {
					its.add(new Item(c));
				} while(c.moveToNext());
			}
			c.close();
			Data.close();
		}
		return its;
	}
	
	/**
	 * Next page within a category, using the same ID < id_last paging as all(long).
	 */
	public static ArrayList<Item> allIn(long id_category, long id_last) {
		ArrayList<Item> its = new ArrayList<Item>();
		if(Data.startRead()) {
			Cursor c = Data.query("select * from ITEMS where ID_CATEGORY = "+id_category+" and ID < "+ id_last +" and ACTIVE = 1 order by ID desc limit "+TAM);
			if(c.moveToFirst()) {
				do {
					its.add(new Item(c));
				} while(c.moveToNext());
			}
			c.close();
			Data.close();
		}
		return its;
	}
	
	/**
	 * Same as allIn(long) but capped at TAM_S rows.
	 */
	public static ArrayList<Item> allInLimited(long id_category) {
		ArrayList<Item> its = new ArrayList<Item>();
		if(Data.startRead()) {
			Cursor c = Data.query("select * from ITEMS where ID_CATEGORY = "+id_category+" and ACTIVE = 1 order by ID desc limit "+TAM_S);
			if(c.moveToFirst()) {
				do {
					its.add(new Item(c));
				} while(c.moveToNext());
			}
			c.close();
			Data.close();
		}
		return its;
	}
	
	public static ArrayList<Item> allInLimited(long id_category, long id_last) {
		ArrayList<Item> its = new ArrayList<Item>();
		if(Data.startRead()) {
			Cursor c = Data.query("select * from ITEMS where ID_CATEGORY = "+id_category+" and ID < "+ id_last +" and ACTIVE = 1 order by ID desc limit "+TAM_S);
			if(c.moveToFirst()) {
				do {
					its.add(new Item(c));
				} while(c.moveToNext());
			}
			c.close();
			Data.close();
		}
		return its;
	}
	
	/**
	 * Newest TAM-2 active items, with no paging variant.
	 */
	public static ArrayList<Item> news() {
		ArrayList<Item> its = new ArrayList<Item>();
		if(Data.startRead()) {
			Cursor c = Data.query("select * from ITEMS WHERE ACTIVE = 1 order by ID desc limit "+(TAM-2));
			if(c.moveToFirst()) {
				do {
					its.add(new Item(c));
				} while(c.moveToNext());
			}
			c.close();
			Data.close();
		}
		return its;
	}
	
	/**
	 * Marks every item active. dev starts true and takes the result of Data.update only when the
	 * write store opens.
	 */
	public static boolean activateAll() {
		boolean dev = true;
		if(Data.startWrite()) {
			dev = Data.update("UPDATE ITEMS SET ACTIVE = 1");
			Data.close();
		}
		return dev;
	}
	
	public static boolean deactivateAll() {
		boolean dev = true;
		if(Data.startWrite()) {
			dev = Data.update("UPDATE ITEMS SET ACTIVE = 0");
			Data.close();
		}
		return dev;
	}
	
	/**
	 * ids is a comma-separated ID list such as "3,5,8", inserted as it is into the IN clause.
	 */
	public static boolean activateRange(String ids) {
		boolean dev = true;
		if(Data.startWrite()) {
			dev = Data.update("UPDATE ITEMS SET ACTIVE = 1 where ID in ("+ids+")");
			Data.close();
		}
		return dev;
	}
	
	public static boolean deactivateRange(String ids) {
		boolean dev = true;
		if(Data.startWrite()) {
			Log.v("tag", "Consulta: UPDATE ITEMS SET ACTIVE = 0 where ID in ("+ids+")");
			dev = Data.update("UPDATE ITEMS SET ACTIVE = 0 where ID in ("+ids+")");
			Data.close();
		}
		return dev;
	}
	
	/**
	 * Counts all rows, whatever their ACTIVE value; countActivated counts only active ones.
	 */
	public static int count() {
		int count = 0;
		if(Data.startRead()) {
			Cursor c = Data.query("select count(*) from ITEMS");
			if(c.moveToFirst()) {
				count = c.getInt(0);
			}
			c.close();
			Data.close();
		}
		return count;
	}
	
	public static int countActivated() {
		int count = 0;
		if(Data.startRead()) {
			Cursor c = Data.query("select count(*) from ITEMS where ACTIVE = 1");
			if(c.moveToFirst()) {
				count = c.getInt(0);
			}
			c.close();
			Data.close();
		}
		return count;
	}
	
	/**
	 * For each item that no FAVOURITES row refers to, deletes its local image file, then resets
	 * IMAGE to IMAGE_URL for those rows in one SQL statement. deleteImage only changes the
	 * in-memory copy, so that statement is what makes the reset last. The return value counts
	 * items processed, not files actually deleted.
	 */
	public static int deleteAllImages(Context context) {
		int dev = 0;
		if(Data.startWrite()) {
			Cursor c = Data.query("select * from ITEMS where ID not in (SELECT ID_ITEM FROM FAVOURITES)");
			if(c.moveToFirst()) {
				do {
					Item i = new Item(c);
					i.deleteImage(context);
					dev++;
				} while(c.moveToNext());
			}
			c.close();
			Data.update("update ITEMS set IMAGE = IMAGE_URL  where ID not in (SELECT ID_ITEM FROM FAVOURITES)");
			Data.close();
		}
		return dev;
	}
	
	/**
	 * Returns null when no row has that ID or when the store can't be opened.
	 */
	public static Item find(long id) {
		Item it = null;
		if(Data.startRead()) {
			Cursor c = Data.query("select * from ITEMS where ID = " + id);
			if(c.moveToFirst()) {
				it = new Item(c);
			}
			c.close();
			Data.close();
		}
		return it;
	}
	
	/**
	 * Text columns other than title and text go through sqlText, so a null date is stored as the
	 * text 'null'. id_category and id_brand are written as numbers, which can be -1.
	 */
	public boolean insert() {
		boolean st = false;
		if(Data.startWrite()) {
			st = Data.update("insert into ITEMS (ID, TITLE, TEXT, DATE_ADD, DATE_UPDATE, ID_CATEGORY, ID_BRAND, IMAGE, IMAGE_URL, PRICE, ACTIVE) "+
					"values(" + this.id + ", '" + this.title + "', '" + this.text + "', " + sqlText(this.date_add) + ", " + sqlText(this.date_update) + ", " + 
					this.id_category + ", " + this.id_brand + ", " + sqlText(this.image) + ", " + sqlText(this.image_url) + ", " + sqlText(this.price) + ", " + this.active + ")");
			Data.close();
		}
		return st;
	}
	
	/**
	 * Rewrites every column of the row with this ID from the current fields; downloadImage calls
	 * it to persist the new local image name.
	 */
	public boolean update() {
		boolean st = false;
		if(Data.startWrite()) {
			st = Data.update("update ITEMS set TITLE = '" + this.title + "', TEXT = '" + this.text +
					"', DATE_ADD = " + sqlText(this.date_add) + ", DATE_UPDATE = " + sqlText(this.date_update) + ", ID_CATEGORY = " + this.id_category + ", ID_BRAND = " + this.id_brand + 
					", IMAGE = " + sqlText(this.image) + ", IMAGE_URL = " + sqlText(this.image_url) + ", PRICE = " + sqlText(this.price) + ", ACTIVE = " + this.active + " where ID = " + this.id);
			Data.close();
		}
		return st;
	}
	
	/**
	 * String.valueOf turns null into "null", and DatabaseUtils.sqlEscapeString wraps the value in
	 * single quotes and doubles inner quotes. For example, O'Neil becomes 'O''Neil'.
	 */
	private static String sqlText(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	public boolean delete() {
		boolean st = false;
		if(Data.startWrite()) {
			st = Data.update("delete from ITEMS where ID = " + this.id);
			Data.close();
		}
		return st;
	}
	
	public boolean activate() {
		boolean st = false;
		if(Data.startWrite()) {
			st = Data.update("update ITEMS set ACTIVE = 1 where ID = " + this.id);
			Data.close();
		}
		return st;
	}
	
	public boolean deactivate() {
		boolean st = false;
		if(Data.startWrite()) {
			st = Data.update("update ITEMS set ACTIVE = 0 where ID = " + this.id);
			Data.close();
		}
		return st;
	}
	
	/**
	 * Joins the two parts that StringUtil derives from date_add with a space.
	 */
	public String dateShort() {
		return StringUtil.getDia(date_add)+" "+StringUtil.getMes(date_add, true);
	}
	
	/**
	 * The "sd" flag in the app's private preferences picks the root: external storage plus
	 * "/yujuu" when true, otherwise the internal files directory. The flag is read on every call,
	 * so changing it moves the root that the image paths resolve to.
	 */
	public String getStoragePath(Context context) {
		boolean sd = context.getSharedPreferences("com.renvivex.yujuu", Context.MODE_PRIVATE).getBoolean("sd", false);
		return (sd)? Environment.getExternalStorageDirectory().getAbsolutePath()+"/yujuu" : context.getFilesDir().getAbsolutePath();
	}
	
	public String imageFullPath(Context context) {
		return getStoragePath(context) + "/img/"+image;
	}
	
	public String imagePreviewFullPath(Context context) {
		return getStoragePath(context) + "/thumb/"+image;
	}
	
	/**
	 * A bare file name with no "/" means downloadImage has already replaced the remote path. The
	 * "/media/" placeholder still counts as not downloaded.
	 */
	public boolean isImageDownloaded() {
		return !image.contains("/");
	}

	/**
	 * Fetches the remote image with a Basic auth header. It stores the full file under img and a
	 * thumbnail under thumb, then saves the new local name through update(). A status other than
	 * 200, an empty entity or any exception leaves image unchanged, so the item is still reported
	 * as not downloaded.
	 */
	public void downloadImage(Context context) {
	    AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
	    HttpGet getRequest = new HttpGet("https://media.example"+image);
	    
	    Header header = BasicScheme.authenticate(
	             new UsernamePasswordCredentials("USERNAME", "PASSWORD"),"UTF-8", false);
	    getRequest.addHeader(header);

	    try {
	        HttpResponse response = client.execute(getRequest);
	        final int statusCode = response.getStatusLine().getStatusCode();
	        if (statusCode != HttpStatus.SC_OK) { 
	            Log.v("tag", "Error " + statusCode + " descargando desde "+image); 
	            return;
	        }
	        
	        final HttpEntity entity = response.getEntity();
	        if (entity == null) return;
	        
            InputStream inputStream = null;
            FileOutputStream fileOutput = null;
            try {
                // The local name joins id and the last path segment, so images sharing a file name
                // don't collide. For example, id 42 with "/media/items/shoe.jpg" gives
                // "42_shoe.jpg".
                String[] names = image.split("/");
                String nimage = id+"_"+names[names.length-1];
                
            	File path = new File(getStoragePath(context)+"/img/");
    			if(!path.exists()) 
    				path.mkdirs();
            	fileOutput = new FileOutputStream(getStoragePath(context)+"/img/"+nimage);

                inputStream = entity.getContent();
                
                byte[] buffer = new byte[1024];
                int bufferLength = 0;
                while ( (bufferLength = inputStream.read(buffer)) > 0 ) {
                    fileOutput.write(buffer, 0, bufferLength);
                }
                // The full file is closed before it is decoded again below, so the decoder reads
                // the complete download.
                fileOutput.close();
                
                //reducirla para guardar preview
                path = new File(getStoragePath(context)+"/thumb/");
    			if(!path.exists()) 
    				path.mkdirs();
    			BitmapFactory.Options options = new BitmapFactory.Options();
    			// A sample size of 4 decodes a quarter of the width and height. For example,
    			// 1600x1200 becomes 400x300 before it is saved as a JPEG.
    			options.inSampleSize = 4;
    	    	Bitmap bmp = BitmapFactory.decodeFile(getStoragePath(context)+"/img/"+nimage, options);

				fileOutput = new FileOutputStream(getStoragePath(context)+"/thumb/"+nimage);
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, fileOutput);
				fileOutput.flush();
				fileOutput.close();
                // The name is switched only after both files are written, and update() then stores
                // it. From here on isImageDownloaded is true and imageFullPath points at the new
                // file.
                image = nimage;
                update();
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (fileOutput != null) {
                    fileOutput.close();
                }
                // Runs on success and on failure, so the response body is consumed either way.
                entity.consumeContent();
            }
	    } catch (Exception e) {
	        // Any failure, including one from the inner block, aborts the request.
	        getRequest.abort();
	        Log.v("tag", "Error descargando "+image+", "+e.toString());
	    } finally {
	        if (client != null) 
	            client.close();
	    }
	}
	
	/**
	 * Deletes the local full-size file if it exists and points image back at image_url. The
	 * thumbnail file and the database row are left as they are. It returns true only when a file
	 * was actually deleted.
	 */
	public boolean deleteImage(Context context) {
		boolean dev = false;
		try {
			File file = new File(imageFullPath(context));
			if(file.exists())
				dev =file.delete();
			image = image_url;
		} catch(Exception e) {
			Log.v("tag", "Error: "+e.getMessage());
		}
		return dev;
	}
	
	/**
	 * Uses the full-size bitmap cached under this id when there is one. Otherwise it calls
	 * BitmapHashTable.checkMemory first, decodes the whole file without sampling and caches it.
	 * Any exception, such as a missing file, is logged and gives false.
	 */
	public boolean putImageIn(Context context, ImageView img) {
		boolean result = false;
        try {
        	Log.v("bitmap"+id, id+" Paso 1");
        	Bitmap bmp = BitmapHashTable.getBig(id);
        	if(bmp == null) {
        		Log.v("bitmap"+id, id+" Paso 2");
        		BitmapHashTable.checkMemory();
        		Log.v("bitmap", id+" Paso 3");
	        	FileInputStream stream = new FileInputStream(imageFullPath(context));
	            bmp = BitmapFactory.decodeStream(stream);
	            stream.close();
	            Log.v("bitmap"+id, id+" Paso 4");
				BitmapHashTable.addBigBitmap(id, bmp);
        	}
        	Log.v("bitmap"+id, id+" Paso 5");
            img.setImageBitmap(bmp);
            Log.v("bitmap"+id, id+" Paso 6");
            result = true;
        } catch(Exception e) {
        	Log.v("tag", id +" Error desde aqui: "+e.getMessage());
        }
        return result;
	}
	
	public boolean putImagePreviewIn(Context context, ImageView img) {
		boolean result = false;
        try {
        	Bitmap bmp = BitmapHashTable.getPreview(id);
        	// A cached preview that has been recycled can no longer be drawn, so it is decoded
        	// again just as on a cache miss.
        	if(bmp == null || bmp.isRecycled()) {
        		BitmapHashTable.checkMemory();
	        	BitmapFactory.Options options = new BitmapFactory.Options();
	            // The first pass reads only the dimensions, so the sample size is chosen before
	            // any pixels are allocated.
	            options.inJustDecodeBounds = true;
	            BitmapFactory.decodeFile(imagePreviewFullPath(context), options);
	            int ancho = options.outWidth;
	            int alto = options.outHeight;
	            int inSampleSize = 1;
	            int tamPreview = context.getResources().getDimensionPixelSize(R.dimen.alto_cuadro_home);
	            // The smaller of the two rounded ratios is used, so the shorter side stays near
	            // the target. For example, 400x300 with a target of 100 gives ratios 4 and 3, so
	            // the sample size is 3.
	            if (alto > tamPreview || ancho > tamPreview) {
	                final int heightRatio = Math.round((float) alto / (float) tamPreview);
	                final int widthRatio = Math.round((float) ancho / (float) tamPreview);
	                inSampleSize = (heightRatio < widthRatio)? heightRatio : widthRatio;
	            }
	            options.inJustDecodeBounds = false;
	            options.inSampleSize = inSampleSize;
	            bmp = BitmapFactory.decodeFile(imagePreviewFullPath(context), options);
				BitmapHashTable.addPreviewBitmap(id, bmp);
        	}
        	img.setImageBitmap(bmp);
            result = true;
        } catch(Exception e) {
        	Log.v("tag", "Error: "+e.getMessage());
        }
        return result;
	}
	
	/**
	 * Passes this id to BitmapHashTable.release; callers use it when the views no longer need this
	 * item's bitmaps.
	 */
	public void release(){
		BitmapHashTable.release(id);
	}
	
	/**
	 * The new ID is the highest existing ITEM_IMAGES ID plus one, or 1 when the table is empty;
	 * the query and the insert share one write session.
	 */
	public boolean addMultiImage(String image) {
		boolean dev = false;
		if(Data.startWrite()) {
			Cursor c = Data.query("SELECT ID from ITEM_IMAGES order by ID desc limit 1");
			long id = c.moveToFirst() ? c.getLong(0) + 1 : 1;
			dev = Data.update("insert into ITEM_IMAGES (ID, ID_ITEM, IMAGE) "+
					"values(" + id + ", " + this.id + ", " + sqlText(image) + ")");
			c.close();
			Data.close();
		}
		return dev;
	}
	
	
	public boolean updateMultiImage(long id, String image) {
		boolean dev = false;
		if(Data.startWrite()) {
			dev = Data.update("update ITEM_IMAGES set IMAGE = " + sqlText(image) + " where ID = " + id);
			Data.close();
			
		}
		return dev;
	}
	
	public boolean removeMultiImage(long id) {
		boolean dev = false;
		if(Data.startWrite()) {
			dev = Data.update("delete from ITEM_IMAGES where ID = " + id);
			Data.close();
		}
		return dev;
	}
	
	/**
	 * Returns "" when no ITEM_IMAGES row has that ID or the store can't be opened.
	 */
	public String multiImageName(long id) {
		String dev = "";
		if(Data.startRead()) {
			Cursor c = Data.query("select IMAGE from ITEM_IMAGES where ID = " + id);
			if(c.moveToFirst()) {
				dev = c.getString(0);
			}
			c.close();
			Data.close();
		}
		return dev;
	}
	
	/**
	 * Returns the ITEM_IMAGES IDs linked to this item; callers pass each one to the other
	 * multi-image methods.
	 */
	public ArrayList<Long> multiImages() {
		ArrayList<Long> images = new ArrayList<Long>();
		if(Data.startRead()) {
			Cursor c = Data.query("select ID from ITEM_IMAGES where ID_ITEM = " + this.id);
			if(c.moveToFirst()) {
				do {
					images.add(c.getLong(0));
				} while(c.moveToNext());
			}
			c.close();
			Data.close();
		}
		return images;
	}
	
	/**
	 * Uses the same "/" rule as isImageDownloaded, applied to the stored name of that extra image.
	 */
	public boolean isMultiImageDownloaded(long id) {
		return !multiImageName(id).contains("/");
	}
	
	/**
	 * Works like downloadImage but for one ITEM_IMAGES row. Files always go under the internal
	 * files directory, whatever the "sd" preference says, and keep the plain last segment with no
	 * id prefix. The thumbnail uses JPEG quality 25, and the new name is saved with
	 * updateMultiImage.
	 */
	public void downloadMultiImage(Context context, long id) {
		String image = multiImageName(id);
	    AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
	    HttpGet getRequest = new HttpGet("https://media.example"+image);
	    
	    Header header = BasicScheme.authenticate(
	             new UsernamePasswordCredentials("USERNAME", "PASSWORD"),"UTF-8", false);
	    getRequest.addHeader(header);

	    try {
	        HttpResponse response = client.execute(getRequest);
	        final int statusCode = response.getStatusLine().getStatusCode();
	        if (statusCode != HttpStatus.SC_OK) { 
	            Log.v("tag", "Error " + statusCode + " descargando desde "+image); 
	            return;
	        }
	        
	        final HttpEntity entity = response.getEntity();
	        if (entity == null) return;
	        
            InputStream inputStream = null;
            FileOutputStream fileOutput = null;
            try {
                String[] names = image.split("/");
                String nimage = names[names.length-1];
                
            	File path = new File(context.getFilesDir().getAbsolutePath()+"/img/");
    			if(!path.exists()) 
    				path.mkdirs();
            	fileOutput = new FileOutputStream(context.getFilesDir().getAbsolutePath()+"/img/"+nimage);

                inputStream = entity.getContent();
                
                byte[] buffer = new byte[1024];
                int bufferLength = 0;
                while ( (bufferLength = inputStream.read(buffer)) > 0 ) {
                    fileOutput.write(buffer, 0, bufferLength);
                }
                fileOutput.close();
                
                //reducirla para guardar preview
                path = new File(context.getFilesDir().getAbsolutePath()+"/thumb/");
    			if(!path.exists()) 
    				path.mkdirs();
    			BitmapFactory.Options options = new BitmapFactory.Options();
    			options.inSampleSize = 4;
    	    	Bitmap bmp = BitmapFactory.decodeFile(context.getFilesDir().getAbsolutePath()+"/img/"+nimage, options);

				fileOutput = new FileOutputStream(context.getFilesDir().getAbsolutePath()+"/thumb/"+nimage);
				bmp.compress(Bitmap.CompressFormat.JPEG, 25, fileOutput);
				fileOutput.flush();
				fileOutput.close();
                // This assigns the local variable image, not the item's field, so the main image
                // is untouched.
                image = nimage;
                updateMultiImage(id, image);
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (fileOutput != null) {
                    fileOutput.close();
                }
                entity.consumeContent();
            }
	    } catch (Exception e) {
	        getRequest.abort();
	        Log.v("tag", "Error descargando "+image+", "+e.toString());
	    } finally {
	        if (client != null) 
	            client.close();
	    }
	}
	
	/**
	 * Decodes the full image at a quarter of its size on a cache miss and caches it under the
	 * image ID, not the item ID.
	 */
	public boolean putMultiImageIn(Context context, long id_image, ImageView img) {
		boolean result = false;
        try {
        	Bitmap bmp = BitmapHashTable.getMultiBig(id_image);
        	if(bmp == null) {
	        	BitmapFactory.Options options = new BitmapFactory.Options();
	            options.inSampleSize = 4;
				bmp = BitmapFactory.decodeFile(context.getFilesDir().getAbsolutePath()+"/img/"+multiImageName(id_image), options);
				BitmapHashTable.addMultiBigBitmap(id_image, bmp);
        	}
        	img.setImageBitmap(bmp);
            result = true;
        } catch(Exception e) {
        	Log.v("tag", "Error: "+e.getMessage());
        }
        return result;
	}
	
	/**
	 * On a cache miss, decodes the thumb file with default options and caches the result under the
	 * image ID.
	 */
	public boolean putMultiImagePreviewIn(Context context, long id_image, ImageView img) {
		boolean result = false;
        try {
        	Bitmap bmp = BitmapHashTable.getMultiPreview(id_image);
        	if(bmp == null) {
	        	BitmapFactory.Options options = new BitmapFactory.Options();
	            options.inSampleSize = 4;
	            bmp = BitmapFactory.decodeFile(context.getFilesDir().getAbsolutePath()+"/thumb/"+multiImageName(id_image));
				BitmapHashTable.addMultiPreviewBitmap(id_image, bmp);
        	}
        	img.setImageBitmap(bmp);
            result = true;
        } catch(Exception e) {
        	Log.v("tag", "Error: "+e.getMessage());
        }
        return result;
	}
	  
	//se supone que es de interna a SD
	public void moveToSD(Context context) {
		// Only bare local names are moved, because remote paths have no file to copy. The img and
		// thumb copies are moved one after the other, each into a directory created first.
		if(isImageDownloaded()) {
			File src = new File(context.getFilesDir().getAbsolutePath()+"/img/"+image);
			File dst = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/yujuu/img/"+image);
			File path = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/yujuu/img/");
			path.mkdirs();
			transferFile(src, dst);
			new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/yujuu/thumb/").mkdirs();
			transferFile(new File(context.getFilesDir().getAbsolutePath()+"/thumb/"+image),
					new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/yujuu/thumb/"+image));
		}
	}
	//se supone que es de SD a interna
	public void moveToInternal(Context context) {
		// Mirror of moveToSD: copies img and thumb from external storage "/yujuu" into the
		// internal files directory, creating the folders first.
		if(isImageDownloaded()) {
			File dst = new File(context.getFilesDir().getAbsolutePath()+"/img/"+image);
			File src = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/yujuu/img/"+image);
			File path = new File(context.getFilesDir().getAbsolutePath()+"/img/");
			path.mkdirs();
			transferFile(src, dst);
			new File(context.getFilesDir().getAbsolutePath()+"/thumb/").mkdirs();
			transferFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/yujuu/thumb/"+image),
					new File(context.getFilesDir().getAbsolutePath()+"/thumb/"+image));
		}
	}
	
	/**
	 * Copies the whole source through file channels and deletes the source only after the copy and
	 * the input close both succeed. A failed copy leaves the source file in place.
	 */
	private void transferFile(File src, File dst) {
		FileChannel inChannel = null, outChannel = null;
		boolean transfered=false;
		try {
			inChannel = new FileInputStream(src).getChannel();
			outChannel = new FileOutputStream(dst).getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);
			transfered=true;
		} catch(Exception e){
			Log.v("tag", "Error: "+e.getMessage());
		} finally {
			if(inChannel != null)
				try {
					inChannel.close();
					if(transfered)
						src.delete();
				} catch(Exception e) {}
			if(outChannel != null)
				try {outChannel.close();} catch(Exception e) {}
		}
	}

	/**
	 * Two items are equal when their ids, cast to int, are equal; the other fields are ignored.
	 */
	@Override
	public boolean equals(Object o) {
		return (this.hashCode() == o.hashCode());
	}

	@Override
	public int hashCode() {
		// The id is cast to int, which matches the comparison equals uses.
		return (int) id;
	}
}
