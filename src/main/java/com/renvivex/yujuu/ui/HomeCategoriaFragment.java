package com.renvivex.yujuu.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvivex.yujuu.R;
import com.renvivex.yujuu.datos.clases.Category;

/**
 * One page of the categories' pager: shows the category's title.
 */
public class HomeCategoriaFragment extends Fragment {

	/**
	 * Returns this so the fragment can be made and set up in one expression.
	 */
	public HomeCategoriaFragment withItem(Category categoria) {
		// Kept in the arguments so a page the pager restores still has its title.
		Bundle args = new Bundle();
		args.putString("titulo", categoria.title);
		setArguments(args);
		return this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// getArguments is null unless withItem was called, so every page must be built through it.
		View v = inflater.inflate(R.layout.fragment_home_categoria, container, false);
		((TextView) v.findViewById(R.id.nombre)).setText(getArguments().getString("titulo"));
		return v;
	}
}
