/*
 * Holds the author fields a chat row shows: an id, an AuthorType, a display name, initials and a
 * photo string, with getters, two type tests and value equality. Every field is final, so nothing
 * changes after construction.
 */
package app.chat3;

import kotlin.jvm.internal.Intrinsics;

import com.melvinia.beacon.internal.data.remote.chat.AuthorType;

import java.io.Serializable;

/**
 * Only type goes through Intrinsics.checkNotNullParameter. The other fields are stored as given and may be null.
 */
public final class AuthorUi implements Serializable {
    public final Long id;
    public final AuthorType type;
    public final String displayName;
    public final String initials;
    public final String photo;

    static {
        new AuthorUi(0L, AuthorType.agent, "", "", "");
    }

    public AuthorUi(Long id, AuthorType type, String displayName, String initials, String photo) {
        Intrinsics.checkNotNullParameter(type, "type");
        this.id = id;
        this.type = type;
        this.displayName = displayName;
        this.initials = initials;
        this.photo = photo;
    }

    public final String getDisplayName() {
        return this.displayName;
    }

    public final Long getId() {
        return this.id;
    }

    public final String getPhoto() {
        return this.photo;
    }

    /**
     * A null initials field yields the literal "NA"; an empty or blank string is returned as is,
     * so a caller that wants a fallback for "" must check for it itself.
     */
    public final String getInitialsOrDefault() {
        String initials = this.initials;
        if (initials == null) {
            initials = "NA";
        }

        return initials;
    }

    public final boolean isCustomer() {
        // Uses ==, so only the exact AuthorType.customer constant gives true; system or agent
        // gives false.
        return this.type == AuthorType.customer;
    }

    public final boolean isSystem() {
        return this.type == AuthorType.system;
    }

    /**
     * Value equality over all five fields; Intrinsics.areEqual counts two nulls as equal, so two
     * authors with the same type and null id, name, initials and photo are equal.
     */
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof AuthorUi) {
                AuthorUi that = (AuthorUi)other;
                if (Intrinsics.areEqual(this.id, that.id) && Intrinsics.areEqual(this.type, that.type) && Intrinsics.areEqual(this.displayName, that.displayName) && Intrinsics.areEqual(this.initials, that.initials) && Intrinsics.areEqual(this.photo, that.photo)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    public int hashCode() {
        // Folds the same five fields as equals with multiplier 31, so equal authors hash alike; a
        // null field adds 0, e.g. a null id contributes nothing before the first multiply.
        int result = (this.id != null ? this.id.hashCode() : 0) * 31;
        result = (result + (this.type != null ? this.type.hashCode() : 0)) * 31;
        result = (result + (this.displayName != null ? this.displayName.hashCode() : 0)) * 31;
        result = (result + (this.initials != null ? this.initials.hashCode() : 0)) * 31;
        return result + (this.photo != null ? this.photo.hashCode() : 0);
    }

    public String toString() {
        return "AuthorUi(id=" + this.id + ", type=" + this.type + ", displayName=" + this.displayName + ", initials=" + this.initials + ", photo=" + this.photo + ")";
    }
}
