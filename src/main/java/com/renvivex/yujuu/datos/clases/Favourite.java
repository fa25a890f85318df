/*
 * Maps rows of the FAVOURITES table to Favourite objects, read from cursor rows or JSON; each row
 * links a user to an item and records when it was added. Listings go through favourites newest
 * first, in pages of 15. The no-argument all returns the first page, and passing the DATE_ADD of
 * the last shown entry returns the next page. Each method opens the shared Data store, runs one
 * statement and closes it, returning an empty list, zero, null or false when the store cannot be
 * opened.
 */
package com.renvivex.yujuu.datos.clases;

import android.database.Cursor;

import com.renvivex.yujuu.datos.Data;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Favourite {
	public long id;
	public long id_user;
	public long id_item;
	public String date_add;
	
	/**
	 * Leaves id_user at 0 and date_add null, so insert would store the text "null" as DATE_ADD
	 * through esc.
	 */
	public Favourite(long id, long id_item) {
		this.id = id;
		this.id_item = id_item;
	}
	
	public Favourite(long id, long id_user, long id_item, String date_add) {
		this.id = id;
		this.id_user = id_user;
		this.id_item = id_item;
		this.date_add = date_add;
	}
	
	public Favourite(long id, String id_user, String id_item, String date_add) {
		this.id = id;
		// Keeps the number after the last "/" of the user reference, so "u/42" gives 42. Unlike
		// the item, this value must be present and numeric, or parsing throws.
		this.id_user = Long.parseLong(id_user.split("/")[id_user.split("/").length - 1]);
		// A null item or the text "null" becomes -1.
		this.id_item = (id_item != null && id_item.compareTo("null") != 0) ? 
				Long.parseLong(id_item.split("/")[id_item.split("/").length - 1]) : 
					-1;
		this.date_add = date_add;
	}
	
	public Favourite(Cursor c) {
		this(c.getLong(0), c.getLong(1), c.getLong(2), c.getString(3));
	}
	
	public Favourite(JSONObject json) throws JSONException {
		// DATE_ADD is filled from the JSON "date_time_update" field.
		this(json.getLong("id"), json.getString("user"), json.getString("item"), json.getString("date_time_update"));
	}

	// escapes single quotes for use inside an SQL string literal
	private static String esc(String value) {
		return String.valueOf(value).replace("'", "''");
	}
	
    // all
	public static ArrayList<Favourite> all() {
		ArrayList<Favourite> cas = new ArrayList<Favourite>();
		
		if (Data.startRead()) {
			Cursor c = Data.query("select * from FAVOURITES order by DATE_ADD desc limit 15");
		    if (c.moveToFirst()) {
		        do {
		        	cas.add(new Favourite(c));
		        } while(c.moveToNext());
		    }
		    
		    c.close();
		    
		    Data.close();
		}
		
		return cas;
	}

	
    // all date_add last
	public static ArrayList<Favourite> all(String date_add_last) {
		ArrayList<Favourite> cas = new ArrayList<Favourite>();
		
		if (Data.startRead()) {
			// Selects rows whose DATE_ADD is strictly below date_add_last, compared as stored
			// text. An entry sharing that exact value with the last shown one is therefore left
			// out of the next page.
			Cursor c = Data.query("select * from FAVOURITES where DATE_ADD < '"+ esc(date_add_last) +"' order by DATE_ADD desc limit 15");
		    if (c.moveToFirst()) {
		        do {
		        	cas.add(new Favourite(c));
		        } while(c.moveToNext());
		    }
		    
		    c.close();
		    
		    Data.close();
		}
		
		return cas;
	}

	// count
	public static int count() {
		int count = 0;
		
		if (Data.startRead()) {
			Cursor c = Data.query("select count(*) from FAVOURITES");
		    if (c.moveToFirst()) {
		    	count = c.getInt(0);
		    }

		    c.close();
		    
		    Data.close();
		}
		
		return count;
	}
	
    // find
	public static Favourite find(long id) {
		Favourite ca = null;
		
		if (Data.startRead()) {
			Cursor c = Data.query("select * from FAVOURITES where ID = " + id);
		    if (c.moveToFirst()) {
		    	ca = new Favourite(c);
		    }

		    c.close();

		    Data.close();
		}
		
		return ca;
	}

    // find by item
	public static Favourite findByItem(long id_item) {
		Favourite ca = null;
		
		if (Data.startRead()) {
			// Only the first matching row becomes an object, so when several rows share an item,
			// one of them is returned.
			Cursor c = Data.query("select * from FAVOURITES where ID_ITEM = " + id_item);
		    if (c.moveToFirst()) {
		    	ca = new Favourite(c);
		    }

		    c.close();

		    Data.close();
		}
		
		return ca;
	}
	
	// delete all
	public static boolean deleteAll() {
		boolean st = false;
		
		if (Data.startWrite()) {
			// "where 1" is true for every row, so the whole table is emptied.
			st = Data.update("delete from FAVOURITES where 1");
			Data.close();
		}
		
		return st;
	}
	
	// insert
	public boolean insert() {
		boolean st = false;
		
		if (Data.startWrite()) {
			st = Data.update("insert into FAVOURITES (ID, ID_USER, ID_ITEM, DATE_ADD) values(" + 
					this.id + ", " + this.id_user + ", " + this.id_item + 
					", '" + esc(this.date_add) + "'" +
					")");
			
			Data.close();
		}
		
		return st;
	}
	
	// delete
	public boolean delete() {
		boolean st = false;
		
		if (Data.startWrite()) {
			st = Data.update("delete from FAVOURITES where ID = " + this.id);

			Data.close();
		}
		
		return st;
	}

	
	
}
