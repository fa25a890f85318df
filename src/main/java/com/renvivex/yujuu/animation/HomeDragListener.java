/*
 * Runs a 250 ms HomeAnimation on the listening view when a drag starts, and another when the drag
 * ends using the layout width saved at start, then detaches itself from the view.
 */
package com.renvivex.yujuu.animation;

import android.util.Log;
import android.view.DragEvent;
import android.view.View;

public class HomeDragListener implements View.OnDragListener {

	/**
	 * Layout width captured on ACTION_DRAG_STARTED so ACTION_DRAG_ENDED can pass it to the second
	 * HomeAnimation.
	 */
	int width;
	HomeAnimation anim;
	
	public HomeDragListener()
	{}
	
	@Override
	public boolean onDrag(View v, DragEvent event) {
		final int action = event.getAction();
        switch(action) {
            case DragEvent.ACTION_DRAG_STARTED:
            	// Read before the first animation starts, so the saved value is the width the view
            	// had when the drag began.
            	width = v.getLayoutParams().width;
            	anim = new HomeAnimation(v, 0);
                anim.setDuration(250);
                v.startAnimation(anim);
            break;
            case DragEvent.ACTION_DRAG_ENTERED:
            break;
            case DragEvent.ACTION_DRAG_EXITED:
            break;       
            case DragEvent.ACTION_DROP:
            break;
            case DragEvent.ACTION_DRAG_ENDED:
            	anim = new HomeAnimation(v, width);
                anim.setDuration(250);
                v.startAnimation(anim);
            	((View) v.getParent()).invalidate(); 
            	// With the listener removed, the view receives no further drag events until one is
            	// set again.
            	v.setOnDragListener(null);
            case DragEvent.ACTION_DRAG_LOCATION:
            break;  
            default:
                Log.e("DragDrop Example", "Unknown action type received by OnDragListener.");
            break;
        }
        // Returning true for ACTION_DRAG_STARTED keeps the view receiving the rest of the drag,
        // including ACTION_DRAG_ENDED.
        return true;
	}
}
