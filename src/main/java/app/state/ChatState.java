/*
 * Defines the chat MviState type and a helper reporting whether its status is Loaded.
 */
package app.state;

import loading.Loaded;
import mvi.MviState;

public interface ChatState extends MviState {

  final class Checks {

    public static boolean isLoaded(ChatState state) {
      return state.getStatus() instanceof Loaded;
    }
  }
}
