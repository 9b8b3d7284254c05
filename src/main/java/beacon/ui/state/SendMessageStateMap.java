/*
 * Holds a lookup table from app bar state ordinals to small case numbers, filled once when the
 * class initializes.
 */
package beacon.ui.state;

import com.melvinia.beacon.internal.presentation.ui.message.SendMessageActivity;

public final class SendMessageStateMap {
  // Maps each app bar state to its switch case index.
  public static final int[] $SwitchMap$com$melvinia$beacon$internal$presentation$ui$message$SendMessageActivity$AppBarStateListener$State = new int[SendMessageActivity.AppBarStateListener.State.values().length];

  static {
    // EXPANDED becomes 1, IDLE 2 and COLLAPSED 3; any other state in the enum keeps the array
    // default of 0.
    $SwitchMap$com$melvinia$beacon$internal$presentation$ui$message$SendMessageActivity$AppBarStateListener$State[SendMessageActivity.AppBarStateListener.State.EXPANDED.ordinal()] = 1;
    $SwitchMap$com$melvinia$beacon$internal$presentation$ui$message$SendMessageActivity$AppBarStateListener$State[SendMessageActivity.AppBarStateListener.State.IDLE.ordinal()] = 2;
    $SwitchMap$com$melvinia$beacon$internal$presentation$ui$message$SendMessageActivity$AppBarStateListener$State[SendMessageActivity.AppBarStateListener.State.COLLAPSED.ordinal()] = 3;
  }
}
