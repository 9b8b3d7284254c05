package app.textinput;

import bc.a_2;

import cc.o_2;

import kotlin.Unit;

/**
 * Bound reference to {@code start()} of an animated vector drawable.
 */
public final class VectorDrawableStarter extends o_2 implements a_2<Unit> {
    public VectorDrawableStarter(l1.c_2 animatedVector) {
        super(0, animatedVector, l1.c_2.class, "start", "start()V", 0);
    }

    @Override
    public Unit invoke() {
        startAnimation();
        return Unit.INSTANCE;
    }

    /**
     * Each call restarts the same drawable captured at construction.
     */
    public final void startAnimation() {
        ((l1.c_2) this.receiver).start();
    }
}
