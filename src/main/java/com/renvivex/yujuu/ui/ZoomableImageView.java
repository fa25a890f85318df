package com.renvivex.yujuu.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose bitmap zooms with two fingers; a plain tap is still a click.
 */
public class ZoomableImageView extends ImageView {

	Matrix matriz = new Matrix();
	ScaleGestureDetector detector;
	boolean escalado = false;

	public ZoomableImageView(Context context) {
		super(context);
		init(context);
	}

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector d) {
				// The first zoom starts from the fitted image.
				if (getScaleType() != ScaleType.MATRIX) {
					matriz.set(getImageMatrix());
					setScaleType(ScaleType.MATRIX);
				}
				// Scaling about the focus keeps the point between the fingers still. Factors
				// multiply, so two steps of 1.5 give 2.25.
				matriz.postScale(d.getScaleFactor(), d.getScaleFactor(), d.getFocusX(), d.getFocusY());
				setImageMatrix(matriz);
				escalado = true;
				return true;
			}
		});
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		// Each new bitmap starts fitted again, dropping the zoom of the one before.
		setScaleType(ScaleType.FIT_CENTER);
		super.setImageBitmap(bm);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Cleared at each down, so only a gesture that itself scaled swallows its events.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
			escalado = false;
		detector.onTouchEvent(event);
		// A gesture that zoomed ends without a click.
		if (escalado) {
			// Clears the pressed state the down left behind, so no click follows.
			setPressed(false);
			return true;
		}
		return super.onTouchEvent(event);
	}
}
