/*
 * Caches bitmaps in two static id-keyed tables, each entry holding a preview and a big bitmap, and
 * adjusts memoryUse as bitmaps are stored and recycled. Callers mark ids in tabla as releasable.
 * checkMemory recycles every marked id once the total passes the threshold, while reading an id
 * unmarks it because it is in use again. tablaMulti bytes count toward the total, but its entries
 * are freed only by the releaseMulti methods or releaseAll. Releasing recycles and nulls the
 * bitmaps but never removes the entry, so later getters return null.
 */
package com.renvivex.yujuu.datos;

import android.graphics.Bitmap;
import android.util.Log;

import com.renvivex.yujuu.datos.clases.Item;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Static bitmap cache. Both tables are counted in memoryUse; tabla can be trimmed through
 * releasables.
 */
public class BitmapHashTable {

	private static Hashtable<Long, BitmapStruct> tabla = new Hashtable<Long, BitmapStruct>();
	private static Hashtable<Long, BitmapStruct> tablaMulti = new Hashtable<Long, BitmapStruct>();
	/**
	 * Running byte total of preview and big bitmaps held in both tables, compared in KB against the
	 * 25000 threshold.
	 */
	private static int memoryUse = 0;
	/**
	 * Ids that checkMemory may recycle, in insertion order. addReleasable keeps it free of
	 * duplicates.
	 */
	private static ArrayList<Long> releasables = new ArrayList<Long>();

	/**
	 * The old preview is recycled and subtracted before the new one is added. For example,
	 * replacing a 400 KB preview with a 300 KB one gives -400 then +300, so memoryUse reflects
	 * only live bitmaps. bmpPreview must be non-null, since getByteCount is called on it.
	 */
	public static void addPreviewBitmap(long id, Bitmap bmpPreview) {
		BitmapStruct struct = tabla.get(id);
        if(struct == null)
		    struct = new BitmapStruct(bmpPreview, null);
        else {
            struct.releasePreview();
            struct.bmpPreview = bmpPreview;
        }
		tabla.put(id, struct);
		memoryUse += bmpPreview.getByteCount();
		logMemoryUse();
	}

	public static void addBigBitmap(long id, Bitmap bmpBig) {
		BitmapStruct struct = tabla.get(id);
        if(struct == null)
            struct = new BitmapStruct(null, bmpBig);
        else {
            struct.releaseBig();
            struct.bmpBig = bmpBig;
        }
		tabla.put(id, struct);
		memoryUse += bmpBig.getByteCount();
		logMemoryUse();
	}

	public static Bitmap getPreview(long id) {
		BitmapStruct struct = tabla.get(id);
		// The (Long) cast selects remove(Object) rather than remove(int index). Unmarking means a
		// bitmap just read survives the next checkMemory until it is marked again.
		releasables.remove((Long)id);
		return struct == null ? null : struct.bmpPreview;
	}

	public static Bitmap getBig(long id) {
		BitmapStruct struct = tabla.get(id);
		releasables.remove((Long)id);
		return struct == null ? null : struct.bmpBig;
	}

	/**
	 * Recycles both bitmaps but leaves the entry in tabla, so the id can be refilled by the add
	 * methods.
	 */
	public static void release(long id) {
		BitmapStruct struct = tabla.get(id);
		if(struct != null) {
			struct.releasePreview();
			struct.releaseBig();
		}
		releasables.remove((Long)id);
	}

    public static void releasePreview(long id) {
        BitmapStruct struct = tabla.get(id);
        if(struct != null)
            struct.releasePreview();
        releasables.remove((Long)id);
    }

    public static void releaseBig(long id) {
        BitmapStruct struct = tabla.get(id);
        if(struct != null)
            struct.releaseBig();
        releasables.remove((Long)id);
    }

    public static void releasePreviewsIn(ArrayList<Item> items) {
        for(Item item : items) {
            releasePreview(item.id);
            releasables.remove((Long)item.id);
        }
    }

    public static void releaseBigsIn(ArrayList<Item> item) {

    }

	/**
	 * The check uses integer division. memoryUse must reach 25001 KB, that is 25,601,024 bytes,
	 * before any release happens. Only ids in releasables are freed, even when most of the bytes
	 * sit in tablaMulti.
	 */
	public synchronized static void checkMemory() {
		if(memoryUse/1024 > 25000) {
			Log.v("mem", "Memoria sobre 25000 kb, limpiando "+releasables.size()+" bitmaps...");
			releaseReleasables();
		}
	}

    public static boolean isOverflow() {
        return memoryUse/1024 > 25000;
    }

	/**
	 * contains is a linear scan of the list.
	 */
	public static void addReleasable(Long id) {
        if(!releasables.contains(id)) {
            Log.v("mem-re", id + " added to releasables");
            releasables.add(id);
        }
	}

