package app.chat3;

import cc.Intrinsics;

import com.melvinia.beacon.internal.data.local.db.ChatEventDao;

import app.chat.ChatEventMapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import qb.d0_2;
import qb.p_2;
import qb.s_2;

public final class ChatEventUiMapper {
    /**
     * Each event is mapped together with its neighbours. One event may yield several UI items,
     * which are appended in input order.
     */
    public static final List<ChatEventUi> mapToUi(List<ChatEventDao.EventFull> $this$mapToUi, ChatEventMapper mapper) {
        Intrinsics.e($this$mapToUi, "$this$mapToUi");
        Intrinsics.e(mapper, "mapper");
        if ($this$mapToUi.isEmpty()) {
            // For empty input the mapper is never called.
            return p_2.emptyList();
        } else {
            List<ChatEventUi> list = new ArrayList<>();
            Iterator iterator = s_2.withIndex($this$mapToUi.iterator());

            while(iterator.hasNext()) {
                d0_2 indexed = (d0_2)iterator.next();
                // For example, with three events, index 0 gets a null previous event and index 2
                // gets a null next event. Index 1 sees both neighbours.
                ChatEventDao.EventFull prevEvent = indexed.c() == 0 ? null : $this$mapToUi.get(indexed.c() - 1);
                ChatEventDao.EventFull nextEvent = indexed.c() + 1 < $this$mapToUi.size() ? $this$mapToUi.get(indexed.c() + 1) : null;
                ChatEventDao.EventFull eventToMap = (ChatEventDao.EventFull)indexed.d();
                list.addAll(mapper.map(prevEvent, nextEvent, eventToMap));
            }

            return list;
        }
    }
}
