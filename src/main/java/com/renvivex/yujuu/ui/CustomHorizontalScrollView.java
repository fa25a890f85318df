/*
 * Horizontal scroll view whose resting offset is tamT, which keeps the first child of the
 * container (layout_scroll) just off-screen to the left as a pull-to-load panel.
 * onAttachedToWindow looks up the container and calls recalculate, so recalculate, startLoading
 * and stopLoading rely on it having run first. On release, onTouchEvent snaps any partial pull
 * back to tamT; a release at offset 0 tells the listener onScrollStart and shows the loading
 * animation until stopLoading scrolls back. onScrollChanged stores the offset in posX, re-parks
 * post-release flings below tamT, and reports step changes of width tam and reaching the end of
 * the last child.
 */
package com.renvivex.yujuu.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.renvivex.yujuu.R;

public class CustomHorizontalScrollView extends HorizontalScrollView{
	private float touchX;
	private float deltaX;
	private int posX;
	private int tam,tamT;
	View ultimaView;
	LinearLayout layout_contenedor;
	RelativeLayout layout_scroll;
	private int x;
	private OnScrollListener listener;
	private boolean startTouch = false;

	public CustomHorizontalScrollView(Context context) {
		super(context);
		init();
	}

	public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CustomHorizontalScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init(){
		// tam is the step width used for onScroll reports; tamT is the parked offset that hides
		// the loading panel.
		tam = getResources().getDimensionPixelSize(R.dimen.alto_cuadro_home);
		tamT = getResources().getDimensionPixelSize(R.dimen.ancho_desplazamiento_scroll);
		
		x = 0;
		posX = 0;
	}

	public void setOnScrollChangeListener(OnScrollListener listener){
		this.listener = listener;
	}

	private boolean isOffsetable = true;
	
	public boolean isOffsetable(){return isOffsetable;}

	public void setOffsetable(boolean isOffsetable){this.isOffsetable = isOffsetable;}

	/**
	 * Must be called again whenever the container's children change, so ultimaView is the current
	 * last child for end detection; child 0 is assumed to be a RelativeLayout.
	 */
	public void recalculate(){
		layout_scroll = (RelativeLayout)layout_contenedor.getChildAt(0);
		ultimaView = layout_contenedor.getChildAt(layout_contenedor.getChildCount()-1);
	}
	
	public void startLoading(){
		layout_scroll.findViewById(R.id.animacion).setVisibility(View.VISIBLE);
		layout_scroll.findViewById(R.id.icono).setVisibility(View.GONE);
	}
	
	public void stopLoading(){
		layout_scroll.findViewById(R.id.animacion).setVisibility(View.GONE);
		layout_scroll.findViewById(R.id.icono).setVisibility(View.VISIBLE);
		// Clearing start lets the next release at offset 0 trigger loading again.
		start = false;
		scrollTo(tamT, 0);
		recalculate();
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		scrollTo(tamT, 0);
		layout_contenedor = (LinearLayout)findViewById(R.id.contenedor);

		recalculate();
	}

	boolean soltado = false;
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
        if(isOffsetable){
	        // soltado is true only while handling UP or CANCEL, so onScrollChanged can tell
	        // scrolls after the finger lifts from scrolls during a drag.
	        if(ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL){
	            soltado=true;
	        }else{
	        	soltado=false;
	        }
		    if(ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL){
		        
		        // A release strictly between 0 and tamT snaps back; only a release at exactly 0
		        // while not already loading starts a load.
		        if(posX < tamT && posX != 0){
		            scrollTo(tamT, 0);    
		        }else if(posX == 0 && !start){
					if(listener != null){
						listener.onScrollStart(this);
					}
					startLoading();
					start = true;
		        }
		        
		    }
	        Log.v("tag", "Soltado: " + soltado);
        }
		
		return super.onTouchEvent(ev);
	}

	boolean start = false;
	boolean end = false;

	@Override
	protected void onScrollChanged(final int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		// After release, offsets below tamT are pushed back and not stored in posX, so a fling
		// cannot leave the panel showing.
		if(soltado && l<tamT){
			if(isOffsetable)
				scrollTo(tamT, 0);    
			return;
		}else{
			this.posX = l;
		}
		
		if(listener != null){
			// With tam=100 and tamT=50, l=352 gives (302%100)=2, under 25, and 302/100=3; if x is
			// not 3, onScroll gets 352/100=3 and the old x, and x becomes 3.
			if(((l-tamT)%tam) < 25 && (l-tamT)/tam != x){
				listener.onScroll(this, l/tam, x);
				x=l/tam;
			}
			if(ultimaView != null){
				// end makes onScrollEnd fire once when the last child's right edge meets the
				// visible right edge; moving away resets it.
				if(ultimaView.getRight() == l + getWidth()){
					if(!end){
						end = true;
						listener.onScrollEnd(this);
					}
				}else{
					end = false;
				}
			}
		}
	}
}
