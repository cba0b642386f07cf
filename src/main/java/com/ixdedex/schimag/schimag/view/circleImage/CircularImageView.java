/*
 * Draws the image clipped to a circle centred in the view, with a radius of half the shorter side.
 * The circle is rebuilt on each draw, so it follows size changes.
 */
package com.ixdedex.schimag.schimag.view.circleImage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view drawn clipped to the largest circle that fits in it.
 */
public class CircularImageView extends AppCompatImageView {

    private final Path circle = new Path();

    public CircularImageView(Context context) {
        super(context);
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        // addCircle appends to the path, so without reset each draw would add another circle, and
        // circles from earlier sizes would widen the clip.
        circle.reset();
        // For a 200×100 view the centre is (100, 50) and the radius is 50, so only the central
        // 100×100 square shows a disc.
        circle.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
        // The clip is applied between save and restore, so it covers only the parent's drawing and
        // not whatever is drawn on this canvas afterwards.
        canvas.save();
        canvas.clipPath(circle);
        super.onDraw(canvas);
        canvas.restore();
    }
}
