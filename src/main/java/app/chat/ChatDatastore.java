package app.chat;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The live chat's session, kept in the SDK's preferences: the current chat's id and the chat
 * token that authorizes the chat API calls. An empty id means there is no chat yet.
 */
public final class ChatDatastore {
    private static final String KEY_CHAT_ID = "chat_id";
    private static final String KEY_CHAT_TOKEN = "chat_token";

    private final SharedPreferences preferences;

    public ChatDatastore(Context context) {
        this.preferences = context.getSharedPreferences("beacon_chat", Context.MODE_PRIVATE);
    }

    public String getChatId() {
        return preferences.getString(KEY_CHAT_ID, "");
    }

    public String chatId() {
        return getChatId();
    }

    public void setChatId(String chatId) {
        preferences.edit().putString(KEY_CHAT_ID, chatId).apply();
    }

    public String authToken() {
        return preferences.getString(KEY_CHAT_TOKEN, "");
    }

    public void setChatToken(String token) {
        preferences.edit().putString(KEY_CHAT_TOKEN, token).apply();
    }

    /** True when the realtime event names the chat this device holds. */
    public boolean isChatStored(String chatId) {
        return chatId != null && !chatId.isEmpty() && chatId.equals(getChatId());
    }

    public void clear() {
        preferences.edit().clear().apply();
    }
}
