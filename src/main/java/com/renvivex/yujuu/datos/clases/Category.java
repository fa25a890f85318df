/*
 * Maps rows of the CATEGORIES table to Category objects, read from cursor rows or from JSON, where
 * the parent arrives as a path-like string. Categories form a tree through id_parent, with -1
 * meaning no parent. They are hidden by setting ACTIVE to 0 instead of being removed, and listing
 * and counting see only active rows, sorted by C_ORDER. Each method opens the shared Data store,
 * runs one statement and closes it, returning an empty list, zero, null or false when the store
 * cannot be opened.
 */
package com.renvivex.yujuu.datos.clases;

import android.database.Cursor;

import com.renvivex.yujuu.datos.Data;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Category {
	public long id;
	public String title;
	public long id_parent;
	public int order;
	public int active;
	
	public Category (long id, String title, long id_parent, int order, int active) {
		this.id = id;
		this.title = title;
		this.id_parent = id_parent;
		this.order = order;
		this.active = active;
	}
	
	public Category(long id, String title, String id_parent, int order, int active) {
		this.id = id;
		this.title = title;
		// The text "null" maps to -1; otherwise the number after the last "/" is parsed. For
		// example, "a/b/7" splits into [a, b, 7] and gives 7, and a trailing slash still gives 7
		// because split drops trailing empty parts. A null string throws here.
		this.id_parent = id_parent.compareTo("null") == 0 ? -1 :
						 Long.parseLong(id_parent.split("/")[id_parent.split("/").length - 1]);
		this.order = order;
		this.active = active;
	}
	
	
	public Category(Cursor c) {
		// Reads columns in the order ID, TITLE, ID_PARENT, C_ORDER, ACTIVE, which matches the
		// insert statement.
		this(c.getLong(0), c.getString(1), c.getLong(2), c.getInt(3), c.getInt(4));
	}
	
	public Category(JSONObject json) throws JSONException {
		// A missing "order" key gives 0, and every category built from JSON starts active.
		this(json.getLong("id"), json.getString("title"), json.getString("parent"), json.has("order") ? json.getInt("order") : 0, 1);
	}
	
	// escapes single quotes for use inside an SQL string literal
	private static String esc(String value) {
		return String.valueOf(value).replace("'", "''");
	}
	
    // all
	public static ArrayList<Category> all() {
		ArrayList<Category> cas = new ArrayList<Category>();
		
		if (Data.startRead()) {
			Cursor c = Data.query("select * from CATEGORIES where ACTIVE = 1 order by C_ORDER asc");
		    if (c.moveToFirst()) {
		        do {
		        	cas.add(new Category(c));
		        } while(c.moveToNext());
		    }
		    
		    c.close();
		    
		    Data.close();
		}
		
		return cas;
	}

    // all in
	public static ArrayList<Category> allIn(long id_category) {
		ArrayList<Category> cas = new ArrayList<Category>();
		
		if (Data.startRead()) {
			// Returns only direct children of id_category; passing -1 lists the top-level
			// categories whose parent arrived as "null".
			Cursor c = Data.query("select * from CATEGORIES where ID_PARENT = " + id_category + " and ACTIVE = 1 order by C_ORDER asc");
		    if (c.moveToFirst()) {
		        do {
		        	cas.add(new Category(c));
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
			Cursor c = Data.query("select count(*) from CATEGORIES where ACTIVE = 1");
		    if (c.moveToFirst()) {
		    	count = c.getInt(0);
		    }
		    
		    c.close();
		    
		    Data.close();
		}
		
		return count;
	}
	
    // find
	public static Category find(long id) {
		Category ca = null;
		
		if (Data.startRead()) {
			Cursor c = Data.query("select * from CATEGORIES where ID = " + id);
		    if (c.moveToFirst()) {
		    	ca = new Category(c);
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
			st = Data.update("insert into CATEGORIES (ID, TITLE, ID_PARENT, C_ORDER, ACTIVE) values(" + 
					this.id + ", '" + esc(this.title) + "', " + this.id_parent + ", " + this.order + ", " + this.active + 
					")");
			
			Data.close();
		}
		
		return st;
	}
	
	// update
	public boolean update() {
		boolean st = false;
		
		if (Data.startWrite()) {
			st = Data.update("update CATEGORIES set TITLE = '" + esc(this.title) + "', ID_PARENT = " + this.id_parent + ", C_ORDER = " + this.order + 
					", ACTIVE = " + this.active + 
					" where ID = " + this.id);
			
			Data.close();
		}
		
		return st;
	}

	// delete
	public boolean delete() {
		boolean st = false;
		
		if (Data.startWrite()) {
			st = Data.update("delete from CATEGORIES where ID = " + this.id);
			
			Data.close();
		}
		
		return st;
	}

	// hide all
	public static boolean hideAll() {
		boolean st = false;
		
		if (Data.startWrite()) {
			// Marks every row inactive without deleting it. The rows stay in the table and show up
			// in listings again once they are saved with active set to 1.
			st = Data.update("update CATEGORIES set ACTIVE = 0");
			
			Data.close();
		}
		
		return st;
	}

	// hide
	public void hide() {
		// The change reaches the table only through update. Its result is discarded, so a failed
		// write leaves this object hidden while the row stays unchanged.
		this.active = 0;
		this.update();
    }

}
