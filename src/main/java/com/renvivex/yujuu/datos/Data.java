package com.renvivex.yujuu.datos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Static entry point for the database; init must run before startRead or startWrite, which
 * dereference _db.
 */
public class Data {
	//clase para iniciar el objeto db que manejara el acceso a los datos
	static SQLiteDatabase	db;
	static BD _db = null;
	/**
	 * Passed to BD; raising it makes onUpgrade drop and recreate every table.
	 */
	static int version = 24;
	//configura los datos de acceso
	public static void init(Context context)
	{
		if( _db == null )//si no esta creado lo crea
		_db = new BD(context, "com.renvivex.yujuu.db", null, version);
	}

	public static boolean startRead() 
	{
		// Reads share the single writable handle; there is no separate read-only connection.
		return startWrite();
	}
	
	public static boolean startWrite()//abre la base de datos si no existe o no esta abierta
	{
		if(db == null || !db.isOpen())
			db = _db.getWritableDatabase();     
		return db != null;
	}

	public static boolean close()
	{   	
		// Does not close db; the handle stays open for later calls.
		return true;
	}

	public synchronized static Cursor query(String sql, String... args)//ejecuta la query en la base de datos
	{
	Cursor dev = null;
	// Returns null when startRead or startWrite has not opened db, so callers must check for null.
	if( db != null )
		dev = db.rawQuery(sql, args);
	return dev;
	}

	public synchronized static boolean update(String sql)//hace la funcion de actualizar insert y delete en la base de datos
	{
	boolean dev = false;
		if( db != null )
		{
			db.execSQL(sql);
			dev = true;
		}
	return dev;
	}
		
}
