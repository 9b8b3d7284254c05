package app.chat.realtime;

import app.chat.ChatEventRepository;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

public final class ChatEventUseCase {
   public final ChatEventRepository eventRepository;

   public final Object postEvent(String chatEventId, Continuation<? super Unit> $completion) {
      Object result = this.eventRepository.fetchAndSaveEvent(chatEventId, $completion);
      // The suspension marker is passed through so the caller suspends. Otherwise the repository's
      // result is dropped and Unit is returned.
      return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
   }

   public ChatEventUseCase(ChatEventRepository eventRepository) {
      super();
      this.eventRepository = eventRepository;
   }
}
