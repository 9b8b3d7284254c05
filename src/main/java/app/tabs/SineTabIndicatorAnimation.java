/*
 * Animates a tab indicator between two tabs by moving its left and right edges along different
 * sine easing curves, so the bar stretches and then shrinks. The indicator's top and bottom bounds
 * are kept unchanged.
 */
package app.tabs;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

public class SineTabIndicatorAnimation extends com.google.android.material.tabs.a_2 {

    /**
     * Computes 1 - cos(i*pi/2): slow start, fast finish. 0 maps to 0, 1 maps to 1, and 0.5 gives
     * about 0.293.
     */
    public static float easeInSine(float i) {
        return (float)(1 - Math.cos((i * Math.PI) / 2));
    }

    /**
     * Computes sin(i*pi/2): fast start, slow finish. 0.5 gives about 0.707, so at halfway one edge
     * has covered more than twice the share of the other.
     */
    public static float easeOutSine(float i) {
        return (float)Math.sin((i * Math.PI) / 2);
    }

    @Override
    public void c(
            TabLayout tabLayout,
            View startTitle,
            View endTitle,
            float v,
            Drawable tabSelectedIndicator
    ) {
        RectF startIndicator = com.google.android.material.tabs.a_2.a(tabLayout, startTitle);
        RectF endIndicator = com.google.android.material.tabs.a_2.a(tabLayout, endTitle);
        float l;
        float r;
        // The leading edge eases out and the trailing edge eases in, so the indicator stretches while it moves.
        if (startIndicator.left < endIndicator.left) {
            l = easeInSine(v);
            r = easeOutSine(v);
        } else {
            l = easeOutSine(v);
            r = easeInSine(v);
        }
        tabSelectedIndicator.setBounds(
                r4.a_2.b((int) startIndicator.left, (int)endIndicator.left, l),
                tabSelectedIndicator.getBounds().top,
                r4.a_2.b((int)startIndicator.right, (int)endIndicator.right, r),
                tabSelectedIndicator.getBounds().bottom
        );
    }
}
