/*
 * Defines the beacon action type used as an mvi Action. Its one concrete case,
 * GetBeaconWithScreen, carries a signature string and a screen selector. Instances are immutable
 * value objects: both fields must be non-null at construction, and equals and hashCode cover both,
 * so two actions with the same pair compare equal.
 */
package app.state;

import mvi.Action;
import kotlin.jvm.internal.Intrinsics;

import com.melvinia.beacon.internal.core.model.BeaconScreenSelector;

public abstract class BeaconAction implements Action {

  public BeaconAction() {
  }

  public static final class GetBeaconWithScreen extends BeaconAction {

    public final String signature;
    public final BeaconScreenSelector screenSelector;

    public final String getSignature() {
      return this.signature;
    }

    public final BeaconScreenSelector getScreenSelector() {
      return this.screenSelector;
    }

    public GetBeaconWithScreen(String signature,
      BeaconScreenSelector screenSelector) {
      super();
      Intrinsics.checkNotNullParameter(signature, "signature");
      Intrinsics.checkNotNullParameter(screenSelector, "screenSelector");
      this.signature = signature;
      this.screenSelector = screenSelector;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof GetBeaconWithScreen)) {
        return false;
      }
      GetBeaconWithScreen other = (GetBeaconWithScreen) o;
      return Intrinsics.areEqual(this.signature, other.signature)
        && Intrinsics.areEqual(this.screenSelector, other.screenSelector);
    }

    @Override
    public int hashCode() {
      // Hash is 31 * signature.hashCode() + screenSelector.hashCode(), which matches the two
      // fields compared in equals.
      int result = this.signature != null ? this.signature.hashCode() : 0;
      return result * 31 + (this.screenSelector != null ? this.screenSelector.hashCode() : 0);
    }

    @Override
    public String toString() {
      return "GetBeacon(signature=" + this.signature + ", screenSelector=" + this.screenSelector + ")";
    }
  }
}
