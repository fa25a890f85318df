/*
 * Maps rows of the BRANDS table to Brand objects and back, building each object from a cursor row,
 * a JSON object or plain values. Each static query and each instance write opens the shared Data
 * store for reading or writing, runs one SQL statement and closes the store again. When the store
 * cannot be opened, reads return an empty list, zero or null, and writes return false. Text values
 * are placed into SQL literals through esc.
 */
package com.renvivex.yujuu.datos.clases;

import android.database.Cursor;

import com.renvivex.yujuu.datos.Data;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Brand {
	public long id;
	public String title;
	public String image;
	public String web;
	
	public Brand(long id, String title, String image, String web) {
		this.id = id;
		this.title = title;
		this.image = image;
		this.web = web.replace("http://", "").replace("http//", "");
	}
	
	public Brand(Cursor c) {
		// Column indices assume the order ID, TITLE, IMAGE, WEB, which matches the insert
		// statement, since the queries use select *.
		this(c.getLong(0), c.getString(1), c.getString(2), c.getString(3));
	}
	
	public Brand(JSONObject json) throws JSONException {
		this(json.getLong("id"), json.getString("title"), json.getString("image"), json.getString("web"));
	}

	// escapes single quotes for use inside an SQL string literal
	private static String esc(String value) {
		// String.valueOf turns a null into the text "null", so a null field is stored as that word
		// and not as SQL NULL.
		return String.valueOf(value).replace("'", "''");
	}
	
    // all
	public static ArrayList<Brand> all() {
		ArrayList<Brand> cas = new ArrayList<Brand>();
		
		if (Data.startRead()) {
			Cursor c = Data.query("select * from BRANDS");
		    if (c.moveToFirst()) {
		        do {
		        	cas.add(new Brand(c));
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
			Cursor c = Data.query("select count(*) from BRANDS");
		    if (c.moveToFirst()) {
		    	count = c.getInt(0);
		    }

		    c.close();
		    
		    Data.close();
		}
		
		return count;
	}
	
    // find
	public static Brand find(long id) {
		Brand ca = null;
		
		if (Data.startRead()) {
			Cursor c = Data.query("select * from BRANDS where ID = " + id);
		    if (c.moveToFirst()) {
		    	ca = new Brand(c);
		    }

		    c.close();
		    
		    Data.close();
		}
		
		return ca;
	}
	
	// insert
	public boolean insert() {
		boolean st = false;
		
		if (Data.startWrite()) {
			st = Data.update("insert into BRANDS (ID, TITLE, IMAGE, WEB) values(" + this.id + ", '" + esc(this.title) + "', '" + esc(this.image) + "', '" + esc(this.web) + "')");
			
			Data.close();
		}
		
		return st;
	}
	
	// update
	public boolean update() {
		boolean st = false;
		
		if (Data.startWrite()) {
			st = Data.update("update BRANDS set TITLE = '" + esc(this.title) + "', IMAGE = '" + esc(this.image) + "', WEB = '" + esc(this.web) + "' where ID = " + this.id);
			
			Data.close();
		}
		
		return st;
	}

	// delete
	public boolean delete() {
		boolean st = false;
		
		if (Data.startWrite()) {
			st = Data.update("delete from BRANDS where ID = " + this.id);
			
			Data.close();
		}
		
		return st;
	}

	// delete all
	public static boolean deleteAll() {
		boolean st = false;
		
		if (Data.startWrite()) {
			st = Data.update("delete from BRANDS");
			Data.close();
		}
		
		return st;
	}
	
	
}
