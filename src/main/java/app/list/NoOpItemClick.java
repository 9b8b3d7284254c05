/*
 * Click handler that ignores its argument and returns Unit; its shared DEFAULT instance fills in
 * for a missing handler in LoadingListAdapter's default-argument constructor.
 */
package app.list;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class NoOpItemClick extends Lambda<Unit> implements Function1<Object, Unit> {
    public static final NoOpItemClick DEFAULT = new NoOpItemClick();

    public NoOpItemClick() {
        super(1);
    }

    public final void onClick(Object obj) {
    }

    @Override
    public Unit invoke(Object obj) {
        onClick(obj);
        return Unit.INSTANCE;
    }
}
