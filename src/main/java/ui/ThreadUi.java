/*
 * A Parcelable, immutable message in a thread: id, body, author, a creation time string,
 * attachments and two flags. The seven-argument constructor checks the five references for null;
 * the six-argument form and the mask form both lead to it, with isLastMessage defaulting to false.
 * copy and copyWithDefaults build changed instances, the latter taking fields from the given
 * thread where mask bits are set. writeToParcel and ThreadUiCreator must agree on one order: id,
 * body, author, createdAt, attachment count, each attachment, customerViewed, lastMessage.
 */
package ui;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.melvinia.beacon.internal.ui.model.BeaconAttachment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class ThreadUi implements Parcelable {
  public final String id;
  public final String body;
  public final Author author;
  public final String createdAt;
  public final List<BeaconAttachment> attachments;
  public final boolean customerViewed;
  public final boolean lastMessage;

  // Bit 0x40 of the mask selects the default (false) for isLastMessage
  public ThreadUi(
      String id,
      String body,
      Author author,
      String createdAt,
      List attachments,
      boolean customerViewed,
      boolean isLastMessage,
      int mask,
      DefaultConstructorMarker marker) {
    // Only bit 0x40 is tested: when set, isLastMessage becomes false whatever was passed; for
    // example mask 0x40 with true gives false. Other bits have no effect here.
    this(id, body, author, createdAt, attachments, customerViewed, (mask & 0x40) != 0 ? false : isLastMessage);
  }

  public ThreadUi(
      String id,
      String body,
      Author author,
      String createdAt,
      List<BeaconAttachment> attachments,
      boolean customerViewed,
      boolean isLastMessage) {
    // The five references are checked in field order; the booleans need no check.
    Intrinsics.checkNotNullParameter(id, "id");
    Intrinsics.checkNotNullParameter(body, "body");
    Intrinsics.checkNotNullParameter(author, "author");
    Intrinsics.checkNotNullParameter(createdAt, "createdAt");
    Intrinsics.checkNotNullParameter(attachments, "attachments");

    this.id = id;
    this.body = body;
    this.author = author;
    this.createdAt = createdAt;
    this.attachments = attachments;
    this.customerViewed = customerViewed;
    this.lastMessage = isLastMessage;
  }

  public ThreadUi(String id, String body, Author author, String createdAt, List<BeaconAttachment> attachments, boolean customerViewed) {
    // Leaves isLastMessage false.
    this(id, body, author, createdAt, attachments, customerViewed, false);
  }

  public List<BeaconAttachment> getAttachments() {
    return attachments;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public boolean equals(Object o) {
    if (this != o) {
      if (o instanceof ThreadUi) {
        ThreadUi that = (ThreadUi) o;
        // All seven fields must match; identity short-circuits and null or another type returns
        // false.
        if (Intrinsics.areEqual(id, that.id)
            && Intrinsics.areEqual(body, that.body)
            && Intrinsics.areEqual(author, that.author)
            && Intrinsics.areEqual(createdAt, that.createdAt)
            && Intrinsics.areEqual(attachments, that.attachments)
            && customerViewed == that.customerViewed
            && lastMessage == that.lastMessage) {
          return true;
        }
      }
      return false;
    }
    return true;
  }

  public ThreadUi copy(
      String id,
      String body,
      Author author,
      String createdAt,
      List<BeaconAttachment> attachments,
      boolean customerViewed,
      boolean isLastMessage) {
    Intrinsics.checkNotNullParameter(id, "id");
    Intrinsics.checkNotNullParameter(body, "body");
    Intrinsics.checkNotNullParameter(author, "author");
    Intrinsics.checkNotNullParameter(createdAt, "createdAt");
    Intrinsics.checkNotNullParameter(attachments, "attachments");
    return new ThreadUi(id, body, author, createdAt, attachments, customerViewed, isLastMessage);
  }

  // Each set bit of the mask takes the value from the given thread instead of the argument
  public static ThreadUi copyWithDefaults(ThreadUi thread, String id, String body, Author author,
                              String createdAt, List attachments, boolean customerViewed, boolean isLastMessage, int mask,
                              Object ignored
  ) {
    // Bits 1 through 64 keep id, body, author, createdAt, attachments, customerViewed and
    // lastMessage from thread; mask 127 yields a copy equal to thread.
    if ((mask & 1) != 0) {
      id = thread.id;
    }

    if ((mask & 2) != 0) {
      body = thread.body;
    }

    if ((mask & 4) != 0) {
      author = thread.author;
    }

    if ((mask & 8) != 0) {
      createdAt = thread.createdAt;
    }

    if ((mask & 16) != 0) {
      attachments = thread.attachments;
    }

    if ((mask & 32) != 0) {
      customerViewed = thread.customerViewed;
    }

    if ((mask & 64) != 0) {
      isLastMessage = thread.lastMessage;
    }

    // copy re-checks the references, so any null argument whose bit is clear throws.
    return thread.copy(id, body, author, createdAt, attachments, customerViewed, isLastMessage);
  }

  public int hashCode() {
    String text = this.id;
    // Each field is folded in and the running result multiplied by 31, ending with 1 or 0 for
    // lastMessage.
    int result = (text != null ? text.hashCode() : 0) * 31;
    text = this.body;
    result = (result + (text != null ? text.hashCode() : 0)) * 31;
    Author threadAuthor = this.author;
    result = (result + (threadAuthor != null ? threadAuthor.hashCode() : 0)) * 31;
    text = this.createdAt;
    result = (result + (text != null ? text.hashCode() : 0)) * 31;
    List threadAttachments = this.attachments;
    result = (result + (threadAttachments != null ? threadAttachments.hashCode() : 0)) * 31;
    int customerViewedHash = this.customerViewed ? 1 : 0;

    result = (result + customerViewedHash) * 31;
    int lastMessageHash = this.lastMessage ? 1 : 0;

    return result + lastMessageHash;
  }

  public Author getAuthor() {
    return this.author;
  }

  public String getBody() {
    return this.body;
  }

  public String getCreatedAt() {
    return this.createdAt;
  }

  public boolean isCustomerViewed() {
    return this.customerViewed;
  }

  public String getId() {
    return this.id;
  }

  public boolean isLastMessage() {
    return this.lastMessage;
  }

  public String toString() {
    return "BeaconThreadUi(id=" + this.id
        + ", body=" + this.body
        + ", author=" + this.author
        + ", createdAt=" + this.createdAt
        + ", attachments=" + this.attachments
        + ", customerViewed=" + this.customerViewed
        + ", isLastMessage=" + this.lastMessage + ")";
  }

  public void writeToParcel(Parcel parcel, int flags) {
    Intrinsics.checkNotNullParameter(parcel, "parcel");
    parcel.writeString(this.id);
    parcel.writeString(this.body);
    // The author goes in through writeParcelable, which also records its class, so the reader can
    // rebuild whichever Author subtype it was.
    parcel.writeParcelable(this.author, flags);
    parcel.writeString(this.createdAt);
    Collection attachments = this.attachments;
    int count = attachments.size();
    // The count precedes the attachments so the creator knows how many to read back.
    parcel.writeInt(count);
    Iterator iterator = attachments.iterator();

    while (iterator.hasNext()) {
      BeaconAttachment attachment = (BeaconAttachment) iterator.next();
      // Each attachment is written with flags 0, not the flags passed to this method.
      attachment.writeToParcel(parcel, 0);
    }

    // Booleans travel as 1 or 0 ints; the creator treats any nonzero value as true.
    parcel.writeInt(this.customerViewed ? 1 : 0);
    parcel.writeInt(this.lastMessage ? 1 : 0);
  }

  public static final Parcelable.Creator<ThreadUi> CREATOR = new ThreadUiCreator();

  public static final class ThreadUiCreator implements Parcelable.Creator<ThreadUi> {

    public ThreadUi createFromParcel(Parcel in) {
      Intrinsics.checkNotNullParameter(in, "in");
      String id = in.readString();
      String body = in.readString();
      // ThreadUi's class loader resolves the recorded Author class.
      Author author = (Author) in.readParcelable(ThreadUi.class.getClassLoader());
      String createdAt = in.readString();
      int count = in.readInt();
      // The count sizes the list and drives a loop that counts down to zero, so a count of 0
      // yields an empty list; a negative count makes the ArrayList constructor throw.
      ArrayList<BeaconAttachment> attachments = new ArrayList<>(count);
      for (; count != 0; count--) {
        attachments.add(BeaconAttachment.CREATOR.createFromParcel(in));
      }
      return new ThreadUi(
          id,
          body,
          author,
          createdAt,
          attachments,
          in.readInt() != 0,
          in.readInt() != 0);
    }

    public ThreadUi[] newArray(int size) {
      return new ThreadUi[size];
    }
  }
}
