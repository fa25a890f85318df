package com.renvivex.yujuu.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.renvivex.yujuu.datos.clases.Item;

import java.util.ArrayList;

/**
 * Keeps items and fragments as parallel lists with the same indices and order.
 */
public class ProductoPagerAdapter extends FragmentStatePagerAdapter {
	ArrayList<ProductoFragment> fragments;
	ArrayList<Item> items;
	// An item put first moves every page one on, until the pager has taken the change in.
	boolean desplazados = false;
	
	public ProductoPagerAdapter(FragmentManager fm) {
		super(fm);
	}
	
	/**
	 * Makes one fragment for each item up front, and replaces any fragments made before.
	 */
	public void setItems(ArrayList<Item> misitems) {
		items = misitems;
		
		fragments = new ArrayList<>();
		for(Item item : items)
			fragments.add(new ProductoFragment().withItem(item));
	}
	
	/**
	 * A true value for alPrincipio puts the item first and a false value puts it last, in both lists.
	 */
	public void addItem(Item i, boolean alPrincipio) {
		if(alPrincipio) {
			desplazados = true;
			items.add(0, i);
			fragments.add(0, new ProductoFragment().withItem(i));
		}
		else {
			items.add(i);
			fragments.add(new ProductoFragment().withItem(i));
		}
	}
	
	@Override
	public Fragment getItem(int i) {
		return fragments.get(i);
	}

	/**
	 * Pages are made again after an item is put first, so each one shows the item now at its
	 * position; items added last leave the pages in place.
	 */
	@Override
	public int getItemPosition(Object object) {
		return desplazados ? POSITION_NONE : POSITION_UNCHANGED;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		desplazados = false;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public CharSequence getPageTitle(int i) {
		return items.get(i).title;
	}
	
	public Item itemAt(int i) {
		return items.get(i);
	}
}
