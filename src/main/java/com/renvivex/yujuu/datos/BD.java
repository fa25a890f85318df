/*
 * Builds the app's six-table SQLite schema through SQLiteOpenHelper. onCreate runs every statement
 * in sqlCreacion and then sqlInsercion. onUpgrade drops each table through sqlBorrado and rebuilds
 * from the same two arrays, so a version change discards all stored rows instead of migrating
 * them. Because both paths share the arrays, any schema edit must keep sqlCreacion and sqlBorrado
 * in step.
 */
package com.renvivex.yujuu.datos;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class BD extends SQLiteOpenHelper {
	
     /**
      * The tables declare no primary keys or constraints, so duplicate IDs are accepted. Any table
      * added here also needs a DROP in sqlBorrado, or onUpgrade's CREATE fails because the table
      * still exists.
      */
     String[] sqlCreacion = {   
                        	 "CREATE TABLE CATEGORIES\t\t"+
                        	 "(\tID INTEGER,"+	
                        	 "\tTITLE TEXT,"+
                        	 "\tID_PARENT INTEGER, "+
                        	 "\tC_ORDER INTEGER, "+
                        	 "\tACTIVE INTEGER)",
                        	 
                        	 "CREATE TABLE ITEMS\t\t\t\t"+
                        	 "(\tID INTEGER,"+	
                        	 "\tTITLE TEXT,"+
                        	 "\tTEXT TEXT, "+
                        	 "\tDATE_ADD TEXT, "+
                        	 "\tDATE_UPDATE TEXT, "+
                        	 "\tID_CATEGORY INTEGER,"+
                        	 "\tID_BRAND INTEGER,"+
                        	 "\tIMAGE TEXT, "+
                        	 "\tIMAGE_URL TEXT, "+
                        	 "\tPRICE TEXT, "+
                        	 "\tACTIVE INTEGER)",
                        	 
                        	 "CREATE TABLE ITEM_IMAGES\t\t"+
                        	 "(\tID INTEGER, "+
                        	 "\tID_ITEM INTEGER, "+
                        	 "\tIMAGE TEXT)",
                        	 
                        	 "CREATE TABLE NOTIFICATIONS\t\t"+	
                        	 "(\tID INTEGER,"+	
                        	 "\tURL TEXT,"+
                        	 "\tTITLE TEXT, "+
                        	 "\tTEXT TEXT, "+
                        	 "\tDATE_UPDATE TEXT,"+
                        	 "\tID_USER INTEGER,"+
                        	 "\tIS_READ BOOLEAN, "+
                        	 "\tIS_FAVOURITE BOOLEAN, "+
                        	 "\tDELETED BOOLEAN, "+
                        	 "\tID_ITEM INTEGER)",
                        	 
                        	 "CREATE TABLE FAVOURITES\t\t"+
                        	 "(\tID INTEGER, "+
                        	 "\tID_USER INTEGER, "+
                        	 "\tID_ITEM INTEGER, "+
                        	 "\tDATE_ADD TEXT)",
                        	 
                        	 "CREATE TABLE BRANDS\t\t\t"+
                        	 "(\tID INTEGER, "+
                        	 "\tTITLE TEXT, "+
                        	 "\tIMAGE TEXT, "+
                        	 "\tWEB TEXT)"
                         };
     
     /**
      * Empty, so both insertion loops run no statements. Each entry must be a single statement,
      * since execSQL runs one at a time.
      */
     String[] sqlInsercion = {  
                        	 
                                    };
     
     /**
      * Names the same six tables as sqlCreacion. IF EXISTS lets the drop pass succeed even when a
      * table was never created.
      */
     String[] sqlBorrado = {   
                        	"DROP TABLE IF EXISTS CATEGORIES",
                        	"DROP TABLE IF EXISTS ITEMS",
                        	"DROP TABLE IF EXISTS ITEM_IMAGES",
                        	"DROP TABLE IF EXISTS NOTIFICATIONS",
                        	"DROP TABLE IF EXISTS FAVOURITES",
                        	"DROP TABLE IF EXISTS BRANDS"
                          };

     /**
      * SQLiteOpenHelper compares version with the number stored in the database file named nombre.
      * It calls onCreate when the file has no schema yet and onUpgrade when the stored number is
      * lower.
      */
     public BD(Context context, String nombre, SQLiteDatabase.CursorFactory factory, int version) {
	   super(context, nombre, factory, version);
     }

     /**
      * SQLiteOpenHelper runs this inside a transaction on first open, so if any statement throws,
      * the whole creation is rolled back.
      */
     @Override
     public void onCreate(SQLiteDatabase db) {
        Log.v("TAG", "Creando");
        for(String s : sqlCreacion) db.execSQL(s);
        Log.v("TAG", "Insertando");
        for(String s : sqlInsercion) db.execSQL(s); 
     }

     /**
      * Both version numbers are ignored. The drops must come before the creates, or CREATE TABLE
      * would fail on tables that already exist.
      */
     @Override
     public void onUpgrade(SQLiteDatabase db, int versionAnterior, int versionNueva) {
    	 Log.v("TAG", "Borrando");
    	 for(String s : sqlBorrado) db.execSQL(s); 
    	 Log.v("TAG", "Creando");
    	 for(String s : sqlCreacion) db.execSQL(s); 
    	 Log.v("TAG", "Insertando");    	          
    	 for(String s : sqlInsercion) db.execSQL(s); 
     }
    }
