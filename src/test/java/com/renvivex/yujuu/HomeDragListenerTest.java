/*
 * Checks that HomeDragListener, set on a view of fixed width 200 inside a FrameLayout, drops the
 * view's layout width to 0 when a drag starts and restores the earlier 200 when the drag ends.
 * Each event is followed by a half-second wait so any animation has finished before the width is
 * read.
 */
package com.renvivex.yujuu;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.DragEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.renvivex.yujuu.animation.HomeDragListener;

import org.junit.Test;
import org.robolectric.shadows.DragEventBuilder;

/** A dragged view shrinks to width 0 and grows back when the drag ends. */
public class HomeDragListenerTest extends Prueba {

	@Test
	public void encogeAlEmpezarElArrastreYRecuperaSuAnchoAlAcabar() {
		Activity a = abrir(Activity.class);
		FrameLayout raiz = new FrameLayout(a);
		View v = new View(a);
		raiz.addView(v, new FrameLayout.LayoutParams(200, 50));
		a.setContentView(raiz);
		v.setOnDragListener(new HomeDragListener());

		v.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).build());
		// Half a second is allowed for the shrink to settle before the width is read.
		esperar(500);
		assertEquals(0, v.getLayoutParams().width);
		v.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED).build());
		esperar(500);
		assertEquals(200, v.getLayoutParams().width);
	}
}