	public static void addReleasables(ArrayList<Item> items) {
		for(Item item : items) {
			addReleasable(item.id);
		}
	}

	/**
	 * Its release methods subtract from the shared memoryUse only when the bitmap is non-null and
	 * not yet recycled, so releasing twice subtracts once.
	 */
	static class BitmapStruct {

		Bitmap bmpPreview, bmpBig;

		public BitmapStruct(Bitmap bmpPreview, Bitmap bmpBig) {
			this.bmpPreview = bmpPreview;
			this.bmpBig = bmpBig;
		}

		public void releasePreview() {
			if(bmpPreview != null && !bmpPreview.isRecycled()) {
				memoryUse -= bmpPreview.getByteCount();
				bmpPreview.recycle();
                bmpPreview = null;
				logMemoryUse();
			}
		}

		public void releaseBig() {
			if(bmpBig != null && !bmpBig.isRecycled()) {
				memoryUse -= bmpBig.getByteCount();
                bmpBig.recycle();
                bmpBig = null;
				logMemoryUse();
			}
		}
	}

	private static void logMemoryUse() {
		Log.v("mem", "Memoria usada en bitmaps: "+memoryUse/1024+" kb");
		Log.v("mem", "     Memoria disponible: "+getAvailableMemorySize()/1024+" kb");
		Log.v("mem", "     ");
	}

    private static long getUsedMemorySize() {
        long freeSize = 0L;
        long totalSize = 0L;
        long usedSize = -1L;
        try {
            Runtime info = Runtime.getRuntime();
            freeSize = info.freeMemory();
            totalSize = info.totalMemory();
            usedSize = totalSize - freeSize;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return usedSize;
    }

    /**
     * Reports free space in the heap currently allocated, not how far the heap could still grow.
     */
    private static long getAvailableMemorySize() {
        long freeSize = 0L;
        try {
            Runtime info = Runtime.getRuntime();
            freeSize = info.freeMemory();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return freeSize;
    }

	private static void releaseReleasables() {
        Log.v("mem", "     Limpiando " + releasables.size() + " bitmaps");
		// Iterates over a copy because release removes each id from releasables. Looping over the
		// list itself would throw ConcurrentModificationException.
		ArrayList<Long> copy = new ArrayList<Long>(releasables);
		for(Long key : copy) {
			release(key);
		}
	}

	/**
	 * Unlike addPreviewBitmap, this does not log, and the getMulti methods leave releasables
	 * untouched.
	 */
	public static void addMultiPreviewBitmap(long id, Bitmap bmpPreview) {
		BitmapStruct struct = tablaMulti.get(id);
        if(struct == null)
            struct = new BitmapStruct(bmpPreview, null);
        else {
            struct.releasePreview();
            struct.bmpPreview = bmpPreview;
        }
		tablaMulti.put(id, struct);
		memoryUse += bmpPreview.getByteCount();
	}

	public static void addMultiBigBitmap(long id, Bitmap bmpBig) {
		BitmapStruct struct = tablaMulti.get(id);
        if(struct == null)
            struct = new BitmapStruct(null, bmpBig);
        else {
            struct.releaseBig();
            struct.bmpBig = bmpBig;
        }
		tablaMulti.put(id, struct);
		memoryUse += bmpBig.getByteCount();
	}

	public static Bitmap getMultiPreview(long id) {
		BitmapStruct struct = tablaMulti.get(id);
		return struct == null ? null : struct.bmpPreview;
	}

	public static Bitmap getMultiBig(long id) {
		BitmapStruct struct = tablaMulti.get(id);
		return struct == null ? null : struct.bmpBig;
	}

	public static void releaseMulti(long id) {
		BitmapStruct struct = tablaMulti.get(id);
		if(struct != null) {
			struct.releasePreview();
			struct.releaseBig();
		}
	}

    public static void releaseMultiPreview(long id) {
        BitmapStruct struct = tablaMulti.get(id);
        if(struct != null)
            struct.releasePreview();
    }

    public static void releaseMultiBig(long id) {
        BitmapStruct struct = tablaMulti.get(id);
        if(struct != null)
            struct.releaseBig();
    }
	
	/**
	 * Recycles every bitmap in both tables. Entries and the releasables list are kept, so the ids
	 * stay in place with null bitmaps.
	 */
	public static void releaseAll() {
		Enumeration<BitmapStruct> e = tabla.elements();
	    while(e.hasMoreElements()) {
			BitmapStruct str = e.nextElement();
			if(str != null) {
				str.releasePreview();
				str.releaseBig();
			}
	    }
	    e = tablaMulti.elements();
	    while(e.hasMoreElements()) {
			BitmapStruct str = e.nextElement();
			if(str != null) {
				str.releasePreview();
				str.releaseBig();
			}
	    }
	}
}
