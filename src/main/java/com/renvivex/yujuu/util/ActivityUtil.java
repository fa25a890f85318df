/*
 * Adds the registration reminder to an activity's screen and wires its two buttons. "Más tarde"
 * only dismisses it. "Registrarme ahora" dismisses it and then opens RegistroActivity.
 */
package com.renvivex.yujuu.util;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.renvivex.yujuu.R;
import com.renvivex.yujuu.RegistroActivity;

public class ActivityUtil {
	public static Activity actual;

	/**
	 * Shows the registration reminder over the activity's mainLayout, for HomeActivity and
	 * ProductoActivity.
	 */
	public static void mostrarRegistro(final Activity activity) {
		// The two-argument inflate with a non-null root attaches the reminder to mainLayout. That
		// is why it can then be found by its id on the activity.
		activity.getLayoutInflater().inflate(R.layout.layout_recordar_registro, (ViewGroup) activity.findViewById(R.id.mainLayout));
		final RelativeLayout layout_recordar_registro = (RelativeLayout) activity.findViewById(R.id.layout_recordar_registro);
		layout_recordar_registro.findViewById(R.id.btnMasTarde).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Both buttons hide the reminder and remove it from mainLayout, which must be a
				// RelativeLayout for the cast. A later call can then add it again.
				layout_recordar_registro.setVisibility(View.GONE);
				((RelativeLayout) activity.findViewById(R.id.mainLayout)).removeView(layout_recordar_registro);
			}
		});
		layout_recordar_registro.findViewById(R.id.btnRegistrarmeAhora).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				layout_recordar_registro.setVisibility(View.GONE);
				((RelativeLayout) activity.findViewById(R.id.mainLayout)).removeView(layout_recordar_registro);
				activity.startActivity(new Intent(activity, RegistroActivity.class));
			}
		});
	}
}
