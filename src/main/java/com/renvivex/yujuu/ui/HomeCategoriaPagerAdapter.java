/*
 * Pager adapter that builds one HomeCategoriaFragment per Category in the list passed to setItems,
 * titling each page with the category's title.
 */
package com.renvivex.yujuu.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.renvivex.yujuu.datos.clases.Category;

import java.util.ArrayList;

public class HomeCategoriaPagerAdapter extends FragmentStatePagerAdapter{
    ArrayList<Category> categorias;
	public HomeCategoriaPagerAdapter(FragmentManager fm) {
		super(fm);
	}
    /**
     * categorias stays null until this is called, so getCount and getItem would throw before it.
     */
    public void setItems(ArrayList<Category> categorias){
        this.categorias = categorias;
    }
	@Override
	public Fragment getItem(int i) {
		return new HomeCategoriaFragment().withItem(categorias.get(i));
	}

	@Override
	public int getCount() {
		return categorias.size();
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		return categorias.get(position).title;
	}

    public Category itemAt(int position){
        return categorias.get(position);
    }
}
