/*
 * Supplies the three profile pages (avisos, favoritos and ajustes) and their tab titles to a
 * pager. The fragments are created once in the constructor, and getItem returns those same
 * instances by position.
 */
package com.renvivex.yujuu.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class PerfilPagerAdapter extends FragmentStatePagerAdapter {

    String[] titulos;
    Fragment[] fragments = new Fragment[3];

    public PerfilPagerAdapter(FragmentManager fm) {
        super(fm);

        fragments[0] = new PerfilAvisosFragment();
        fragments[1] = new PerfilFavoritosFragment();
        fragments[2] = new PerfilAjustesFragment();

        titulos = new String[]{"Avisos", "Favoritos", "Ajustes"};
    }

    @Override
    public Fragment getItem(int posicion) {
        return fragments[posicion];
    }

    @Override
    public int getCount() {
        // Fixed at 3, matching the lengths of fragments and titulos; positions 0 to 2 index both
        // arrays.
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titulos[position];
    }

}
