package app.textinput;

import androidx.core.app.RemoteInput;

import android.content.Intent;
import android.os.Bundle;

public final class IntentKt {
    /**
     * Never returns null; a missing extra becomes an empty string.
     */
    public static final String getStringExtraOrEmpty(Intent intent, String extraKey) {
        String stringExtra = intent.getStringExtra(extraKey);
        if (stringExtra == null) {
            stringExtra = "";
        }
        return stringExtra;
    }

    public static final CharSequence getDirectReplyMessage(Intent intent, String extraKey) {
        // Returns null when the intent carries no reply results or when the key is absent from it.
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        if (results != null) {
            return results.getCharSequence(extraKey);
        }
        return null;
    }
}
