/*
 * Paints a filled disc and a stroked ring beneath the normal text, both centred and sized to the
 * smaller of width and height. Each setter changes one paint and invalidates so that onDraw
 * repaints with it. Color strings go through Color.parseColor, which throws
 * IllegalArgumentException on an unknown color.
 */
package com.zentetra.vpn.ui.mobile.home;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** A text (a country code) on a filled circle with a ring around it. */
public class CircularTextView extends AppCompatTextView {
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fill.setColor(Color.LTGRAY);
        ring.setStyle(Paint.Style.STROKE);
        // The ring starts transparent, so only the grey disc shows until setStrokeColor is called.
        ring.setColor(Color.TRANSPARENT);
    }

    public void setStrokeWidth(int width) { ring.setStrokeWidth(width); invalidate(); }

    public void setStrokeColor(String color) { ring.setColor(Color.parseColor(color)); invalidate(); }

    public void setSolidColor(String color) { fill.setColor(Color.parseColor(color)); invalidate(); }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        // The disc is inset by the full stroke width and the ring's centre line by half of it.
        // With a 100x80 view and stroke 4, the radius is 40, the disc 36 and the ring 38, so the
        // ring's outer edge reaches 40.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius - ring.getStrokeWidth(), fill);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius - ring.getStrokeWidth() / 2f, ring);
        // Called last so the text is painted over both circles.
        super.onDraw(canvas);
    }
}
