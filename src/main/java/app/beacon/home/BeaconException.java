/*
 * A Throwable subclass that adds no fields, constructors or behavior.
 */
package app.beacon.home;

public final class BeaconException extends Throwable {
}
