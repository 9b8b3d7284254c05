/*
 * Turns a list of stored events into chat list rows by giving ChatEventMapper.map each event
 * together with its neighbours and concatenating what it returns, in input order. One event may
 * produce any number of rows.
 */
package app.chat3;

import kotlin.jvm.internal.Intrinsics;

import com.melvinia.beacon.internal.data.local.db.ChatEventDao;

import app.chat.ChatEventMapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IndexedValue;

public final class ChatEventUiMapper {
    public static final List<ChatEventUi> mapToUi(List<ChatEventDao.EventFull> $this$mapToUi, ChatEventMapper mapper) {
        Intrinsics.checkNotNullParameter($this$mapToUi, "$this$mapToUi");
        Intrinsics.checkNotNullParameter(mapper, "mapper");
        // Empty input returns Kotlin's shared empty list instead of a new ArrayList.
        if ($this$mapToUi.isEmpty()) {
            return CollectionsKt.emptyList();
        } else {
            List<ChatEventUi> list = new ArrayList<>();
            Iterator iterator = CollectionsKt.withIndex($this$mapToUi.iterator());

            while(iterator.hasNext()) {
                IndexedValue indexed = (IndexedValue)iterator.next();
                // Neighbours are read by index and are null at the ends: with three events, index
                // 0 gets prev null and next the second, and index 2 gets prev the second and next
                // null.
                ChatEventDao.EventFull prevEvent = indexed.getIndex() == 0 ? null : $this$mapToUi.get(indexed.getIndex() - 1);
                ChatEventDao.EventFull nextEvent = indexed.getIndex() + 1 < $this$mapToUi.size() ? $this$mapToUi.get(indexed.getIndex() + 1) : null;
                ChatEventDao.EventFull eventToMap = (ChatEventDao.EventFull)indexed.getValue();
                list.addAll(mapper.map(prevEvent, nextEvent, eventToMap));
            }

            return list;
        }
    }
}
