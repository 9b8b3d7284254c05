/*
 * Obtains a channel authorization token for a realtime socket. authenticate checks both inputs and
 * asks chatApiClient for the subscription reply. parseSubscriptionData then turns the first
 * channel entry of that reply into a JSON string. Every outcome, including any throwable raised
 * along the way, comes back as an AuthResult value rather than an exception: either Success with
 * the token or Error with a readable message.
 */
package app.chat.realtime;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient;
import com.melvinia.beacon.internal.data.remote.chat.RealtimeChannelApi;
import com.melvinia.beacon.internal.data.remote.chat.RealtimeChannelDataApi;

import java.util.Map;

import json.JsonMapper;
import parsing.ResponseParser;

public final class RealtimeAuthenticator {
   public final ChatApiClient chatApiClient;
   public final ResponseParser parser;

   /**
    * Reads only the first value of the map, so any further channels are ignored. An empty map
    * makes first throw NoSuchElementException, which authenticate turns into an Error. Any status
    * other than 200, for example 403, throws with that code in the message. Otherwise the channel
    * data is re-serialized to JSON with Moshi, and that string becomes the token.
    */
   public final String parseSubscriptionData(Map<String, RealtimeChannelApi> channelApiData) throws Throwable {
      RealtimeChannelApi api = (RealtimeChannelApi)CollectionsKt.first(channelApiData.values());
      int status = api.getStatus();
      if (status != 200) {
         throw new Throwable("Channel subscription failed with error code: " + api.getStatus());
      } else {
         RealtimeChannelDataApi data = api.getData();
         return JsonMapper.moshi.adapter(RealtimeChannelDataApi.class).toJson(data);
      }
   }

   public final RealtimeAuthenticator.AuthResult authenticate(String channelName, String socketId) {
      // Null or empty inputs return before any network call, each with a message naming the bad
      // argument.
      if (channelName == null || channelName.length() == 0) {
         return new RealtimeAuthenticator.AuthResult.Error("Pusher Auth API not called: \"channelName\" is empty/null");
      }

      if (socketId == null || socketId.length() == 0) {
         return new RealtimeAuthenticator.AuthResult.Error("Pusher Auth API not called: \"socketId\" is empty/null");
      }

      try {
         // pusherAuth takes the socket id first and the channel second, the reverse of this
         // method's parameter order.
         String token = this.parseSubscriptionData(this.chatApiClient.pusherAuth(socketId, channelName));
         return new RealtimeAuthenticator.AuthResult.Success(token);
      } catch (Throwable e) {
         return new RealtimeAuthenticator.AuthResult.Error("Failed to retrieve Authentication token from Help Scout API: " + e.getMessage());
      }
   }

   public RealtimeAuthenticator(ChatApiClient chatApiClient, ResponseParser parser) {
      super();
      this.chatApiClient = chatApiClient;
      this.parser = parser;
   }

   /**
    * Result type with the Error and Success subclasses below. Each subclass compares and hashes by
    * its single string field, and a null field hashes to 0.
    */
   public abstract static class AuthResult {
      public AuthResult() {
      }

      public AuthResult(DefaultConstructorMarker marker) {
         this();
      }

      public static final class Error extends RealtimeAuthenticator.AuthResult {
         public final String message;

         public final String getMessage() {
            return this.message;
         }

         public Error(String message) {
            super((DefaultConstructorMarker)null);
            this.message = message;
         }

         @Override
         public String toString() {
            return "Error(message=" + this.message + ")";
         }

         @Override
         public int hashCode() {
            String value = this.message;
            int hash;
            if (value != null) {
               hash = value.hashCode();
            } else {
               hash = 0;
            }

            return hash;
         }

         @Override
         public boolean equals(Object other) {
            boolean equal = false;
            if (this != other) {
               if (other instanceof RealtimeAuthenticator.AuthResult.Error) {
                  RealtimeAuthenticator.AuthResult.Error that = (RealtimeAuthenticator.AuthResult.Error)other;
                  if (Intrinsics.areEqual(this.message, that.message)) {
                     equal = true;
                  }

                  return equal;
               }

               equal = false;
            } else {
               equal = true;
            }

            return equal;
         }
      }

      public static final class Success extends RealtimeAuthenticator.AuthResult {
         public final String token;

         public final String getToken() {
            return this.token;
         }

         public Success(String token) {
            super((DefaultConstructorMarker)null);
            this.token = token;
         }

         @Override
         public String toString() {
            return "Success(token=" + this.token + ")";
         }

         @Override
         public int hashCode() {
            String value = this.token;
            int hash;
            if (value != null) {
               hash = value.hashCode();
            } else {
               hash = 0;
            }

            return hash;
         }

         @Override
         public boolean equals(Object other) {
            boolean equal = false;
            if (this != other) {
               if (other instanceof RealtimeAuthenticator.AuthResult.Success) {
                  RealtimeAuthenticator.AuthResult.Success that = (RealtimeAuthenticator.AuthResult.Success)other;
                  if (Intrinsics.areEqual(this.token, that.token)) {
                     equal = true;
                  }

                  return equal;
               }

               equal = false;
            } else {
               equal = true;
            }

            return equal;
         }
      }
   }
}
