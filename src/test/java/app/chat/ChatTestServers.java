package app.chat;

import android.app.Application;

import java.lang.reflect.Field;

import com.melvinia.beacon.Beacon;
import com.melvinia.beacon.internal.data.local.db.ChatDatabase;
import com.melvinia.beacon.internal.data.remote.chat.ChatHosts;

import app.koin.KoinHolder;
import app.mock.BeaconApiSettings;
import kotlin.jvm.JvmClassMappingKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;
import stubs.chatapi.ChatApiReplacement;
import stubs.supportapi.SupportApiServer;

/** The chat and support API replacements, with the SDK set up against them and an empty chat database. */
public final class ChatTestServers {
    public final ChatApiReplacement chat;
    public final SupportApiServer support;

    private ChatTestServers(ChatApiReplacement chat, SupportApiServer support) {
        this.chat = chat;
        this.support = support;
    }

    public static ChatTestServers start(Application app) throws Exception {
        ChatTestServers servers = new ChatTestServers(ChatApiReplacement.start(), new SupportApiServer());
        BeaconApiSettings.baseUrl = servers.support.baseUrl();
        ChatHosts.chatApiBaseUrl = servers.chat.baseUrl();
        ChatHosts.pusherHost = "127.0.0.1";
        ChatHosts.pusherPort = servers.chat.realtimePort();
        ChatHosts.pusherKey = ChatApiReplacement.APP_KEY;
        // the chat's coroutines outlive a test, so each test opens its own database instead of the last one's
        Field instance = ChatDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Beacon.init(app);
        ChatDatabase database = KoinHolder.INSTANCE.get().getKoin()
                .get(JvmClassMappingKt.getKotlinClass(ChatDatabase.class), null, null);
        BuildersKt.runBlocking(Dispatchers.getIO(), (s, c) -> { database.reset(); return kotlin.Unit.INSTANCE; });
        return servers;
    }
}
