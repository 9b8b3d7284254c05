package app.notification;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * The Continuation-taking methods are Kotlin suspend functions, resumed on completion.
 */
public interface PushTokenManager {
    boolean isRegistered();

    Object refreshRegistration(Continuation<? super Unit> continuation);

    Object setToken(String token, Continuation<? super Unit> continuation);
}
