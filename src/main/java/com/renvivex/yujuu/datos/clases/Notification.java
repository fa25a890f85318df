/*
 * Maps rows of the NOTIFICATIONS table to Notification objects, built from cursor rows or from
 * JSON, where the user arrives as a path-like reference. The read, favourite and deleted flags are
 * stored in the table as the text true or false and parsed back when read. Listing returns the 15
 * highest ids, while find, insert, update and delete each act on one id. Each method opens the
 * shared Data store, runs one statement and closes it, returning an empty list, null or false when
 * the store cannot be opened.
 */
package com.renvivex.yujuu.datos.clases;

import android.database.Cursor;

import com.renvivex.yujuu.datos.Data;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Notification {
	public long id;
	public String url;
	public String title;
	public String text;
	public String date_update;
	public long id_user;
	public boolean is_read, is_favourite, deleted;
	public long id_item;
	
	public Notification(long id, String url, String title, String text, String date_update, long id_user, boolean is_read, boolean is_favourite, boolean deleted, long id_item) {
		this.id = id;
		this.url = url;
		this.title = title;
		this.text = text;
		this.date_update = date_update;
		this.id_user = id_user;
		this.is_read = is_read;
		this.is_favourite = is_favourite;
		this.deleted = deleted;
		this.id_item = id_item;
	}
	
	public Notification(long id, String url, String title, String text, String date_update, String id_user, boolean is_read, boolean is_favourite, boolean deleted, String id_item) {
		this.id = id;
		this.url = url;
		this.title = title;
		this.text = text;
		this.date_update = date_update;
		// Parses the number after the last "/" of the user reference; a null reference or a
		// non-numeric last segment throws.
		this.id_user = Long.parseLong(id_user.split("/")[id_user.split("/").length - 1]);
		this.is_read = is_read;
		this.is_favourite = is_favourite;
		this.deleted = deleted;
		this.id_item = -1;
	}
	
	public Notification(Cursor c) {
		// Columns are read in the insert's order. The three flags come back as text, and
		// Boolean.parseBoolean gives true only for "true" in any letter case, so any other stored
		// text reads as false.
		this(
				c.getLong(0), 
				c.getString(1), 
				c.getString(2), 
				c.getString(3), 
				c.getString(4), 
				c.getLong(5), 
				Boolean.parseBoolean(c.getString(6)), 
				Boolean.parseBoolean(c.getString(7)), 
				Boolean.parseBoolean(c.getString(8)), 
				c.getLong(9) 
		);
	}
	
	public Notification(JSONObject json) throws JSONException {
		// DATE_UPDATE is filled from the JSON "date_time_update" value.
		this(
				json.getLong("id"), 
				json.getString("url"), 
				json.getString("title"), 
				json.getString("text"), 
				json.getString("date_time_update"), 
				json.getString("user"), 
				json.getBoolean("is_read"), 
				json.getBoolean("is_favourite"), 
				json.getBoolean("deleted"), 
				json.getString("item") 
		);
	}
	
	// escapes single quotes for use inside an SQL string literal
	private static String esc(String value) {
		return String.valueOf(value).replace("'", "''");
	}
	
	// all
	public static ArrayList<Notification> all() {
		ArrayList<Notification> its = new ArrayList<Notification>();
		
		if (Data.startRead()) {
			// Sorts by id, not by DATE_UPDATE, so this returns the 15 notifications with the
			// largest ids.
			Cursor c = Data.query("select * from NOTIFICATIONS order by ID desc limit 15");
		    if (c.moveToFirst()) {
		        do {
		        	its.add(new Notification(c));
		        } while(c.moveToNext());
		    }
		    
		    c.close();
		    
		    Data.close();
		}
		
		return its;
	}
	
	// find
	public static Notification find(long id) {
		Notification not = null;
		
		if (Data.startRead()) {
			Cursor c = Data.query("select * from NOTIFICATIONS where ID = " + id);
		    if (c.moveToFirst()) {
		    	not = new Notification(c);
		    }
		    
		    c.close();
		    
		    Data.close();
		}
		
		return not;
	}
	
	// insert
	public boolean insert() {
		boolean st = false;
		
		if (Data.startWrite()) {
			// The booleans are concatenated as true or false inside quotes, which is the form the
			// cursor constructor parses back.
			st = Data.update("insert into NOTIFICATIONS (ID, URL, TITLE, TEXT, DATE_UPDATE, ID_USER, IS_READ, IS_FAVOURITE, DELETED, ID_ITEM) values(" + 
					this.id + ", '" + esc(this.url) + "', '" + esc(this.title) + "', '" + esc(this.text) + "', '" + esc(this.date_update) + "', " + this.id_user + 
					", '" + this.is_read + "', '" + this.is_favourite + "', '" + this.deleted + "', " + this.id_item + 
					")");
			
			Data.close();
		}
		
		return st;
	}
	
	// update
	public boolean update() {
		boolean st = false;
		
		if (Data.startWrite()) {
			// Overwrites every column except ID from the fields, so the object must hold the full
			// row before this is called.
			st = Data.update("update NOTIFICATIONS set URL = '" + esc(this.url) + "', TITLE = '" + esc(this.title) + "', TEXT = '" + esc(this.text) + "', DATE_UPDATE = '" + esc(this.date_update) + 
					"', ID_USER = " + this.id_user + ", IS_READ = '" + this.is_read + "', IS_FAVOURITE = '" + this.is_favourite + "', DELETED = '" + this.deleted + 
					"', ID_ITEM = " + this.id_item + 
					" where ID = " + this.id);
			
			Data.close();
		}
		
		return st;
	}

	// delete
	public boolean delete() {
		boolean st = false;
		
		if (Data.startWrite()) {
			st = Data.update("delete from NOTIFICATIONS where ID = " + this.id);
			
			Data.close();
		}
		
		return st;
	}

	// delete all
	public static boolean deleteAll() {
		boolean st = false;
		
		if (Data.startWrite()) {
			st = Data.update("delete from NOTIFICATIONS");
			
			Data.close();
		}
		
		return st;
	}

	// Notifications are the same when their ids are, as with Item.
	@Override
	public boolean equals(Object o) {
		// o must not be null, since its hashCode is called directly.
		return (this.hashCode() == o.hashCode());
	}

	@Override
	public int hashCode() {
		// The cast keeps only the low 32 bits of id, and equals compares these values.
		return (int) id;
	}
}
