/*
 * A Parcelable message author with three kinds. Agent and Bot carry no data: each writes a single
 * int 1 to the parcel, and its creator reads that int and hands back the shared instance. Customer
 * writes initials, name and image as three strings, and its creator reads them back in the same
 * order to build a new Customer.
 */
package ui;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;

/**
 * Represents a message author.
 */
public abstract class Author implements Parcelable {

  public Author() {}

  public static final class Agent extends Author {

    /**
     * Neither Agent nor Bot overrides equals, so they compare by identity; because unparcelling
     * returns this shared instance, identity checks still hold after a round trip.
     */
    public static final Agent instance = new Agent();
    public static final Parcelable.Creator<Agent> CREATOR = new AgentCreator();

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
      Intrinsics.checkNotNullParameter(parcel, "parcel");
      // This 1 is the marker AgentCreator tests; the parcel carries nothing else for an Agent.
      parcel.writeInt(1);
    }

    public static final class AgentCreator implements Parcelable.Creator<Agent> {

      @Override
      public Agent createFromParcel(Parcel in) {
        Intrinsics.checkNotNullParameter(in, "in");
        // A nonzero marker returns the shared instance; a zero marker returns null rather than an
        // Agent.
        return in.readInt() != 0 ? instance : null;
      }

      @Override
      public Agent[] newArray(int size) {
        return new Agent[size];
      }
    }

    public Agent() {}
  }

  public static final class Bot extends Author {

    public static final Bot instance = new Bot();
    public static final Parcelable.Creator<Bot> CREATOR = new BotCreator();

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
      Intrinsics.checkNotNullParameter(parcel, "parcel");
      // Same one-int marker as Agent; BotCreator reads it back.
      parcel.writeInt(1);
    }

    public static final class BotCreator implements Parcelable.Creator<Bot> {

      @Override
      public Bot createFromParcel(Parcel in) {
        Intrinsics.checkNotNullParameter(in, "in");
        // Nonzero gives the shared Bot, zero gives null.
        return in.readInt() != 0 ? instance : null;
      }

      @Override
      public Bot[] newArray(int size) {
        return new Bot[size];
      }
    }

    public Bot() {}
  }

  public static final class Customer extends Author {

    public final String initials;
    public final String name;
    public final String image;

    public Customer(String initials, String name, String image) {
      // Only initials goes through Intrinsics.checkNotNullParameter; name and image may be null.
      Intrinsics.checkNotNullParameter(initials, "initials");

      this.initials = initials;
      this.name = name;
      this.image = image;
    }

    public String getImage() {
      return image;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public boolean equals(Object o) {
      if (this != o) {
        if (o instanceof Customer) {
          Customer customer = (Customer) o;
          if (Intrinsics.areEqual(initials, customer.initials)
              && Intrinsics.areEqual(name, customer.name)
              && Intrinsics.areEqual(image, customer.image)) {
            return true;
          }
        }
        return false;
      }
      return true;
    }

    public String getInitials() {
      return initials;
    }

    @Override
    public int hashCode() {
      // Seeds the hash with initials, then for each further field multiplies by 31 and adds its
      // hash, with 0 standing in for a null name or image.
      int result = initials != null ? initials.hashCode() : 0;
      result = 31 * result + (name != null ? name.hashCode() : 0);
      result = 31 * result + (image != null ? image.hashCode() : 0);
      return result;
    }

    public String getName() {
      return name;
    }

    public String toString() {
      return "Customer(initials=" + initials
          + ", name=" + name
          + ", image=" + image + ")";
    }

    public void writeToParcel(Parcel parcel, int flags) {
      Intrinsics.checkNotNullParameter(parcel, "parcel");
      // Write order is initials, name, image; createFromParcel must read in exactly this order.
      parcel.writeString(this.initials);
      parcel.writeString(this.name);
      parcel.writeString(this.image);
    }

    public static final class CustomerCreator implements Parcelable.Creator<Customer> {

      @Override
      public Customer createFromParcel(Parcel in) {
        Intrinsics.checkNotNullParameter(in, "in");
        // Java evaluates arguments left to right, so the three reads line up with the write order;
        // a null first string fails the initials check in the constructor.
        return new Customer(in.readString(), in.readString(), in.readString());
      }

      @Override
      public Customer[] newArray(int size) {
        return new Customer[size];
      }
    }

    public static final Parcelable.Creator<Customer> CREATOR = new CustomerCreator();
  }
}
