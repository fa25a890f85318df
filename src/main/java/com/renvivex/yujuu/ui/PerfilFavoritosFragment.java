/*
 * Lists the user's favourites, looking up each stored Favourite's Item and showing its image,
 * title and shortened text, or a message when there are none. Tapping a row opens ProductoActivity
 * for that item, stores a "regenerar" flag in the app preferences and calls limpiarBitmaps to
 * release every listed item.
 */
package com.renvivex.yujuu.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvivex.yujuu.ProductoActivity;
import com.renvivex.yujuu.R;
import com.renvivex.yujuu.datos.clases.Favourite;
import com.renvivex.yujuu.datos.clases.Item;

import java.util.ArrayList;

public class PerfilFavoritosFragment extends Fragment {

    LinearLayout layout_contenedor;
    SharedPreferences sp;

    /**
     * Holds only the items that got a row, so limpiarBitmaps releases exactly those; it is
     * replaced on each generarLista call.
     */
    ArrayList<Item> items;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_perfil_favoritos, container, false);

        layout_contenedor = (LinearLayout)rootView.findViewById(R.id.contenedor);
        sp = getActivity().getSharedPreferences("com.renvivex.yujuu", Context.MODE_PRIVATE);

        generarLista(inflater);

        return rootView;
    }

    public void generarLista(LayoutInflater inflater) {
        layout_contenedor.removeAllViews();

        items = new ArrayList<Item>();

        ArrayList<Favourite> favourites = Favourite.all();
        
        if (favourites.size() == 0) {
        	LinearLayout ln = (LinearLayout) inflater.inflate(R.layout.layout_lista_vacia, null);
        	((TextView)ln.findViewById(R.id.txtvMensajeListaVacia)).setText("Aún no tienes Favoritos.\nGuarda aquellos contenidos de la app sobre los que te interese estar informado.");
        	layout_contenedor.addView(ln);
        } else {
	        for (Favourite fav: favourites) {
	
	            // A favourite whose item cannot be found is skipped and gets no row.
	            final Item item = Item.find(fav.id_item);
	
	            if (item != null) {
	                items.add(item);
	
	                LinearLayout layout_elemento = (LinearLayout) inflater.inflate(R.layout.layout_perfil_favorito, null);
	
	                item.putImageIn(getActivity(), (ImageView) layout_elemento.findViewById(R.id.imagen));
	                ((TextView) layout_elemento.findViewById(R.id.nombre)).setText(item.title);
	                ((TextView) layout_elemento.findViewById(R.id.descripcion)).setText(item.text.length() > 25 ? item.text.subSequence(0, 23) + "..." : item.text);
	                
	                layout_contenedor.addView(layout_elemento);
	
	                layout_elemento.setOnClickListener(new View.OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                        Intent intent = new Intent(getActivity(), ProductoActivity.class);
	                        intent.putExtra("id_item", item.id);
	                        intent.putExtra("esFavoritos", true);
	
	                        startActivity(intent);
	
	                        // commit writes the flag synchronously before the bitmaps are
	                        // released.
	                        getActivity().getSharedPreferences("com.renvivex.yujuu", Context.MODE_PRIVATE).edit().putBoolean("regenerar", true).commit();
	
	                        // Bitmaps are released right after the next screen starts. The list
	                        // keeps its views until PerfilActivity builds it again on coming back.
	                        limpiarBitmaps();
	                    }
	                });
	            }
	        }
        }
    }

    /**
     * Releases every listed item, not only the one tapped, so the rows' images may not be usable
     * until the list is built again.
     */
    public void limpiarBitmaps() {
        for (Item item: items) {
            item.release();
        }
    }

}
